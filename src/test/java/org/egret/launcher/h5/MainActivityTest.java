package org.egret.launcher.h5;

import com.veltevio.h5.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.ViewGroup;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheGameWithItsSplash() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EgretNativeAndroid engine = activity.nativeAndroid;
        assertEquals("https://game-cdn.example/web/index_andr2.html", engine.getUrl());
        ViewGroup root = engine.getRootFrameLayout();
        assertNotNull(root);
        assertEquals(1, root.getChildCount());
    }
}
