/*
 * Drives the download screens through a logged-in session. Resources are downloaded from
 * shared-resource detail screens into the EclassRoom folder on external storage. The downloads
 * list is then checked against those files and against the App's download record cache. Opening a
 * row is read from the ACTION_VIEW intent Robolectric records. The offline screen is tested on
 * files written straight into the folder.
 */
package com.android.zonekey.eclassroom.eclassroom;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.zonekey.eclassroom.eclassroom.App.App;
import com.android.zonekey.eclassroom.eclassroom.ui.DownActivity;
import com.android.zonekey.eclassroom.eclassroom.ui.DownCacheActivity;
import com.android.zonekey.eclassroom.eclassroom.ui.HomeActivity;
import com.android.zonekey.eclassroom.eclassroom.ui.ShareActivity;
import com.android.zonekey.eclassroom.eclassroom.ui.ShareDetailActivity;
import com.android.zonekey.eclassroom.eclassroom.ui.WebResourceActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import static com.android.zonekey.eclassroom.eclassroom.SharedResourcesTest.list;
import static com.android.zonekey.eclassroom.eclassroom.SharedResourcesTest.row;
import static com.android.zonekey.eclassroom.eclassroom.SharedResourcesTest.tap;
import static com.android.zonekey.eclassroom.eclassroom.SharedResourcesTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadsTest extends BackendTestBase {

    /**
     * The file names that downloading the first three shared rows is expected to produce. The
     * tests find the files in the folder by these names.
     */
    private static final String BOOK = "二次函数教学课件.txt", TEST = "二次函数单元测试卷.txt", PDF = "英语阅读训练题.pdf";

    private static File dir() {
        return new File(Environment.getExternalStorageDirectory(), "EclassRoom");
    }

    /** Logs in and downloads the shared resources at the given rows on their detail screens. */
    private static HomeActivity downloaded(int... rows) {
        HomeActivity home = login("zhangsan", "123456", false);
        ShareActivity share = SharedResourcesTest.openShare(home);
        for (int r : rows) {
            ShareDetailActivity detail = SharedResourcesTest.openDetail(share, r);
            // Cleared before each click so the wait matches this download's toast, not one left by
            // the previous row.
            ShadowToast.reset();
            click(detail, R.id.down_btn);
            waitForToast("下载成功");
        }
        return home;
    }

    /**
     * Waits for the laid-out child count, not just the adapter count, so row views can be read
     * right away.
     */
    private static DownCacheActivity openDownloads(HomeActivity home, int rows) {
        click(home, R.id.home_down_layout);
        DownCacheActivity downs = follow(home, DownCacheActivity.class);
        waitFor(() -> list(downs, R.id.list_view).getChildCount() == rows);
        return downs;
    }

    private static void search(DownCacheActivity a, String text, int rows) {
        ((TextView) a.findViewById(R.id.et_search_content)).setText(text);
        // Both counts must match: the adapter count shows that the filter has applied, and the
        // child count shows that the filtered rows are laid out.
        waitFor(() -> list(a, R.id.list_view).getAdapter().getCount() == rows && list(a, R.id.list_view).getChildCount() == rows);
    }

    private static void longPress(DownCacheActivity a, int pos) {
        ListView l = list(a, R.id.list_view);
        // Calls the listener directly, using the position as both position and id. Idling then
        // runs the UI work it posts.
        l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(pos), pos, pos);
        ShadowLooper.idleMainLooper();
    }

    /** The file the last started ACTION_VIEW intent opens, with its type. */
    private static String opened(DownCacheActivity a) {
        // Takes the intent off Robolectric's record, so a later call sees only activities started
        // after this one.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return new File(i.getData().getPath()).getName() + " " + i.getType();
    }

    @Test
    public void downloadsListShowsEachFilesDateOpensFilesAndDropsRecordsWhoseFileIsGone() throws Exception {
        HomeActivity home = downloaded(0, 1, 2);
        assertTrue(new File(dir(), BOOK).delete());
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String testDate = "2026/03/01 08:00:00", pdfDate = "2026/04/02 09:30:00";
        assertTrue(new File(dir(), TEST).setLastModified(format.parse(testDate).getTime()));
        assertTrue(new File(dir(), PDF).setLastModified(format.parse(pdfDate).getTime()));
        DownCacheActivity downs = openDownloads(home, 2);
        App app = (App) downs.getApplication();
        assertNull(app.getDownFileCache().getString("1", null));

        // The test does not fix the row order, so the PDF row is found by name and the other row
        // is the remaining one.
        int pdfRow = text(row(list(downs, R.id.list_view), 0), R.id.tv_down_name).equals(PDF) ? 0 : 1;
        View r = row(list(downs, R.id.list_view), pdfRow);
        assertEquals(PDF, text(r, R.id.tv_down_name));
        assertEquals("李四", text(r, R.id.tv_down_creator));
        assertEquals("20", text(r, R.id.tv_down_times));
        assertEquals(pdfDate, text(r, R.id.tv_down_date));
        assertEquals(testDate, text(row(list(downs, R.id.list_view), 1 - pdfRow), R.id.tv_down_date));
        assertEquals(R.mipmap.resource_pdf, shadowOf(((ImageView) r.findViewById(R.id.iv_down)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, downs.findViewById(R.id.progress_bar).getVisibility());

        tap(list(downs, R.id.list_view), pdfRow);
        assertEquals(PDF + " application/pdf", opened(downs));

        shadowOf(downs.getApplication()).checkActivities(true);  // no app takes the file
        tap(list(downs, R.id.list_view), pdfRow);
        // With no handler for the file, the tap shows the install hint instead of starting an
        // activity.
        assertEquals("请安装相关程序软件", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapSelectAndDeleteAfterASearchActOnTheShownFiles() {
        DownCacheActivity downs = openDownloads(downloaded(0, 1, 2), 3);
        search(downs, "英语", 1);
        tap(list(downs, R.id.list_view), 0);
        assertEquals(PDF + " application/pdf", opened(downs));

        search(downs, "二次", 2);
        // A long press enters selection mode with the pressed row already marked and shows the
        // bottom bar. Cancel hides the rows' delete marks again.
        longPress(downs, 0);
        assertEquals(View.VISIBLE, downs.findViewById(R.id.layout_bottom).getVisibility());
        click(downs, R.id.btn_cancel);
        assertEquals(View.GONE, row(list(downs, R.id.list_view), 0).findViewById(R.id.iv_delete).getVisibility());

        longPress(downs, 0);
        assertTrue(list(downs, R.id.list_view).getChildAt(0).findViewById(R.id.iv_delete).isActivated());
        click(downs, R.id.btn_select);
        assertEquals("取消全选", ((TextView) downs.findViewById(R.id.btn_select)).getText().toString());
        click(downs, R.id.btn_delete);

        assertFalse(new File(dir(), BOOK).exists());
        assertFalse(new File(dir(), TEST).exists());
        assertTrue(new File(dir(), PDF).isFile());
        App app = (App) downs.getApplication();
        assertEquals(1, app.getDownFileCache().getAll().size());
        assertTrue(app.getDownFileCache().contains("3"));
        assertEquals(0, list(downs, R.id.list_view).getAdapter().getCount());
    }

    @Test
    public void offlineFilesListTheFolderWithDatesAndSearchByName() throws Exception {
        // Marks external storage as mounted before the screen reads the folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File sub = new File(dir(), "video");
        assertTrue(sub.mkdirs());
        Files.write(new File(dir(), "notes.pdf").toPath(), new byte[]{1});
        Files.write(new File(dir(), "plan.txt").toPath(), new byte[]{1});
        Files.write(new File(sub, "lesson.mp4").toPath(), new byte[]{1});

        DownActivity offline = launch(DownActivity.class, new Intent());
        ListView l = list(offline, R.id.list_view);
        assertEquals(3, l.getAdapter().getCount());
        assertEquals(View.GONE, offline.findViewById(R.id.progress_bar).getVisibility());
        for (int i = 0; i < 3; i++) {
            View r = row(l, i);
            // The nested file's date is read from its own path under the subfolder.
            File f = text(r, R.id.tv_down_name).equals("lesson.mp4") ? new File(sub, "lesson.mp4") : new File(dir(), text(r, R.id.tv_down_name));
            assertEquals(new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(f.lastModified())), text(r, R.id.tv_down_date));
            assertEquals("", text(r, R.id.tv_down_times));
        }

        ((TextView) offline.findViewById(R.id.et_search_content)).setText("plan");
        // Idling lets the text-change handling run before the count is read. "plans" then matches
        // no file name.
        ShadowLooper.idleMainLooper();
        assertEquals(1, l.getAdapter().getCount());
        assertEquals("plan.txt", text(row(l, 0), R.id.tv_down_name));
        ((TextView) offline.findViewById(R.id.et_search_content)).setText("plans");
        ShadowLooper.idleMainLooper();
        assertEquals(0, l.getAdapter().getCount());
    }

    @Test
    public void aDownloadWithoutASuffixOpensNothing() throws Exception {
        assertTrue(dir().mkdirs());
        Files.write(new File(dir(), "README").toPath(), new byte[]{1});
        HomeActivity home = login("zhangsan", "123456", false);
        ((App) home.getApplication()).getDownFileCache().edit().putString("9", dir().getPath() + "/,README,张三,,Documents,1").commit();
        DownCacheActivity downs = openDownloads(home, 1);
        tap(list(downs, R.id.list_view), 0);
        assertNull(shadowOf(downs).getNextStartedActivity());
    }

    @Test
    public void webResourceShowsItsPage() {
        // The page's first child must be a TextView holding the title text.
        WebResourceActivity web = launch(WebResourceActivity.class, new Intent());
        View page = ((android.view.ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("网络资源", ((TextView) ((android.view.ViewGroup) page).getChildAt(0)).getText().toString());
    }
}
