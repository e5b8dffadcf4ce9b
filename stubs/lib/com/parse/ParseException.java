/*
 * Stand-in for the Parse SDK: the error given to callbacks.
 */
package com.parse;

public class ParseException extends Exception {

    /** The code is not kept: callers only read the message. */
    public ParseException(int code, String message) {
        super(message);
    }
}
