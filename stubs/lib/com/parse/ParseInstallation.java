/*
 * Stand-in for the Parse SDK: this device's installation record, a plain stored object.
 */
package com.parse;

public class ParseInstallation extends ParseObject {

    private static ParseInstallation sCurrent;

    private ParseInstallation() {
        super("_Installation");
    }

    public static synchronized ParseInstallation getCurrentInstallation() {
        if (sCurrent == null) {
            sCurrent = new ParseInstallation();
        }
        return sCurrent;
    }
}
