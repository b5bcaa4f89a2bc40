/*
 * Runs DownloadingListActivity against a fake DownloadManager whose query returns fixed rows, then
 * checks which rows the list shows, their names and their ids. The list is filled from a
 * background refresh and updated on the main looper. listShowing therefore polls, sleeping and
 * draining the looper until the expected row count appears or about five seconds pass.
 */
package com.lantalia.fbvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;
import android.widget.ListView;

import fb.fcb4on.downloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

@RunWith(RobolectricTestRunner.class)
public class DownloadingListActivityTest {

    /**
     * This package's download folder; a row whose local file lies under it counts as this app's
     * own download.
     */
    private static final String OWN = "/storage/emulated/0/Download/fb.fcb4on.downloader/";

    /** Opens the list with a download service that answers with the given rows (id, local file name). */
    private ListView listShowing(int count, final Object[]... rows) throws InterruptedException {
        ActivityController<DownloadingListActivity> controller = Robolectric.buildActivity(DownloadingListActivity.class);
        // Every query, whatever its filter, returns the given rows in the id and local-file-name
        // columns.
        DownloadManager downloads = new DownloadManager(controller.get()) {
            @Override
            public Cursor query(Query query) {
                MatrixCursor cursor = new MatrixCursor(new String[]{COLUMN_ID, COLUMN_LOCAL_FILENAME});
                for (Object[] row : rows) {
                    cursor.addRow(row);
                }
                return cursor;
            }
        };
        // The fake is installed on the base context before setup, so the activity finds it from
        // its first service lookup.
        Shadow.<ShadowContextImpl>extract(controller.get().getBaseContext())
                .setSystemService(Context.DOWNLOAD_SERVICE, downloads);
        ListView list = (ListView) controller.setup().get().findViewById(R.id.current_downloads_listView);
        // Up to 50 rounds of 100 ms each; the assertion that follows fails if the count has not
        // been reached by then.
        for (int i = 0; i < 50 && list.getCount() < count; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, list.getCount());
        return list;
    }

    @Test
    public void listsThisAppsRunningDownloadsAndHomeCloses() throws InterruptedException {
        // Names are the file's last path segment and ids come from the id column, so position 1
        // has id 9.
        ListView list = listShowing(2, new Object[]{7L, OWN + "a.mp4"}, new Object[]{9L, OWN + "b.mp4"});
        assertEquals("a.mp4", list.getItemAtPosition(0).toString());
        assertEquals("b.mp4", list.getItemAtPosition(1).toString());
        assertEquals(9L, list.getItemIdAtPosition(1));

        DownloadingListActivity activity = (DownloadingListActivity) list.getContext();
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavesOutOtherAppsAndNamesMissingFilesUnknown() throws InterruptedException {
        // A row in another app's folder is left out, while a row with a null file name is listed
        // as Unknown file, so exactly one row shows.
        ListView list = listShowing(1, new Object[]{1L, "/storage/emulated/0/Download/other/c.mp4"},
                new Object[]{2L, null});
        assertEquals("Unknown file", list.getItemAtPosition(0).toString());
    }
}
