/*
 * HTTP status exception that also carries a retry delay in seconds, 60 if none is given, and
 * always reports "Too Many Requests" whatever its status code.
 */
package telnolor.licence.utils;

import javax.xml.ws.http.HTTPException;

public class TooManyRequestsHTTPException extends HTTPException {

    /**
     * DataLoader fills this from the Retry-After header value.
     */
    private int retryAfter;

    public TooManyRequestsHTTPException(int statusCode) {
        super(statusCode);
        this.retryAfter = 60;
    }

    public TooManyRequestsHTTPException(int statusCode, int retryAfter) {
        super(statusCode);
        this.retryAfter = retryAfter;
    }

    public int getRetryAfter() {
        return retryAfter;
    }

    @Override
    public String getMessage() {
        return "Too Many Requests";
    }
}
