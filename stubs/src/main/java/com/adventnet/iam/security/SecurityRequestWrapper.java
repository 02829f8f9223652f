// Stand-in for the application server's security view of a request. No access control: the rule
// for a request is simply its original path.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

public class SecurityRequestWrapper {

    private static final String ERROR_REQUEST_URI = "javax.servlet.error.request_uri";

    private final HttpServletRequest request;

    private SecurityRequestWrapper(HttpServletRequest request) {
        this.request = request;
    }

    public static SecurityRequestWrapper getInstance(HttpServletRequest request) {
        return new SecurityRequestWrapper(request);
    }

    /**
     * The rule for the request's original path (on an error dispatch, the path that failed);
     * null when there is no path.
     */
    public ActionRule getURLActionRule() {
        Object errorUri = request.getAttribute(ERROR_REQUEST_URI);
        String path = errorUri instanceof String ? (String) errorUri : request.getRequestURI();
        return path == null ? null : new ActionRule(path);
    }
}
