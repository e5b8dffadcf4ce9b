/*
 * Stand-in for the Facebook SDK sign-in: the exception that a refused login or a failed
 * profile request carries. No network is involved.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }
}
