/*
 * Checks both favourites lists, the Home tile's activity and the user centre's tab, through real
 * screens against the test backend. It covers listing, opening a row's detail, paging in more
 * rows, selecting and deleting, and refreshes that fail or overlap a touch. Extra favourites are
 * added by direct POSTs, so the backend's data grows within the class. Tests that need a known
 * state replace the backend with a fresh one before and after.
 */
package com.android.zonekey.eclassroom.eclassroom;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.zonekey.eclassroom.eclassroom.fragment.FavoriteFragment;
import com.android.zonekey.eclassroom.eclassroom.ui.FavotiteActivity;
import com.android.zonekey.eclassroom.eclassroom.ui.HomeActivity;
import com.android.zonekey.eclassroom.eclassroom.ui.ShareDetailActivity;
import com.android.zonekey.eclassroom.eclassroom.ui.UserActivity;
import com.android.zonekey.eclassroom.eclassroom.view.RefreshLoadLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;


import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Favourites from Home's tile (FavotiteActivity) and the user centre's second tab (FavoriteFragment). */
public class FavouritesTest extends BackendTestBase {

    @Test
    public void favouritesTileListsAndOpensTheDetail() {
        FavotiteActivity favourites = favourites("zhangsan", "123456");
        ListView list = rows(favourites.findViewById(android.R.id.content), 2);
        View pdf = list.getChildAt(0), video = list.getChildAt(1);
        assertEquals("英语阅读训练题", text(pdf, R.id.name_tv));
        assertEquals("李四", text(pdf, R.id.teacher_tv));
        assertTrue(text(pdf, R.id.time_tv).endsWith(" 18:00:00"));
        assertEquals(R.drawable.file_icon_pdf, shadowOf(pdf.findViewById(R.id.file_type).getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, pdf.findViewById(R.id.comment_num_tv).getVisibility());
        assertEquals(R.drawable.file_icon_video, shadowOf(video.findViewById(R.id.file_type).getBackground()).getCreatedFromResId());
        assertEquals("观看至 44:00", text(video, R.id.comment_num_tv));

        favourites.onRefresh();
        rows(favourites.findViewById(android.R.id.content), 2);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertDetail(shadowOf(favourites).getNextStartedActivity(), "3", "PDF", "英语阅读训练题");
    }

    @Test
    public void favouritesTileLoadsMoreAsTheNextPage() throws Exception {
        for (int i = 1; i <= 12; i++) collect("lisi", "rec20" + (i < 10 ? "0" + i : "" + i));
        FavotiteActivity favourites = favourites("lisi", "654321");
        ListView list = rows(favourites.findViewById(android.R.id.content), 10);
        list.setSelection(9);
        // Once row 9 is the last visible, the idle state passed below meets RefreshLoadLayout's
        // last-row test for 10 rows and loads the next page, without a real scroll.
        waitFor(() -> list.getLastVisiblePosition() == 9);
        ((RefreshLoadLayout) favourites.findViewById(R.id.refresh_load_layout)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> list.getAdapter().getCount() == 12);
        assertEquals("水彩画基础", text(list.getAdapter().getView(0, null, list), R.id.name_tv));
        assertEquals("英语阅读理解技巧", text(list.getAdapter().getView(10, null, list), R.id.name_tv));
        assertEquals("二次函数的图像与性质", text(list.getAdapter().getView(11, null, list), R.id.name_tv));
    }

    @Test
    public void selectedFavouritesAreDeletedAndTheListReloads() throws Exception {
        collect("zhangsan", "rec2004");
        collect("zhangsan", "rec2005");
        FavotiteActivity favourites = favourites("zhangsan", "123456");
        ListView list = rows(favourites.findViewById(android.R.id.content), 4);
        TextView count = (TextView) favourites.findViewById(R.id.num_select_tv);
        View delete = favourites.findViewById(R.id.delete_btn);
        TextView selectAll = (TextView) favourites.findViewById(R.id.select_all_btn);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.bottom_layout).getVisibility());
        assertEquals("已选择1个数据", count.getText().toString());
        click(favourites, R.id.select_all_btn);
        assertEquals("取消全选", selectAll.getText().toString());
        click(favourites, R.id.select_all_btn);
        assertEquals("选择数据", count.getText().toString());
        assertFalse(delete.isEnabled());
        // These taps select rows 0 and 1 instead of starting the detail, as the null check below
        // confirms.
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(list.getChildAt(1).findViewById(R.id.select_img).isActivated());
        assertEquals("已选择2个数据", count.getText().toString());
        assertNull(shadowOf(favourites).getNextStartedActivity());

        click(favourites, R.id.delete_btn);
        waitForToast("删除成功");
        // The list reloads from the server after the delete, so two rows remain.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("英语阅读训练题", text(list.getAdapter().getView(0, null, list), R.id.name_tv));

        // the delete leaves selection mode: the plain title is back and a tap opens the row
        assertEquals(0, ((ViewSwitcher) favourites.findViewById(R.id.title_bar_switcher)).getDisplayedChild());
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(ShareDetailActivity.class.getName(), shadowOf(favourites).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void userCentreFavouritesTabLeavesSelectionAfterADelete() throws Exception {
        collect("zhangsan", "rec2006");
        HomeActivity home = login("zhangsan", "123456", false);
        click(home, R.id.home_user_layout);
        UserActivity user = follow(home, UserActivity.class);
        click(user, R.id.favorite_rb);
        View tab = UserCentreTest.tab(user, FavoriteFragment.class);
        ListView list = rows(tab, 3);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        tab.findViewById(R.id.delete_btn).performClick();
        waitForToast("删除成功");
        rows(tab, 2);
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertDetail(shadowOf(user).getNextStartedActivity(), "rec2002", "Videos", "英语阅读理解技巧");
    }

    @Test
    public void userCentreFavouritesTabListsAndOpensTheDetail() {
        HomeActivity home = login("zhangsan", "123456", false);
        click(home, R.id.home_user_layout);
        UserActivity user = follow(home, UserActivity.class);
        click(user, R.id.favorite_rb);
        ListView list = rows(UserCentreTest.tab(user, FavoriteFragment.class), 2);
        assertEquals("英语阅读理解技巧", text(list.getChildAt(1), R.id.name_tv));
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertDetail(shadowOf(user).getNextStartedActivity(), "rec2002", "Videos", "英语阅读理解技巧");
    }

    @Test
    public void favouritesTileRefreshThatFailsStopsItsSpinner() throws Exception {
        FavotiteActivity favourites = favourites("zhangsan", "123456");
        rows(favourites.findViewById(android.R.id.content), 2);
        refreshFails(favourites.findViewById(R.id.refresh_load_layout));
    }

    @Test
    public void userCentreFavouritesTabRefreshThatFailsStopsItsSpinner() throws Exception {
        View tab = favouritesTab("zhangsan", "123456");
        rows(tab, 2);
        refreshFails(tab.findViewById(R.id.refresh_load_layout));
    }

    @Test
    public void userCentreFavouritesTabRefreshTellsTheListAtOnce() throws Exception {
        freshBackend(); // lisi has no favourites
        try {
            for (int i = 1; i <= 12; i++) collect("lisi", "rec20" + (i < 10 ? "0" + i : "" + i));
            View tab = favouritesTab("lisi", "654321");
            ListView list = rows(tab, 10);
            // Frames are held from here, so the pull and the drag happen with no layout pass in
            // between.
            ShadowChoreographer.setPaused(true);
            pullToRefresh(tab.findViewById(R.id.refresh_load_layout));
            drag(list, 200); // a finger moves on the list before the reload answers
            waitBetweenFrames(() -> list.getAdapter().getCount() == 10);
        } finally {
            // Restores the seed data for later tests; otherwise the collected favourites would
            // stay on the server.
            freshBackend();
        }
    }

    @Test
    public void userCentreFavouritesTabHidesTheEmptyViewOnceRowsLoad() throws Exception {
        freshBackend(); // lisi has no favourites
        try {
            View tab = favouritesTab("lisi", "654321");
            waitFor(() -> emptyViewShown(tab));
            collect("lisi", "rec2001");
            pullToRefresh(tab.findViewById(R.id.refresh_load_layout));
            rows(tab, 1);
            assertFalse(emptyViewShown(tab));
        } finally {
            freshBackend();
        }
    }

    /** A new stand-in with the seed's favourites only. */
    private static void freshBackend() {
        // Port 0 picks a free port, which can differ from the old one. Screens must therefore be
        // opened after this call, since login reads address().
        backend.stop();
        backend = BackendServer.start(0);
    }

    private static View favouritesTab(String name, String password) {
        HomeActivity home = login(name, password, false);
        click(home, R.id.home_user_layout);
        UserActivity user = follow(home, UserActivity.class);
        click(user, R.id.favorite_rb);
        return UserCentreTest.tab(user, FavoriteFragment.class);
    }

    /** A pull while the server is down: the failure is told and the spinner stops. */
    private static void refreshFails(View layout) throws Exception {
        // Stopping the backend makes the refresh fail. The finally block starts a new backend even
        // when an assertion fails, so later tests still have a server.
        backend.stop();
        try {
            pullToRefresh(layout);
            waitForToast("网络请求失败");
            assertFalse(((SwipeRefreshLayout) layout).isRefreshing());
        } finally {
            backend = BackendServer.start(0);
        }
    }

    private static FavotiteActivity favourites(String name, String password) {
        HomeActivity home = login(name, password, false);
        click(home, R.id.home_favorite_layout);
        return follow(home, FavotiteActivity.class);
    }

    /** The favourites list once it holds the given number of rows and they are laid out. */
    private static ListView rows(View root, int n) {
        // Waits for the row count and at least one laid-out child, so getChildAt works on the
        // result.
        ListView list = (ListView) root.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter().getCount() == n && list.getChildCount() > 0);
        return list;
    }

    /**
     * Checks the extras a favourites row passes to the detail screen: source type 3, the
     * resource's id, type and name, a fixed code, and the server address typed at login.
     */
    private static void assertDetail(Intent detail, String id, String type, String name) {
        assertEquals(ShareDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(3, detail.getIntExtra("source_type", 0));
        assertEquals(id, detail.getStringExtra("source_id"));
        assertEquals(type, detail.getStringExtra("source_name_type"));
        assertEquals(name, detail.getStringExtra("source_name"));
        assertEquals("330101", detail.getStringExtra("from_code"));
        assertEquals(address(), detail.getStringExtra("from_domain"));
    }

    /** Adds a favourite the way the lesson detail does. */
    private static void collect(String user, String resource) throws Exception {
        // The JSON is built by concatenation, so user and resource must not contain quotes or
        // backslashes.
        post("/study/mobile/gateway/collectSubject", "{\"loginname\":\"" + user + "\",\"resourceid\":\"" + resource + "\"}");
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
