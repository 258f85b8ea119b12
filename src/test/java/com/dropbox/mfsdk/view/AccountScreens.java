/*
 * Helpers shared by the view tests. loggedInGame returns a game activity that has run AppInit with
 * "gid" and Sdk.login. started then finds and builds the MFActivity that activity launched. The
 * remaining helpers type into fields, click, set the agreement box, and read the error view or a
 * string looked up by name. Callers build the game first, call an MFSdk method, and then call
 * started.
 */
package com.dropbox.mfsdk.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dropbox.mfsdk.MFSdk;
import com.veltevio.h5.R;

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
        Sdk.login(game, recorder);
        return game;
    }

    /** Builds the MFActivity the activity started (skipping the others it started). */
    static MFActivity started(Activity from) {
        Intent intent;
        // Started intents are consumed as they are read, so those skipped here are gone, and a
        // later call sees only newer intents. If the queue runs dry, the test fails.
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

    static void agree(Activity a, boolean ticked) {
        ((CheckBox) a.findViewById(R.id.cb_agreement)).setChecked(ticked);
    }

    static String error(Activity a) {
        return ((TextView) a.findViewById(R.id.mf_error)).getText().toString();
    }

    static String string(Activity a, String name) {
        // Resolves the string by name at run time, so callers can pick the resource per case. An
        // unknown name gives id 0, and getString throws for it.
        return a.getString(a.getResources().getIdentifier(name, "string", a.getPackageName()));
    }
}
