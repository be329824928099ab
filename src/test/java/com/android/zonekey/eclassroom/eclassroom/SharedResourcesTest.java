/*
 * Exercises the shared-resource screens against the backend: the paged list, the filter drawer
 * with its four option grids, the search box, and the detail pager with its introduction, notes
 * and comments, plus the download. Robolectric draws and scrolls nothing on its own. The helpers
 * therefore advance the clock, step the drawer's scroll and run the main looper themselves, then
 * wait for adapter counts to settle. Several tests share static state. ShareActivity's filter
 * fields are reset by openShare, and CommentUtils' popup fields are cleared by the test that
 * relies on them. Tests that stop the backend or replace its answers start a fresh one in finally.
 */
package com.android.zonekey.eclassroom.eclassroom;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.zonekey.eclassroom.eclassroom.App.App;
import com.android.zonekey.eclassroom.eclassroom.bean.Option;
import com.android.zonekey.eclassroom.eclassroom.ui.HomeActivity;
import com.android.zonekey.eclassroom.eclassroom.ui.ShareActivity;
import com.android.zonekey.eclassroom.eclassroom.ui.ShareDetailActivity;
import com.android.zonekey.eclassroom.eclassroom.util.CommentUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The helpers read views through their adapters or by child index, and the tests chain them as
 * openShare, then openFilters, pick and complete for filtering, or openDetail for the pager.
 */
public class SharedResourcesTest extends BackendTestBase {

    static ListView list(Activity a, int id) {
        return (ListView) a.findViewById(id);
    }

    static int rows(Activity a) {
        ListAdapter ad = list(a, R.id.list_view).getAdapter();
        // Reports 0 while the list has no adapter yet, so a wait can poll this before the first
        // reply arrives.
        return ad == null ? 0 : ad.getCount();
    }

    /** The row's view as the list's adapter draws it. */
    static View row(ListView l, int pos) {
        // With a null convertView this builds a detached view, good for reading text. Clicks that
        // need the on-screen row use getChildAt instead.
        return l.getAdapter().getView(pos, null, l);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void tap(ListView l, int pos) {
        // Position and id are both pos. Idling afterwards runs whatever the click posted, such as
        // starting the next screen.
        l.performItemClick(row(l, pos), pos, pos);
        ShadowLooper.idleMainLooper();
    }

    /** The filters are static in ShareActivity and outlive a test: each visit here starts unfiltered. */
    static ShareActivity openShare(HomeActivity home) {
        ShareActivity.grade = ShareActivity.subject = ShareActivity.type = ShareActivity.school = "0";
        click(home, R.id.home_share_layout);
        ShareActivity share = follow(home, ShareActivity.class);
        // 12 rows is the first page of the unfiltered list.
        waitFor(() -> rows(share) == 12);
        return share;
    }

    /** Opens a resource of the list and waits for its introduction. */
    static ShareDetailActivity openDetail(ShareActivity share, int pos) {
        tap(list(share, R.id.list_view), pos);
        ShareDetailActivity detail = follow(share, ShareDetailActivity.class);
        waitFor(() -> detail.findViewById(R.id.tv_name) != null
                && text(detail.findViewById(R.id.view_pager), R.id.tv_name).length() > 5);
        return detail;
    }

    /** Draws frames until the drawer's slide is done (Robolectric draws nothing by itself). */
    private static void settle(ShareActivity share) {
        DrawerLayout drawer = (DrawerLayout) share.findViewById(R.id.drawer_layout);
        // 40 frames of 20 ms each move the clock by 800 ms. Each frame steps the drawer's scroller
        // and runs the work it posted.
        for (int i = 0; i < 40; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            drawer.computeScroll();
            ShadowLooper.idleMainLooper();
        }
    }

    private static GridView grid(Activity a, int id) {
        return (GridView) a.findViewById(id);
    }

    /** Opens the filter drawer and waits until all four option grids are (re)built. */
    private static void openFilters(ShareActivity share) {
        int[] ids = {R.id.grade_gv, R.id.subject_gv, R.id.type_gv, R.id.school_gv};
        View[] before = new View[4];
        // The first child of each grid is recorded before the click. It is null for a grid with no
        // children yet.
        for (int i = 0; i < 4; i++) before[i] = grid(share, ids[i]).getChildAt(0);
        click(share, R.id.filter_btn);
        settle(share);
        waitFor(() -> {
            for (int i = 0; i < 4; i++)
                if (grid(share, ids[i]).getChildCount() == 0 || grid(share, ids[i]).getChildAt(0) == before[i]) return false;
            return true;
        });
    }

    private static void pick(ShareActivity share, int gridId, int pos) {
        GridView g = grid(share, gridId);
        // The child index equals the adapter position only while the grid shows its first row.
        // Scrolled grids go through lit's offset instead.
        g.performItemClick(g.getChildAt(pos), pos, pos);
    }

    private static void complete(ShareActivity share, int expectedRows) {
        click(share, R.id.complete_tv);
        // The drawer's closing slide is run out before the reload is counted.
        settle(share);
        waitFor(() -> rows(share) == expectedRows);
    }

    private static void loadMore(Activity a) {
        ListView l = list(a, R.id.list_view);
        // Moves the list to its last row before reporting the scroll state.
        l.setSelection(l.getCount() - 1);
        ShadowLooper.idleMainLooper();
        ((AbsListView.OnScrollListener) a.findViewById(R.id.refresh_load_layout))
                .onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static void search(Activity a, String text) {
        ((TextView) a.findViewById(R.id.search_view).findViewById(R.id.et_search_content)).setText(text);
        // The search starts from the text change alone, with no submit. Idling runs what the
        // change posted.
        ShadowLooper.idleMainLooper();
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Types into the open note or comment popup and sends it. */
    private static void send(int editId, int sendId, String text) {
        View pop = popup().getContentView();
        ((TextView) pop.findViewById(editId)).setText(text);
        // The popup's own send button is clicked, so the popup must already be open.
        pop.findViewById(sendId).performClick();
    }

    @Test
    public void listShowsResourcesLoadsMoreAndRefreshes() throws Exception {
        ShareActivity share = openShare(login("zhangsan", "123456", false));
        View second = row(list(share, R.id.list_view), 1);  // a resource no test opens
        assertEquals("[Word]二次函数单元测试卷", text(second, R.id.resource_name_tv));
        assertEquals("张三  数学  九年级", text(second, R.id.resource_creator_tv));
        assertEquals("16", text(second, R.id.resource_down_tv));
        // The icon is matched by the resource id it was created from, and it agrees with the
        // [Word] prefix of the name.
        assertEquals(R.mipmap.resource_word,
                shadowOf(((ImageView) second.findViewById(R.id.resource_img)).getDrawable()).getCreatedFromResId());
        // Only the time part of the date is compared.
        assertTrue(text(second, R.id.resource_date_tv).endsWith("09:02:00"));

        loadMore(share);
        // Loading more adds the second page: 12 rows become 20.
        waitFor(() -> rows(share) == 20);

        pullToRefresh(share.findViewById(R.id.refresh_load_layout));
        // A refresh drops back to the first page of 12.
        waitFor(() -> rows(share) == 12);
    }

    @Test
    public void filtersReloadTheListAndResetLetsAnOptionBePickedAgain() {
        ShareActivity share = openShare(login("zhangsan", "123456", false));
        openFilters(share);
        assertEquals(6, grid(share, R.id.grade_gv).getAdapter().getCount());
        assertEquals(7, grid(share, R.id.subject_gv).getAdapter().getCount());
        assertEquals(5, grid(share, R.id.type_gv).getAdapter().getCount());
        assertEquals(2, grid(share, R.id.school_gv).getAdapter().getCount());
        // The grid's rows are read through getChildAt, so the drawer must be open and the grids
        // rebuilt, which openFilters ensures.
        assertEquals("八年级", text(grid(share, R.id.grade_gv).getChildAt(1), R.id.option_tv));

        pick(share, R.id.grade_gv, 1);     // 八年级
        pick(share, R.id.subject_gv, 2);   // 英语
        // A picked option is shown by the activated state of its option_tv.
        assertTrue(grid(share, R.id.grade_gv).getChildAt(1).findViewById(R.id.option_tv).isActivated());
        // 八年级 together with 英语 leaves 3 resources.
        complete(share, 3);
        assertEquals("[PDF]英语阅读训练题", text(row(list(share, R.id.list_view), 0), R.id.resource_name_tv));

        // reset clears both; the same grade can then be picked again
        openFilters(share);
        click(share, R.id.reset_tv);
        // Reset puts the subject back to "0", the same unfiltered value openShare sets.
        assertEquals("0", ShareActivity.subject);
        pick(share, R.id.grade_gv, 1);
        // Picking the same grade option again after reset stores its value "8" once more.
        assertEquals("8", ShareActivity.grade);
        // With only the grade set, 8 resources are listed.
        complete(share, 8);
    }

    @Test
    public void searchListsMatchesAndItsLoadMoreKeepsTheSearch() {
        ShareActivity share = openShare(login("zhangsan", "123456", false));
        openFilters(share);
        pick(share, R.id.grade_gv, 1);     // 八年级: 8 resources
        complete(share, 8);

        search(share, "函数");
        // Within the 八年级 filter, 函数 matches 3 resources.
        waitFor(() -> rows(share) == 3);
        assertEquals("[PowerPoint]二次函数教学课件", text(row(list(share, R.id.list_view), 0), R.id.resource_name_tv));

        // clearing the box searches everything: 20 resources; the next page is the search's
        share.findViewById(R.id.iv_search_clear).performClick();
        waitFor(() -> rows(share) == 12);
        loadMore(share);
        waitFor(() -> rows(share) == 20);
    }

    @Test
    public void filterOptionFailuresNameTheirOwnList() {
        ShareActivity share = openShare(login("zhangsan", "123456", false));
        backend.stop();
        try {
            click(share, R.id.filter_btn);
            settle(share);
            // The four option lists fail one by one, and each toast names its own list. The wait
            // needs all four.
            waitFor(() -> ShadowToast.showedToast("获取年级数据失败") && ShadowToast.showedToast("获取学科数据失败")
                    && ShadowToast.showedToast("获取类型数据失败") && ShadowToast.showedToast("获取学校数据失败"));
        } finally {
            backend = BackendServer.start(0);
        }
    }

    @Test
    public void detailShowsTheResourceWithItsNotesAndComments() {
        ShareDetailActivity detail = openDetail(openShare(login("zhangsan", "123456", false)), 0);
        View pager = detail.findViewById(R.id.view_pager);
        assertEquals("[PowerPoint]二次函数教学课件", ((TextView) detail.findViewById(R.id.title_tv)).getText().toString());
        assertEquals("资源名称：二次函数教学课件", text(pager, R.id.tv_name));
        assertEquals("作者：张三", text(pager, R.id.tv_author));
        assertEquals("学校：滨江第一中学", text(pager, R.id.tv_school));
        assertEquals("类型：课件", text(pager, R.id.tv_type));
        assertEquals("阶段：九年级", text(pager, R.id.tv_grade));
        // The introduction tab is the one active when the detail opens.
        assertTrue(detail.findViewById(R.id.btn_introduce).isActivated());

        click(detail, R.id.btn_note);
        // The notes button turns the pager to page 1, and the comments button below turns it to
        // page 2.
        assertEquals(1, ((ViewPager) pager).getCurrentItem());
        ListView notes = list(detail, R.id.list_view);
        waitFor(() -> notes.getAdapter().getCount() == 1);
        assertEquals("第3页的图可以换成动画。", text(row(notes, 0), R.id.tv_note_content));

        click(detail, R.id.btn_comment);
        assertEquals(2, ((ViewPager) pager).getCurrentItem());
        ExpandableListView comments = (ExpandableListView) detail.findViewById(R.id.ex_list_view);
        waitFor(() -> comments.getExpandableListAdapter() != null);
        // A null convertView gives a fresh view of the first comment group.
        View c = comments.getExpandableListAdapter().getGroupView(0, false, null, comments);
        assertEquals("李四", text(c, R.id.comment_user_name_tv));
        assertEquals("课件很实用，已下载。", text(c, R.id.comment_content_tv));
    }

    @Test
    public void detailThatCannotLoadSaysSoAndHasNothingToDownload() {
        ShareActivity share = openShare(login("zhangsan", "123456", false));
        // The backend is stopped after the list has loaded, so only the detail's request fails.
        backend.stop();
        try {
            tap(list(share, R.id.list_view), 0);
            ShareDetailActivity detail = follow(share, ShareDetailActivity.class);
            waitForToast("获取资源信息失败");
            click(detail, R.id.down_btn);
            // With no resource loaded, the download button has no file and says so at once.
            assertEquals("暂无可下载的文件", ShadowToast.getTextOfLatestToast());
        } finally {
            backend = BackendServer.start(0);
        }
    }

    @Test
    public void notesAreAddedEditedAndDeleted() {
        ShareDetailActivity detail = openDetail(openShare(login("zhangsan", "123456", false)), 0);
        click(detail, R.id.btn_note);
        ListView notes = list(detail, R.id.list_view);
        waitFor(() -> notes.getAdapter().getCount() == 1);

        click(detail, R.id.iv_add_note);
        send(R.id.et_note, R.id.btn_note, "新的笔记");
        waitForToast("记录笔记成功");
        // Both the adapter count and the laid-out child count must reach 2, because the edit and
        // delete clicks below use the on-screen child.
        waitFor(() -> notes.getAdapter().getCount() == 2 && notes.getChildCount() == 2);
        // The new note is listed first.
        assertEquals("新的笔记", text(row(notes, 0), R.id.tv_note_content));

        notes.getChildAt(0).findViewById(R.id.iv_edit).performClick();
        // The edit popup opens filled with the note's current text.
        assertEquals("新的笔记", ((TextView) popup().getContentView().findViewById(R.id.et_note)).getText().toString());
        send(R.id.et_note, R.id.btn_note, "改过的笔记");
        waitForToast("修改笔记成功");
        waitFor(() -> "改过的笔记".equals(text(row(notes, 0), R.id.tv_note_content)));

        notes.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        waitForToast("删除笔记成功");
        waitFor(() -> notes.getAdapter().getCount() == 1);
        // Deleting the new note leaves only the original one.
        assertEquals("第3页的图可以换成动画。", text(row(notes, 0), R.id.tv_note_content));
    }

    @Test
    public void commentsAreAddedRepliedToAndDeleted() {
        ShareDetailActivity detail = openDetail(openShare(login("zhangsan", "123456", false)), 0);
        click(detail, R.id.btn_comment);
        ExpandableListView comments = (ExpandableListView) detail.findViewById(R.id.ex_list_view);
        waitFor(() -> comments.getExpandableListAdapter() != null && comments.getChildCount() == 1);

        click(detail, R.id.iv_add_comment);
        send(R.id.et_comment, R.id.btn_comment, "好资源");
        waitForToast("评论成功");
        // Waits until both comment groups are on screen, because getChildAt(0) is read next.
        waitFor(() -> comments.getExpandableListAdapter().getGroupCount() == 2 && comments.getChildCount() == 2);
        View mine = comments.getChildAt(0);
        assertEquals("好资源", text(mine, R.id.comment_content_tv));
        assertEquals("张三", text(mine, R.id.comment_user_name_tv));

        // The toast from the first comment is still recorded. Clearing it makes the next wait find
        // the reply's own toast.
        ShadowToast.reset();
        mine.findViewById(R.id.comment_replay_tv).performClick();
        send(R.id.et_comment, R.id.btn_comment, "谢谢");
        waitForToast("评论成功");
        waitFor(() -> comments.getExpandableListAdapter().getChildrenCount(0) == 1);
        // The reply count shown on the group becomes "1".
        assertEquals("1", text(comments.getExpandableListAdapter().getGroupView(0, false, null, comments), R.id.comment_replay_tv));
        assertEquals("谢谢", text(comments.getExpandableListAdapter().getChildView(0, 0, true, null, comments), R.id.replay_content_tv));

        // The list lays itself out again after the reply, so both groups must be on screen before
        // the first one is clicked.
        waitFor(() -> comments.getChildCount() == 2);
        comments.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        waitForToast("删除评论成功");
        waitFor(() -> comments.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals("课件很实用，已下载。", text(comments.getExpandableListAdapter().getGroupView(0, false, null, comments), R.id.comment_content_tv));
    }

    @Test
    public void downloadSavesTheFileAndItsRecord() throws Exception {
        // Row 2 is the PDF resource.
        ShareDetailActivity detail = openDetail(openShare(login("zhangsan", "123456", false)), 2);
        click(detail, R.id.down_btn);
        waitForToast("下载成功");
        String dir = Environment.getExternalStorageDirectory() + "/EclassRoom/";
        File file = new File(dir, "英语阅读训练题.pdf");
        assertTrue(file.isFile());
        // ISO-8859-1 turns each byte into one character, so any file contents decode, and only the
        // leading %PDF is checked.
        assertTrue(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").startsWith("%PDF"));
        // The download record is stored under key "3" as one comma-joined string that starts with
        // the folder. The empty field between author and type is part of the expected value.
        assertEquals(dir + ",英语阅读训练题.pdf,李四,,PDF,20",
                ((App) detail.getApplication()).getDownFileCache().getString("3", null));
    }

    private static boolean lit(GridView g, int pos) {
        // Turns an adapter position into a child index. With the first visible position at 3,
        // position 6 is child 3.
        return g.getChildAt(pos - g.getFirstVisiblePosition()).findViewById(R.id.option_tv).isActivated();
    }

    @Test
    public void filterHighlightsFollowTheirOptionsWhenTheGridIsRebuiltOrScrolled() {
        ShareActivity share = openShare(login("zhangsan", "123456", false));
        openFilters(share);
        pick(share, R.id.grade_gv, 1);     // 八年级
        complete(share, 8);
        // the drawer's next opening builds the grids again
        openFilters(share);
        assertTrue(lit(grid(share, R.id.grade_gv), 1));
        assertFalse(lit(grid(share, R.id.grade_gv), 0));

        // a subject grid one row high scrolls
        GridView subjects = grid(share, R.id.subject_gv);
        // Shrinking the subject grid to one child's height leaves one row visible, so reaching
        // position 6 needs a scroll.
        subjects.getLayoutParams().height = subjects.getChildAt(0).getHeight();
        subjects.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Position 0 is picked while the grid still shows its first row, so getChildAt(0) is that
        // option.
        pick(share, R.id.subject_gv, 0);
        subjects.setSelection(6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(subjects.getFirstVisiblePosition() > 0);
        // The view now showing position 6 may be reused from an earlier row. It must not carry
        // position 0's highlight.
        assertFalse(lit(subjects, 6));
        subjects.performItemClick(subjects.getChildAt(6 - subjects.getFirstVisiblePosition()), 6, 6);
        assertTrue(lit(subjects, 6));
        // The stored subject is the value of the option clicked last.
        assertEquals(((Option) subjects.getAdapter().getItem(6)).value, ShareActivity.subject);
        subjects.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After scrolling back, position 0 is no longer lit because position 6 replaced it as the
        // pick.
        assertFalse(lit(subjects, 0));
        click(share, R.id.reset_tv);
        assertEquals("0", ShareActivity.subject);
    }

    @Test
    public void notesListAnsweredWithAnErrorPageSaysItFailed() throws Exception {
        ShareDetailActivity detail = openDetail(openShare(login("zhangsan", "123456", false)), 0);
        click(detail, R.id.btn_note);
        ListView notes = list(detail, R.id.list_view);
        waitFor(() -> notes.getAdapter().getCount() == 1);

        // the server takes the note, then answers the list with an error page
        HttpServer errors = answerInstead(path -> path.endsWith("/addNote") ? "{\"id\":\"0\"}" : "<html><body>500</body></html>");
        try {
            click(detail, R.id.iv_add_note);
            send(R.id.et_note, R.id.btn_note, "新的笔记");
            waitForToast("获取笔记列表失败");
        } finally {
            // The replacement server is stopped with no delay, and a normal backend is started
            // again for later tests.
            errors.stop(0);
            backend = BackendServer.start(0);
        }
    }

    @Test
    public void aReplyEditorClosedWithoutSendingLeavesTheNextCommentTopLevel() {
        CommentUtils.commentView = null; // the editor keeps its popup in static fields
        CommentUtils.commentPopup = null;
        ShareDetailActivity detail = openDetail(openShare(login("zhangsan", "123456", false)), 0);
        click(detail, R.id.btn_comment);
        ExpandableListView comments = (ExpandableListView) detail.findViewById(R.id.ex_list_view);
        waitFor(() -> comments.getExpandableListAdapter() != null && comments.getChildCount() == 1);

        comments.getChildAt(0).findViewById(R.id.comment_replay_tv).performClick();
        // The reply editor is closed without sending anything.
        popup().getContentView().findViewById(R.id.iv_close).performClick();
        click(detail, R.id.iv_add_comment);
        send(R.id.et_comment, R.id.btn_comment, "不是回复");
        waitForToast("评论成功");
        waitFor(() -> comments.getExpandableListAdapter().getGroupCount() == 2);
        assertEquals("不是回复", text(comments.getExpandableListAdapter().getGroupView(0, false, null, comments), R.id.comment_content_tv));
        // The older comment, now group 1, got no reply, so the closed reply editor did not turn
        // the new comment into a reply to it.
        assertEquals(0, comments.getExpandableListAdapter().getChildrenCount(1));
    }

    @Test
    public void closingTheDetailStopsItsPositionLoop() throws Exception {
        ShareActivity share = openShare(login("zhangsan", "123456", false));
        tap(list(share, R.id.list_view), 0);
        ActivityController<ShareDetailActivity> c = Robolectric.buildActivity(ShareDetailActivity.class,
                shadowOf(share).getNextStartedActivity()).setup();
        waitFor(() -> c.get().findViewById(R.id.tv_name) != null
                && text(c.get().findViewById(R.id.view_pager), R.id.tv_name).length() > 5);
        // The pager manager's handler is private, so it is reached by reflection through the
        // fields pagerManager and handler.
        Handler loop = (Handler) ReflectionHelpers.getField(ReflectionHelpers.getField(c.get(), "pagerManager"), "handler");
        // While the detail is open, a message with what 1 is queued. After destroy none may remain
        // on the handler.
        assertTrue(loop.hasMessages(1));
        c.pause().stop().destroy();
        assertFalse(loop.hasMessages(1));
    }

    @Test
    public void filterPickedAfterLoadingMoreThenBackListsItsFirstPage() {
        ShareActivity share = openShare(login("zhangsan", "123456", false));
        loadMore(share);
        waitFor(() -> rows(share) == 20);
        openFilters(share);
        pick(share, R.id.grade_gv, 1);     // 八年级: 8 resources
        share.onBackPressed();             // back closes the drawer, which reloads with the filter
        settle(share);
        // The first filtered page of 8 rows is expected, not rows carried over from the 20 loaded
        // before the filter.
        waitFor(() -> rows(share) == 8);
    }

    @Test
    public void refreshAfterLoadingMoreTellsTheListAtOnce() throws Exception {
        ShareActivity share = openShare(login("zhangsan", "123456", false));
        loadMore(share);
        waitFor(() -> rows(share) == 20);
        pullToRefresh(share.findViewById(R.id.refresh_load_layout));
        // the first page comes back; a finger moves on the list before what that answer posted runs
        long end = System.currentTimeMillis() + 15000;
        while (rows(share) != 12) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            // Runs one main-looper task at a time, so the loop stops right after the count reaches
            // 12 and before tasks posted later run. When the queue is empty it sleeps 10 ms while
            // the reply is still on its way.
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The drag lands between the count change and the tasks still queued behind it.
        drag(list(share, R.id.list_view), 200);
        ShadowLooper.idleMainLooper();
        // Row 1 of the first page is the same resource the list test reads.
        assertEquals("[Word]二次函数单元测试卷", text(row(list(share, R.id.list_view), 1), R.id.resource_name_tv));
    }
}
