/*
 * Runs MainActivity against a local SdkServer and prints the start instead of asserting: the game
 * URL, the view tree after login and splash dismissal, and each message sent back to the page.
 * dismissSplash is sent only after the login answer has arrived, so the printed calls include that
 * answer.
 */
package org.egret.launcher.h5;

import android.view.View;
import android.view.ViewGroup;

import com.veltevio.h5.MainActivity;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sdkserver.SdkServer;
import testsupport.Sdk;

/** The README's start: MainActivity in its host, the page asking for login, and what it shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        SdkServer server = Sdk.startServer();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            EgretNativeAndroid engine = activity.nativeAndroid;
            System.out.println("game page: " + engine.getUrl());
            engine.sendToNative("callNative", "{\"method\":\"goLogin\"}");
            // goLogin is answered asynchronously; the loop waits for the first message to the
            // page.
            Sdk.waitFor(() -> !engine.getCalls().isEmpty());
            engine.sendToNative("callNative", "{\"method\":\"dismissSplash\"}");
            print(activity.getWindow().getDecorView(), "");
            for (EgretNativeAndroid.Call call : engine.getCalls()) {
                System.out.println("to page: " + call.name + " " + call.message);
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Prints the tree depth first with two more spaces per level, marking views that are not
     * VISIBLE as hidden; a FrameLayout holding an ImageView prints FrameLayout, then ImageView
     * indented by two.
     */
    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getSimpleName()
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
