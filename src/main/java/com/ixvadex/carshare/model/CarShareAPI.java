/*
 * Provides a fluent builder for asynchronous HTTP calls to the car-share server on top of
 * AsyncHttpClient. get, put and post create a Request, chained setters add parameters, a payload
 * and callbacks, and commit() fills path placeholders, sends the call and routes the reply back.
 * Each reply becomes a Response that caches its text and tries to parse it as a JSON object, then
 * as an array. Callbacks then read it and may store a parsed result or an error. Callbacks run in
 * a fixed order: the JSON body callback, then success or error, then end.
 */
package com.ixvadex.carshare.model;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarShareAPI {
    
    /**
     * The base URL comes from the carshare.api.url system property when it is set, else a built-in
     * default, and every request path is appended to it.
     */
    public static final String CSAPIBaseURL = System.getProperty("carshare.api.url", "https://api.carshare.example/api");
    
    /**
     * Builds an avatar image URL for the given user id at the requested pixel size.
     */
    public static String pathOfFacebookAvatar(String uid, int width, int height) {
        return "https://graph.facebook.com/" + uid + "/picture?width="+width+"&height="+height;
    }
    
    /**
     * Each Request owns its own AsyncHttpClient, so headers added through header() apply only to
     * that request. mParams holds simple key-value pairs that commit() splits between path
     * placeholders and request parameters.
     */
    public static class Request {
        AsyncHttpClient mClient;
        String mPath;
        RequestParams mRequestParams;
        HashMap<String, String> mParams;
        String mMethod;
        JSONObject mPayload;
        CarShareAPICallback mSuccessCallback, mErrorCallback, mJSONBodyCallback, mEndCallback;
        
        public Request(String method) {
            mClient = new AsyncHttpClient();
            mParams = new HashMap<String, String>();
            this.mMethod = method;
        }
        
        public Request path(String path)                      { this.mPath = path;                      return this; }
        public Request params(RequestParams params)           { this.mRequestParams = params;           return this; }
        /**
         * A null value is stored as an empty string, so commit() never substitutes or sends null.
         */
        public Request param(String key, String value)        { this.mParams.put(key, value == null? "": value); return this; }
        public Request header(String key, String value)       { mClient.addHeader(key, value);          return this; }
        public Request payload(JSONObject payload)            { this.mPayload = payload;                return this; }
        public Request onSuccess(CarShareAPICallback callback){ this.mSuccessCallback = callback;       return this; }
        public Request onError(CarShareAPICallback callback)  { this.mErrorCallback = callback;         return this; }
        public Request onEnd(CarShareAPICallback callback)    { this.mEndCallback = callback;           return this; }
        public Request onJSONBody(CarShareAPICallback callback) { this.mJSONBodyCallback = callback;    return this; }
        
        
        /**
         * Nothing is sent until this is called, so it must come after the whole chain of setters.
         */
        public void commit() {
            mClient.addHeader("Accept-Encoding", "gzip");
            mClient.setTimeout(60000);
            
            String uri = CarShareAPI.CSAPIBaseURL + mPath;
            if (mPath == null) {
                Log.d("carshare", "Incorrect path");
            }
            
            // Caller-supplied RequestParams are extended in place by the loop below, not copied.
            RequestParams rp = this.mRequestParams == null? new RequestParams(): this.mRequestParams;
            if (this.mParams != null ) {
                for(String key : this.mParams.keySet()) {
                    // A key whose ":key" token appears in the URI replaces that token, and every
                    // other key becomes a request parameter. Example: path /cars/:id.json with
                    // id=42 becomes /cars/42.json, and id is not also sent as a parameter.
                    if (uri.contains(":" + key)) {
                        uri = uri.replaceAll(":" + key, this.mParams.get(key));
                    } else {
                        rp.put(key, this.mParams.get(key));
                    }
                }
            }
            
            StringEntity entity = null;
            // A JSON payload makes POST and PUT send a JSON body. If encoding fails, entity stays
            // null and the form parameters are sent instead.
            if (mPayload != null) {
                try {
                    entity = new StringEntity(mPayload.toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
            }
            
            
            AsyncHttpResponseHandler resHandler = new AsyncHttpResponseHandler() {
                // The library calls this for replies it accepts, but a status outside 200-299
                // still marks the Response as HTTP_ERROR, which sends it to the error callback.
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Response res = new Response(Request.this);
                    res.setStatusCode(statusCode);
                    res.setRaw(responseBody);
                    res.setHeaders(headers);
                    
                    Log.d("carshare", String.format("Server returns %d", statusCode));
                    Log.d("carshare", String.format("Result: %s", res.string()));

                    if (statusCode < 200 || statusCode >= 300) {
                        res.setError(ErrorType.HTTP_ERROR);
                    }
                    
                    // call JSON callback first
                    if (mJSONBodyCallback != null && (res.JSON() != null || res.JSONArray() != null)) {
                        mJSONBodyCallback.done(res);
                    }
                    
                    // The body callback runs first, even on HTTP_ERROR, and may call setError, as
                    // Car's parsers do with PARSING_ERROR, so isSuccess() here already reflects
                    // its verdict. It is skipped when the body is neither a JSON object nor an
                    // array.
                    if (res.isSuccess()) {
                        if (mSuccessCallback != null) {
                            mSuccessCallback.done(res);
                        }
                    } else {
                        if (mErrorCallback != null) {
                            mErrorCallback.done(res);
                        }
                    }
                    
                    // The end callback runs for every outcome, after the success or error
                    // callback.
                    if (mEndCallback != null) {
                        mEndCallback.done(res);
                    }
                }
                
                // Transport failures and statuses the library rejects end here as REQUEST_ERROR.
                // The JSON body callback never runs on this path, even if the body parsed, so
                // parsers such as Car.getCarWithId leave no parsed object.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Response res = new Response(Request.this);
                    res.setStatusCode(statusCode);
                    res.setRaw(responseBody);
                    res.setHeaders(headers);
                    
                    res.setError(ErrorType.REQUEST_ERROR);

                    Log.e("carshare", String.format("ERROR: Server returns %d - %s %s", statusCode, Request.this.mMethod, Request.this.mPath));
                    Log.e("carshare", String.format("Result: %s", res.string()));
                    error.printStackTrace();
                    
                    if (mErrorCallback != null) {
                        mErrorCallback.done(res);
                    }
                    if (mEndCallback != null) {
                        mEndCallback.done(res);
                    }
                }
            };
            
            // Only GET, POST and PUT are sent, and any other method string throws at commit time.
            // A GET ignores the payload.
            if (this.mMethod.equals("GET")) {
                Log.d("carshare", "CarShareAPI: GET " + uri);
                mClient.get(uri, rp, resHandler);
            } else if (this.mMethod.equals("POST")) {
                Log.d("carshare", "CarShareAPI: POST " + uri);
                if (entity != null) {
                    mClient.post(null, uri, entity, "application/json", resHandler);
                } else {
                    mClient.post(uri, rp, resHandler);
                }
            } else if (this.mMethod.equals("PUT")) {
                Log.d("carshare", "CarShareAPI: PUT " + uri);
                if (entity != null) {
                    mClient.put(null, uri, entity, "application/json", resHandler);
                } else {
                    mClient.put(uri, rp, resHandler);
                }
            } else {
                throw new RuntimeException("Illegal request");
            }
        }
    }
    
    public static Request request(String method) {
        return new Request(method);
    }

    public static Request get(String path) {
        return request("GET").path(path);
    }
    
    public static Request put(String path) {
        return request("PUT").path(path);
    }
    
    public static Request post(String path) {
        return request("POST").path(path);
    }
    
    /**
     * A single-method callback used for every stage of a Request.
     */
    public static abstract class CarShareAPICallback {
        public abstract void done(Response response);
    }
    
public static abstract class CarShareAPIBookingCallback {
        public abstract void error(Object carshareObject, ErrorType errorType, int statusCode);
    }
    
    /**
     * isSuccess() counts only NO_ERROR as success. REQUEST_ERROR comes from transport failures,
     * HTTP_ERROR from non-2xx statuses, and PARSING_ERROR from callbacks.
     */
    public static enum ErrorType {
        NO_ERROR,
        REQUEST_ERROR,
        PARSING_ERROR,
        HTTP_ERROR
    }

    /**
     * Carries one reply through all the callbacks of a Request. mParsedObject is how the JSON body
     * callback passes its result on to the success and end callbacks.
     */
    public static class Response {
        byte[] mRaw;
        Header[] mHeader;
        String mString;
        JSONObject mJSONObject;
        JSONArray mJSONArray;
        Object mParsedObject;
        int mStatusCode;
        ErrorType mError = ErrorType.NO_ERROR;
        Request mRequest;
        
        public Response(Request req) {
            mRequest = req;
        }
        
        public Request getRequest() { return mRequest; }
        
        public Object getParsedObject() {
            return mParsedObject;
        }
        
        public void setParsedObject(Object parsedObject) {
            mParsedObject = parsedObject;
        }
        
        public boolean isSuccess() {
            return mError == ErrorType.NO_ERROR;
        }
        
        public void setStatusCode(int statusCode) {
            mStatusCode = statusCode;
        }
        
        public int getStatusCode() {
            return mStatusCode;
        }
        
        public void setError(ErrorType error) {
            mError = error;
        }
        
        public ErrorType getError() {
            return mError;
        }
        
        /**
         * Parses eagerly. An object is tried first and an array only if that fails, so at most one
         * of JSON() and JSONArray() is non-null. For example, the raw text [1,2] fails as an
         * object and becomes mJSONArray. A later call keeps an object that has already been
         * parsed.
         */
        public void setRaw(byte[] data) {
            this.mRaw = data;
            if (mJSONObject == null && mRaw != null) {
                String str = string();
                if (str != null) {
                    try {
                        mJSONObject = new JSONObject(str);
                    } catch (JSONException e) {
                        try {
                            mJSONArray = new JSONArray(str);
                        } catch (JSONException e2) {
                        }
                    }
                }
            }
        }
        
        public byte[] raw() { return this.mRaw; }
        public JSONObject JSON() { return mJSONObject; }
        public JSONArray JSONArray() { return mJSONArray; }
        /**
         * The text is decoded once with the platform default charset and then cached.
         */
        public String string() {
            if (mString == null && mRaw != null) {
                mString = new String(raw());
            }
            return mString;
        }
        public Header[] headers() { return this.mHeader; }
        public void setHeaders(Header[] headers) { this.mHeader = headers; }
        
        /**
         * Returns the first entry of an errors array in a JSON object reply, so
         * {"errors":["Invalid date"]} gives "Invalid date". Returns null when there is no such
         * non-empty array.
         */
        public String parseError() {
            if (JSON() != null && !JSON().isNull("errors")) {
                JSONArray errors = mJSONObject.optJSONArray("errors");
                if (errors != null && errors.length() > 0) {
                    return errors.optString(0, null);
                }
            }
            return null;
        }
    }

}
