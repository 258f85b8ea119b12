// Stand-in for the game engine's EgretNativeAndroid. It renders nothing: initialize(url)
// remembers the URL and builds an empty root FrameLayout. Messages the app sends to the page
// (callExternalInterface) are recorded for tests (getCalls); a test plays the page's side with
// sendToNative(name, message), which calls the interface registered under that name.
package org.egret.egretnativeandroid;

import android.content.Context;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EgretNativeAndroid {

    /** Engine options; only stored. */
    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public long loadingTimeout;
        public boolean immersiveMode;
        public boolean useCutout;
    }

    /** One message sent to the page. */
    public static final class Call {
        public final String name;
        public final String message;

        Call(String name, String message) {
            this.name = name;
            this.message = message;
        }

        @Override
        public String toString() {
            return name + ": " + message;
        }
    }

    public final Config config = new Config();

    private final Context context;
    private final Map<String, INativePlayer.INativeInterface> interfaces = new HashMap<>();
    private final List<Call> calls = new ArrayList<>();
    private FrameLayout rootFrameLayout;
    private String url;
    private boolean paused;

    public EgretNativeAndroid(Context context) {
        this.context = context;
    }

    /**
     * Always true here, whereas the engine checks whether the device supports the OpenGL ES
     * version it needs before it can run.
     */
    public boolean checkGlEsVersion() {
        return true;
    }

    /**
     * Only stores the URL and builds an empty layout, and never returns false; the engine loads
     * and runs the game from that URL here.
     */
    public boolean initialize(String url) {
        this.url = url;
        if (rootFrameLayout == null) {
            rootFrameLayout = new FrameLayout(context);
        }
        return true;
    }

    /** The root view, built by initialize; null before. */
    public FrameLayout getRootFrameLayout() {
        return rootFrameLayout;
    }

    /** The URL given to initialize, or null. */
    public String getUrl() {
        return url;
    }

    public synchronized void setExternalInterface(String name, INativePlayer.INativeInterface nativeInterface) {
        interfaces.put(name, nativeInterface);
    }

    /** Records a message sent to the page. */
    public synchronized void callExternalInterface(String name, String message) {
        calls.add(new Call(name, message));
    }

    /** Test hook: a copy of the messages sent to the page, oldest first. */
    public synchronized List<Call> getCalls() {
        return new ArrayList<>(calls);
    }

    /** Test hook: forgets the recorded messages. */
    public synchronized void clearCalls() {
        calls.clear();
    }

    /**
     * Test hook: the page sends message under name; calls the registered interface on the
     * calling thread. Returns false if no interface is registered under that name.
     */
    public boolean sendToNative(String name, String message) {
        INativePlayer.INativeInterface target;
        synchronized (this) {
            target = interfaces.get(name);
        }
        if (target == null) {
            return false;
        }
        target.callback(message);
        return true;
    }

    /**
     * Only sets a flag that isPaused reads; the engine pauses its rendering and game loop here,
     * and resume restarts them.
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }
}
