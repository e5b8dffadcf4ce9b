/*
 * Stand-in for the Facebook SDK sign-in: the answer of a Request, holding its graph object or
 * its error (one of them is null).
 */
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
    private final GraphObject mGraphObject;
    private final FacebookException mError;

    Response(GraphObject graphObject, FacebookException error) {
        mGraphObject = graphObject;
        mError = error;
    }

    public GraphObject getGraphObject() {
        return mGraphObject;
    }

    /**
     * Null when the request succeeded.
     */
    public FacebookException getError() {
        return mError;
    }
}
