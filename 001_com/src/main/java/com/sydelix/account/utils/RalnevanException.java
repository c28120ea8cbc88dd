package com.sydelix.account.utils;

/**
 * Exception that is thrown when an error occurs while calling the ralnevan SDK.
 */
public class RalnevanException extends Exception {

    /**
     * This value is fixed so that serialized instances stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Extra error information
     */
    private String mExtra;

    /**
     * Constructs an RalnevanException with {@code message} as
     * the error message.
     *
     * @param message the error message
     */
    public RalnevanException(String message) {
        super(message);
    }

    /**
     * Constructs an RalnevanException with {@code message} and
     * extra information as the error message.
     *
     * @param message the error message
     * @param extra addition information
     */
    public RalnevanException(String message, String extra) {
        super(message);
        mExtra = extra;
    }

    /**
     * Returns the extra error information.
     *
     * @return Additional information
     */
    public String getExtra() {
        return mExtra;
    }
}
