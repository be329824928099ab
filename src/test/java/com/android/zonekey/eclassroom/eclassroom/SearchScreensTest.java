/*
 * Drives the lesson search screen and the live search screen after a real login, reading each
 * row's text straight from the list's adapter. open logs in and launches a screen. rows waits for
 * an exact row count, cell reads one field of a row, and tapAndFollow clicks a row and waits for
 * the detail to fill in. The tests share the default time zone, which is moved before each test
 * and put back after it, and the backend, which the failure test stops and starts again.
 */
package com.android.zonekey.eclassroom.eclassroom;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.zonekey.eclassroom.eclassroom.ui.LSearchActivity;
import com.android.zonekey.eclassroom.eclassroom.ui.SearchActivity;
import com.android.zonekey.eclassroom.eclassroom.ui.VideoDetailAcitivity;
import com.baidu.cyberplayer.core.BVideoView;

import com.android.zonekey.eclassroom.eclassroom.bean.Course;
import com.android.zonekey.eclassroom.eclassroom.view.RefreshLoadLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.TimeZone;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lesson and live search screens, started with their extras after a login as nothing starts them. */
public class SearchScreensTest extends BackendTestBase {

    /**
     * Read when the instance is created, before deviceInChina changes the default, so restoreZone
     * puts back whatever zone the machine had.
     */
    private final TimeZone zone = TimeZone.getDefault();

    /** A device east of UTC, where a duration read as a clock time gains eight hours. */
    @Before
    public void deviceInChina() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** hours:minutes:seconds of a span in milliseconds, as the lists show it. */
    private static String span(long ms) {
        // The sign is dropped, so a span comes out positive whichever time is subtracted from the
        // other. Fields are not zero-padded. For 2575000 ms: 2575000 / 3600000 = 0 hours, 2575000
        // / 60000 = 42, and 42 % 60 = 42 minutes, 2575 % 60 = 55 seconds, giving "0:42:55". For
        // 65000 ms it gives "0:1:5". This is plain arithmetic, so the zone set in deviceInChina
        // has no effect on it.
        ms = Math.abs(ms);
        return ms / 3600000 + ":" + ms / 60000 % 60 + ":" + ms / 1000 % 60;
    }

    /** While the list is shown it is emptied for a reload; scrolling it before the reply must find the rows it is told of. */
    private static void scrollWhileReloading(ListView list, Runnable reload, int rowsAfter) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the rows shown are drawn
        reload.run();
        list.scrollListBy(200);
        // The wait needs exactly rowsAfter rows. A refresh that ends with the same count, 12
        // before and after, must still reach it again after the list has been emptied.
        waitBetweenFrames(() -> list.getAdapter().getCount() == rowsAfter);
    }

    private static <T extends Activity> T open(Class<T> cls) {
        // The loginname extra repeats the account just logged in with, and name is left empty.
        login("zhangsan", "123456", false);
        return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls)
                .putExtra("loginname", "zhangsan").putExtra("name", ""));
    }

    private static ListView rows(Activity a, int count) {
        ListView list = (ListView) a.findViewById(R.id.list_view);
        // getAdapter is null until the list is given one, so it is checked before the count.
        waitAsTimePasses(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    /** The shown text of a row's view, "-" when hidden. */
    private static String cell(ListView list, int row, int id) {
        // getView with a null convertView builds a new row view on each call, so reading a cell
        // never depends on which rows are on screen.
        TextView t = (TextView) list.getAdapter().getView(row, null, list).findViewById(id);
        // INVISIBLE and GONE both count as hidden.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "-";
    }

    private static VideoDetailAcitivity tapAndFollow(Activity a, ListView list, int row) {
        // No view is passed, so only the row index reaches the click listener, as both position
        // and id.
        list.performItemClick(null, row, row);
        VideoDetailAcitivity d = follow(a, VideoDetailAcitivity.class);
        // An empty name means the detail has not received its data yet.
        waitAsTimePasses(() -> ((TextView) d.findViewById(R.id.name_tv)).getText().length() > 0);
        return d;
    }

    @Test
    public void lessonSearchShowsRecentAndMoreSearchesRefreshesLoadsMoreAndOpensTheDetail() {
        SearchActivity s = open(SearchActivity.class);
        ListView list = rows(s, 12); // 2 recently watched + a page of 10 recorded
        assertEquals("最近观看", cell(list, 0, R.id.type_tv));
        assertEquals("二次函数的图像与性质", cell(list, 0, R.id.name_tv));
        assertEquals("剩余 0:42:55", cell(list, 0, R.id.time_tv)); // 2700 s long, watched to 125 s
        // Only the first row of a section shows its header, so the second recently watched row
        // hides type_tv.
        assertEquals("-", cell(list, 1, R.id.type_tv));
        assertEquals("更多点播", cell(list, 2, R.id.type_tv));
        assertEquals("英语阅读理解技巧", cell(list, 3, R.id.name_tv));
        assertEquals("李四", cell(list, 3, R.id.teacher_tv));
        assertEquals("46", cell(list, 3, R.id.watch_num_tv));
        assertEquals("-", cell(list, 3, R.id.time_tv));

        scrollWhileReloading(list, s::onRefresh, 12);
        // The next page is appended: 12 rows become 16, so it adds 4 recorded lessons.
        s.onLoad();
        rows(s, 16);
        scrollWhileReloading(list, () -> s.onSearch("勾股"), 3); // a new search starts again at the first page
        assertEquals("勾股定理的证明", cell(list, 2, R.id.name_tv));

        VideoDetailAcitivity d = tapAndFollow(s, list, 2);
        // Here it is 1 for a recorded lesson. The live screen below passes 0.
        assertEquals(1, d.getIntent().getIntExtra("selected_type", -1));
        assertEquals("rec2008", d.getIntent().getStringExtra("selected_id"));
        assertEquals("勾股定理的证明", ((TextView) d.findViewById(R.id.name_tv)).getText().toString());
    }

    @Test
    public void liveSearchShowsLiveSoonAndMoreInSectionsAndSearches() {
        LSearchActivity l = open(LSearchActivity.class);
        ListView list = rows(l, 9); // the school's 3 live, 2 soon and 4 later lessons
        assertEquals("正在直播", cell(list, 0, R.id.type_tv));
        Course live = (Course) list.getAdapter().getItem(0), soon = (Course) list.getAdapter().getItem(3);
        // Time elapsed since the start. span uses the same Course fields the adapter holds, so no
        // fixed clock is needed.
        assertEquals("正在直播:" + span(live.current - live.start), cell(list, 0, R.id.time_tv));
        assertEquals("即将开始", cell(list, 3, R.id.type_tv));
        assertEquals("勾股定理的证明", cell(list, 3, R.id.name_tv));
        // For a lesson not yet started the subtraction is reversed, giving the time remaining.
        assertEquals("即将开始 " + span(soon.start - soon.current), cell(list, 3, R.id.time_tv));
        assertEquals("更多直播", cell(list, 5, R.id.type_tv));
        // Later lessons show a clock time instead of a span, so only its ending is compared.
        assertTrue(cell(list, 5, R.id.time_tv).endsWith(" 09:00"));

        list.performItemClick(null, 3, 3); // not live yet: nothing opens
        assertNull(shadowOf(l).getNextStartedActivity());
        scrollWhileReloading(list, l::onRefresh, 9);
        scrollWhileReloading(list, () -> l.onSearch("函数"), 1);
        assertEquals("二次函数的图像与性质", cell(list, 0, R.id.name_tv));
    }

    @Test
    public void liveSearchHandsTheLessonIdToTheDetail() {
        LSearchActivity l = open(LSearchActivity.class);
        ListView list = rows(l, 9);
        VideoDetailAcitivity d = tapAndFollow(l, list, 1);
        assertEquals(0, d.getIntent().getIntExtra("selected_type", -1));
        assertEquals("1002", d.getIntent().getStringExtra("selected_id"));
        assertEquals("英语阅读理解技巧", ((TextView) d.findViewById(R.id.name_tv)).getText().toString());
        assertEquals("李四", ((TextView) d.findViewById(R.id.teacher_tv)).getText().toString());
        // Built from the backend's address and lesson id 1002 with a _teacher suffix.
        assertEquals("http://" + address() + "/live/1002_teacher", ((BVideoView) d.findViewById(R.id.video_view)).getVideoPath());
        assertEquals(View.GONE, d.findViewById(R.id.favorite_ib).getVisibility());
    }

    @Test
    public void lessonSearchThatFailsStopsItsSpinners() {
        SearchActivity s = open(SearchActivity.class);
        rows(s, 12);
        RefreshLoadLayout layout = (RefreshLoadLayout) s.findViewById(R.id.refresh_load_layout);
        // The backend is stopped after the first load, so only the refresh meets the failed
        // connection.
        backend.stop();
        try {
            layout.setRefreshing(true); // the user's pull
            s.onRefresh();
            waitForToast("网络访问失败");
            // The spinner switched on above must also be turned off when the request fails.
            assertFalse(layout.isRefreshing());
        } finally {
            // Restarted in finally, so a failing assertion still leaves a running backend for the
            // tests after it.
            backend = BackendServer.start(0);
        }
    }
}
