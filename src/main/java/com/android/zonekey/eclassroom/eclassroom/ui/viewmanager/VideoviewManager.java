/*
 * Runs a video detail screen: it fetches the list of camera streams for one course or folder,
 * plays the selected stream in a BVideoView, and fills in the course details, watch count and
 * favourite state from the same response. initView must run first, then setParams, then
 * loadStreamResource, because every view reference, the request URL and the cookie store come from
 * those calls. The fetch fills mapUrl, which initVideoStream turns into parallel names and urls
 * arrays indexed by currentid; the handler then plays urls[currentid] and polls the player every
 * 200 ms to move the seek bar. Tapping a stream tab stops playback, and the completion listener
 * restarts on the new index; the back, enlarge, share and favourite buttons post play records,
 * toggle orientation, open the share panel or send a favourite request.
 */
package com.android.zonekey.eclassroom.eclassroom.ui.viewmanager;

import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.zonekey.eclassroom.eclassroom.App.App;
import com.android.zonekey.eclassroom.eclassroom.R;
import com.android.zonekey.eclassroom.eclassroom.bean.GlobalParams;
import com.android.zonekey.eclassroom.eclassroom.bean.OperationBean;
import com.android.zonekey.eclassroom.eclassroom.bean.UrlMap;
import com.android.zonekey.eclassroom.eclassroom.bean.VideoStreamBean;
import com.android.zonekey.eclassroom.eclassroom.listener.VideoDetailListener;
import com.android.zonekey.eclassroom.eclassroom.util.ScreenOrientationUtil;
import com.android.zonekey.eclassroom.eclassroom.view.HorizonalLinealayout;
import com.baidu.cyberplayer.core.BVideoView;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMVideo;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.utils.Log;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;

import org.apache.http.client.CookieStore;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频播放ViewManager
 */
public class VideoviewManager extends ViewManager implements View.OnClickListener {
    /**
     * Message codes handled by handler: PLAY starts urls[currentid], UPDATE_PROGRESS polls the
     * player and reschedules itself, and DELAY_HIDDEN_CONTROLLER hides the control bar; the two
     * public codes hide or show the loading indicator around prepare and stream switches.
     */
    private static final int UPDATE_PROGRESS = 1;
    private static final int PLAY = 0;
    private static final int DELAY_HIDDEN_CONTROLLER = 2;
    public static final int HIDDEN_PREPARE_LAYOUT = 3;
    public static final int SHOW_PREPARE_LAYOUT = 4;

    private BVideoView mVideoView;
    private ProgressBar mLoadingProgressBar;
    private TextView mLoadingTv;
    private ImageView mNoVideoImg;
    private ImageButton mBackIb;
    private ImageButton mEnlargeIb;
    private ImageButton mShareIb;
    private ImageButton mFavoriteIb;
    private FrameLayout mSwitchVideoLayout;
    private HorizonalLinealayout mSwitchVideoView;
    private TextView mVideoWatchNumTv;
    private TextView mNameTv;
    private TextView mTeacherTv;
    private ImageView mUserHeadImg;
    private TextView mDeptTv;
    private ImageButton mExplodeIb;
    private TextView mIntroduceTv;
    private LinearLayout mVideoController;
    private ImageButton mVideoPlayIb;
    private TextView mVideoCurrentTimeTv;
    private SeekBar mSeekBar;
    private TextView mVideoDurationTv;

    /**
     * Stream-list request URL, built by setParams as the base URL plus a curriculumid or floder
     * query; it stays unset for a videoType other than 0 or 1.
     */
    private String url;
    /**
     * Link that every share content carries as both text and target, built by setParams from the
     * domain-dependent shareUrl.
     */
    private String shareUrl;
    /**
     * Parallel arrays filled by initVideoStream from mapUrl in the same order, so names[i] labels
     * the stream at urls[i]; both are indexed by currentid.
     */
    private String[] names;
    private String[] urls;
    /**
     * Index of the stream that is playing or about to play, and of the tab child that is shown as
     * activated; it is reset to 0 after each successful fetch.
     */
    private int currentid = 0;
    /**
     * Last position read from the player by UPDATE_PROGRESS; the seek listener also checks it to
     * notice the first moment playback has advanced past zero.
     */
    private int currentPosition;
    private int duration;
    private App app;
    /**
     * Tracks whether the control bar is visible, so a single tap can toggle it; it is changed only
     * through ShowController and hiddenController.
     */
    private boolean isShowController = false;
    /**
     * It is flipped only after a favourite request returns id "1", and it picks the add or cancel
     * wording of the result toasts.
     */
    private boolean isFavorite = false; // 初始为未收藏
    /**
     * Reassigned with a fresh HttpUtils by each of the three request methods just before they
     * send.
     */
    private HttpUtils http;
    private CookieStore cookieStore;
    /**
     * Label-to-stream map, rebuilt on each successful fetch; as a LinkedHashMap it keeps insertion
     * order, which fixes the order of names, urls and the tab bar.
     */
    private LinkedHashMap<String, String> mapUrl;
    /**
     * Share service that setShareContent loads with content and that the share button opens.
     */
    private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.icon_share");
    private int videoType;
    private String videoId;
    private UrlMap urlMap;
    /**
     * Set by OnDestroy; once it is true, UPDATE_PROGRESS stops rescheduling itself, so polling
     * ends after at most one more message.
     */
    private boolean isDestory;
    /**
     * Set when the user picks a different stream tab and cleared once the completion listener has
     * started the new stream; completions without it set are ignored.
     */
    private boolean isToSwitch;
    private boolean isLandscape;
    /**
     * Toggles the introduction text between shown and hidden on each press of the expand button.
     */
    private boolean isExplode;
    /**
     * Lets the seek listener record App.startPlay once only; it is set true in the constructor and
     * only ever cleared.
     */
    private boolean isFirstRec;
    /**
     * -1 means not yet captured; it is read from the view before the first orientation change so
     * that portrait layouts can restore it.
     */
    private int videoviewHeight; // 竖屏时VideoView的height

    private String qqId = "YOUR_QQ_APP_ID";
    private String qqKey = "YOUR_QQ_APP_KEY";

    private String wxId = "YOUR_WX_APP_ID";
    private String wxSecret = "YOUR_WX_APP_SECRET";

    private VideoDetailListener detailListener;
    private GestureDetector detector;
    /**
     * Orientation helper whose start, stop, toggleScreen and isPortrait calls drive rotation and
     * the layout choice in configurationChange.
     */
    private ScreenOrientationUtil instance;

    /**
     * The activity must have an App as its application and must implement VideoDetailListener,
     * otherwise these casts throw ClassCastException.
     */
    public VideoviewManager(AppCompatActivity activity) {
        super(activity);
        app = (App) activity.getApplication();
        detailListener = (VideoDetailListener) activity;
        instance = ScreenOrientationUtil.getInstance();
        isToSwitch = false;
        isLandscape = false;
        isExplode = false;
        isFirstRec = true;
        videoviewHeight = -1;
        urlMap = new UrlMap();
    }

    /**
     * 设置视频相关参数
     * @param url  视频流获取地址
     * @param cookieStore
     * @param videoType
     * @param videoId
     */
    public void setParams(String url, CookieStore cookieStore, int videoType, String videoId) {
        // Cookie store and type are kept for later use: loadStreamResource sends with this cookie
        // store, and the type decides favourite visibility, stream URL prefixes and whether play
        // records are posted.
        this.cookieStore = cookieStore;
        this.videoType = videoType;
        this.videoId = videoId;
        // Type 0 queries by curriculumid and type 1 by floder; for example, url "/api/stream" with
        // type 1 and id "42" becomes "/api/stream?floder=42".
        if (videoType == 0) {
            this.url = url + "?curriculumid=" + videoId;
        } else if (videoType == 1) {
            this.url = url + "?floder=" + videoId;
        }
        // The domain comes from the cached "domain" entry when auto_login is stored as true,
        // otherwise from GlobalParams; for shareUrl, any type other than 0 uses the floder query.
        if (app.getDataCache().getBoolean("auto_login", false)) {
            urlMap.setUrl(app.getDataCache().getString("domain", null));
            if (videoType == 0) {
                shareUrl = urlMap.shareUrl + "?curriculumid=" + videoId;
            } else {
                shareUrl = urlMap.shareUrl + "?floder=" + videoId;
            }
        } else {
            urlMap.setUrl(GlobalParams.domain);
            if (videoType == 0) {
                shareUrl = urlMap.shareUrl + "?curriculumid=" + videoId;
            } else {
                shareUrl = urlMap.shareUrl + "?floder=" + videoId;
            }
        }
    }

    /**
     * Binds every view field and wires its listeners; it must run before loadStreamResource, whose
     * callbacks write to these views.
     */
    public void initView() {
        // Turns on log output from the share SDK's Log class; the player key pair is set before
        // any BVideoView is looked up.
        Log.LOG = true;
        // 设置AK与SK，用于加密和鉴权
        BVideoView.setAKSK("YOUR_ACCESS_KEY", "YOUR_SECRET_KEY");

        mVideoView = (BVideoView) activity.findViewById(R.id.video_view);
        mLoadingProgressBar = (ProgressBar) activity.findViewById(R.id.progress_bar);
        mLoadingTv = (TextView) activity.findViewById(R.id.loading_tv);
        mNoVideoImg = (ImageView) activity.findViewById(R.id.no_video_img);
        mBackIb = (ImageButton) activity.findViewById(R.id.title_back_ib);
        mEnlargeIb = (ImageButton) activity.findViewById(R.id.enlarge_ib);
        mShareIb = (ImageButton) activity.findViewById(R.id.share_ib);
        mFavoriteIb = (ImageButton) activity.findViewById(R.id.favorite_ib);
        mSwitchVideoLayout = (FrameLayout) activity.findViewById(R.id.switch_video_layout);
        mSwitchVideoView = (HorizonalLinealayout) activity
                .findViewById(R.id.switch_video_view);
        mVideoWatchNumTv = (TextView) activity.findViewById(R.id.video_watch_num_tv);
        mNameTv = (TextView) activity.findViewById(R.id.name_tv);
        mTeacherTv = (TextView) activity.findViewById(R.id.teacher_tv);
        mUserHeadImg = (ImageView) activity.findViewById(R.id.user_head_img);
        mDeptTv = (TextView) activity.findViewById(R.id.dept_tv);
        mExplodeIb = (ImageButton) activity.findViewById(R.id.explode_ib);
        mIntroduceTv = (TextView) activity.findViewById(R.id.introduce_tv);

        mVideoController = (LinearLayout) activity.findViewById(R.id.video_controller);
        mVideoPlayIb = (ImageButton) activity.findViewById(R.id.video_play_ib);
        mVideoCurrentTimeTv = (TextView) activity.findViewById(R.id.video_current_time_tv);
        mSeekBar = (SeekBar) activity.findViewById(R.id.seek_bar);
        mVideoDurationTv = (TextView) activity.findViewById(R.id.video_duration_tv);

        mBackIb.setOnClickListener(this);
        mVideoPlayIb.setOnClickListener(this);
        mEnlargeIb.setOnClickListener(this);
        mFavoriteIb.setOnClickListener(this);
        mShareIb.setOnClickListener(this);

        // Seek bar progress uses the same units as the player position, because UPDATE_PROGRESS
        // sets the max to the player duration and the progress to the current position.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (isFirstRec && currentPosition > 0) { // currentPosition变化了，代表已经开始播放
                    // 记录开始播放时的系统时间
                    App.startPlay = System.currentTimeMillis();
                    isFirstRec = false;
                }
                // Runs for both polled and dragged changes, so the elapsed-time label follows the
                // thumb while the user drags.
                updateTextView(mVideoCurrentTimeTv, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Cancels the pending auto-hide so the control bar stays up for the whole drag.
                removeDelayHiddenController();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The thumb position is passed straight to seekTo, and an immediate
                // UPDATE_PROGRESS refreshes the labels without waiting for the next 200 ms tick.
                int seekPosition = mSeekBar.getProgress();
                mVideoView.seekTo(seekPosition);
                handler.sendEmptyMessage(UPDATE_PROGRESS);
                sendDelayHiddenController();
            }
        });

        // A long press toggles play and pause; a confirmed single tap hides a visible control bar,
        // or shows it and schedules it to hide after 5 seconds.
        detector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                // 长按切换播放状态
                switchPlayStatus();
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // 单击事件
                if (isShowController) {
                    removeDelayHiddenController();
                    hiddenController();
                } else {
                    ShowController();
                    sendDelayHiddenController();
                }
                return true;
            }
        });

        // Every touch goes to the detector, and returning true keeps the whole gesture, so long
        // press and single tap can be recognised; a press cancels the auto-hide and a release
        // schedules it again.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        removeDelayHiddenController();
                        break;
                    case MotionEvent.ACTION_UP:
                        sendDelayHiddenController();
                        break;
                }
                return true;
            }
        });
    }

    /**
     * 获取视频流地址
     */
    public void loadStreamResource() {
        // Builds a new HttpUtils on a separate thread and sends the stream-list GET; all UI work
        // happens in the callbacks below.
        new Thread() {
            @Override
            public void run() {
                http = new HttpUtils();
                http.configTimeout(5000);
                http.configRequestThreadPoolSize(10);
                http.configResponseTextCharset("UTF-8");
                http.configCurrentHttpCacheExpiry(1000 * 5); // 设置缓存5s
                // Sends with the cookie store given to setParams, along with a 5 s timeout and a 5
                // s response cache.
                http.configCookieStore(cookieStore);
                // 获取视频流地址
                http.send(HttpRequest.HttpMethod.GET, url,
                        new RequestCallBack<String>() {
                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                Gson json = new Gson();
                                final VideoStreamBean videoStreamBean = json.fromJson(responseInfo.result, VideoStreamBean.class);
                                android.util.Log.d("tag", responseInfo.result);
                                // Labels go in a fixed order (film, teacher, VGA, teacher
                                // panorama, students, student panorama, blackboard), skipping null
                                // fields; with only teacher and blackboard present, index 0 is the
                                // teacher stream and index 1 the blackboard.
                                mapUrl = new LinkedHashMap<String, String>();
                                if (videoStreamBean.film != null) {
                                    mapUrl.put("电影", videoStreamBean.film);
                                }
                                if (videoStreamBean.teacher != null) {
                                    mapUrl.put("教师", videoStreamBean.teacher);
                                }
                                if (videoStreamBean.vga != null) {
                                    mapUrl.put("VGA", videoStreamBean.vga);
                                }
                                if (videoStreamBean.full != null) {
                                    mapUrl.put("教师全景", videoStreamBean.full);
                                }
                                if (videoStreamBean.students != null) {
                                    mapUrl.put("学生", videoStreamBean.students);
                                }
                                if (videoStreamBean.studentfull != null) {
                                    mapUrl.put("学生全景", videoStreamBean.studentfull);
                                }
                                if (videoStreamBean.blackboard != null) {
                                    mapUrl.put("板书", videoStreamBean.blackboard);
                                }

                                // With no stream at all, the tab bar and loading indicator are
                                // hidden and the no-video image is shown; names and urls are not
                                // rebuilt and nothing is played.
                                if (mapUrl.size() == 0) {
                                    mSwitchVideoLayout.setVisibility(View.GONE);
                                    mLoadingProgressBar.setVisibility(View.GONE);
                                    mLoadingTv.setVisibility(View.GONE);
                                    mNoVideoImg.setVisibility(View.VISIBLE);
                                    Toast.makeText(activity, "没有流地址",
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    mSwitchVideoLayout.setVisibility(View.VISIBLE);
                                    // The tab bar is bound from the same map as initVideoStream,
                                    // and the click handler assumes tab position i matches
                                    // names[i] and urls[i].
                                    mSwitchVideoView.bindDataLayout(mapUrl);
                                    mSwitchVideoView
                                            .setOnItemClickListener(new HorizonalLinealayout.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(int position,
                                                                        View view) {
                                                    // A tap on the current tab does nothing; otherwise
                                                    // the highlight moves, the controls are hidden and
                                                    // playback stops, and the new stream starts later
                                                    // from the completion listener, not here.
                                                    if (position != currentid) {
                                                        isToSwitch = true;
                                                        mSwitchVideoView
                                                                .getChildAt(
                                                                        currentid)
                                                                .setActivated(
                                                                        false);
                                                        mSwitchVideoView
                                                                .getChildAt(
                                                                        position)
                                                                .setActivated(
                                                                        true);
                                                        mVideoController.setVisibility(View.GONE);
                                                        mVideoPlayIb.setBackgroundResource(R.mipmap.video_play);
                                                        currentid = position;
                                                        // The share content is updated right away, so
                                                        // sharing during the switch already uses the new
                                                        // stream's name.
                                                        mVideoView.stopPlayback();
                                                        setShareContent(names[currentid], urls[currentid]);
                                                    }
                                                }
                                            });

                                    // The arrays must exist before the loading text reads
                                    // names[0], before tab 0 is activated and before PLAY reads
                                    // urls[currentid].
                                    initVideoStream();
                                    mLoadingTv.setText(activity.getString(R.string.switchwatch,
                                            names[0]));
                                    mSwitchVideoView.getChildAt(0)
                                            .setActivated(true);
                                    // Every successful fetch restarts on the first stream,
                                    // whichever stream was chosen before.
                                    currentid = 0;
                                    // 设置最后播放的一帧图像，而不是黑屏
                                    mVideoView.setRetainLastFrame(true);
                                    // Keeps the screen on while this video view is attached.
                                    mVideoView.setKeepScreenOn(true);
                                    mVideoView
                                            .setOnPreparedListener(new BVideoView.OnPreparedListener() {
                                                @Override
                                                public void onPrepared() {
                                                    // Preparing finished, so the loading indicator is
                                                    // hidden and the control bar shown through the
                                                    // handler.
                                                    handler.sendEmptyMessage(HIDDEN_PREPARE_LAYOUT);
                                                }
                                            });
                                    mVideoView
                                            .setOnCompletionListener(new BVideoView.OnCompletionListener() {
                                                @Override
                                                public void onCompletion() {
                                                    // Only a completion caused by a tab switch starts
                                                    // the next stream: it shows the loading text for
                                                    // names[currentid], plays urls[currentid] and clears
                                                    // the flag, so a later natural completion is not
                                                    // restarted.
                                                    if (isToSwitch) {
                                                        handler.sendEmptyMessage(SHOW_PREPARE_LAYOUT);
                                                        mVideoView.setVideoPath(urls[currentid]);
                                                        mVideoView.start();
                                                        isToSwitch = false;
                                                    }
                                                }
                                            });
                                    mVideoView
                                            .setOnErrorListener(new BVideoView.OnErrorListener() {
                                                @Override
                                                public boolean onError(int what, int extra) {
                                                    // Returning true reports each player error as
                                                    // handled; no other action is taken.
                                                    return true;
                                                }
                                            });
                             /* 播放第一个流地址 */
                                    handler.sendEmptyMessage(PLAY);
                                    // PLAY is posted to the handler, so playback starts in
                                    // handleMessage once this callback returns, with the listeners
                                    // above already attached.
                                    setShareContent(names[currentid], urls[currentid]);
                                }

                                // Both an empty value and the literal text "null" count as no
                                // views yet; any other value is formatted into the watch count
                                // string.
                                if (TextUtils.isEmpty(videoStreamBean.watchwatchnum) || "null".equals(videoStreamBean.watchwatchnum)) {
                                    mVideoWatchNumTv.setText("未被点播");
                                } else {
                                    mVideoWatchNumTv.setText(activity.getString(R.string.video_hasseedcount,
                                            videoStreamBean.watchwatchnum));
                                }

                                // The favourite button is shown only for type 1 with a usable
                                // flag; "0" means not favourited and any other value means
                                // favourited, which sets both isFavorite and the icon.
                                if (!TextUtils.isEmpty(videoStreamBean.collectflag) && !"null".equals(videoStreamBean.collectflag) && videoType == 1) {
                                    mFavoriteIb.setVisibility(View.VISIBLE);
                                    if (videoStreamBean.collectflag.equals("0")) {
                                        isFavorite = false;
                                        mFavoriteIb.setImageResource(R.mipmap.college_no);
                                    } else {
                                        isFavorite = true;
                                        mFavoriteIb.setImageResource(R.mipmap.college_yes);
                                    }
                                }

                                // Without a class introduction, all course info views are hidden;
                                // otherwise each field is shown only when it is non-empty.
                                if (videoStreamBean.classIntroduce != null) {
                                    if (!TextUtils.isEmpty(videoStreamBean.classIntroduce.resourcename)) {
                                        mNameTv.setText(videoStreamBean.classIntroduce.resourcename);
                                    }
                                    if (!TextUtils.isEmpty(videoStreamBean.classIntroduce.imageurl)) {
                                        if (app.getDataCache().getBoolean("auto_login", false)) {
                                            ImageLoader.getInstance().displayImage("http://"
                                                    + app.getDataCache()
                                                    .getString("domain", null)
                                                            + videoStreamBean.classIntroduce.imageurl,
                                                    mUserHeadImg);
                                        } else {
                                            ImageLoader.getInstance().displayImage("http://"
                                                            + GlobalParams.domain
                                                            + videoStreamBean.classIntroduce.imageurl,
                                                    mUserHeadImg);
                                        }

                                    }
                                    if (!TextUtils.isEmpty(videoStreamBean.classIntroduce.username)) {
                                        mTeacherTv.setText(videoStreamBean.classIntroduce.username);
                                    }
                                    if (!TextUtils.isEmpty(videoStreamBean.classIntroduce.introduce)) {
                                        // The expand button appears only when there is
                                        // introduction text; each press shows or hides it and
                                        // flips isExplode.
                                        mExplodeIb.setVisibility(View.VISIBLE);
                                        mExplodeIb.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (!isExplode) {
                                                    mIntroduceTv.setVisibility(View.VISIBLE);
                                                    mIntroduceTv.setText(videoStreamBean.classIntroduce.introduce);
                                                } else {
                                                    mIntroduceTv.setVisibility(View.GONE);
                                                }
                                                isExplode = !isExplode;
                                            }
                                        });
                                    }
                                } else {
                                    hiddenCourseInfoLayout();
                                }
                            }

                            @Override
                            public void onFailure(HttpException e, String s) {
                                // A failed fetch hides course info, the loading indicator and the
                                // tab bar, and shows the no-video image.
                                hiddenCourseInfoLayout();
                                mLoadingProgressBar.setVisibility(View.GONE);
                                mLoadingTv.setVisibility(View.GONE);
                                mNoVideoImg.setVisibility(View.VISIBLE);
                                Toast.makeText(activity, "视频流加载失败",
                                        Toast.LENGTH_SHORT).show();
                                mSwitchVideoLayout.setVisibility(View.GONE);
                            }
                        });
            }

        }.start();
    }

    /**
     * 按钮点击事件监听
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Dispatches the clicks of the buttons registered in initView by view id.
        switch (v.getId()) {
            case R.id.title_back_ib:
                if (isLandscape) { // 当为横屏的时候，返回键点击就执行竖屏显示
                    portraitShow();
                } else {
                    // Only type 1 posts a play record, with the current player position as
                    // playtime and "2" as both type and flag; finish is called right after,
                    // without waiting for the background request.
                    if (videoType == 1) {
                        if (app.getDataCache().getBoolean("auto_login", false)) {
                            recordPlay(app.getUrlMap().playrecordurl, app.getDataCache().getString("loginname", null),
                                    "" + mVideoView.getCurrentPosition(), new Date().toString(), app.getCookieStore(), videoId, "2", "2");
                        } else {
                            urlMap = new UrlMap();
                            urlMap.setUrl(GlobalParams.domain);
                            recordPlay(urlMap.playrecordurl, GlobalParams.loginname,
                                    "" + mVideoView.getCurrentPosition(), new Date().toString(), GlobalParams.cookieStore, videoId, "2", "2");
                        }
                    }
                    activity.finish();
                }
                break;

            case R.id.enlarge_ib:
                // Captures the portrait height on the first enlarge, before the first rotation, so
                // portrait layouts can restore it later.
                if (videoviewHeight < 0) {
                    videoviewHeight = mVideoView.getHeight();
                }
                // Rotation is requested through the orientation helper; the layout itself is
                // changed when configurationChange runs.
                instance.toggleScreen();
                break;

            case R.id.video_play_ib:
                switchPlayStatus();
                break;

            // The platform list is set on each press, and openShare shows whatever content
            // setShareContent last loaded.
            case R.id.share_ib: // 弹出友盟分享选择窗口
                // 设置平台
                mController.getConfig().setPlatforms(
                        SHARE_MEDIA.QQ,
                        SHARE_MEDIA.QZONE,
                        SHARE_MEDIA.WEIXIN,
                        SHARE_MEDIA.WEIXIN_CIRCLE
                );

                mController.openShare(activity, false);
                break;

            case R.id.favorite_ib: // 将当前页面视频添加到收藏夹
                // The listener's progress indicator is shown here and dismissed in both callbacks
                // of addFavorite.
                detailListener.show();
                if (app.getDataCache().getBoolean("auto_login", false)) {
                    addFavorite(
                            app.getUrlMap().addfavoriteurl,
                            app.getDataCache().getString("loginname", null),
                            videoId
                    );
                } else {
                    // Without auto-login, a new UrlMap built from GlobalParams.domain replaces the
                    // field and supplies the favourite URL; with auto-login, the application's
                    // UrlMap is used.
                    urlMap = new UrlMap();
                    urlMap.setUrl(GlobalParams.domain);
                    addFavorite(urlMap.addfavoriteurl, GlobalParams.loginname,
                            videoId);
                }
                break;
        }
    }

    /**
     * Requests sensor landscape and stretches the video view to fill its parent by anchoring it to
     * all four edges; it sets isLandscape so the back button returns to portrait.
     */
    public void landscapeShow() {
        // 切换为横屏显示
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        RelativeLayout.LayoutParams srcLayoutParams = (RelativeLayout.LayoutParams) mVideoView
                .getLayoutParams();
        // Existing layout params are reused when present, so rules already on the view stay in
        // place alongside the four edge rules.
        if (srcLayoutParams == null) {
            srcLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        srcLayoutParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
        srcLayoutParams.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
        srcLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        srcLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        srcLayoutParams
                .addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        srcLayoutParams
                .addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mVideoView.setLayoutParams(srcLayoutParams);
        isLandscape = true;
    }

    /**
     * Requests portrait and gives the video view fresh params with the saved height, anchored to
     * the top only; if the height was never captured, -1 equals MATCH_PARENT, so the view fills
     * the parent's height.
     */
    public void portraitShow() {
        // 切换为竖屏显示
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        RelativeLayout.LayoutParams srcLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                videoviewHeight);
        srcLayoutParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
        srcLayoutParams.height = videoviewHeight;
        srcLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mVideoView.setLayoutParams(srcLayoutParams);
        isLandscape = false;
    }

    /**
     * 切换播放状态
     */
    private void switchPlayStatus() {
        // Pausing sets the video_pause background and resuming sets video_play; the same toggle
        // serves the play button and a long press.
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
            mVideoPlayIb.setBackgroundResource(R.mipmap.video_pause);
        } else {
            mVideoView.resume();
            mVideoPlayIb.setBackgroundResource(R.mipmap.video_play);
        }
    }

    private void ShowController() {
        mVideoController.setVisibility(View.VISIBLE);
        isShowController = true;
    }

    private void hiddenController() {
        mVideoController.setVisibility(View.GONE);
        isShowController = false;
    }

    /**
     * Posts one hide message 5 seconds ahead; a later call adds another message rather than
     * replacing this one.
     */
    private void sendDelayHiddenController() {
        handler.sendEmptyMessageDelayed(DELAY_HIDDEN_CONTROLLER, 5 * 1000);
    }

    /**
     * Removes every pending hide message, so the control bar stays visible until a new one is
     * posted.
     */
    private void removeDelayHiddenController() {
        handler.removeMessages(DELAY_HIDDEN_CONTROLLER);
    }

    /**
     * Created when the manager is constructed, so it is bound to the Looper of the constructing
     * thread, and all playback and loading-view messages run there.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PLAY:
                    // Plays the stream at currentid with cache info hidden, then starts the
                    // progress polling loop.
                    mVideoView.setVideoPath(urls[currentid]);
                    mVideoView.showCacheInfo(false);
                    mVideoView.start();

                    // 开始播放时，更新SeekBar
                    handler.sendEmptyMessage(UPDATE_PROGRESS);
                    break;

                case UPDATE_PROGRESS:
                    // Position and duration are read fresh on each tick, so the max and labels
                    // update once the player reports the duration; with a duration of 0, the seek
                    // bar max is 0.
                    currentPosition = mVideoView.getCurrentPosition();
                    duration = mVideoView.getDuration();
          /* 更新标签 */
                    updateTextView(mVideoCurrentTimeTv, currentPosition);
                    /* 设置进度 */
                    updateTextView(mVideoDurationTv, duration);
                    mSeekBar.setMax(duration);
                    mSeekBar.setProgress(currentPosition);

                    if (!isDestory) {
                        // Removing pending copies first keeps a single polling chain, even when a
                        // seek sends an extra UPDATE_PROGRESS.
                        handler.removeMessages(UPDATE_PROGRESS);
                        handler.sendEmptyMessageDelayed(UPDATE_PROGRESS, 200); // 每隔200毫秒重新刷新一次进度
                    }
                    break;

                case DELAY_HIDDEN_CONTROLLER:
                    hiddenController();
                    break;
                case HIDDEN_PREPARE_LAYOUT:
                    mLoadingProgressBar.setVisibility(View.GONE);
                    mLoadingTv.setVisibility(View.GONE);
                    mVideoController.setVisibility(View.VISIBLE);
                    break;
                // Shows the loading indicator labelled with names[currentid] during a stream
                // switch; the completion listener sends it before the new stream is started.
                case SHOW_PREPARE_LAYOUT:
                    mLoadingProgressBar.setVisibility(View.VISIBLE);
                    mLoadingTv.setVisibility(View.VISIBLE);
                    mLoadingTv.setText(activity.getString(R.string.switchwatch,
                            names[currentid]));
                    break;
            }
        }
    };

    /**
     * Hides the name, teacher, avatar, department and expand views; it runs when the response has
     * no class introduction or the fetch fails.
     */
    public void hiddenCourseInfoLayout() {
        mNameTv.setVisibility(View.GONE);
        mTeacherTv.setVisibility(View.GONE);
        mUserHeadImg.setVisibility(View.GONE);
        mDeptTv.setVisibility(View.GONE);
        mExplodeIb.setVisibility(View.GONE);
    }

    /**
     * 收藏课程
     *
     * @param addfavoriteurl
     * @param loginname
     * @param resourceid
     */
    private void addFavorite(final String addfavoriteurl, final String loginname,
                             final String resourceid) {
        // Posts a JSON body with loginname and resourceid from a background thread; the same
        // request serves both adding and cancelling, and the result wording follows isFavorite.
        new Thread() {
            @Override
            public void run() {
                // If building the body throws, the error is only printed and the request is still
                // sent with whatever params were set.
                RequestParams params = new RequestParams("UTF-8");
                JSONObject entity = new JSONObject();
                try {
                    entity.put("loginname", loginname);
                    entity.put("resourceid", resourceid);
                    params.setBodyEntity(new StringEntity(entity.toString(), "UTF-8"));
                    params.setContentType("application/json");
                } catch (Exception e) {
                    e.printStackTrace();
                }


                http = new HttpUtils();
                http.configTimeout(5000);
                http.configRequestThreadPoolSize(10);
                http.configResponseTextCharset("UTF-8");


                http.send(HttpRequest.HttpMethod.POST, addfavoriteurl, params, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (detailListener.isShowing()) {
                            detailListener.dismiss();
                        }
                        String result = responseInfo.result;
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            OperationBean favoriteBean = new OperationBean();
                            favoriteBean.id = jsonObject.getString("id");
                            // Only an "id" of "1" counts as success: the icon switches to the
                            // opposite state and isFavorite flips. Any other id shows a failure
                            // toast and leaves the state unchanged; a body that is not JSON or
                            // lacks "id" is only printed.
                            if (favoriteBean.id.equals("1")) {
                                if (isFavorite) {
                                    mFavoriteIb.setImageResource(R.mipmap.college_no);
                                    Toast.makeText(activity, "取消收藏成功", Toast.LENGTH_SHORT).show();
                                } else {
                                    mFavoriteIb.setImageResource(R.mipmap.college_yes);
                                    Toast.makeText(activity, "添加收藏成功", Toast.LENGTH_SHORT).show();
                                }
                                isFavorite = !isFavorite;
                            } else {
                                if (isFavorite) {
                                    Toast.makeText(activity, "取消收藏失败", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(activity, "添加收藏失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        if (detailListener.isShowing()) {
                            detailListener.dismiss();
                        }
                        // A network failure keeps isFavorite and the icon unchanged; the toast
                        // wording depends on whether the user was adding or cancelling.
                        if (isFavorite) {
                            Toast.makeText(activity, "取消收藏失败", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity, "添加收藏失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * 记录播放进度
     *
     * @param playrecordurl
     * @param loginname     用户名
     * @param currentpos    当前播放进度
     * @param createdate    创建时间
     * @param resourceid    课程id
     * @param videoType
     */
    private void recordPlay(final String playrecordurl, final String loginname,
                            final String currentpos, final String createdate,
                            final CookieStore cookieStore, final String resourceid,
                            final String videoType, final String flag) {
        // Posts a JSON play record (loginname, playtime, createdate, resourceid, type, flag) from
        // a background thread, using the cookie store passed in.
        new Thread() {
            @Override
            public void run() {
                RequestParams params = new RequestParams("UTF-8");
                JSONObject entity = new JSONObject();
                try {
                    entity.put("loginname", loginname);
                    entity.put("playtime", currentpos);
                    entity.put("createdate", createdate);
                    entity.put("resourceid", resourceid);
                    entity.put("type", videoType);
                    entity.put("flag", flag);
                    params.setBodyEntity(new StringEntity(entity.toString(), "UTF-8"));
                    params.setContentType("application/json");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                http = new HttpUtils();
                http.configTimeout(5000);
                http.configRequestThreadPoolSize(10);
                http.configResponseTextCharset("UTF-8");
                http.configCookieStore(cookieStore);

                // Success is silent; a toast appears only when "id" is not "1" or the request
                // fails, and parse errors are only printed.
                http.send(HttpRequest.HttpMethod.POST, playrecordurl, params, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            OperationBean recordBean = new OperationBean();
                            recordBean.id = jsonObject.getString("id");
                            if (!recordBean.id.equals("1")) {
                                Toast.makeText(activity, "添加播放记录失败", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        Toast.makeText(activity, "添加播放记录失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }.start();
    }

    /**
     * 注册第三方平台
     */
    public void addPlatform() {
        // 添加QQ平台
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(activity, qqId, qqKey);
        // Each handler is built with the activity and its platform id and key, and registered with
        // the share SDK.
        qqSsoHandler.addToSocialSDK();
        // 添加QQ空间平台
        QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(activity, qqId, qqKey);
        qZoneSsoHandler.addToSocialSDK();
        // 添加微信平台
        UMWXHandler wxHandler = new UMWXHandler(activity, wxId, wxSecret);
        wxHandler.addToSocialSDK();
        // 添加微信朋友圈
        UMWXHandler wxCircleHandler = new UMWXHandler(activity, wxId, wxSecret);
        // Both handlers take the same id and secret; setToCircle(true) is what makes this second
        // handler target the moments feed instead of chats.
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();
    }

    /**
     * 设置分享内容
     *
     * @param videoName
     * @param videoUrl
     */
    private void setShareContent(String videoName, String videoUrl) {
        // The video object gets a title that includes the stream name.
        UMVideo video = new UMVideo(videoUrl);
        video.setTitle("分享视频文件——" + videoName + "视角");
        UMImage localImage = new UMImage(activity, R.mipmap.ic_launcher);

        // All four platform contents share the same title, shareUrl as text and link, and the
        // launcher icon; setShareMedia stores each one on the share service, which uses it when
        // the panel opens.
        QQShareContent qqShareContent = new QQShareContent();
        qqShareContent.setTitle("E课堂");
        qqShareContent.setShareContent(shareUrl);
        qqShareContent.setTargetUrl(shareUrl);
        qqShareContent.setShareMedia(localImage);
        mController.setShareMedia(qqShareContent);

        QZoneShareContent qZoneShareContent = new QZoneShareContent();
        qZoneShareContent.setTitle("E课堂");
        qZoneShareContent.setShareContent(shareUrl);
        qZoneShareContent.setTargetUrl(shareUrl);
        qZoneShareContent.setShareMedia(localImage);
        mController.setShareMedia(qZoneShareContent);

        WeiXinShareContent weiXinShareContent = new WeiXinShareContent();
        weiXinShareContent.setTitle("E课堂");
        weiXinShareContent.setShareContent(shareUrl);
        weiXinShareContent.setTargetUrl(shareUrl);
        weiXinShareContent.setShareMedia(localImage);
        mController.setShareMedia(weiXinShareContent);

        CircleShareContent circleShareContent = new CircleShareContent();
        circleShareContent.setTitle("E课堂");
        circleShareContent.setShareContent(shareUrl);
        circleShareContent.setTargetUrl(shareUrl);
        circleShareContent.setShareMedia(localImage);
        mController.setShareMedia(circleShareContent);
    }

    /**
     * 更新TextView文本内容
     *
     * @param tv     TextView实例
     * @param second 秒数每隔200毫秒回调一次，通过回调时间值更新tv实例
     */
    private void updateTextView(TextView tv, int second) {
        // Splits the value into hours, minutes and seconds: 3725 gives 01:02:05, and 125 gives
        // 02:05, since the hour part is dropped when it is zero.
        int h = second / 3600;
        int m = (second % 3600) / 60;
        int s = second % 60;
        String content = null;
        if (h != 0) {
            content = String.format("%02d:%02d:%02d", h, m, s);
        } else {
            content = String.format("%02d:%02d", m, s);
        }
        tv.setText(content);
    }

    /**
     * 获得当前的时间 当前时间由00：00：00这样的格式显示
     */
    public String getCurrentPos() {
        // Uses the same split and format as updateTextView, applied to the player's current
        // position.
        int cPosition = mVideoView.getCurrentPosition();
        int h = cPosition / 3600;
        int m = (cPosition % 3600) / 60;
        int s = cPosition % 60;
        String cp = null;
        if (h != 0) {
            cp = String.format("%02d:%02d:%02d", h, m, s);
        } else {
            cp = String.format("%02d:%02d", m, s);
        }
        return cp;
    }

    /**
     * 初始化视频流地址
     */
    public void initVideoStream() {
        // Walks the keys in map order; x starts at -1 so the pre-increment fills index 0 first,
        // giving names the same order as the tabs.
        Set<String> set = mapUrl.keySet();
        int x = -1;
        names = new String[set.size()];
        for (String s : set) {
            names[++x] = s;
        }
        Collection<String> urlset = mapUrl.values();
        int y = -1;
        urls = new String[urlset.size()];
        if (videoType == 1) { // videoType为1时，需要拼接流地址
            String preIp = "";
            if (app.getDataCache().getBoolean("auto_login", false)) {
                preIp = app.getUrlMap().domain;
            } else {
                preIp = GlobalParams.domain;
            }
            try {
                // Keeps only the part before the first colon, which drops a port; if splitting
                // throws, the error is printed and the unsplit value is used.
                preIp = preIp.split(":")[0];
            } catch (Exception e) {
                e.printStackTrace();
            }
            preIp = "http://" + preIp;
            for (String s : urlset) {
                urls[++y] = preIp + s;
            }
        } else {
            for (String s : urlset) {
                urls[++y] = s;
            }
        }
    }

    public void start() {
        // Hands the activity to the orientation helper; stop releases it again.
        instance.start(activity);
    }

    public void stop() {
        instance.stop();
    }

    public void configurationChange() {
        // Captures the height on the first call if enlarge has not already done so, whichever
        // orientation is current at that moment.
        if (videoviewHeight < 0) {
            videoviewHeight = mVideoView.getHeight();
        }
        // Runs the same layout steps as portraitShow or landscapeShow, chosen by the helper's
        // isPortrait, but without requesting an orientation, since the rotation has already
        // happened.
        if (instance.isPortrait()) {
            // 切换为竖屏显示
            RelativeLayout.LayoutParams srcLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    videoviewHeight);
            srcLayoutParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            srcLayoutParams.height = videoviewHeight;
            srcLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            mVideoView.setLayoutParams(srcLayoutParams);
            isLandscape = false;
        } else {
            // 切换为横屏显示
            RelativeLayout.LayoutParams srcLayoutParams = (RelativeLayout.LayoutParams) mVideoView
                    .getLayoutParams();
            // Reuses the current params when present, as landscapeShow does, and adds the four
            // edge rules.
            if (srcLayoutParams == null) {
                srcLayoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }
            srcLayoutParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            srcLayoutParams.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            srcLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            srcLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            srcLayoutParams
                    .addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            srcLayoutParams
                    .addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mVideoView.setLayoutParams(srcLayoutParams);
            isLandscape = true;
        }
    }

    /**
     * Lets the activity ask whether the video is in full landscape layout.
     */
    public boolean isLandscape() {
        return isLandscape;
    }

    public void OnDestroy() {
        // Only stops the progress polling loop; playback and other pending handler messages are
        // left as they are.
        isDestory = true;
    }
}
