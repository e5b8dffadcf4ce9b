/*
 * Stand-in for the Parse SDK: a stored file, known here only by its URL.
 */
package com.parse;

public class ParseFile {

    private final String mUrl;

    public ParseFile(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }
}
