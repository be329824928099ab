/*
 * Covers the server setting, login and Home screens against the test backend. setServer and login
 * come from the shared base class. The tests check what was stored in the GlobalParams statics and
 * in the App's data cache and cookie store. Home's school picker is read from the latest popup
 * window. The Intents the Home tiles start must carry the code and domain of whichever school is
 * currently picked.
 */
package com.android.zonekey.eclassroom.eclassroom;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.zonekey.eclassroom.eclassroom.App.App;
import com.android.zonekey.eclassroom.eclassroom.bean.GlobalParams;
import com.android.zonekey.eclassroom.eclassroom.bean.School;
import com.android.zonekey.eclassroom.eclassroom.ui.HomeActivity;
import com.android.zonekey.eclassroom.eclassroom.ui.LiveActivity;
import com.android.zonekey.eclassroom.eclassroom.ui.LoginActivity;
import com.android.zonekey.eclassroom.eclassroom.ui.SchoolActivity;
import com.android.zonekey.eclassroom.eclassroom.ui.SettingActivity;
import com.android.zonekey.eclassroom.eclassroom.ui.FavotiteActivity;

import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginAndHomeTest extends BackendTestBase {

    private static App app(android.app.Activity a) {
        return (App) a.getApplication();
    }

    @Test
    public void serverSettingKeepsTheCheckedAddress() {
        // A reachable address is confirmed with a toast. It also fills the global domain and
        // school code, and is kept under "loginip" in the data cache.
        LoginActivity login = setServer(address());
        assertEquals("IP设置成功", ShadowToast.getTextOfLatestToast());
        assertEquals(address(), GlobalParams.domain);
        assertEquals("330101", GlobalParams.schoolCode);
        assertEquals(address(), app(login).getDataCache().getString("loginip", null));
        // the next visit prefills the field
        click(login, R.id.setting_tv);
        SettingActivity again = follow(login, SettingActivity.class);
        assertEquals(address(), ((TextView) again.findViewById(R.id.domain_et)).getText().toString());
    }

    @Test
    public void serverSettingIgnoresBlankAndRefusesUnknownAddress() {
        SettingActivity setting = launch(SettingActivity.class, new Intent());
        // Spaces alone count as blank: no toast, no screen started.
        type(setting, R.id.domain_et, "   ");
        click(setting, R.id.save_btn);
        assertNull(shadowOf(setting).getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());

        type(setting, R.id.domain_et, "localhost:" + backend.getPort());
        click(setting, R.id.save_btn);
        // The same server given under another host name is refused with a failure toast, and no
        // domain is stored.
        waitForToast("IP设置失败");
        assertNull(GlobalParams.domain);
        assertNull(shadowOf(setting).getNextStartedActivity());
    }

    @Test
    public void rememberedLoginKeepsSessionAndPrefillsNextTime() {
        // With the remember flag on, auto_login and the domain are stored. The three session
        // cookies are also kept in the App's cookie store.
        HomeActivity home = login("zhangsan", "123456", true);
        App app = app(home);
        assertTrue(app.getDataCache().getBoolean("auto_login", false));
        assertEquals(address(), app.getDataCache().getString("domain", null));
        List<String> names = new ArrayList<>();
        for (Cookie c : app.getCookieStore().getCookies()) names.add(c.getName());
        assertTrue(names.containsAll(List.of("JSESSIONID", "rememberMe", "visitor")));
        assertEquals("zhangsan", GlobalParams.loginname);
        assertEquals("张三", GlobalParams.name);

        // A new login screen is filled from the remembered name and password.
        LoginActivity next = launch(LoginActivity.class, new Intent());
        assertEquals("zhangsan", ((TextView) next.findViewById(R.id.login_name_et)).getText().toString());
        assertEquals("123456", ((TextView) next.findViewById(R.id.password_et)).getText().toString());
    }

    @Test
    public void loginRefusesEmptyFieldAndWrongPassword() {
        LoginActivity login = setServer(address());
        type(login, R.id.login_name_et, "zhangsan");
        click(login, R.id.login_btn);
        // The missing-field toast is shown right away, with no request made, so no wait is needed.
        assertEquals("请补充登陆信息", ShadowToast.getTextOfLatestToast());

        type(login, R.id.password_et, "wrong");
        click(login, R.id.login_btn);
        waitForToast("登录失败");
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused password starts no screen and leaves the global login flag false.
        assertTrue(!GlobalParams.isLogin);
    }

    @Test
    public void homePickerSwitchesTheSchoolTheTilesHandOn() {
        HomeActivity home = login("zhangsan", "123456", false);
        TextView name = (TextView) home.findViewById(R.id.school_name_tv);
        assertEquals("滨江第一中学", name.getText().toString());

        ListView list = schoolList(home);
        // The picker holds 3 rows: the region at 0, the user's own school at 1, marked as both
        // "(我)" and "(当前)", and another school at 2.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("滨江第一中学(我)(当前)", rowText(list, 1));
        assertEquals("滨江实验小学", rowText(list, 2));

        list.getAdapter().getView(2, null, list).performClick();
        assertEquals("滨江实验小学", name.getText().toString());
        // Picking row 2 moves the current mark away from the user's own school, which keeps only
        // its own-school mark.
        assertEquals("滨江第一中学(我)", rowText(list, 1));
        click(home, R.id.home_live_layout);
        Intent live = shadowOf(home).getNextStartedActivity();
        assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());
        // The live tile sends the picked school's code while keeping the server address in use.
        assertEquals("330102", live.getStringExtra("from_code"));
        assertEquals(address(), live.getStringExtra("from_domain"));
        click(home, R.id.home_favorite_layout);
        Intent fav = shadowOf(home).getNextStartedActivity();
        assertEquals(FavotiteActivity.class.getName(), fav.getComponent().getClassName());
        // The favourites tile passes the same school code and domain, under the keys localcode and
        // localip.
        assertEquals("330102", fav.getStringExtra("localcode"));
        assertEquals(address(), fav.getStringExtra("localip"));
    }

    @Test
    public void regionRowShowsTheInSchoolGrid() {
        HomeActivity home = login("zhangsan", "123456", false);
        View tile = home.findViewById(R.id.home_school_layout);
        // The in-school tile stays invisible until the region row is picked.
        assertEquals(View.INVISIBLE, tile.getVisibility());
        ListView list = schoolList(home);
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals(View.VISIBLE, tile.getVisibility());

        click(home, R.id.home_school_layout);
        SchoolActivity school = follow(home, SchoolActivity.class);
        // The school screen shows the region's name and its 2 schools in a grid.
        assertEquals("滨江区教育局", ((TextView) school.findViewById(R.id.regin_name_tv)).getText().toString());
        GridView grid = (GridView) school.findViewById(R.id.grid_view);
        assertEquals(2, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(1, null, grid);
        assertEquals("滨江实验小学", ((TextView) cell.findViewById(R.id.school_detail_tv)).getText().toString());
    }

    @Test
    public void schoolWithoutItsOwnAddressStaysOnTheServerInUse() {
        HomeActivity home = login("zhangsan", "123456", false);
        ListView list = schoolList(home);
        ((School) list.getAdapter().getItem(2)).url = ""; // the unit list gave this school no url
        list.getAdapter().getView(2, null, list).performClick();
        assertEquals("滨江实验小学", ((TextView) home.findViewById(R.id.school_name_tv)).getText().toString());
        click(home, R.id.home_video_layout);
        Intent video = shadowOf(home).getNextStartedActivity();
        assertEquals("330102", video.getStringExtra("from_code"));
        // The tile must carry the new school code but keep the address of the server in use.
        assertEquals(address(), video.getStringExtra("from_domain"));
    }

    /** Opens the school picker once the unit list has arrived. */
    private static ListView schoolList(HomeActivity home) {
        // Clicks the school name on every poll, because the picker only fills once the unit list
        // has arrived and the first popup may still be empty.
        waitFor(() -> {
            click(home, R.id.school_name_tv);
            return picker().getAdapter().getCount() > 0;
        });
        return picker();
    }

    private static ListView picker() {
        return (ListView) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.school_lv);
    }

    private static String rowText(ListView list, int i) {
        View row = list.getAdapter().getView(i, null, list);
        return ((TextView) row.findViewById(R.id.school_name)).getText().toString();
    }

    @Test
    public void aTileWhosePressIsCancelledGrowsBack() {
        HomeActivity home = login("zhangsan", "123456", false);
        View tile = home.findViewById(R.id.home_video_layout);
        long t = SystemClock.uptimeMillis();
        tile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Pressing down shrinks the tile to 0.9 scale.
        assertEquals(0.9f, tile.getScaleX(), 0.001f);
        // a scrolling parent takes the gesture over
        tile.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, 5, 40, 0));
        // A cancel, unlike a release, has to restore full scale on both axes and start no screen.
        assertEquals(1.0f, tile.getScaleX(), 0.001f);
        assertEquals(1.0f, tile.getScaleY(), 0.001f);
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
