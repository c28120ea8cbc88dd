/*
 * Checked exception that carries a numeric response code and a message in public fields, both set
 * only by its constructor.
 */
package com.ralnevan.android.iab.v3;

public class IabException extends Exception {
	private static final long serialVersionUID = 5124269356870952682L;
	public int response;
    public String message;

    public IabException(int res, String mes) {
        response = res;
        message = mes;
    }
}
