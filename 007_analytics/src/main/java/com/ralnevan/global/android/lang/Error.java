package com.ralnevan.global.android.lang;

/**
 * An error of the global SDK, named by its ErrorMap code.
 */
public class Error extends Exception
{
    private static final long serialVersionUID = 1L;

    public Error(ErrorMap code)
    {
        // The message is the code's name, e.g. "BAD_REQUEST".
        super(code.name());
    }

    public Error(ErrorMap code, Throwable cause)
    {
        super(code.name(), cause);
    }
}
