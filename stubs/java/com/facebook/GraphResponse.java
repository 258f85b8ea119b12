// Stand-in for the social SDK's GraphResponse: the answer handed to a GraphRequest callback.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject jsonObject;
    private final FacebookException error;

    public GraphResponse(JSONObject jsonObject, FacebookException error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    /** The answered object, or null when the request failed. */
    public JSONObject getJSONObject() {
        return jsonObject;
    }

    /** The failure, or null on success. */
    public FacebookException getError() {
        return error;
    }
}
