/*
 * Tests the newer lesson detail screen, reached from the home screen's live or recorded tile. open
 * logs in, clicks the tile, follows to the list screen, taps a row and builds the detail from the
 * intent it started; openAndWait also waits for the view buttons. Helpers read private fields by
 * reflection (the player, the cookie store, a handler). One helper queries the backend directly
 * over HTTP with the detail's cookies to read a saved play position. One test swaps a route in the
 * backend's route table and puts the original back in a finally block.
 */
package com.android.zonekey.eclassroom.eclassroom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.android.zonekey.eclassroom.eclassroom.ui.HomeActivity;
import com.android.zonekey.eclassroom.eclassroom.ui.LiveActivity;
import com.android.zonekey.eclassroom.eclassroom.ui.VideoActivity;
import com.android.zonekey.eclassroom.eclassroom.ui.VideoDetailAcitivity_New;
import com.android.zonekey.eclassroom.eclassroom.view.HorizonalLinealayout;
import com.android.zonekey.eclassroom.eclassroom.wxapi.WXEntryActivity;
import com.google.gson.JsonParser;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import tcking.github.com.giraffeplayer.GiraffePlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lesson detail screen, opened from a row of the live or recorded list. */
public class LessonDetailTest extends BackendTestBase {

    /** Logs in, opens the list behind the tile and taps the row; the detail's controller. */
    private static ActivityController<VideoDetailAcitivity_New> open(int tile, int row) {
        return open("zhangsan", "123456", tile, row);
    }

    private static ActivityController<VideoDetailAcitivity_New> open(String user, String password, int tile, int row) {
        HomeActivity home = login(user, password, false);
        click(home, tile);
        // Only the live tile maps to LiveActivity; any other id is followed to VideoActivity.
        Class<? extends Activity> cls = tile == R.id.home_live_layout ? LiveActivity.class : VideoActivity.class;
        return tap(follow(home, cls), row);
    }

    private static ActivityController<VideoDetailAcitivity_New> tap(Activity listScreen, int row) {
        ListView list = (ListView) listScreen.findViewById(R.id.list_view);
        // The adapter must hold the requested row before it is clicked.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > row);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Intent next = shadowOf(listScreen).getNextStartedActivity();
        return Robolectric.buildActivity(VideoDetailAcitivity_New.class, next).setup();
    }

    private static VideoDetailAcitivity_New openAndWait(int tile, int row) {
        VideoDetailAcitivity_New detail = open(tile, row).get();
        waitFor(() -> views(detail).getChildCount() > 0);
        return detail;
    }

    private static HorizonalLinealayout views(Activity a) {
        return (HorizonalLinealayout) a.findViewById(R.id.view_switch);
    }

    private static List<String> labels(Activity a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < views(a).getChildCount(); i++) out.add(((Button) views(a).getChildAt(i)).getText().toString());
        return out;
    }

    private static GiraffePlayer player(Activity a) {
        return (GiraffePlayer) ReflectionHelpers.getField(a, "player");
    }

    private static int collectIcon(Activity a) {
        ImageButton b = (ImageButton) a.findViewById(R.id.ib_collect);
        // The resource the image was created from identifies the icon shown, college_yes or
        // college_no.
        return shadowOf(b.getDrawable()).getCreatedFromResId();
    }

    /** The position the stand-in would now hand the detail's user for the recorded lesson's first view. */
    private static int savedPosition(Activity detail, String floder) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + address() + "/study/gateway/detail").openConnection();
            c.setDoOutput(true);
            StringBuilder cookies = new StringBuilder();
            // A Cookie header is built from the detail's own cookie store so the request runs in
            // that user's session.
            for (Cookie k : ((CookieStore) ReflectionHelpers.getField(detail, "cookieStore")).getCookies()) cookies.append(k.getName()).append('=').append(k.getValue()).append("; ");
            c.setRequestProperty("Cookie", cookies.toString());
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(("{\"floder\":\"" + floder + "\",\"source\":2}").getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // The body must be a single line containing video0times, e.g.
                // "...\"video0times\":1000000,..." gives 1000000; otherwise parseInt throws.
                return Integer.parseInt(body.replaceAll(".*\"video0times\":(\\d+).*", "$1"));
            }
        } catch (Exception e) {
            // Checked exceptions are wrapped so this can be called inside a waitFor condition.
            throw new RuntimeException(e);
        }
    }

    @Test
    public void liveLessonPlaysItsFirstViewAndHidesCollect() throws Exception {
        VideoDetailAcitivity_New detail = openAndWait(R.id.home_live_layout, 0);
        assertEquals(List.of("教师", "学生全景", "vga"), labels(detail));
        assertTrue(views(detail).getChildAt(0).isActivated());
        // The live address combines lesson 1001 with the first view, teacher.
        assertEquals("http://" + address() + "/live/1001_teacher", player(detail).getUrl());
        assertTrue(player(detail).isPlaying());
        Object pages = ReflectionHelpers.getField(detail, "viewPagerManager");
        // The note manager of a live lesson is given typeData "1".
        assertEquals("1", ReflectionHelpers.getField(ReflectionHelpers.getField(pages, "noteManager"), "typeData"));
        assertEquals(View.GONE, detail.findViewById(R.id.ib_collect).getVisibility());
        // rotation stays with the player
        int changes = detail.getPackageManager().getActivityInfo(detail.getComponentName(), 0).configChanges;
        // Declaring these config changes keeps the activity, and with it the player, from being
        // recreated on rotation.
        assertTrue((changes & ActivityInfo.CONFIG_ORIENTATION) != 0 && (changes & ActivityInfo.CONFIG_SCREEN_SIZE) != 0);
    }

    @Test
    public void liveLessonWithoutStreamsSaysSo() {
        // Row 2 of the live list has no streams, so there are no buttons to wait for.
        VideoDetailAcitivity_New detail = open(R.id.home_live_layout, 2).get();
        waitForToast("没有流地址");
        assertEquals(View.GONE, detail.findViewById(R.id.layout_switch).getVisibility());
        assertEquals(0, views(detail).getChildCount());
    }

    @Test
    public void switchingViewKeepsThePosition() {
        VideoDetailAcitivity_New detail = openAndWait(R.id.home_video_layout, 0);
        assertEquals(List.of("教师", "学生全景", "vga"), labels(detail));
        assertTrue(player(detail).getUrl().endsWith("/study/files/rec2001/teacher.mp4"));
        // The player seeks to 200000 ms, which is 3:20; after the view switch the position must be
        // at least that.
        player(detail).seekTo(200000, false);
        views(detail).getChildAt(1).performClick();
        assertTrue(player(detail).getUrl().endsWith("/study/files/rec2001/students.mp4"));
        assertTrue(player(detail).getCurrentPosition() >= 200000);
        assertTrue(views(detail).getChildAt(1).isActivated());
        assertFalse(views(detail).getChildAt(0).isActivated());
    }

    @Test
    public void leavingARecordedLessonSavesWhereItWasAndOnlyThatUserResumesThere() {
        ActivityController<VideoDetailAcitivity_New> first = open(R.id.home_video_layout, 3);
        waitFor(() -> views(first.get()).getChildCount() > 0);
        // A fresh open starts under 300000 ms, which is 5 minutes.
        assertTrue(player(first.get()).getCurrentPosition() < 300000);
        player(first.get()).seekTo(1000000, false); // 16:40
        // Pausing triggers the save; the server is polled until it reports the new position.
        first.pause();
        waitFor(() -> savedPosition(first.get(), "rec2004") >= 1000000);

        // A second account opens the same row and must not inherit the first user's position.
        ActivityController<VideoDetailAcitivity_New> other = open("lisi", "654321", R.id.home_video_layout, 3);
        waitFor(() -> views(other.get()).getChildCount() > 0);
        assertTrue(player(other.get()).getCurrentPosition() < 300000); // lisi never played it

        // Logging in as the first user again resumes at or beyond 1000000 ms.
        VideoDetailAcitivity_New again = openAndWait(R.id.home_video_layout, 3);
        assertTrue(player(again).getCurrentPosition() >= 1000000);
    }

    @Test
    public void shareOffersTheFourPlatformsWithTheLessonLink() throws Exception {
        VideoDetailAcitivity_New detail = openAndWait(R.id.home_video_layout, 4);
        click(detail, R.id.ib_share);
        UMSocialService share = UMServiceFactory.getUMSocialService("com.umeng.icon_share");
        assertEquals(List.of(SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE), share.getSharePlatforms());
        // The same link, built from folder rec2005 and the fromcode value, is expected for every
        // platform.
        String link = "http://" + address() + "/ssdfx/course_detail.html?floder=rec2005&fromcode=330101";
        for (SHARE_MEDIA p : share.getSharePlatforms()) assertEquals(link, share.getShareContent(p).getTargetUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // getActivityInfo throws if WXEntryActivity is not declared in the manifest, which is why
        // the test declares Exception.
        detail.getPackageManager().getActivityInfo(new ComponentName(detail, WXEntryActivity.class), 0);
    }

    @Test
    public void collectShowsAndTogglesTheUsersFavourite() {
        VideoDetailAcitivity_New detail = openAndWait(R.id.home_video_layout, 1);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ib_collect).getVisibility());
        // Row 1 starts as a favourite, and each tap flips the icon.
        waitFor(() -> collectIcon(detail) == R.mipmap.college_yes);
        click(detail, R.id.ib_collect);
        waitFor(() -> collectIcon(detail) == R.mipmap.college_no);
        click(detail, R.id.ib_collect);
        waitFor(() -> collectIcon(detail) == R.mipmap.college_yes);
    }

    @Test
    public void leavingTheDetailStopsItsPositionTick() {
        ActivityController<VideoDetailAcitivity_New> controller = open(R.id.home_live_layout, 0);
        Handler handler = (Handler) ReflectionHelpers.getField(controller.get(), "handler");
        waitFor(() -> handler.hasMessages(1)); // the tick runs once the streams are in
        controller.pause().stop().destroy();
        // After destroy, no tick message may remain queued.
        assertFalse(handler.hasMessages(1));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void recordedViewAddressWithoutExtensionIsNamedByItsLastPart() {
        // The backend's route table, keyed by path, is reached by reflection through its api
        // field.
        Map<String, Function<Object, Object>> routes = (Map<String, Function<Object, Object>>) ReflectionHelpers.getField(ReflectionHelpers.getField(backend, "api"), "routes");
        Function<Object, Object> streams = routes.get("/study/gateway/detail");
        // the server hands the views' addresses without a file extension, e.g. http://127.0.0.1:port/.../teacher
        routes.put("/study/gateway/detail", r -> JsonParser.parseString(streams.apply(r).toString().replace(".mp4\"", "\"")));
        try {
            VideoDetailAcitivity_New detail = openAndWait(R.id.home_video_layout, 0);
            assertEquals(List.of("教师", "学生全景", "vga"), labels(detail));
            // Without an extension, the address ends in the last path part, teacher, and the
            // labels stay the same.
            assertTrue(player(detail).getUrl().endsWith("/study/files/rec2001/teacher"));
        } finally {
            // The original handler is restored so that other tests get addresses with .mp4.
            routes.put("/study/gateway/detail", streams);
        }
    }
}
