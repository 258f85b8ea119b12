package com.dropbox.mfsdk.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.dropbox.mfsdk.MFSdk;

import org.robolectric.Robolectric;

import testsupport.Recorder;
import testsupport.Sdk;

/** Opens the account screens as a game does: init and auto login first, then the MFSdk call. */
final class AccountScreens {
    private AccountScreens() {}

    /** The game's activity after initAndLogin has reported onSuccess 1 to the recorder. */
    static Activity loggedInGame(Recorder recorder) {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        MFSdk.getInstance().AppInit(game.getApplication(), "gid");
        MFSdk.getInstance().initAndLogin(game, "1001", "google", recorder);
        Sdk.waitFor(() -> recorder.find("onSuccess 1") != null);
        return game;
    }

    /** Builds the MFActivity the activity started last (skipping other activities it started). */
    static MFActivity started(Activity from) {
        Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (MFActivity.class.getName().equals(intent.getComponent().getClassName())) {
                return Robolectric.buildActivity(MFActivity.class, intent).setup().get();
            }
        }
        throw new AssertionError("no MFActivity started");
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }
}
