// Stand-in for the social SDK's GraphRequest: only the "me" request. It answers, on the main
// looper, a JSONObject with "id" and the requested fields ("name", "email") taken from the
// AccessToken (see LoginManager.setNextLogin); fields that are not set are left out.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters == null ? new Bundle() : parameters;
    }

    public Bundle getParameters() {
        return parameters;
    }

    /** Builds the answer now and hands it to the callback on the main looper. */
    public void executeAsync() {
        final GraphResponse response = buildResponse();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    private GraphResponse buildResponse() {
        if (accessToken == null || accessToken.getToken() == null) {
            return new GraphResponse(null, new FacebookException("No access token"));
        }
        String fields = parameters.getString("fields");
        if (fields == null) {
            fields = "id,name";
        }
        JSONObject me = new JSONObject();
        try {
            me.put("id", accessToken.getUserId());
            for (String field : fields.split(",")) {
                String f = field.trim();
                if (f.equals("name") && accessToken.getName() != null) {
                    me.put("name", accessToken.getName());
                } else if (f.equals("email") && accessToken.getEmail() != null) {
                    me.put("email", accessToken.getEmail());
                }
            }
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookException(e.getMessage()));
        }
        return new GraphResponse(me, null);
    }
}
