/*
 * Lazily created singleton that owns one NoHttp request queue; add hands each request to it along
 * with its listener.
 */
package network;

import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;

public class RequestManager {

    private RequestQueue requestQueue;
    private static RequestManager instance;

    private RequestManager() {
        // With three threads, at most three queued requests run at once. The what value given to
        // add is passed back to the listener so it can tell responses apart.
        requestQueue = NoHttp.newRequestQueue(3);
    }

    public static synchronized RequestManager getInstance() {
        if (instance == null) {
            synchronized (RequestManager.class) {
                if (instance == null) {
                    instance = new RequestManager();
                }
            }
        }
        return instance;
    }

    public <T> void add(int what, Request<T> request, OnResponseListener listener) {
        requestQueue.add(what, request, listener);
    }

}
