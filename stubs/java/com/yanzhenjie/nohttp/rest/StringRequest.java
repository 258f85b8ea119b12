// Stand-in for the HTTP client library's StringRequest: a Request whose result is the body text.
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.RequestMethod;

public class StringRequest extends Request<String> {

    public StringRequest(String url, RequestMethod method) {
        super(url, method);
    }

    @Override
    protected String parseResponse(byte[] body, String charset) throws Exception {
        return body == null ? "" : new String(body, charset);
    }
}
