/*
 * Plays a video stream and, alongside it, a pager fed by note and comment URLs, keeping the pager
 * in step with the playback position. onCreate picks the domain and cookie store from the app's
 * data cache when auto login is set, and from GlobalParams otherwise. It then reads the video type
 * and id from the intent and builds the player manager and the pager manager. After that, a
 * handler loop feeds the player's position to the pager until onDestroy. Lifecycle, rotation and
 * back presses go to the player manager, and the loading-dialog callbacks create one LoadDialog on
 * first show.
 */
package com.android.zonekey.eclassroom.eclassroom.ui;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.percent.PercentRelativeLayout;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ScrollView;

import com.android.zonekey.eclassroom.eclassroom.App.App;
import com.android.zonekey.eclassroom.eclassroom.R;
import com.android.zonekey.eclassroom.eclassroom.bean.GlobalParams;
import com.android.zonekey.eclassroom.eclassroom.bean.UrlMap;
import com.android.zonekey.eclassroom.eclassroom.listener.VideoDetailListener;
import com.android.zonekey.eclassroom.eclassroom.ui.viewmanager.VideoviewManager;
import com.android.zonekey.eclassroom.eclassroom.ui.viewmanager.ViewPagerManager;
import com.android.zonekey.eclassroom.eclassroom.view.LoadDialog;

import org.apache.http.client.CookieStore;

public class VideoDetailAcitivity extends BaseActivity implements VideoDetailListener {

    /**
     * The only message code the handler acts on; any other value is ignored.
     */
    private static final int GET_POSITION = 0x01;
    private int videoType;
    private String videoId;
    private App app;
    private String streamurl;
    private String[] urls;
    private UrlMap urlMap;
    private VideoviewManager videoviewManager;
    private CookieStore cookieStore;
    private ViewPagerManager viewPagerManager;
    private String time;
    private ScrollView mScrollView;
    private PercentRelativeLayout mRootLayout;
    private LoadDialog loadDialog;
    // Polls the playback position every 200 ms and forwards it to the pager
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_POSITION:
                    time = videoviewManager.getCurrentPos();
                    viewPagerManager.setCurrentPos(time);
                    // Clearing before re-posting keeps at most one poll queued, so an extra
                    // sendEmptyMessage does not double the polling rate.
                    handler.removeMessages(GET_POSITION);
                    handler.sendEmptyMessageDelayed(GET_POSITION, 200);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keyboard starts hidden, and when it opens the window pans instead of resizing the
        // layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams
                .SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_video_detail);
        app = (App) getApplication();
        urlMap = new UrlMap();
        // Slot 0 holds the note URL and slot 1 the comment URL; the pager receives them in this
        // order.
        urls = new String[2];
        // Both branches read the same three fields right after setUrl, so setUrl must fill
        // streamurl, noteurl and commenturl. The cached domain defaults to null when the key is
        // absent.
        if (app.getDataCache().getBoolean(
                "auto_login", false)) {
            urlMap.setUrl(app.getDataCache().getString(
                    "domain", null));
            streamurl=urlMap.streamurl;
            urls[0]=urlMap.noteurl;
            urls[1]=urlMap.commenturl;
            cookieStore=app.getCookieStore();
        }else{
            urlMap.setUrl(GlobalParams.domain);
            streamurl=urlMap.streamurl;
            urls[0]=urlMap.noteurl;
            urls[1]=urlMap.commenturl;
            cookieStore=GlobalParams.cookieStore;
        }
        // Missing extras leave the type at 0 and the id at null, and both are passed on to the
        // managers as they are.
        if (getIntent() != null) {
            videoType = getIntent().getIntExtra("selected_type", 0);
            videoId = getIntent().getStringExtra("selected_id");
        }
        // Both managers exist by the end of onCreate, which is what the null-unchecked calls in
        // onStart, onStop and onBackPressed rely on.
        initView();
        viewManager();
    }

    private void initView() {
        mScrollView=(ScrollView)findViewById(R.id.scroll_view);
        mRootLayout=(PercentRelativeLayout)findViewById(R.id.root_layout);
        mRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                //获取当前界面可视部分
                VideoDetailAcitivity.this.mRootLayout.getWindowVisibleDisplayFrame(r);
                //获取屏幕的高度
                int screenHeight = VideoDetailAcitivity.this.mRootLayout.getRootView().getHeight();
                //此处就是用来获取键盘的高度的， 在键盘没有弹出的时候 此高度为0 键盘弹出的时候为一个正数
                int heightDifference = screenHeight - (r.bottom - r.top);
                // For example, a 1920 px root with a visible frame from 0 to 1200 gives 720, so
                // the scroll view jumps to the top. A difference of 100 or less counts as no
                // keyboard.
                if(heightDifference>100){
                    mScrollView.scrollTo(0,0);
                }
            }
        });
    }

    /**
     * Each manager gets its parameters before initView and loading. Polling starts last, so the
     * first handled poll finds both managers built.
     */
    public void viewManager(){
        videoviewManager = new VideoviewManager(this);
        videoviewManager.setParams(streamurl, cookieStore, videoType, videoId);
        videoviewManager.initView();
        videoviewManager.loadStreamResource();
        videoviewManager.addPlatform();
        viewPagerManager=new ViewPagerManager(this);
        viewPagerManager.setParams(urls, cookieStore,videoType, videoId);
        viewPagerManager.initView();
        viewPagerManager.loadData();
        handler.sendEmptyMessage(GET_POSITION);
    }

    @Override
    protected void onStart() {
        super.onStart();
        videoviewManager.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        videoviewManager.stop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        videoviewManager.configurationChange();
    }

    @Override
    protected void onDestroy() {
        // Pending polls (this one and the pager's) are removed before the player is torn down so no
        // poll calls getCurrentPos on a destroyed manager; this is the only place the loops stop.
        handler.removeMessages(GET_POSITION);
        viewPagerManager.onDestroy();
        videoviewManager.OnDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // In landscape, back first returns the player to portrait; only a back press in portrait
        // leaves the activity.
        if(videoviewManager.isLandscape()){
            videoviewManager.portraitShow();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public boolean isShowing() {
        // Reports false until show has created the dialog.
        if(loadDialog!=null){
            return loadDialog.isShowing();
        }
        return false;
    }

    @Override
    public void show() {
        // The dialog is created on the first show and reused afterwards.
        if(loadDialog==null){
            loadDialog=new LoadDialog(this);
        }
        loadDialog.show();
    }

    @Override
    public void dismiss() {
        // Calling dismiss before any show does nothing.
        if(loadDialog!=null){
            loadDialog.dismiss();
        }
    }
}
