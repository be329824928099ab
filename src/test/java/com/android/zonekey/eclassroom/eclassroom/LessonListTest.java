/*
 * Drives the live and recorded lesson lists in Robolectric against the test backend. Each test
 * logs in, taps a Home tile, follows the activity that tile starts and waits for the first page of
 * 12 rows. It then reads rows straight from the adapter and taps them to capture the Intent they
 * start. Search, pull-to-refresh and scroll-to-end are driven through the screen's own views and
 * listeners. Each check then polls until the row count settles, because loads answer
 * asynchronously. The helpers keep no state of their own; each one works only on the activity it
 * is given.
 */
package com.android.zonekey.eclassroom.eclassroom;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.zonekey.eclassroom.eclassroom.ui.HomeActivity;
import com.android.zonekey.eclassroom.eclassroom.ui.LiveActivity;
import com.android.zonekey.eclassroom.eclassroom.ui.VideoActivity;
import com.android.zonekey.eclassroom.eclassroom.ui.VideoDetailAcitivity_New;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live and recorded lesson lists, from Home's tiles. */
public class LessonListTest extends BackendTestBase {

    /**
     * Logs in with the remember flag off, so no saved login leaks into later tests. The wait is
     * for exactly 12 rows, the first page of the seeded lists; the paging test's expected 14
     * builds on this.
     */
    private static <T extends Activity> T open(int tile, Class<T> cls) {
        HomeActivity home = login("zhangsan", "123456", false);
        click(home, tile);
        T screen = follow(home, cls);
        waitForRows(screen, 12);
        return screen;
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.list_view);
    }

    private static int rows(Activity a) {
        // A list with no adapter yet counts as 0 rows, so a wait can poll before the first load
        // has set an adapter.
        return list(a).getAdapter() == null ? 0 : list(a).getAdapter().getCount();
    }

    private static void waitForRows(Activity a, int n) {
        // The count must equal n exactly, so a list that overshoots, for example 14 when 12 is
        // expected, never satisfies the wait.
        waitFor(() -> rows(a) == n);
    }

    private static String text(Activity a, int position, int id) {
        // The row is built fresh from the adapter with no recycled view, so it can be read even
        // when it is off screen, such as position 13 after paging.
        View row = list(a).getAdapter().getView(position, null, list(a));
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Intent tap(Activity a, int position) {
        ListView list = list(a);
        // The row's own view, its position and its position as id are passed, as a real tap would
        // supply them. The main looper is then idled so the click handler's posted work runs
        // before the started activity is read.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
        // Returns null when the tap started nothing, which is how the not-started-lesson test sees
        // a refused tap.
        return shadowOf(a).getNextStartedActivity();
    }

    private static void search(Activity a, String text) {
        ((EditText) a.findViewById(R.id.et_search_content)).setText(text);
        // Idling runs the work that the text change posts; the search result still arrives later,
        // so callers wait on the row count.
        ShadowLooper.idleMainLooper();
    }

    /** A user's drag to the end: the list reports touch scrolling, reaches its last row, then rests. */
    private static void scrollToEnd(Activity a) throws Exception {
        ListView list = list(a);
        // The screen's scroll listener is read from AbsListView's private field so the test can
        // call it directly with the same state changes a finger would cause.
        Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        AbsListView.OnScrollListener listener = (AbsListView.OnScrollListener) f.get(list);
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // Selecting the last row stands in for the fling, so that when the idle state is reported
        // the list's last row is in view.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // a frame lays the list out
        // Reporting idle only after the layout frame is the order in which a real drag ends; the
        // paging tests expect this to ask for the next page.
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void liveListShowsTheSchoolsLessonsAndOpensALiveOne() {
        LiveActivity live = open(R.id.home_live_layout, LiveActivity.class);
        assertEquals("二次函数的图像与性质", text(live, 0, R.id.tv_course_name));
        assertEquals("张三", text(live, 0, R.id.tv_course_creator));
        assertEquals("正在直播", text(live, 0, R.id.tv_course_status));
        assertEquals("已经结束", text(live, 3, R.id.tv_course_status));
        // Row 8 shows a time range in place of a status word; only its end is checked, so the date
        // part before it can vary.
        assertTrue(text(live, 8, R.id.tv_course_status).endsWith(" 23:00-23:45"));

        Intent detail = tap(live, 1);
        assertEquals(VideoDetailAcitivity_New.class.getName(), detail.getComponent().getClassName());
        // Live rows send source_type 1, the lesson id and its live type. They also pass on the
        // code and domain of the school being viewed, so the detail page asks the same server.
        assertEquals(1, detail.getIntExtra("source_type", 0));
        assertEquals("1002", detail.getStringExtra("source_id"));
        assertEquals("2", detail.getStringExtra("source_live_type"));
        assertEquals("330101", detail.getStringExtra("from_code"));
        assertEquals(address(), detail.getStringExtra("from_domain"));

        // The title's back text finishes the screen rather than starting anything.
        click(live, R.id.tv_title_back);
        assertTrue(live.isFinishing());
    }

    @Test
    public void liveLessonNotStartedIsNotOpened() {
        LiveActivity live = open(R.id.home_live_layout, LiveActivity.class);
        // Neither row 3 nor row 9 starts an activity; the toast is checked once, after the tap on
        // row 3.
        assertNull(tap(live, 3));
        assertEquals("课程未开始", ShadowToast.getTextOfLatestToast());
        assertNull(tap(live, 9));
    }

    @Test
    public void recordedListShowsCountsAndOpensTheLesson() {
        VideoActivity video = open(R.id.home_video_layout, VideoActivity.class);
        assertEquals("二次函数的图像与性质", text(video, 0, R.id.tv_course_name));
        // The creator line joins author and class with two spaces. The watch and comment counts
        // are only checked to be all digits, since other tests add comments.
        assertEquals("张三  初三(2)班", text(video, 0, R.id.tv_course_creator));
        assertEquals("观看至 45:00", text(video, 0, R.id.tv_course_status));
        assertTrue(text(video, 0, R.id.tv_course_watch).matches("\\d+"));
        assertTrue(text(video, 0, R.id.tv_course_comment).matches("\\d+"));

        Intent detail = tap(video, 1);
        assertEquals(VideoDetailAcitivity_New.class.getName(), detail.getComponent().getClassName());
        // Recorded rows send source_type 2, the recorded id, and the subject text under
        // source_status.
        assertEquals(2, detail.getIntExtra("source_type", 0));
        assertEquals("rec2002", detail.getStringExtra("source_id"));
        assertEquals("英语", detail.getStringExtra("source_status"));
        assertEquals("330101", detail.getStringExtra("from_code"));
        assertEquals(address(), detail.getStringExtra("from_domain"));

        click(video, R.id.tv_title_back);
        assertTrue(video.isFinishing());
    }

    @Test
    public void searchByChineseNameEmptyResultAndRefresh() throws Exception {
        LiveActivity live = open(R.id.home_live_layout, LiveActivity.class);
        search(live, "函数");
        // Searching by part of a Chinese name narrows the 12 rows to the 2 lessons whose names
        // contain it.
        waitForRows(live, 2);
        assertEquals("二次函数的图像与性质", text(live, 0, R.id.tv_course_name));
        assertEquals("一次函数复习课", text(live, 1, R.id.tv_course_name));

        search(live, "没有这节课");
        // A term that matches nothing has to show the empty view and leave 0 rows.
        waitFor(() -> emptyViewShown(live.getWindow().getDecorView()));
        assertEquals(0, rows(live));
        search(live, "函数 "); // a space typed after the word
        waitForRows(live, 2);
        // Even with the search text still in the field, the test expects a pull-to-refresh to
        // bring back the whole first page of 12 and hide the empty view again.
        pullToRefresh(live.findViewById(R.id.refresh_load_layout));
        waitForRows(live, 12);
        assertTrue(!emptyViewShown(live.getWindow().getDecorView()));

        // A second login and tile tap open the recorded list, whose search is checked on its own.
        VideoActivity video = open(R.id.home_video_layout, VideoActivity.class);
        search(video, "浮力");
        waitForRows(video, 1);
        assertEquals("物理：浮力实验探究", text(video, 0, R.id.tv_course_name));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        LiveActivity live = open(R.id.home_live_layout, LiveActivity.class);
        scrollToEnd(live);
        // 12 rows plus the 2 rows of the next page make 14, and position 13 is the last lesson on
        // that page.
        waitForRows(live, 14);
        assertEquals("概率初步", text(live, 13, R.id.tv_course_name));
        assertTrue(list(live).getFirstVisiblePosition() > 0); // the list stays where it was scrolled to

        VideoActivity video = open(R.id.home_video_layout, VideoActivity.class);
        // With frames paused, the next page lands while no frame runs. The drag then lays the list
        // out against the adapter's new count before any frame, and row 13 must still be readable
        // afterwards.
        ShadowChoreographer.setPaused(true);
        scrollToEnd(video);
        waitBetweenFrames(() -> rows(video) == 14);
        drag(list(video), 60); // the finger still on the list lays it out before the next frame
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("物理：浮力实验探究", text(video, 13, R.id.tv_course_name));
    }

    @Test
    public void recordedListRefreshAndSearchTellTheListAtOnce() throws Exception {
        VideoActivity video = open(R.id.home_video_layout, VideoActivity.class);
        ShadowChoreographer.setPaused(true);
        pullToRefresh(video.findViewById(R.id.refresh_load_layout));
        // The drag happens while the reload is still pending, and the list must end up back at the
        // full 12 rows.
        drag(list(video), 200); // a finger moves on the list before the reload answers
        waitBetweenFrames(() -> rows(video) == 12);

        search(video, "函数");
        waitBetweenFrames(() -> rows(video) == 0); // the search empties the list while it loads
        drag(list(video), 200);
        // From 0 rows during the load, the search result of 2 must be usable by the next drag
        // without waiting for a frame.
        waitBetweenFrames(() -> rows(video) == 2);
        assertEquals("二次函数的图像与性质", text(video, 0, R.id.tv_course_name));
    }

    @Test
    public void recordedSearchTermWithASpaceFindsTheLesson() {
        VideoActivity video = open(R.id.home_video_layout, VideoActivity.class);
        // The recorded search also has to find the lesson when the term ends in a typed space.
        search(video, "浮力 ");
        waitForRows(video, 1);
        assertEquals("物理：浮力实验探究", text(video, 0, R.id.tv_course_name));
    }
}
