/*
 * Exercises the pages under the lesson detail player, each reached by logging in, opening the
 * recorded list and tapping a row. openAs drives that path, and pageWith picks the ViewPager child
 * that holds every requested view id. Note and comment editors are popups, found through the
 * application's latest popup window. send fills a popup, presses its button and waits for a new
 * toast, which is how every save or send is known to be answered. Tests that need seed-only data
 * restart the shared backend. The error-page test swaps in a server that answers with HTML and
 * then starts a backend again in a finally block.
 */
package com.android.zonekey.eclassroom.eclassroom;

import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.zonekey.eclassroom.eclassroom.bean.Comment;
import com.android.zonekey.eclassroom.eclassroom.bean.Note;
import com.android.zonekey.eclassroom.eclassroom.ui.HomeActivity;
import com.android.zonekey.eclassroom.eclassroom.ui.VideoActivity;
import com.android.zonekey.eclassroom.eclassroom.ui.VideoDetailAcitivity_New;
import com.android.zonekey.eclassroom.eclassroom.util.CommentUtils;
import com.android.zonekey.eclassroom.eclassroom.util.NoteUtils;
import com.android.zonekey.eclassroom.eclassroom.view.RefreshLoadLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The five pages under the lesson detail player, reached from a recorded-list row. A tall screen,
 * so the page lists show all their rows.
 */
@Config(qualifiers = "w360dp-h1600dp")
public class LessonPagesTest extends BackendTestBase {

    /**
     * Runs before every test, so an editor built inside an earlier test's activity is never reused
     * by the next one.
     */
    @Before
    public void dropSharedPopups() {
        // the editors keep their popup in static fields; each test has a new activity
        NoteUtils.noteView = null;
        NoteUtils.notePopup = null;
        CommentUtils.commentView = null;
        CommentUtils.commentPopup = null;
    }

    /** Login, recorded tile, tap the row (row i is rec20(01+i)) and open the given page. */
    private static View open(int row, int button, int... ids) {
        // Uses the first seeded user; openAs is the same path for any user.
        return openAs("zhangsan", "123456", row, button, ids);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static View popup() {
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Fails at once if the latest popup is already closed, so a send after the editor
        // dismissed itself is caught.
        assertTrue(w.isShowing());
        return w.getContentView();
    }

    /** Types into the editor popup (stars first) and sends it; waits for the next toast. */
    private static void send(int et, int btn, String text, int... stars) {
        View p = popup();
        // Stars are tapped in the order given, so later taps decide the score; 3, 5, 3 must end at
        // three.
        for (int s : stars) p.findViewById(s).performClick();
        ((EditText) p.findViewById(et)).setText(text);
        // The toast count is taken before the press, so the wait still ends when the new toast has
        // the same text as the last one.
        int toasts = ShadowToast.shownToastCount();
        p.findViewById(btn).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
    }

    /** The on-screen row once the list holds n rows. */
    private static View row(ListView list, int n, int i) {
        // getChildAt indexes on-screen children, which match adapter positions only while the list
        // starts at row 0. The tall screen set on the class keeps every row on screen.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == n && list.getChildCount() > i);
        return list.getChildAt(i);
    }

    /** Taps a row's field, as a user does, and types. */
    private static void fill(ListView list, int n, int field, String... values) {
        for (int i = 0; i < values.length; i++) {
            EditText et = row(list, n, i).findViewById(field);
            long t = SystemClock.uptimeMillis();
            // A touch-up reaches the field before it takes focus, as with a real tap; focusAndType
            // leaves the touch out to cover focus arriving by other means.
            et.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
            et.requestFocus();
            et.setText(values[i]);
        }
    }

    private static void assertStars(View v, int lit) {
        int[] ids = {R.id.iv_score1, R.id.iv_score2, R.id.iv_score3, R.id.iv_score4, R.id.iv_score5};
        // Star i must use the lit drawable when i is below lit; for lit 3, stars 1 to 3 are lit
        // and 4 and 5 are not. The check compares the resource id each drawable was created from.
        for (int i = 0; i < 5; i++) assertEquals(i < lit ? R.mipmap.score_yes : R.mipmap.score_no,
                shadowOf(((ImageView) v.findViewById(ids[i])).getDrawable()).getCreatedFromResId());
    }

    /** Opens the theme popup and taps theme i. */
    private static void pickTheme(View page, int i) {
        page.findViewById(R.id.tv_mark_theme).performClick();
        ListView themes = popup().findViewById(R.id.school_lv);
        // The theme list loads after the popup opens; both seeded themes must be present before
        // one is tapped.
        waitFor(() -> themes.getAdapter().getCount() == 2);
        themes.getAdapter().getView(i, null, themes).performClick();
    }

    private static void type(View v, int id, String text) {
        ((EditText) v.findViewById(id)).setText(text);
    }

    @Test
    public void introductionShowsTheLessonAndButtonsFollowThePager() {
        View p = open(0, R.id.btn_introduce, R.id.tv_name);
        // The label "资源名称：" is 5 characters by itself, so a length above 5 means the lesson name
        // has arrived.
        waitFor(() -> text(p, R.id.tv_name).length() > 5);
        assertEquals("资源名称：二次函数的图像与性质", text(p, R.id.tv_name));
        assertEquals("作者：张三", text(p, R.id.tv_author));
        assertEquals("学校：滨江第一中学", text(p, R.id.tv_school));
        assertEquals("学科：数学", text(p, R.id.tv_subject));
        assertEquals("阶段：八年级", text(p, R.id.tv_grade));
        assertTrue(text(p, R.id.tv_descripe).startsWith("描述：数学课堂实录"));
        ViewPager pager = (ViewPager) p.getParent();
        // Moving the pager to page 2 has to move the activated state from the introduction button
        // to the comment button.
        pager.setCurrentItem(2);
        View root = pager.getRootView();
        assertTrue(root.findViewById(R.id.btn_comment).isActivated());
        assertTrue(!root.findViewById(R.id.btn_introduce).isActivated());
    }

    @Test
    public void notesAddEditDelete() {
        View p = open(1, R.id.btn_note, R.id.iv_add_note);
        ListView list = p.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter() != null);
        // the play position reaches the note page every 200 ms
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        p.findViewById(R.id.iv_add_note).performClick();
        send(R.id.et_note, R.id.btn_note, "第一条笔记");
        assertEquals("记录笔记成功", ShadowToast.getTextOfLatestToast());
        View r = row(list, 1, 0);
        assertEquals("第一条笔记", text(r, R.id.tv_note_content));
        // The note stores the play position reached so far, shown as two-digit minutes and
        // seconds.
        assertTrue(text(r, R.id.tv_note_time).matches("\\d\\d:\\d\\d"));

        r.findViewById(R.id.iv_edit).performClick();
        // Editing opens the same popup with the note's current text already filled in.
        assertEquals("第一条笔记", text(popup(), R.id.et_note));
        send(R.id.et_note, R.id.btn_note, "改过的笔记");
        assertEquals("修改笔记成功", ShadowToast.getTextOfLatestToast());
        // The list reloads after the edit, so the row is looked up again until its text changes.
        waitFor(() -> text(row(list, 1, 0), R.id.tv_note_content).equals("改过的笔记"));

        row(list, 1, 0).findViewById(R.id.iv_delete).performClick();
        waitForToast("删除成功");
        waitFor(() -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void notesLoadMoreAsksForTheNextPage() {
        View p = open(2, R.id.btn_note, R.id.iv_add_note);
        ListView list = p.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter() != null);
        // Eleven notes are one more than the list's first page of 10 rows, which row(list, 10, 0)
        // then waits for.
        for (int i = 1; i <= 11; i++) {
            p.findViewById(R.id.iv_add_note).performClick();
            send(R.id.et_note, R.id.btn_note, "笔记" + i);
        }
        row(list, 10, 0);
        // the user scrolls to the end of the list
        RefreshLoadLayout layout = p.findViewById(R.id.refresh_load_layout);
        layout.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // A first visible index of 5 with 5 rows visible out of 10 puts the last row on screen,
        // the end of the list.
        layout.onScroll(list, 5, 5, 10);
        layout.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The footer goes away when the page load finishes; only then is the count final.
        waitFor(() -> list.getFooterViewsCount() == 0 && list.getAdapter().getCount() > 10);
        assertEquals(11, list.getAdapter().getCount());
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < 11; i++) shown.add(((Note) list.getAdapter().getItem(i)).content);
        // Eleven distinct contents show that the second page added the missing note instead of
        // repeating rows from the first page.
        assertEquals(11, shown.size());
    }

    @Test
    public void commentsRepliesAndScore() {
        View p = open(0, R.id.btn_comment, R.id.iv_add_comment);
        ExpandableListView list = p.findViewById(R.id.ex_list_view);
        waitFor(() -> text(p, R.id.tv_count).equals("2人") && list.getExpandableListAdapter() != null);
        assertStars(p, 5);    // (5 + 4) / 2 rounded
        // Both groups are collapsed, so on-screen child 0 and 1 are the two comments.
        View first = row(list, 2, 0), second = list.getChildAt(1);
        assertEquals("例题可以再多一些。", text(first, R.id.comment_content_tv));
        assertStars(first, 4);
        assertEquals("李四", text(second, R.id.comment_user_name_tv));
        assertEquals("http://" + address() + "/study/files/avatar.png",
                ((Comment) list.getExpandableListAdapter().getGroup(1)).pictureURL);
        assertEquals("1", text(second, R.id.comment_replay_tv));
        list.expandGroup(1);
        // With groups 0 and 1 on screen, the first reply of the expanded group 1 becomes child 2.
        waitFor(() -> list.getChildCount() > 2);
        assertEquals("谢谢李老师！", text(list.getChildAt(2), R.id.replay_content_tv));
        list.collapseGroup(1);

        p.findViewById(R.id.iv_add_comment).performClick();
        send(R.id.et_comment, R.id.btn_comment, "很有收获", R.id.iv_score3);
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
        // The new comment comes back at the top as group 0, with 3 groups in all.
        View added = row(list, 3, 0);
        assertEquals("很有收获", text(added, R.id.comment_content_tv));
        assertEquals("张三", text(added, R.id.comment_user_name_tv));
        assertStars(added, 3);

        added.findViewById(R.id.comment_replay_tv).performClick();
        // A popup opened from a reply count hides the score row, because replies carry no stars.
        assertEquals(View.GONE, popup().findViewById(R.id.layout_score).getVisibility());
        send(R.id.et_comment, R.id.btn_comment, "同意");
        waitFor(() -> text(row(list, 3, 0), R.id.comment_replay_tv).equals("1"));
        list.expandGroup(0);
        waitFor(() -> list.getChildCount() > 1);
        // Expanding group 0 places its new reply directly under it, as child 1.
        assertEquals("同意", text(list.getChildAt(1), R.id.replay_content_tv));
    }

    @Test
    public void commentPopupStartsWithoutEarlierStarsOrReplyTarget() {
        View p = open(3, R.id.btn_comment, R.id.iv_add_comment);
        ExpandableListView list = p.findViewById(R.id.ex_list_view);
        waitFor(() -> list.getExpandableListAdapter() != null);
        p.findViewById(R.id.iv_add_comment).performClick();
        // Both popups get the same second star tapped. Two stars on the newest comment show that
        // the second popup did not start with the first send's stars.
        send(R.id.et_comment, R.id.btn_comment, "两颗星", R.id.iv_score2);
        p.findViewById(R.id.iv_add_comment).performClick();
        send(R.id.et_comment, R.id.btn_comment, "又是两颗星", R.id.iv_score2);
        assertStars(row(list, 2, 0), 2);

        // a reply popup closed without sending
        row(list, 2, 1).findViewById(R.id.comment_replay_tv).performClick();
        popup().findViewById(R.id.iv_close).performClick();
        p.findViewById(R.id.iv_add_comment).performClick();
        send(R.id.et_comment, R.id.btn_comment, "不是回复");
        View top = row(list, 3, 0);
        assertEquals("不是回复", text(top, R.id.comment_content_tv));
        // The comment that was opened for a reply, now pushed down to child 2, still has 0
        // replies, so the closed popup left no reply target behind.
        assertEquals("0", text(list.getChildAt(2), R.id.comment_replay_tv));
    }

    @Test
    public void marksSavedReadBackAndThemeSwitchLoadsItsItems() {
        View p = open(4, R.id.btn_mark, R.id.tv_mark_theme);
        ListView items = p.findViewById(R.id.lv_content);
        pickTheme(p, 0);
        // Theme 0 has 6 items, and before anything is saved the sum reads 0 of 100 and save is
        // offered.
        View r = row(items, 6, 0);
        assertEquals("教学目标", text(r, R.id.tv_guide));
        assertEquals("目标明确具体", text(r, R.id.tv_point));
        assertEquals("10", text(r, R.id.tv_score));
        assertEquals("0/100", text(p, R.id.tv_sum_score));
        assertEquals(View.VISIBLE, p.findViewById(R.id.btn_save).getVisibility());

        fill(items, 6, R.id.et_mark, "8", "9");
        type(p, R.id.et_mark, "目标清楚");
        p.findViewById(R.id.btn_save).performClick();
        waitForToast("保存成功");
        // The sum is read back from the saved marks: 8 + 9 = 17 of 100. Save is then hidden and
        // the typed values stay in their rows.
        waitFor(() -> text(p, R.id.tv_sum_score).equals("17/100"));
        assertEquals(View.GONE, p.findViewById(R.id.btn_save).getVisibility());
        assertEquals("8", text(row(items, 6, 0), R.id.et_mark));
        assertEquals("9", text(items.getChildAt(1), R.id.et_mark));

        pickTheme(p, 1);
        // Theme 1 has 4 items and starts again at 0 of 100 with save shown.
        waitFor(() -> text(row(items, 4, 0), R.id.tv_point).equals("教态自然亲切"));
        assertEquals("0/100", text(p, R.id.tv_sum_score));
        assertEquals(View.VISIBLE, p.findViewById(R.id.btn_save).getVisibility());
    }

    @Test
    public void listeningRecordSavesAndReloads() throws Exception {
        View p = open(5, R.id.btn_tab, R.id.list_view, R.id.btn_save);
        ListView items = p.findViewById(R.id.list_view);
        View r = row(items, 5, 0);
        assertEquals("教学环节", text(r, R.id.tv_key));
        assertEquals("记录本节课的主要教学环节", text(r, R.id.tv_value));
        fill(items, 5, R.id.et_note, "导入-新授-练习", "板书清楚");
        p.findViewById(R.id.btn_save).performClick();
        waitForToast("保存听课表成功");
        // The record's fields are emptied after a successful save, so the saved values can only be
        // checked on the backend.
        waitFor(() -> text(row(items, 5, 0), R.id.et_note).isEmpty());
        // The backend is asked directly, keyed by the recorded id under "floder"; items 301 and
        // 302 must hold the typed texts in row order.
        String saved = post("/study/gateway/selectRecordDetails", "{\"floder\":\"rec2006\"}");
        assertTrue(saved, saved.contains("\"id\":\"301\",\"score\":\"导入-新授-练习\""));
        assertTrue(saved, saved.contains("\"id\":\"302\",\"score\":\"板书清楚\""));
    }

    /** As open, for another seeded user, whose marks are kept apart from zhangsan's. */
    private static View openAs(String user, String password, int row, int button, int... ids) {
        HomeActivity home = login(user, password, false);
        click(home, R.id.home_video_layout);
        VideoActivity list = follow(home, VideoActivity.class);
        ListView rows = list.findViewById(R.id.list_view);
        // Waits for more rows than the index, so the tap lands on a row the adapter already holds.
        waitFor(() -> rows.getAdapter().getCount() > row);
        rows.performItemClick(null, row, row);
        VideoDetailAcitivity_New detail = follow(list, VideoDetailAcitivity_New.class);
        // The page buttons are only wired once the detail has loaded; a click before that would do
        // nothing.
        waitFor(() -> detail.findViewById(R.id.btn_tab).hasOnClickListeners());
        click(detail, button);
        assertTrue(detail.findViewById(button).isActivated());
        return pageWith(detail.findViewById(R.id.view_pager), ids);
    }

    /**
     * Searches every pager child, because the pager keeps neighbouring pages alive and their order
     * among its children is not the page order.
     */
    private static View pageWith(ViewPager pager, int... ids) {
        waitFor(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                boolean all = true;
                for (int id : ids) all &= pager.getChildAt(i).findViewById(id) != null;
                if (all) return true;
            }
            return false;
        });
        // The same search is run again because waitFor only reports that a match exists, not which
        // child it was.
        for (int i = 0; i < pager.getChildCount(); i++) {
            boolean all = true;
            for (int id : ids) all &= pager.getChildAt(i).findViewById(id) != null;
            if (all) return pager.getChildAt(i);
        }
        throw new AssertionError("page not shown");
    }

    /** Focus reaches a row's field without a touch on it (as the keyboard's next key does), and typing. */
    private static void focusAndType(ListView list, int n, int i, int field, String value) {
        // Only focus moves to the field, with no touch, as when the keyboard's next key moves it.
        EditText et = row(list, n, i).findViewById(field);
        et.requestFocus();
        et.setText(value);
    }

    /** A backend with only its seed data, so marks saved by another test are gone. */
    private static void freshBackend() {
        // The new server takes any free port and replaces the shared backend field, dropping
        // everything earlier tests saved.
        backend.stop();
        backend = BackendServer.start(0);
    }

    @Test
    public void markTypedInARowFocusedWithoutATouchStaysInThatRow() {
        freshBackend();
        // Another seeded user is used, whose marks are stored apart from the first user's.
        View p = openAs("lisi", "654321", 4, R.id.btn_mark, R.id.tv_mark_theme);
        ListView items = p.findViewById(R.id.lv_content);
        pickTheme(p, 0);
        fill(items, 6, R.id.et_mark, "8");
        focusAndType(items, 6, 1, R.id.et_mark, "9");
        p.findViewById(R.id.btn_save).performClick();
        waitForToast("保存成功");
        waitFor(() -> !text(p, R.id.tv_sum_score).equals("0/100"));
        // 17 is only reached if the 9 typed after focus alone was stored for row 1 and did not
        // overwrite row 0's 8.
        assertEquals("17/100", text(p, R.id.tv_sum_score));
        assertEquals("8", text(row(items, 6, 0), R.id.et_mark));
        assertEquals("9", text(items.getChildAt(1), R.id.et_mark));
    }

    @Test
    public void marksSavedForASecondThemeHoldOnlyItsOwnItems() {
        freshBackend();
        View p = openAs("lisi", "654321", 5, R.id.btn_mark, R.id.tv_mark_theme);
        ListView items = p.findViewById(R.id.lv_content);
        pickTheme(p, 0);
        fill(items, 6, R.id.et_mark, "8");
        p.findViewById(R.id.btn_save).performClick();
        waitForToast("保存成功");
        // The first theme's save of a single 8 reads back as 8 of 100.
        waitFor(() -> text(p, R.id.tv_sum_score).equals("8/100"));

        pickTheme(p, 1);
        waitFor(() -> text(row(items, 4, 0), R.id.tv_point).equals("教态自然亲切"));
        fill(items, 4, R.id.et_mark, "5");
        // Both saves show the same toast text, so only a rise in the toast count shows that the
        // second save has been answered.
        int toasts = ShadowToast.shownToastCount();
        p.findViewById(R.id.btn_save).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        waitFor(() -> !text(p, R.id.tv_sum_score).equals("0/100"));
        // 5 rather than 13 shows that the second theme's save holds only its own item and none of
        // the first theme's.
        assertEquals("5/100", text(p, R.id.tv_sum_score));
    }

    @Test
    public void listeningRecordTypedInARowFocusedWithoutATouchIsSaved() throws Exception {
        View p = open(6, R.id.btn_tab, R.id.list_view, R.id.btn_save);
        ListView items = p.findViewById(R.id.list_view);
        focusAndType(items, 5, 1, R.id.et_note, "板书清楚");
        p.findViewById(R.id.btn_save).performClick();
        waitForToast("保存听课表成功");
        String saved = post("/study/gateway/selectRecordDetails", "{\"floder\":\"rec2007\"}");
        // A field filled by focus alone, with no touch, has to reach the backend under its item
        // id.
        assertTrue(saved, saved.contains("\"id\":\"302\",\"score\":\"板书清楚\""));
    }

    @Test
    public void savesAnsweredWithAnErrorPageSayTheyFailed() throws Exception {
        View marks = open(7, R.id.btn_mark, R.id.tv_mark_theme);
        pickTheme(marks, 0);
        fill(marks.findViewById(R.id.lv_content), 6, R.id.et_mark, "8");
        ViewPager pager = (ViewPager) marks.getParent();
        // The listening record page is reached from the marks page through the same pager, so both
        // unsaved pages stay alive together.
        pager.getRootView().findViewById(R.id.btn_tab).performClick();
        View tab = pageWith(pager, R.id.list_view, R.id.btn_save);
        fill(tab.findViewById(R.id.list_view), 5, R.id.et_note, "导入");

        // the server answers every request with an error page
        HttpServer errors = answerInstead(path -> "<html><body>500 Internal Server Error</body></html>");
        try {
            marks.findViewById(R.id.btn_save).performClick();
            waitForToast("保存失败");
            tab.findViewById(R.id.btn_save).performClick();
            waitForToast("保存听课表失败");
        } finally {
            errors.stop(0);
            // A backend is started again whatever the outcome, so later tests still have a server.
            backend = BackendServer.start(0);
        }
    }

    @Test
    public void noteEditorOfALaterDetailBelongsToThatDetail() {
        // The first detail's note popup is built and then closed, which leaves it in the editor's
        // static fields for the rest of this test.
        View first = open(1, R.id.btn_note, R.id.iv_add_note);
        first.findViewById(R.id.iv_add_note).performClick();
        popup().findViewById(R.id.iv_close).performClick();

        View second = open(1, R.id.btn_note, R.id.iv_add_note);
        second.findViewById(R.id.iv_add_note).performClick();
        View editor = popup();
        // The second editor has to belong to the second detail's context, not to the one stored by
        // the first detail.
        assertEquals(second.getContext(), editor.getContext());
    }

    @Test
    public void starsTappedThreeFiveThenThreeAgainGiveThree() {
        View p = open(6, R.id.btn_comment, R.id.iv_add_comment);
        ExpandableListView list = p.findViewById(R.id.ex_list_view);
        waitFor(() -> list.getExpandableListAdapter() != null);
        // The count is taken before sending because earlier tests may already have added comments
        // to this lesson.
        int n = list.getExpandableListAdapter().getGroupCount();
        p.findViewById(R.id.iv_add_comment).performClick();
        send(R.id.et_comment, R.id.btn_comment, "三颗星", R.id.iv_score3, R.id.iv_score5, R.id.iv_score3);
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
        View added = row(list, n + 1, 0);
        assertEquals("三颗星", text(added, R.id.comment_content_tv));
        assertStars(added, 3);
    }

    @Test
    public void closingTheDetailStopsThePagerPositionLoop() throws Exception {
        HomeActivity home = login("zhangsan", "123456", false);
        click(home, R.id.home_video_layout);
        VideoActivity list = follow(home, VideoActivity.class);
        ListView rows = list.findViewById(R.id.list_view);
        waitFor(() -> rows.getAdapter().getCount() > 7);
        rows.performItemClick(null, 7, 7);
        // The detail is built through a controller, rather than followed, so the test can drive
        // its pause, stop and destroy.
        ActivityController<VideoDetailAcitivity_New> c = Robolectric.buildActivity(VideoDetailAcitivity_New.class,
                shadowOf(list).getNextStartedActivity()).setup();
        waitFor(() -> c.get().findViewById(R.id.btn_tab).hasOnClickListeners());
        // The pager manager's handler is read by reflection; message what 1 is the repeating
        // play-position update.
        Handler loop = (Handler) ReflectionHelpers.getField(ReflectionHelpers.getField(c.get(), "viewPagerManager"), "handler");
        assertTrue(loop.hasMessages(1));
        c.pause().stop().destroy();
        // After destroy, no position update may remain queued.
        assertFalse(loop.hasMessages(1));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void commentsRefreshedOrSentWhileAFingerMovesOnTheList() throws Exception {
        for (int i = 1; i <= 10; i++) { // more rows than the list shows
            // The ten comments are added straight to the backend as another user, before the page
            // opens.
            post("/study/rest/curriculumDetails/addComment",
                    "{\"resourceid\":\"rec2009\",\"content\":\"评论" + i + "\",\"parentid\":0,\"type\":\"2\",\"createusername\":\"lisi\"}");
        }
        View p = open(8, R.id.btn_comment, R.id.iv_add_comment);
        ExpandableListView list = p.findViewById(R.id.ex_list_view);
        // Only the first 10 groups are loaded, and on this shorter screen they do not all fit.
        row(list, 10, 0);
        pullToRefresh(p.findViewById(R.id.refresh_load_layout));
        // the list is emptied while it reloads; a finger scrolling it meanwhile lays out its rows
        waitBetweenFrames(() -> list.getExpandableListAdapter().getGroupCount() == 0);
        drag(list, 200);
        waitBetweenFrames(() -> list.getExpandableListAdapter().getGroupCount() == 10);

        p.findViewById(R.id.iv_add_comment).performClick();
        View pop = popup();
        ((EditText) pop.findViewById(R.id.et_comment)).setText("又一条");
        pop.findViewById(R.id.btn_comment).performClick();
        // Sending reloads the list in the same way as a refresh: it is emptied, then refilled to
        // the page size of 10 with the new comment first.
        waitBetweenFrames(() -> list.getExpandableListAdapter().getGroupCount() == 0);
        drag(list, 200);
        waitBetweenFrames(() -> list.getExpandableListAdapter().getGroupCount() == 10);
        assertEquals("又一条", ((Comment) list.getExpandableListAdapter().getGroup(0)).content);
    }
}
