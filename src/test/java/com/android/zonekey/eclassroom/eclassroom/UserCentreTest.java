/*
 * Drives the user centre end to end under Robolectric: every test reaches it by logging in and
 * tapping the home screen's user entry, then checks the profile, the tab buttons, exit, the switch
 * popup, the recent-plays list, the avatar viewer and the password change. The helpers at the
 * bottom find the recent-plays fragment's view through the fragment manager, wait for its rows to
 * arrive, and read texts and icons from rows. Tests that change what the backend keeps put it back
 * before they end, so later tests still see the starting data.
 */
package com.android.zonekey.eclassroom.eclassroom;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.zonekey.eclassroom.eclassroom.App.App;
import com.android.zonekey.eclassroom.eclassroom.fragment.LastestPlayFragment;
import com.android.zonekey.eclassroom.eclassroom.ui.FavotiteActivity;
import com.android.zonekey.eclassroom.eclassroom.ui.HomeActivity;
import com.android.zonekey.eclassroom.eclassroom.ui.ImageViewDetailActivity;
import com.android.zonekey.eclassroom.eclassroom.ui.LoginActivity;
import com.android.zonekey.eclassroom.eclassroom.ui.ModifyPasswordActivity;
import com.android.zonekey.eclassroom.eclassroom.ui.UserActivity;
import com.android.zonekey.eclassroom.eclassroom.ui.VideoActivity;
import com.android.zonekey.eclassroom.eclassroom.ui.VideoDetailAcitivity_New;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;


import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** User centre, its recent-plays tab, change password and the avatar viewer. */
public class UserCentreTest extends BackendTestBase {

    @Test
    public void userCentreShowsProfileTabsAndExits() {
        UserActivity user = userCentre("zhangsan", "123456", true);
        assertEquals("张三", text(user, R.id.user_name_tv));
        assertEquals("数学组", text(user, R.id.user_dept_tv));
        // Moving the pager to page 1 must check the favourites button, and tapping the
        // recent-plays button must move the pager back to page 0, so the buttons and the pager are
        // kept in step in both directions.
        ViewPager pager = (ViewPager) user.findViewById(R.id.view_pager);
        pager.setCurrentItem(1);
        assertTrue(((RadioButton) user.findViewById(R.id.favorite_rb)).isChecked());
        click(user, R.id.lastest_play_rb);
        assertEquals(0, pager.getCurrentItem());

        click(user, R.id.exit_tv);
        assertEquals(LoginActivity.class.getName(), shadowOf(user).getNextStartedActivity().getComponent().getClassName());
        // The default of true makes a missing key fail the check, so exit must have stored false,
        // not just left the key unset.
        assertFalse(((App) user.getApplication()).getDataCache().getBoolean("auto_login", true));
        assertTrue(user.isFinishing());
    }

    @Test
    public void switchPopupsHandOnSchoolAndDomain() {
        UserActivity user = userCentre("zhangsan", "123456", false);
        popup(user, R.id.switch_favorite_btn);
        FavotiteActivity favourites = follow(user, FavotiteActivity.class);
        // The favourites screen is handed the school code and the backend address as extras, and
        // the user centre closes behind it.
        assertEquals("330101", favourites.getIntent().getStringExtra("localcode"));
        assertEquals(address(), favourites.getIntent().getStringExtra("localip"));
        assertTrue(user.isFinishing());

        popup(favourites, R.id.switch_user_btn);
        UserActivity again = follow(favourites, UserActivity.class);
        // Switching back builds a fresh user centre, whose recent-plays tab must load zhangsan's
        // two rows again.
        assertEquals(2, plays(again).getCount());
        popup(again, R.id.switch_live_btn);
        assertTrue(again.isFinishing());
    }

    @Test
    public void recentPlaysShowTimeLeftAndOpenTheLesson() {
        UserActivity user = userCentre("zhangsan", "123456", false);
        ListView list = plays(user);
        // Asking the adapter for views with no view to reuse builds fresh rows, so the checks do
        // not depend on which rows the list has laid out.
        View first = list.getAdapter().getView(0, null, list), second = list.getAdapter().getView(1, null, list);
        assertEquals("二次函数的图像与性质", text(first, R.id.name_tv));
        assertEquals("张三", text(first, R.id.teacher_tv));
        assertEquals("剩余 42:55", text(first, R.id.left_time_tv));
        // The device icon is the left drawable of the time-left text: phone for the first play, PC
        // for the second.
        assertEquals(R.mipmap.user_phone, icon(first));
        assertEquals("剩余 33:00", text(second, R.id.left_time_tv));
        assertEquals(R.mipmap.user_pc, icon(second));

        list.performItemClick(first, 0, 0);
        Intent detail = shadowOf(user).getNextStartedActivity();
        assertEquals(VideoDetailAcitivity_New.class.getName(), detail.getComponent().getClassName());
        // The int extra defaults to 0, so a missing source_type fails the check instead of passing
        // by chance.
        assertEquals(2, detail.getIntExtra("source_type", 0));
        assertEquals("rec2001", detail.getStringExtra("source_id"));
        assertEquals("1", detail.getStringExtra("source_status"));
        assertEquals("330101", detail.getStringExtra("from_code"));
        assertEquals(address(), detail.getStringExtra("from_domain"));
    }

    @Test
    public void noRecentPlaysOffersTheRecordedList() {
        UserActivity user = userCentre("lisi", "654321", false);
        // lisi has no plays, so rows never arrive and plays() would not return; the test waits for
        // the empty-state button instead.
        waitFor(() -> tab(user, LastestPlayFragment.class).findViewById(R.id.enter_video_btn) != null);
        click(user, R.id.enter_video_btn);
        Intent list = shadowOf(user).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("330101", list.getStringExtra("from_code"));
        assertEquals(address(), list.getStringExtra("from_domain"));
        assertTrue(user.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the screen's pixels can be looked at
    public void avatarOpensFittedToTheScreenAndZoomsAtThePinch() {
        UserActivity user = userCentre("zhangsan", "123456", false);
        ImageView head = (ImageView) user.findViewById(R.id.user_head_img);
        // Waits until the placeholder has been replaced by the loaded avatar, so the viewer is
        // opened with the real picture.
        waitFor(() -> shadowOf(head.getDrawable()).getCreatedFromResId() != R.mipmap.default_img);
        click(user, R.id.user_head_img);
        ImageViewDetailActivity viewer = follow(user, ImageViewDetailActivity.class);
        ImageView image = (ImageView) viewer.findViewById(R.id.imageview);
        Bitmap avatar = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The reference colour is taken from the middle of the avatar bitmap itself, so it can be
        // compared with what the view draws.
        int colour = avatar.getPixel(avatar.getWidth() / 2, avatar.getHeight() / 2);
        int cx = image.getWidth() / 2, cy = image.getHeight() / 2;
        assertEquals(colour, pixel(image, cx, cy)); // fitted to the centre, not left in the top-left corner
        assertEquals(colour, pixel(image, 1, cy)); // as wide as the screen
        float before = scale(image);

        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // PointerProperties ids default to 0, so the second finger needs id 1 to be told apart
        // from the first.
        props[1].id = 1;
        // The first finger goes down at cx - 5, where the first pointer also sits in the loop's
        // first event.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - 5, cy, 0));
        int[] halfSpans = {5, 50, 100, 150, 200, 250};
        for (int i = 0; i < halfSpans.length; i++) {
            MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            c[0].x = cx - halfSpans[i]; c[0].y = cy; c[1].x = cx + halfSpans[i]; c[1].y = cy;
            // On the first step the second finger comes down, with its pointer index 1 packed into
            // the action bits; after that, moves spread both fingers from cx ± 5 to cx ± 250, so
            // the span grows from 10 to 500 pixels around the centre.
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            // Event times step 20 ms apart (t + 20 up to t + 120) from the same down time, with
            // two pointers in each event.
            image.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * (i + 1), action, 2, props, c, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The span grows fiftyfold while the check only asks for more than 1.5 times the fitted
        // scale, which leaves room for damping in the gesture handling.
        assertTrue("zoomed in", scale(image) > 1.5f * before);
        assertEquals(colour, pixel(image, cx, cy)); // the pinched middle stays on the screen
    }

    private static float scale(ImageView image) {
        float[] m = new float[9];
        image.getImageMatrix().getValues(m);
        // Index 0 of the 3×3 matrix values is Matrix.MSCALE_X, the horizontal scale.
        return m[0];
    }

    /** The colour the view draws at the point. */
    private static int pixel(View v, int x, int y) {
        // Bitmap.createBitmap throws for a zero width or height, so the view must already be laid
        // out; drawing afresh on each call picks up the current image matrix.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel(x, y);
    }

    @Test
    public void changePasswordSavesTheNewOne() {
        UserActivity user = userCentre("lisi", "654321", false);
        ModifyPasswordActivity modify = changePassword(user, "654321", "abcdef", "abcdef");
        waitForToast("密码修改成功");
        assertTrue(modify.isFinishing());
        // Besides the backend, the app's own cache must hold the new password.
        assertEquals("abcdef", ((App) modify.getApplication()).getDataCache().getString("loginpassword", null));
        // the stand-in now takes the new password as the old one: change it back
        changePassword(user, "abcdef", "654321", "654321");
        waitForToast("密码修改成功");
    }

    @Test
    public void changePasswordRefusesEmptyMismatchedAndWrong() {
        UserActivity user = userCentre("zhangsan", "123456", false);
        ModifyPasswordActivity modify = changePassword(user, "", "", "");
        // These four messages are checked at once without waiting, and none of them is among the
        // backend's modifyPassword answers, so they come from the app's checks before any request
        // is sent.
        assertEquals("原密码不能为空", ShadowToast.getTextOfLatestToast());
        type(modify, R.id.old_password_et, "123456");
        click(modify, R.id.ensure_btn);
        assertEquals("新密码不能为空", ShadowToast.getTextOfLatestToast());
        type(modify, R.id.new_password_et, "abcdef");
        click(modify, R.id.ensure_btn);
        assertEquals("请再次输入新密码", ShadowToast.getTextOfLatestToast());
        type(modify, R.id.confirm_password_et, "abcdeg");
        click(modify, R.id.ensure_btn);
        assertEquals("密码不相同", ShadowToast.getTextOfLatestToast());

        // The new-password field still holds abcdef and the confirmation is set to match it, so
        // only the old password is wrong and the answer has to come from the backend.
        type(modify, R.id.old_password_et, "wrong");
        type(modify, R.id.confirm_password_et, "abcdef");
        click(modify, R.id.ensure_btn);
        waitForToast("原密码错误");
        assertFalse(modify.isFinishing());
        // A refused change must leave the cached password at its old value.
        assertEquals("123456", ((App) modify.getApplication()).getDataCache().getString("loginpassword", null));
    }

    @Test
    public void recentPlaysRefreshTellsTheListAtOnce() throws Exception {
        try {
            // The padding keeps four digits after "rec": i = 3 gives rec2003, and i = 10 gives
            // rec2010.
            for (int i = 1; i <= 12; i++) play("lisi", "rec20" + (i < 10 ? "0" + i : "" + i));
            UserActivity user = userCentre("lisi", "654321", false);
            ListView list = plays(user);
            // A child count above zero means rows are laid out on screen, so the drag below lands
            // on real rows.
            waitFor(() -> list.getAdapter().getCount() == 12 && list.getChildCount() > 0);
            // With frames paused, no layout pass runs between the reload and the drag, so the list
            // meets the touch with whatever the adapter has told it so far.
            ShadowChoreographer.setPaused(true);
            View tab = tab(user, LastestPlayFragment.class);
            pullToRefresh(tab.findViewById(R.id.refresh_load_layout));
            drag(list, 200); // a finger moves on the list before the reload answers
            waitBetweenFrames(() -> list.getAdapter().getCount() == 12);
        } finally {
            backend.stop(); // lisi's plays go with it
            backend = BackendServer.start(0);
        }
    }

    /** Saves a play position the way the lesson detail does when it is left. */
    private static void play(String user, String resource) throws Exception {
        // The body names the user, so no login session is needed; the updateVideoTime route stores
        // playtime as milliseconds, so each lesson is recorded one minute in.
        post("/study/mobile/gateway/updateVideoTime", "{\"loginname\":\"" + user + "\",\"playtime\":60000,\"resourceid\":\"" + resource + "\",\"type\":\"2\"}");
    }

    private static UserActivity userCentre(String name, String password, boolean remember) {
        // The remember flag goes to login, which the first test relies on before checking what
        // exit stores.
        HomeActivity home = login(name, password, remember);
        click(home, R.id.home_user_layout);
        return follow(home, UserActivity.class);
    }

    private static ModifyPasswordActivity changePassword(UserActivity user, String old, String pwd, String again) {
        // Opens a fresh password screen each time, fills all three fields and taps confirm, then
        // returns the screen so callers can retype fields or check whether it closed.
        click(user, R.id.modify_password_tv);
        ModifyPasswordActivity modify = follow(user, ModifyPasswordActivity.class);
        type(modify, R.id.old_password_et, old);
        type(modify, R.id.new_password_et, pwd);
        type(modify, R.id.confirm_password_et, again);
        click(modify, R.id.ensure_btn);
        return modify;
    }

    /** Taps an entry of the screen's switch popup. */
    private static void popup(Activity a, int id) {
        click(a, R.id.title_switch_ib);
        // The entry is looked up in the most recently shown popup window, so the tap on the switch
        // button has to open that popup first.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
    }

    /** The recent-plays list once its rows have arrived. */
    private static ListView plays(UserActivity user) {
        ListView list = (ListView) tab(user, LastestPlayFragment.class).findViewById(R.id.list_view);
        // Returns only once the adapter is set and has at least one row, so it cannot be used for
        // a user with no plays.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /** The view of the user centre's tab showing the given fragment. */
    static View tab(UserActivity user, Class<?> fragment) {
        // The first fragment of the given class wins; its view can be null if that fragment has
        // not created one yet.
        for (android.support.v4.app.Fragment f : user.getSupportFragmentManager().getFragments())
            if (fragment.isInstance(f)) return f.getView();
        throw new AssertionError("no " + fragment.getSimpleName());
    }

    private static int icon(View row) {
        // Index 0 of getCompoundDrawables is the left drawable, and the shadow reports which
        // resource it was built from.
        return shadowOf(((TextView) row.findViewById(R.id.left_time_tv)).getCompoundDrawables()[0]).getCreatedFromResId();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
