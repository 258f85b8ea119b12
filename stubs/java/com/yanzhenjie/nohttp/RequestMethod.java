// Stand-in for the HTTP client library's RequestMethod: the HTTP verbs the app uses.
package com.yanzhenjie.nohttp;

public enum RequestMethod {
    GET,
    /**
     * Only GET and POST here; NoHttp also has PUT, DELETE, HEAD and other verbs.
     */
    POST
}
