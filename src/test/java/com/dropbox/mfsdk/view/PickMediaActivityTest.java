/*
 * Robolectric tests that drive the media picker from a web view's file chooser through the
 * permission prompt and the picker list, and back to the chooser's callback. MediaStoreProvider is
 * registered under the authority "media", so MediaStore queries read in-memory rows that setUp
 * seeds. chooseFile fires the chooser inside MFActivity, openPicker takes the intent it started
 * for a result and builds PickMediaActivity from it, and choose clicks one row. The result is fed
 * back with receiveResult, and answers collects whatever the chooser callback got. The static
 * MFWebView.pendingFileCallback is cleared before each test and must be null again once the
 * chooser is answered.
 */
package com.dropbox.mfsdk.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.util.*;
import java.util.concurrent.TimeUnit;

import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class PickMediaActivityTest {

    /** MediaStore's image and video tables, rows kept in memory in insertion order. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Stored rows carry the table name in front of these five columns, so each row has six
         * slots with the table at index 0.
         */
        private static final String[] COLUMNS = {"_id", "_data", "_size", "date_modified", "duration"};
        private final List<Object[]> rows = new ArrayList<>();

        public boolean onCreate() { return true; }

        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(COLUMNS);
            // Path segment 1 of the external content URIs is "images" or "video", which picks the
            // table. Projection, selection and sort are ignored, so matching rows come back in
            // insertion order. The copy drops the table slot.
            for (Object[] row : rows) if (row[0].equals(uri.getPathSegments().get(1))) cursor.addRow(Arrays.copyOfRange(row, 1, 6));
            return cursor;
        }

        public synchronized Uri insert(Uri uri, ContentValues v) {
            // The id is taken before the add and is shared across both tables, so setUp's inserts
            // get ids 1 (image), 2 (video), 3 (image) and 4 (image).
            rows.add(new Object[]{uri.getPathSegments().get(1), rows.size() + 1, v.get("_data"), v.get("_size"), v.get("date_modified"), v.get("duration")});
            // rows.size() after the add equals the id just stored, so the returned URI points at
            // the new row.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static final String[] IMAGES = {Manifest.permission.READ_MEDIA_IMAGES};
    private MFActivity host;
    /**
     * Every call of the chooser callback appends what it got, null included, so one answer means
     * exactly one entry.
     */
    private final List<Uri[]> answers = new ArrayList<>();
    private Uri newerImage;
    private PickMediaActivity picker;
    private RecyclerView list;

    private Uri insert(Uri table, long size, long modified, long duration) {
        ContentValues v = new ContentValues();
        // The path is derived from the modified time, for example "/sdcard/1000".
        v.put("_data", "/sdcard/" + modified);
        v.put("_size", size);
        v.put("date_modified", modified);
        v.put("duration", duration);
        return host.getContentResolver().insert(table, v);
    }

    @Before
    public void setUp() {
        MFWebView.pendingFileCallback = null;
        // MediaStore URIs use the authority "media", so the activity's content resolver reaches
        // this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        host = Robolectric.buildActivity(MFActivity.class).setup().get();
        // The tests expect three of these four rows in the list, with the video at position 0 and
        // newerImage at position 1.
        insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 100, 1000, 0);
        insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 200, 3000, 95000);
        insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 0, 4000, 0);
        newerImage = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 50, 2000, 0);
    }

    /** The page's file input asks the web view's chooser, inside the SDK's activity. */
    private void chooseFile() {
        MFWebView web = new MFWebView(host);
        host.showView(web);
        // answers::add serves as the ValueCallback<Uri[]>, so whatever the SDK answers lands in
        // answers.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, null);
        // Runs the work the chooser posted, which is either the permission dialog or the start of
        // the picker.
        ShadowLooper.idleMainLooper();
    }

    private ShadowActivity.IntentForResult openPicker() {
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // The picker must be started for a result with request code 9001, the code the host later
        // receives it under.
        assertEquals(9001, started.requestCode);
        picker = Robolectric.buildActivity(PickMediaActivity.class, started.intent).setup().get();
        list = picker.findViewById(id("mf_recycler"));
        // The list fills asynchronously, so the main looper is advanced 20 ms per poll until all
        // three rows are laid out.
        Sdk.waitFor(() -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return list.getChildCount() == 3;
        });
        return started;
    }

    private int id(String name) {
        return host.getResources().getIdentifier(name, "id", host.getPackageName());
    }

    private <T extends View> T item(int position, String name) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, which is
        // why openPicker first waits for all three.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id(name));
    }

    private void choose(int position) {
        item(position, "mf_item_media_click").performClick();
        // Lets the click's posted updates apply before the checkbox and visibility checks.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    @Test
    public void theChosenMediaGoesBackToThePage() {
        chooseFile();
        // No permission has been granted yet, so a dialog comes first, and its positive button
        // leads on to the permission screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        RequestPermissionActivity screen = Robolectric.buildActivity(RequestPermissionActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(IMAGES, asked.requestedPermissions);
        // The grant is made before the result is delivered, so any follow-up permission check
        // already sees it.
        shadowOf(host.getApplication()).grantPermissions(IMAGES);
        // 0 is PackageManager.PERMISSION_GRANTED.
        screen.onRequestPermissionsResult(asked.requestCode, IMAGES, new int[]{0});

        ShadowActivity.IntentForResult started = openPicker();
        // 95000 ms is 95 s, shown as one minute and 35 seconds.
        assertEquals("01:35", ((TextView) item(0, "mf_item_media_duration")).getText().toString());
        assertEquals(View.VISIBLE, item(0, "mf_item_media_duration").getVisibility());
        // Choosing position 1 after position 0 clears position 0, so only one item stays selected.
        choose(0);
        choose(1);
        assertFalse(((CheckBox) item(0, "mf_item_media_checkbox")).isChecked());
        assertTrue(((CheckBox) item(1, "mf_item_media_checkbox")).isChecked());
        picker.findViewById(id("btn_confirm")).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // Hands the picker's result intent to the host as the system would, and the host then
        // answers the chooser.
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{newerImage}, answers.get(0));
        assertNull(MFWebView.pendingFileCallback);
    }

    @Test
    public void noChoiceIsAskedForAndCancelAnswersNull() {
        // The permission is granted in advance, so the chooser skips the dialog and goes straight
        // to the picker.
        shadowOf(host.getApplication()).grantPermissions(IMAGES);
        chooseFile();
        ShadowActivity.IntentForResult started = openPicker();
        View confirm = picker.findViewById(id("btn_confirm"));
        confirm.performClick();
        assertEquals("Please choose a photo or video.", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
        // Clicking the same row twice unselects it, and with nothing chosen the confirm button is
        // hidden.
        choose(2);
        choose(2);
        assertEquals(View.GONE, confirm.getVisibility());

        picker.findViewById(id("back")).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        // A cancelled result with no data has to reach the chooser as a null answer.
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    @Test
    public void aDeniedPermissionAnswersTheChooserWithNull() {
        chooseFile();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Robolectric.buildActivity(RequestPermissionActivity.class, shadowOf(host).getNextStartedActivity())
                .setup().get().onRequestPermissionsResult(1002, IMAGES, new int[]{-1});
        // The denial brings up another dialog, and declining it is what answers the chooser with
        // null.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        assertNull(MFWebView.pendingFileCallback);
    }
}
