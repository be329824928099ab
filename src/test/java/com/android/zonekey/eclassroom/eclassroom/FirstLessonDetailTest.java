/*
 * Drives the recorded-lesson detail screen against a backend server held by BackendTestBase. Each
 * test logs in, finds a lesson by its title in the search screen's list, clicks that row and
 * builds the detail activity from the intent the search screen started. Helpers then read views,
 * move the player's seek bar, tap the video, find the note and comment pages inside the view pager
 * and submit text through their send buttons. The main looper is advanced by hand so that timed UI
 * changes can be observed. Two tests stop the backend to make requests fail and start a new one
 * within the same test, so later tests still have a server.
 */
package com.android.zonekey.eclassroom.eclassroom;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.zonekey.eclassroom.eclassroom.bean.GlobalParams;
import com.android.zonekey.eclassroom.eclassroom.ui.SearchActivity;
import com.android.zonekey.eclassroom.eclassroom.ui.VideoDetailAcitivity;
import com.android.zonekey.eclassroom.eclassroom.view.RefreshLoadLayout;
import com.baidu.cyberplayer.core.BVideoView;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first lesson detail screen, opened from the lesson search screen, and its notes and comments. */
public class FirstLessonDetailTest extends BackendTestBase {

    private static SearchActivity search() {
        return launch(SearchActivity.class, new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .putExtra("loginname", "zhangsan").putExtra("name", ""));
    }

    private static ListView rows(SearchActivity s) {
        ListView list = (ListView) s.findViewById(R.id.list_view);
        // At least 12 rows must be loaded before callers index into the adapter; the lessons the
        // tests look up are expected among them.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 12);
        return list;
    }

    private static String cell(ListView list, int row, int id) {
        // Builds a fresh row view from the adapter instead of reading a child of the list, so rows
        // that are not laid out on screen can still be read; the row must contain a TextView with
        // that id.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    /** Taps the lesson's search row and starts the detail it opens; returns once its streams are shown. */
    private static ActivityController<VideoDetailAcitivity> openFromSearch(String lesson) {
        SearchActivity s = search();
        ListView list = rows(s);
        int row = 0;
        while (!lesson.equals(cell(list, row, R.id.name_tv))) row++;
        // The clicked view is null, so the search screen's item listener has to work from the
        // position alone.
        list.performItemClick(null, row, row);
        // Robolectric records the started intent instead of launching it, so the detail is built
        // from that intent; setup takes it through create, start, resume and visible.
        ActivityController<VideoDetailAcitivity> c = Robolectric.buildActivity(VideoDetailAcitivity.class,
                shadowOf(s).getNextStartedActivity()).setup();
        ViewGroup streams = (ViewGroup) c.get().findViewById(R.id.switch_video_view);
        // The stream buttons appear only after the detail's data has loaded, so their presence
        // marks the screen as ready.
        waitFor(() -> streams.getChildCount() > 0);
        return c;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static BVideoView video(Activity a) {
        return (BVideoView) a.findViewById(R.id.video_view);
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs whatever falls due; with 0 it only
        // drains tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Drags the seek bar to the given second. */
    private static void seek(Activity a, int second) {
        SeekBar bar = (SeekBar) a.findViewById(R.id.seek_bar);
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        // The listener calls wrap setProgress just as a real drag does (start tracking, move, stop
        // tracking), so code that acts on stop sees the new value; progress is in seconds, e.g.
        // 300 reads back as 05:00.
        l.onStartTrackingTouch(bar);
        bar.setProgress(second);
        l.onStopTrackingTouch(bar);
        idle(0);
    }

    private static void tapVideo(Activity a) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, form a tap; the 400 ms idle afterwards
        // lets delayed work triggered by the tap run before anything is asserted.
        video(a).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        video(a).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(400);
    }

    /** The page of the detail's pager that holds the view with the given id. */
    private static View page(Activity a, int id) {
        ViewGroup pager = (ViewGroup) a.findViewById(R.id.view_pager);
        View v = pager.findViewById(id);
        while (v.getParent() != pager) v = (View) v.getParent();
        return v;
    }

    private static void send(View page, int editId, String text) {
        ((TextView) page.findViewById(editId)).setText(text);
        page.findViewById(R.id.send_btn).performClick();
    }

    /**
     * Covers the whole path of one lesson: streams, switching, controller auto-hide, pause and
     * seek, share, favourite, and the play record that appears in search after leaving.
     */
    @Test
    public void detailPlaysSwitchesSeeksSharesFavouritesAndRecordsThePlayOnBack() {
        login("zhangsan", "123456", false);
        VideoDetailAcitivity d = openFromSearch("细胞的结构").get();
        ViewGroup streams = (ViewGroup) d.findViewById(R.id.switch_video_view);
        String[] names = {"教师", "VGA", "教师全景", "学生", "板书"};
        // The buttons must appear in this order, and the first one's file, teacher.mp4, is the one
        // that plays on open.
        assertEquals(names.length, streams.getChildCount());
        for (int i = 0; i < names.length; i++) assertEquals(names[i], ((Button) streams.getChildAt(i)).getText().toString());
        // Stream files are served under the lesson folder rec2006 on the running backend, so
        // expected paths are built from its address.
        String files = "http://" + address() + "/study/files/rec2006/";
        assertEquals(files + "teacher.mp4", video(d).getVideoPath());
        assertTrue(video(d).isPlaying());
        assertEquals("细胞的结构", text(d, R.id.name_tv));
        assertEquals("吴九", text(d, R.id.teacher_tv));
        assertEquals("91人看过", text(d, R.id.video_watch_num_tv));

        streams.getChildAt(2).performClick();
        // Draining pending main-looper work lets the switch finish before the path is read.
        idle(0);
        assertEquals(files + "full.mp4", video(d).getVideoPath());
        View controller = d.findViewById(R.id.video_controller);
        assertEquals(View.VISIBLE, controller.getVisibility());
        // The controller starts visible; one tap followed by 5 s of idle leaves it gone, and a
        // second tap shows it again.
        tapVideo(d);
        idle(5000);
        assertEquals(View.GONE, controller.getVisibility());
        tapVideo(d);
        assertEquals(View.VISIBLE, controller.getVisibility());
        // Pausing first keeps the player at the seeked position, so the 300 s target can be read
        // back exactly.
        click(d, R.id.video_play_ib);
        assertFalse(video(d).isPlaying());
        seek(d, 300);
        assertEquals(300, video(d).getCurrentPosition());
        // 300 s shows as 05:00 and the 600 s length as 10:00.
        assertEquals("05:00", text(d, R.id.video_current_time_tv));
        assertEquals("10:00", text(d, R.id.video_duration_tv));

        click(d, R.id.share_ib);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The share settings are read from the service registered under this descriptor after the
        // share click; the target link carries the lesson folder as its floder parameter.
        UMSocialService share = UMServiceFactory.getUMSocialService("com.umeng.icon_share");
        assertEquals(List.of(SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE), share.getSharePlatforms());
        assertEquals("http://" + address() + "/study/mobile/gateway/getMobileCourseDetail?floder=rec2006",
                share.getShareContent(SHARE_MEDIA.WEIXIN).getTargetUrl());

        assertEquals(View.VISIBLE, d.findViewById(R.id.favorite_ib).getVisibility());
        click(d, R.id.favorite_ib);
        waitForToast("添加收藏成功");

        click(d, R.id.title_back_ib);
        assertTrue(d.isFinishing());
        // the play record (300 s of 2520 s) makes the lesson the first recently watched one
        waitFor(() -> "细胞的结构".equals(cell(rows(search()), 0, R.id.name_tv)));
        // Each check launches a new search screen inside the condition; the remaining time is 2520
        // − 300 = 2220 s, which is 37 min 0 s after an hour field of any value, with the seconds
        // unpadded.
        assertTrue(cell(rows(search()), 0, R.id.time_tv).matches("剩余 \\d+:37:0"));
    }

    @Test
    public void favouriteTapRemovesAStoredFavouriteAndTheNextOpenSeesItGone() {
        login("zhangsan", "123456", false);
        VideoDetailAcitivity d = openFromSearch("英语阅读理解技巧").get();
        click(d, R.id.favorite_ib);
        waitForToast("取消收藏成功");
        d = openFromSearch("英语阅读理解技巧").get();
        click(d, R.id.favorite_ib);
        waitForToast("添加收藏成功");
    }

    @Test
    public void fullScreenAndTheBackArrowThereReturnsToPortrait() {
        login("zhangsan", "123456", false);
        ActivityController<VideoDetailAcitivity> c = openFromSearch("二次函数的图像与性质");
        VideoDetailAcitivity d = c.get();
        // Measured before going full screen so that the restored layout height can be compared
        // with it.
        int portraitHeight = video(d).getHeight();
        click(d, R.id.enlarge_ib);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, d.getRequestedOrientation());
        // Requesting landscape does not rotate the emulated device, so the test switches the
        // qualifiers and delivers the configuration change itself.
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, video(d).getLayoutParams().height);

        click(d, R.id.title_back_ib);
        // In full screen the back arrow only returns to portrait; the activity must keep running.
        assertFalse(d.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, d.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+port");
        c.configurationChange();
        assertEquals(portraitHeight, video(d).getLayoutParams().height);
        d.onBackPressed();
        assertTrue(d.isFinishing());
    }

    @Test
    public void notesAndCommentsListAddANoteAtThePositionAndCommentAndReply() {
        login("zhangsan", "123456", false);
        VideoDetailAcitivity d = openFromSearch("二次函数的图像与性质").get();
        // The note page is located through its edit box and the comment page through its own,
        // because both pages reuse the same list and button ids.
        View notes = page(d, R.id.note_et);
        ListView noteList = (ListView) notes.findViewById(R.id.list_view);
        waitFor(() -> noteList.getAdapter() != null && noteList.getAdapter().getCount() == 1);
        assertEquals("05:12", cell(noteList, 0, R.id.tv_note_time));
        assertEquals("顶点坐标公式要板书完整。", cell(noteList, 0, R.id.tv_note_content));

        assertEquals(View.GONE, notes.findViewById(R.id.send_btn).getVisibility()); // nothing to send yet
        click(d, R.id.video_play_ib);
        seek(d, 75);
        idle(500); // the position reaches the note page on its 200 ms poll
        // The note is stamped with the position the page last polled: 75 s, shown as 01:15, and
        // the new note is listed first.
        send(notes, R.id.note_et, "配方法求顶点");
        waitFor(() -> noteList.getAdapter().getCount() == 2);
        assertEquals("01:15", cell(noteList, 0, R.id.tv_note_time));
        assertEquals("配方法求顶点", cell(noteList, 0, R.id.tv_note_content));

        // Switches the pager to the comment page.
        click(d, R.id.comment_btn);
        View comments = page(d, R.id.comment_et);
        ExpandableListView commentList = (ExpandableListView) comments.findViewById(R.id.expandable_list_view);
        // Two comments exist at first; group 1 already has one reply.
        waitFor(() -> commentList.getExpandableListAdapter() != null && commentList.getExpandableListAdapter().getGroupCount() == 2);
        assertEquals("讲解很清楚，图像分析到位。", group(commentList, 1, R.id.comment_content_tv).getText().toString());
        assertEquals(1, commentList.getExpandableListAdapter().getChildrenCount(1));

        assertEquals(View.GONE, comments.findViewById(R.id.send_btn).getVisibility());
        send(comments, R.id.comment_et, "板书很工整");
        waitFor(() -> commentList.getExpandableListAdapter().getGroupCount() == 3);
        // The new comment goes on top at group 0 under the logged-in user's display name.
        assertEquals("板书很工整", group(commentList, 0, R.id.comment_content_tv).getText().toString());
        assertEquals("张三", group(commentList, 0, R.id.comment_user_name_tv).getText().toString());

        // After the insert, the earlier group 1 has moved to index 2.
        group(commentList, 2, R.id.comment_replay_tv).performClick(); // reply to 李四's comment
        send(comments, R.id.comment_et, "同意");
        // the list is emptied while it reloads after the send; a finger moving on it meanwhile lays out its rows
        waitBetweenFrames(() -> commentList.getExpandableListAdapter().getGroupCount() == 0);
        drag(commentList, 60);
        // After the reload, the reply sits under group 2, which now has 2 children instead of 1.
        waitBetweenFrames(() -> commentList.getExpandableListAdapter().getGroupCount() == 3
                && commentList.getExpandableListAdapter().getChildrenCount(2) == 2);
    }

    private static TextView group(ExpandableListView list, int group, int id) {
        // Builds a fresh group view from the adapter for reading, not the one shown on screen.
        return (TextView) list.getExpandableListAdapter().getGroupView(group, false, null, list).findViewById(id);
    }

    @Test
    public void notesRefreshWhileTheListMovesAndARefreshThatFailsStopsItsSpinner() throws Exception {
        login("zhangsan", "123456", false);
        VideoDetailAcitivity d = openFromSearch("二次函数的图像与性质").get();
        View notes = page(d, R.id.note_et);
        ListView noteList = (ListView) notes.findViewById(R.id.list_view);
        waitFor(() -> noteList.getAdapter() != null && noteList.getAdapter().getCount() == 1 && noteList.getChildCount() == 1);

        // the list is emptied while it reloads; a finger moving on it meanwhile lays out its rows
        pullToRefresh(notes.findViewById(R.id.refresh_load_layout));
        drag(noteList, 60);
        waitBetweenFrames(() -> noteList.getAdapter().getCount() == 1 && noteList.getChildCount() == 1);
        // Frame callbacks run normally again for the rest of the test.
        ShadowChoreographer.setPaused(false);

        SwipeRefreshLayout layout = (SwipeRefreshLayout) notes.findViewById(R.id.refresh_load_layout);
        // The first refresh must end before the server stops, so that only the second refresh
        // meets a dead server.
        waitFor(() -> !layout.isRefreshing());
        backend.stop();
        try {
            pullToRefresh(notes.findViewById(R.id.refresh_load_layout));
            // the failure comes while the spinner's animation runs
            waitFor(() -> {
                // Each check first runs 100 ms of main-looper time, so the failure callback and
                // the spinner animation both get to run.
                idle(100);
                return !layout.isRefreshing();
            });
        } finally {
            // Port 0 lets the new server take any free port; it replaces the stopped one in the
            // shared field.
            backend = BackendServer.start(0);
        }
    }

    @Test
    public void closingTheDetailStopsThePagerPositionLoop() throws Exception {
        login("zhangsan", "123456", false);
        ActivityController<VideoDetailAcitivity> c = openFromSearch("一次函数复习课");
        // The detail's viewPagerManager keeps a message with what 1 queued on its handler while
        // the screen is alive.
        Handler loop = (Handler) ReflectionHelpers.getField(ReflectionHelpers.getField(c.get(), "viewPagerManager"), "handler");
        assertTrue(loop.hasMessages(1));
        c.pause().stop().destroy();
        assertFalse(loop.hasMessages(1));
    }

    @Test
    public void pullingTheCommentsToRefreshWhileAFingerMovesOnTheList() throws Exception {
        login("zhangsan", "123456", false);
        for (int i = 1; i <= 8; i++) addComment("刷新" + i); // more rows than the list shows
        VideoDetailAcitivity d = openFromSearch("一次函数复习课").get();
        click(d, R.id.comment_btn);
        View comments = page(d, R.id.comment_et);
        ExpandableListView list = (ExpandableListView) comments.findViewById(R.id.expandable_list_view);
        waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() >= 8);
        // n is the count before the refresh; the reload must bring back the same number.
        int n = list.getExpandableListAdapter().getGroupCount();
        pullToRefresh(comments.findViewById(R.id.refresh_load_layout));
        // the list is emptied while it reloads; a finger scrolling it meanwhile lays out its rows
        waitBetweenFrames(() -> list.getExpandableListAdapter().getGroupCount() == 0);
        drag(list, 60);
        waitBetweenFrames(() -> list.getExpandableListAdapter().getGroupCount() == n);
    }

    @Test
    public void aLoadMoreThatFailsAsksForTheSamePageNextTime() throws Exception {
        login("zhangsan", "123456", false);
        for (int i = 1; i <= 11; i++) addComment("评论" + i);
        VideoDetailAcitivity d = openFromSearch("一次函数复习课").get();
        click(d, R.id.comment_btn);
        View comments = page(d, R.id.comment_et);
        ExpandableListView list = (ExpandableListView) comments.findViewById(R.id.expandable_list_view);
        // Eleven comments arrive as a first page of 10, leaving one for load-more.
        waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 10);

        // The port is kept so that the restarted server has the address the app already uses.
        int port = backend.getPort();
        backend.stop(); // the network drops for one load-more
        loadMore(comments, list);
        // The footer disappears once the load-more has ended, here with a failure.
        waitFor(() -> list.getFooterViewsCount() == 0);
        backend = BackendServer.start(port); // back, with the seed's data: the same comments again
        for (int i = 1; i <= 11; i++) addComment("评论" + i);

        loadMore(comments, list);
        waitFor(() -> list.getFooterViewsCount() == 0);
        // 10 from the first page plus 1 from the second page make 11; the first comment added is
        // the oldest, so it sits last, at index 10.
        assertEquals(11, list.getExpandableListAdapter().getGroupCount());
        assertEquals("评论1", group(list, 10, R.id.comment_content_tv).getText().toString());
    }

    @Test
    public void aChineseLoginNameReachesTheServerWithTheFavourite() throws Exception {
        login("zhangsan", "123456", false);
        VideoDetailAcitivity d = openFromSearch("一次函数复习课").get();
        // The global login name is changed directly after opening, so the favourite request
        // carries it.
        GlobalParams.loginname = "张老师"; // a school account whose login name is in Chinese characters
        click(d, R.id.favorite_ib);
        waitForToast("添加收藏成功");
        // Asking the server for that name's favourites shows whether the Chinese characters
        // arrived intact.
        String favourites = post("/study/gateway/collectionsList", "{\"loginname\":\"张老师\"}");
        assertTrue(favourites, favourites.contains("\"loginname\":\"张老师\""));
    }

    /** The user scrolls to the end of the comment list. */
    private static void loadMore(View comments, ExpandableListView list) {
        RefreshLoadLayout layout = (RefreshLoadLayout) comments.findViewById(R.id.refresh_load_layout);
        // Replays a touch scroll that ends on the last row: first visible 5 plus 5 visible reaches
        // the total of 10, then the scroll goes idle.
        layout.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        layout.onScroll(list, 5, 5, 10);
        layout.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Another user's comment on 一次函数复习课, straight to the server. */
    private static void addComment(String text) throws Exception {
        // The text goes into the JSON unescaped, so it must not contain quotes or backslashes.
        post("/study/mobile/gateway/addComment",
                "{\"resourceid\":\"rec2003\",\"content\":\"" + text + "\",\"parentid\":0,\"type\":2,\"createuser\":\"lisi\"}");
    }
}
