/*
 * Shows one video resource that has several switchable streams, along with share and favourite
 * controls and a pager. onCreate chooses the login session and cookies, reads the resource from
 * the intent extras and resolves the server addresses from the source domain. loadData then posts
 * a JSON request from a worker thread. The response becomes two insertion-ordered maps, one from
 * stream name to address and one to start time. initVideoResource flattens them into index-aligned
 * arrays that drive the player and the switch bar. Message App.SUCCESS then sets up the share and
 * pager managers and starts the tick that feeds the playing time to the pager, and for sourceType
 * 2 every pause posts the current position back to the server.
 */
package com.android.zonekey.eclassroom.eclassroom.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.zonekey.eclassroom.eclassroom.App.App;
import com.android.zonekey.eclassroom.eclassroom.R;
import com.android.zonekey.eclassroom.eclassroom.bean.GlobalParams;
import com.android.zonekey.eclassroom.eclassroom.bean.OperationBean;
import com.android.zonekey.eclassroom.eclassroom.bean.UrlMap;
import com.android.zonekey.eclassroom.eclassroom.ui.viewmanager.ShareManager;
import com.android.zonekey.eclassroom.eclassroom.ui.viewmanager.ViewPagerManager_New;
import com.android.zonekey.eclassroom.eclassroom.util.ToastUtils;
import com.android.zonekey.eclassroom.eclassroom.view.HorizonalLinealayout;
import com.android.zonekey.eclassroom.eclassroom.view.LoadDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Set;

import org.apache.http.client.CookieStore;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tcking.github.com.giraffeplayer.GiraffePlayer;

/**
 * 视频详情界面
 */
public class VideoDetailAcitivity_New extends AppCompatActivity {

    /**
     * Application object whose data cache holds the saved login values and, with auto login,
     * supplies the cookie store.
     */
    private App app;
    private UrlMap urlMap;
    /**
     * Session cookies handed to both HttpUtils instances and to the pager manager, so every
     * request here carries the same session.
     */
    private CookieStore cookieStore;
    /**
     * Replaced by a new instance in each of loadData and recordVideoPos.
     */
    private HttpUtils http;

    private LoadDialog loadDialog;        //加载进度框
    /**
     * Container of the stream switch bar; it is hidden when no stream address is found or when the
     * stream request fails.
     */
    private FrameLayout layout_switch;    //视频流切换
    private HorizonalLinealayout view_switch;

    /**
     * Created in initView during onCreate, before any stream address is known; loadData's response
     * handler later attaches its callbacks and starts playback.
     */
    private GiraffePlayer player;

    private ShareManager shareManager;      //分享控制及收藏控制
    private ViewPagerManager_New viewPagerManager; //ViewPager管理

    private String fromCode;            //来源代码
    private String fromDomain;          //从某个课程机构跳过来
    private String sourceStatus;        //分享视频的状态
    private String sourceId;            //视频ID
    /**
     * Read by makeParams only when sourceType is 1, to choose the field name under which the id is
     * sent.
     */
    private String sourceLiveType;      //视屏流类别
    /**
     * A value of 1 selects array-form stream lists, curriculum ids and the curriculum share link.
     * A value of 2 also turns on saving the position on pause. Every value other than 1 uses the
     * folder form.
     */
    private int sourceType;             //视频来源类型

    private String videoStreamUrl;      //获取视屏流数据地址
    private String collegeStatusUrl;    //判断是否已经收藏
    private String addCollegeUrl;       //收藏数据
    private String shareUrl;            //分享地址

    private String loginName;           //登录账号
    private String schoolCode;          //机构代码

    /**
     * Overwritten by each data entry, so after the loop it holds the last entry's value, which is
     * then passed to the pager manager.
     */
    private String typeData;            //视频流类别

    /**
     * Index of the active stream, used both as the child index in the switch bar and as the index
     * into urls and times.
     */
    private int currentid = 0;

    /**
     * Both maps receive the same keys in the same order, so their values stay aligned when they
     * are flattened into arrays.
     */
    private LinkedHashMap<String, String> mapVideoUrl;      //视频流
    private LinkedHashMap<String, Integer> mapVideoTime;      //视频流播放位置

    private String[] names;       //视频流名称
    private String[] urls;        //视频url集合
    /**
     * Start positions from the server, in the same order as urls; only the first play of stream 0
     * uses them.
     */
    private int[] times;          //视频单个流播放位置保存

    /**
     * Position read from the player just before a stream switch or a pause; a switch seeks the new
     * stream to it, and recordVideoPos sends it.
     */
    private int currentTime = 0;        //当前播放时间
    private int durationTime = 0;       //视频时长

    /**
     * Latest text from getCurrentPos, forwarded to the pager on each tick.
     */
    private String currentPos;          //当前视频播放位置

    /**
     * 消息机制制造handler，消息集合
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // The handler is built during activity construction with no looper argument, so it
            // runs on that thread and may touch views and managers directly.
            switch (msg.what) {
                case App.SUCCESS:
                    // App.SUCCESS is sent only from the stream request's success path, after the
                    // stream list is parsed and at least one data entry exists.
                    initViewManager();
                    break;

                case App.GET_POSITION:
                    // The tick reschedules itself until onDestroy removes it, so once started the
                    // pager receives the formatted position (see getCurrentPos) every 200 ms.
                    currentPos = getCurrentPos();
                    viewPagerManager.setCurrentPos(currentPos);
                    // Removing pending ticks first keeps at most one tick queued, so a repeated
                    // App.GET_POSITION cannot start a second 200 ms chain.
                    handler.removeMessages(App.GET_POSITION);
                    handler.sendEmptyMessageDelayed(App.GET_POSITION,200);

                    break;
                default:
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail_new);
        app = (App) this.getApplication();
        urlMap = new UrlMap();

        // The dialog stays up until the stream request answers, with either success or failure.
        loadDialog = new LoadDialog(this);
        loadDialog.show();

        //判断登录状态
        if (app.getDataCache().getBoolean("auto_login", false)) {
            // With auto login, the cookie store and account come from the application and its
            // cache, with null as the cache default; otherwise the static values in GlobalParams
            // are used as they are.
            cookieStore = app.getCookieStore();
            loginName = app.getDataCache().getString("loginname", null);
            schoolCode = app.getDataCache().getString("schoolcode", null);
        } else {
            cookieStore = GlobalParams.cookieStore;
            loginName = GlobalParams.loginname;
            schoolCode = GlobalParams.schoolCode;
        }

        // sourceType defaults to 0 when the extra is missing, which takes the folder path like any
        // other value except 1.
        sourceType = getIntent().getIntExtra("source_type", 0);
        sourceId = getIntent().getStringExtra("source_id");
        sourceLiveType = getIntent().getStringExtra("source_live_type");
        sourceStatus = getIntent().getStringExtra("source_status");
        fromCode = getIntent().getStringExtra("from_code");
        fromDomain = getIntent().getStringExtra("from_domain");

        /**
         * 根据来源域名设置接口地址
         */
        urlMap.setUrl(fromDomain);
        // These are read only after setUrl(fromDomain), so they reflect the source domain.
        videoStreamUrl = urlMap.videoStreamUrl;
        collegeStatusUrl = urlMap.collegeStatusUrl;
        addCollegeUrl = urlMap.addCollegeUrl;

        /**
         * 视频分享
         */
        if (sourceType == 1) {
            // Example: sourceId 42 and fromCode A give the share base plus
            // ?curriculumid=42&liveType=1&fromcode=A; other types give ?floder=42&fromcode=A.
            shareUrl = urlMap.shareUrl_New + "?curriculumid=" + sourceId + "&liveType=1&fromcode=" + fromCode;
        } else {
            shareUrl = urlMap.shareUrl_New + "?floder=" + sourceId + "&fromcode=" + fromCode;
        }
        // Both managers are only constructed here. Their setParams and loading wait for
        // App.SUCCESS because typeData is known only after the stream response.
        shareManager = new ShareManager(this);

        /**
         * 视图管理类
         */
        viewPagerManager = new ViewPagerManager_New(this);

        // initView must run before loadData, because the response handler uses the player and the
        // switch views that initView assigns.
        initView();
        loadData();


    }

    private void initView() {

        player = new GiraffePlayer(this);
        layout_switch = (FrameLayout) findViewById(R.id.layout_switch);
        view_switch = (HorizonalLinealayout) findViewById(R.id.view_switch);
    }

    /**
     * 获取到数据后，设置viewPagerManager，shareManager
     */
    private void initViewManager() {
        //分享收藏
        shareManager.setParams(shareUrl,
                collegeStatusUrl,
                addCollegeUrl,
                sourceType,
                sourceId,
                loginName,
                schoolCode,
                fromCode,
                sourceStatus);
        // The share manager is given its addresses and ids first, then builds its views, adds
        // platforms and loads the favourite state, in that order.
        shareManager.initView();
        shareManager.addPlatform();
        shareManager.loadCollegeData();

        /**
         * 视图管理
         */
        viewPagerManager.setParams(fromDomain,
                cookieStore,
                sourceId,
                typeData,
                fromCode,
                sourceType,
                sourceLiveType);
        // setParams comes before initView and loadData, so the pager starts with the typeData of
        // the last parsed entry.
        viewPagerManager.initView();
        viewPagerManager.loadData();

        //更新当前播放位置
        handler.sendEmptyMessage(App.GET_POSITION);

    }

    /**
     * 获取视屏流
     */
    private void loadData() {

        //子线程加载网络数据
        new Thread() {

            @Override
            public void run() {
                // Timeout and cache expiry are 5000 ms, and the cookie store attaches the session
                // to the POST.
                http = new HttpUtils();
                http.configTimeout(5000);
                http.configRequestThreadPoolSize(10);
                http.configResponseTextCharset("UTF-8");
                http.configCurrentHttpCacheExpiry(5000);
                http.configCookieStore(cookieStore);
                // makeParams builds the JSON body at send time from the intent values read in
                // onCreate.
                http.send(HttpRequest.HttpMethod.POST, videoStreamUrl, makeParams(), new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // The dialog is dismissed on every outcome. Only a successful, non-empty
                        // response leads to message App.SUCCESS; a failure flag or a parse error
                        // ends in a toast.
                        loadDialog.dismiss();
                        try {
                            // Expected shape: isSuccess "1" and a data array whose entries carry
                            // typedata and map, where map is itself JSON text that is parsed again
                            // below.
                            JSONObject object = new JSONObject(responseInfo.result);
                            // A missing isSuccess, data, typedata or map key throws JSONException
                            // and ends in the parse-failure toast.
                            if (object.getString("isSuccess").equals("1")) {
                                JSONArray data = object.getJSONArray("data");
                                // An empty list only shows a toast and skips message App.SUCCESS,
                                // so the share and pager managers are never initialised.
                                if (data.length()==0) {
                                    ToastUtils.showShortToast(VideoDetailAcitivity_New.this, "没有视频资源");
                                } else {
                                    for (int i = 0; i < data.length(); i++) {
                                        JSONObject obj = data.getJSONObject(i);
                                        typeData = obj.getString("typedata");
                                        String map = obj.getString("map");
                                        // New maps are created for every entry, so each later
                                        // entry replaces the streams of the one before, and the
                                        // switch bar and player are set up again for each entry.
                                        mapVideoUrl = new LinkedHashMap<>();
                                        mapVideoTime = new LinkedHashMap<>();
                                        /**
                                         * sourceType为1时，map为视频地址数组
                                         */
                                        if (sourceType == 1) {
                                            // In this form map is an array of stream addresses,
                                            // and every start time is 0.
                                            JSONArray mapArr = new JSONArray(map);
                                            for (int j = 0; j < mapArr.length(); j++) {
                                                String videoUrl = mapArr.getString(j);
                                                // The name is the text after the last underscore;
                                                // for room1_teacher it is teacher, which becomes the
                                                // teacher label. Without an underscore, lastIndexOf
                                                // gives -1, so the whole address becomes the name,
                                                // and names not listed below are kept unchanged.
                                                String videoName = videoUrl.substring(videoUrl.lastIndexOf("_") + 1, videoUrl.length());
                                                if (videoName.equals("film")) {
                                                    videoName = "电影";
                                                } else if (videoName.equals("teacher")) {
                                                    videoName = "教师";
                                                } else if (videoName.equals("vga")) {
                                                    videoName = "vga";
                                                } else if (videoName.equals("students")) {
                                                    videoName = "学生全景";
                                                } else if (videoName.equals("full")) {
                                                    videoName = "全景";
                                                }
                                                // A repeated name overwrites the earlier address but
                                                // keeps its first position, so the map can hold
                                                // fewer entries than the array.
                                                mapVideoUrl.put(videoName, videoUrl);
                                                mapVideoTime.put(videoName,0);
                                            }
                                        } else {
                                            //视频处理
                                            JSONObject mapObj = new JSONObject(map);
                                            // Each slot videoN has an optional start time
                                            // videoNtimes, which is 0 when the key is absent or
                                            // cannot be read as a number.
                                            int video0Time = mapObj.optInt("video0times", 0);
                                            int video1Time = mapObj.optInt("video1times", 0);
                                            int video2Time = mapObj.optInt("video2times", 0);
                                            int video3Time = mapObj.optInt("video3times", 0);
                                            int video4Time = mapObj.optInt("video4times", 0);

                                            // optJSONArray yields null for an absent or non-array
                                            // slot, and that slot is skipped. Only element 0 of
                                            // each array is used, and an empty array throws from
                                            // getString(0) into the parse-failure toast.
                                            JSONArray video0Arr = mapObj.optJSONArray("video0");
                                            JSONArray video1Arr = mapObj.optJSONArray("video1");
                                            JSONArray video2Arr = mapObj.optJSONArray("video2");
                                            JSONArray video3Arr = mapObj.optJSONArray("video3");
                                            JSONArray video4Arr = mapObj.optJSONArray("video4");

                                            //设置视频集合
                                            if (video0Arr != null) {
                                                // The five slots are handled the same way, in order
                                                // 0 to 4, which fixes the order of the streams in
                                                // the switch bar.
                                                String video0Url = video0Arr.getString(0);
                                                // The name is the file name without its extension,
                                                // e.g. ".../teacher.mp4" gives "teacher"; a name
                                                // without one, e.g. ".../teacher", is kept whole.
                                                String video0Name = video0Url.substring(video0Url.lastIndexOf("/") + 1).replaceFirst("\\.[^.]*$", "");
                                                if (video0Name.equals("film")) {
                                                    video0Name = "电影";
                                                } else if (video0Name.equals("teacher")) {
                                                    video0Name = "教师";
                                                } else if (video0Name.equals("vga")) {
                                                    video0Name = "vga";
                                                } else if (video0Name.equals("students")) {
                                                    video0Name = "学生全景";
                                                } else if (video0Name.equals("full")) {
                                                    video0Name = "全景";
                                                }
                                                // If two slots resolve to the same name, the later
                                                // slot's address and time replace the earlier ones
                                                // in the earlier slot's position, and the two maps
                                                // stay in step.
                                                mapVideoUrl.put(video0Name, video0Url);
                                                mapVideoTime.put(video0Name, video0Time);
                                            }
                                            if (video1Arr != null) {
                                                String video1Url = video1Arr.getString(0);
                                                String video1Name = video1Url.substring(video1Url.lastIndexOf("/") + 1).replaceFirst("\\.[^.]*$", "");
                                                if (video1Name.equals("film")) {
                                                    video1Name = "电影";
                                                } else if (video1Name.equals("teacher")) {
                                                    video1Name = "教师";
                                                } else if (video1Name.equals("vga")) {
                                                    video1Name = "vga";
                                                } else if (video1Name.equals("students")) {
                                                    video1Name = "学生全景";
                                                } else if (video1Name.equals("full")) {
                                                    video1Name = "全景";
                                                }
                                                mapVideoUrl.put(video1Name, video1Url);
                                                mapVideoTime.put(video1Name, video1Time);
                                            }
                                            if (video2Arr != null) {
                                                String video2Url = video2Arr.getString(0);
                                                String video2Name = video2Url.substring(video2Url.lastIndexOf("/") + 1).replaceFirst("\\.[^.]*$", "");
                                                if (video2Name.equals("film")) {
                                                    video2Name = "电影";
                                                } else if (video2Name.equals("teacher")) {
                                                    video2Name = "教师";
                                                } else if (video2Name.equals("vga")) {
                                                    video2Name = "vga";
                                                } else if (video2Name.equals("students")) {
                                                    video2Name = "学生全景";
                                                } else if (video2Name.equals("full")) {
                                                    video2Name = "全景";
                                                }
                                                mapVideoUrl.put(video2Name, video2Url);
                                                mapVideoTime.put(video2Name, video2Time);
                                            }
                                            if (video3Arr != null) {
                                                String video3Url = video3Arr.getString(0);
                                                String video3Name = video3Url.substring(video3Url.lastIndexOf("/") + 1).replaceFirst("\\.[^.]*$", "");
                                                if (video3Name.equals("film")) {
                                                    video3Name = "电影";
                                                } else if (video3Name.equals("teacher")) {
                                                    video3Name = "教师";
                                                } else if (video3Name.equals("vga")) {
                                                    video3Name = "vga";
                                                } else if (video3Name.equals("students")) {
                                                    video3Name = "学生全景";
                                                } else if (video3Name.equals("full")) {
                                                    video3Name = "全景";
                                                }
                                                mapVideoUrl.put(video3Name, video3Url);
                                                mapVideoTime.put(video3Name, video3Time);
                                            }
                                            if (video4Arr != null) {
                                                String video4Url = video4Arr.getString(0);
                                                String video4Name = video4Url.substring(video4Url.lastIndexOf("/") + 1).replaceFirst("\\.[^.]*$", "");
                                                if (video4Name.equals("film")) {
                                                    video4Name = "电影";
                                                } else if (video4Name.equals("teacher")) {
                                                    video4Name = "教师";
                                                } else if (video4Name.equals("vga")) {
                                                    video4Name = "vga";
                                                } else if (video4Name.equals("students")) {
                                                    video4Name = "学生全景";
                                                } else if (video4Name.equals("full")) {
                                                    video4Name = "全景";
                                                }
                                                mapVideoUrl.put(video4Name, video4Url);
                                                mapVideoTime.put(video4Name, video4Time);
                                            }
                                        }
                                        // When no stream is usable, the switch bar is hidden, yet
                                        // message App.SUCCESS is still sent after the loop and the
                                        // managers are still set up.
                                        if (mapVideoUrl.size() == 0) {
                                            // Hiding the switch bar leaves the player without a
                                            // stream from this response.
                                            layout_switch.setVisibility(View.GONE);
                                            ToastUtils.showShortToast(VideoDetailAcitivity_New.this, "没有流地址");
                                        } else {
                                            layout_switch.setVisibility(View.VISIBLE);
                                            // The bar is bound to the map itself, while the click
                                            // listener indexes urls by position, so both rely on
                                            // the map's insertion order.
                                            view_switch.bindDataLayout(mapVideoUrl);
                                            /**
                                             * 视频流切换按键监听
                                             */
                                            view_switch.setOnItemClickListener(new HorizonalLinealayout.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(int position, View view) {
                                                    // Clicking the active stream does nothing. Otherwise
                                                    // the highlight moves and the position is read from
                                                    // the old stream. The new stream then starts at that
                                                    // position, or at 0 if the old stream had played to
                                                    // its end. Example: switching from stream 0 at
                                                    // position 90000 to stream 2 plays urls[2] and seeks
                                                    // to 90000.
                                                    if (position != currentid) {
                                                        view_switch.getChildAt(currentid).setActivated(false);
                                                        view_switch.getChildAt(position).setActivated(true);
                                                        currentid = position;
                                                        currentTime = player.getCurrentPosition();
                                                        durationTime = player.getDuration();

                                                        player.play(urls[currentid]);
                                                        player.setTitle(urls[currentid]);
                                                        if (!isCompleted) {
                                                            player.seekTo(currentTime, false);
                                                        } else {
                                                            player.seekTo(0, false);
                                                        }
                                                        // Cleared after every switch, so only a stream that
                                                        // has finished causes the next one to restart from
                                                        // 0.
                                                        isCompleted = false;
                                                    }
                                                }
                                            });
                                            /**
                                             * 初始化视频流urls[]
                                             */
                                            initVideoResource();

                                            // Runs after initVideoResource so that urls and times
                                            // exist; stream 0 is highlighted and becomes the
                                            // active index before playback starts.
                                            view_switch.getChildAt(0).setActivated(true);
                                            currentid = 0;

                                            /**
                                             * 视频播放完成、信息及错误回调
                                             */
                                            player.onComplete(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ToastUtils.showShortToast(VideoDetailAcitivity_New.this, "video play completed");
                                                    // Read by the switch listener to decide between
                                                    // keeping the position and restarting from 0.
                                                    isCompleted = true;
                                                }
                                            }).onInfo(new GiraffePlayer.OnInfoListener() {
                                                @Override
                                                public void onInfo(int what, int extra) {
                                                    // Every info code falls through to the default and
                                                    // is ignored.
                                                    switch (what) {
                                                        default:
                                                            return;
                                                    }
                                                }
                                            }).onError(new GiraffePlayer.OnErrorListener() {
                                                @Override
                                                public void onError(int what, int extra) {
                                                    ToastUtils.showShortToast(VideoDetailAcitivity_New.this, "video play error");
                                                }
                                            });
                                            // The first stream starts at its server time; for
                                            // example, a video0times of 120 seeks stream 0 to 120.
                                            player.play(urls[currentid]);
                                            player.seekTo(times[currentid], false);
                                            player.setTitle(urls[currentid]);
                                        }
                                    }

                                    /**
                                     * 发送消息初始化视图控制
                                     */
                                    Message msg = new Message();
                                    // Sent once per successful non-empty response, after all
                                    // entries are processed, even when the last entry had no
                                    // usable stream.
                                    msg.what = App.SUCCESS;
                                    handler.sendMessage(msg);
                                }
                            } else {
                                // Any isSuccess value other than "1" ends here, without
                                // App.SUCCESS.
                                ToastUtils.showShortToast(VideoDetailAcitivity_New.this, "获取视频流失败");
                            }
                        } catch (JSONException e) {
                            // Parse errors also skip App.SUCCESS, so the managers stay
                            // uninitialised.
                            ToastUtils.showShortToast(VideoDetailAcitivity_New.this, "视频流解析失败");
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        // Failure hides the switch bar and never sends App.SUCCESS, so the share
                        // and pager managers are never set up.
                        loadDialog.dismiss();
                        layout_switch.setVisibility(View.GONE);
                        ToastUtils.showShortToast(VideoDetailAcitivity_New.this, "网络请求失败");
                    }
                });
            }
        }.start();
    }

    /**
     * Set by the player's completion callback and cleared by every stream switch.
     */
    private boolean isCompleted = false;

    /**
     * 封装请求参数
     *
     * @return
     */
    private RequestParams makeParams() {
        // The body is a JSON object holding the id under a key chosen by type, plus source and
        // fromcode.
        RequestParams params = new RequestParams();
        JSONObject entity = new JSONObject();
        try {
            // For sourceType 1, sourceLiveType values 1, 2 and 3 give curriculumid, liveid and
            // manualid, and any other value gives workid; every other sourceType sends floder.
            if (sourceType == 1) {
                // A null sourceLiveType throws NullPointerException here, and the catch below then
                // returns params with no body.
                if (sourceLiveType.equals("1")) {
                    entity.put("curriculumid", sourceId);
                } else if (sourceLiveType.equals("2")) {
                    entity.put("liveid", sourceId);
                } else if (sourceLiveType.equals("3")) {
                    entity.put("manualid", sourceId);
                } else {
                    entity.put("workid", sourceId);
                }
            } else {
                entity.put("floder", sourceId);
            }
            entity.put("source", sourceType);
            entity.put("fromcode", fromCode);
            // The body is encoded as UTF-8 and sent with content type application/json.
            params.setBodyEntity(new StringEntity(entity.toString(), "UTF-8"));
            params.setContentType("application/json");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * 将视频流名称、地址及播放位置转为数组
     */
    private void initVideoResource() {
        // Keys and values are copied in iteration order, which for a LinkedHashMap is insertion
        // order, so names[i], urls[i] and times[i] describe the same stream.
        Set<String> nameSet = mapVideoUrl.keySet();
        // Each counter starts at -1 and is incremented before the store, so the first element
        // lands at index 0.
        int x = -1;
        names = new String[nameSet.size()];
        for (String s : nameSet) {
            x++;
            names[x] = s;
        }

        Collection<String> urlSet = mapVideoUrl.values();
        int y = -1;
        urls = new String[urlSet.size()];
        for (String s : urlSet) {
            y++;
            urls[y] = s;
        }

        Collection<Integer> timeSet = mapVideoTime.values();
        int z = -1;
        // Every value was stored from an int, so the unboxing below never meets null.
        times = new int[timeSet.size()];
        for (Integer i: timeSet){
            z++;
            times[z] = i;
        }

    }

    /**
     * 获取当前视频播放位置
     * @return
     */
    public String getCurrentPos() {
        // The player position is taken as milliseconds, and whole seconds are split into hours,
        // minutes and seconds.
        int t = player.getCurrentPosition();
        int seconds = t / 1000;
        int second = seconds % 60;
        int minute = seconds / 60 % 60;
        int hour = seconds / 3600;
        // Hours appear only from one hour on, and only then do minutes wrap at 60. Example:
        // 3725000 gives 3725 s and 01:02:05, while 65000 gives 01:05.
        return hour > 0 ? String.format("%02d:%02d:%02d", hour, minute, second) : String.format("%02d:%02d", minute, second);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards the lifecycle to the player once it exists.
        if (player != null) {
            player.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //类型为2时记录播放位置
        if (sourceType ==2){
            // Only sourceType 2 saves the position: currentTime is read from the player, and
            // recordVideoPos posts it from a worker thread.
            currentTime = player.getCurrentPosition();
            recordVideoPos();
        }
        if (player != null) {
            player.onPause();
        }
    }

    /**
     * 保存视频播放位置
     */
    private void recordVideoPos(){
        new Thread() {
            @Override
            public void run() {
                // The body holds loginname, playtime, resourceid and the fixed type "2".
                RequestParams params = new RequestParams("UTF-8");
                JSONObject entity = new JSONObject();
                try {
                    entity.put("loginname", loginName);
                    // currentTime is read when the thread runs, after onPause has set it.
                    entity.put("playtime", currentTime);
                    entity.put("resourceid", sourceId);
                    entity.put("type", "2");
                    params.setBodyEntity(new StringEntity(entity.toString(), "UTF-8"));
                    params.setContentType("application/json");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A fresh HttpUtils replaces the field, with the same timeout, pool size, charset
                // and cookies as loadData but without a cache expiry setting.
                http = new HttpUtils();
                http.configTimeout(5000);
                http.configRequestThreadPoolSize(10);
                http.configResponseTextCharset("UTF-8");
                http.configCookieStore(cookieStore);

                // The save address comes from urlMap, which was set for the source domain in
                // onCreate.
                http.send(HttpRequest.HttpMethod.POST, urlMap.savePlayerPostion, params, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            OperationBean operationBean = new OperationBean();
                            // The reply is expected to carry id "1" on success. Any other id shows
                            // the failure toast, while a missing id or bad JSON is only logged.
                            operationBean.id = jsonObject.getString("id");
                            if (!operationBean.id.equals("1")){
                                Toast.makeText(VideoDetailAcitivity_New.this,"添加播放记录失败",Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onFailure(HttpException e, String s) {
                        e.printStackTrace();
                        //失败则弹出失败提示
                        Toast.makeText(VideoDetailAcitivity_New.this, "添加播放记录失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }.start();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (player != null) {
            player.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onBackPressed() {
        // The player gets the back press first, and the activity closes only when there is no
        // player or the player does not consume the press.
        if (player == null || !player.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pager manager exists from onCreate, so this call does not depend on the stream
        // request having succeeded.
        viewPagerManager.onDestroy();
        // Stops the position tick that App.GET_POSITION keeps rescheduling.
        handler.removeMessages(App.GET_POSITION);
        if (player != null) {
            // The player is released last, after the tick that reads its position has been
            // stopped.
            player.onDestroy();
        }
    }

}
