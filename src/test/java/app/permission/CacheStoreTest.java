/*
 * Checks that CacheStore writes its values through to the mf_cache_store shared preferences. It
 * clears the singleton by reflection and reads everything back through a new instance.
 */
package app.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** What the SDK caches ("token", "mf_config", accounts, orders) outlives the store object. */
@RunWith(RobolectricTestRunner.class)
public class CacheStoreTest {

    @Test
    public void valuesSurviveANewStoreAndNullRemoves() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CacheStore first = CacheStore.getInstance(app);
        first.put("token", "t-1");
        List<String> list = new ArrayList<>(List.of("a", "b"));
        // The cast is needed because the variable's static type, List, is not Serializable.
        first.put("list", (java.io.Serializable) list);
        first.put("gone", "x");
        // Putting null removes the key, so getObject returns null for it below.
        first.put("gone", null);

        Field instance = CacheStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static field to null makes the next getInstance build a new store, which can
        // only find values in the preferences file.
        instance.set(null, null);
        CacheStore second = CacheStore.getInstance(app);
        assertNotSame(first, second);
        assertEquals("t-1", second.getString("token"));
        assertEquals(list, second.<List<String>>get("list"));
        // getString on a stored list returns the list's toString form.
        assertEquals("[a, b]", second.getString("list"));
        assertNull(second.getObject("gone"));

        // A stored value that cannot be decoded yields null instead of throwing.
        app.getSharedPreferences("mf_cache_store", Context.MODE_PRIVATE).edit().putString("bad", "!!").commit();
        assertNull(second.getObject("bad"));
    }
}
