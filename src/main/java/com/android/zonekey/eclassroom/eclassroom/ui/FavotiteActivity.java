/*
 * Shows the user's favorites as a paged list, lets the user pick entries in a multi-select mode
 * and delete them on the server, and opens a detail screen when an entry is tapped. onCreate reads
 * the login name and school code from the app's data cache. It takes the domain and cookie store
 * from that cache when auto login is on, and from GlobalParams otherwise, then builds the page URL
 * and starts the first load. loadData fetches one page with GET and appends it to courses, which
 * MyAdapter renders; onRefresh goes back to page 1 and onLoad moves to the next page. A long press
 * sets isLongPressed, which swaps the title bar, shows the bottom bar and turns taps into toggles
 * on selects, the list of course ids that deleteData posts as a JSON array.
 */
package com.android.zonekey.eclassroom.eclassroom.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.android.zonekey.eclassroom.eclassroom.App.App;
import com.android.zonekey.eclassroom.eclassroom.R;
import com.android.zonekey.eclassroom.eclassroom.bean.AddFavorite;
import com.android.zonekey.eclassroom.eclassroom.bean.Course;
import com.android.zonekey.eclassroom.eclassroom.bean.FavoriteBean;
import com.android.zonekey.eclassroom.eclassroom.bean.GlobalParams;
import com.android.zonekey.eclassroom.eclassroom.bean.SwitchItemTag;
import com.android.zonekey.eclassroom.eclassroom.bean.UrlMap;
import com.android.zonekey.eclassroom.eclassroom.view.RefreshLoadLayout;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 收藏页
 */
public class FavotiteActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, RefreshLoadLayout.OnLoadListener {

    private ImageButton mBackIb;
    private TextView mTitleTv;
    private ImageButton mSwitchIb;
    private ImageButton mBackSelectIb;
    private TextView mNumSelectTv;
    private RefreshLoadLayout mRefreshLoadLayout;
    private ListView mListView;
    private ViewSwitcher mTitleBarSwitcher;//标题栏
    private List<Course> courses; // 课程内容
    private LinearLayout mBottomLayout;
    private Button mSelectAllBtn;
    private String tag;
    /**
     * True while the list is in multi-select mode. The item click handler, back handling and
     * MyAdapter all read it to decide between toggling, leaving the mode and showing the check
     * images.
     */
    private boolean isLongPressed;
    /**
     * Tracks whether the select-all button is in its "取消全选" state; selectData flips it, and single
     * toggles reset it when the selection stops covering every course.
     */
    private boolean isSelectedAll;
    private MyAdapter mAdapter;
    /**
     * Holds Course.id values, not list positions, for the rows chosen in select mode. MyAdapter
     * compares each row's tag against it, and deleteData sends it to the server.
     */
    private List<Integer> selects;
    private Button mDeleteBtn;

    private Animation inAnimation;

    private Animation outAnimation;

    private HttpUtils http;
    private CookieStore cookieStore;
    private App app;

    private AppCompatButton mLiveSwitchBtn;
    private AppCompatButton mVideoSwitchBtn;
    private AppCompatButton mUserSwitchBtn;
    private AppCompatButton mAnounceSwitchBtn;
    private AppCompatButton mFavoriteSwitchBtn;
    private PopupWindow popupWindow;
    private Window window;
    private WindowManager.LayoutParams windowlayoutparams;
    /**
     * Full GET address for the current page. makeParams rewrites it, so the bare favoriteurl set
     * in onCreate is replaced before the first request.
     */
    private String url;
    /**
     * One-based page number. onLoad raises it, onRefresh and a successful delete set it back to 1,
     * and a failed later page lowers it again.
     */
    private int page = 1;
    private int pageSize = 10;
    private String mLoginName;
    private String mCode;
    private ViewStub mEmptyOrErrorStub;
    private ProgressBar mProgressBar;
    private View popupView;
    private Intent intent;
    private UrlMap urlMap;
    private String localCode;
    private String localIP;
    private String deletefavoriteurl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favotite);
        tag = SwitchItemTag.FAVORITE.toString();
        isLongPressed = false;
        isSelectedAll = false;
        app = (App) getApplication();
        courses = new ArrayList<>();
        selects = new ArrayList<>();
        mLoginName = app.getDataCache().getString("loginname", "");
        mCode = app.getDataCache().getString("schoolcode", "");
        Log.i("SSN", "mLoginName = " + mLoginName + "  mCode = " + mCode);
        urlMap = new UrlMap();

        // With auto login the domain and cookie store come from the cached login; otherwise the
        // values held in GlobalParams are used, so requests carry the session of whichever login
        // path was taken.
        if (app.getDataCache().getBoolean("auto_login", false)){
            urlMap.setUrl(app.getDataCache().getString("domain", null));
            url = urlMap.favoriteurl;
            deletefavoriteurl = urlMap.deletefavoriteurl;
            cookieStore = app.getCookieStore();
        } else {
            urlMap.setUrl(GlobalParams.domain);
            url = urlMap.favoriteurl;
            deletefavoriteurl = urlMap.deletefavoriteurl;
            cookieStore = GlobalParams.cookieStore;
        }

        // Passed on unchanged as from_code and from_domain to the detail and user screens.
        localCode = getIntent().getStringExtra("localcode");
        localIP = getIntent().getStringExtra("localip");

        // Order matters: makeParams must set url before loadData reads it, and initView must
        // create the views and mAdapter before the request callback touches them.
        makeParams();
        initView();
        loadData();
    }

    /*
      初始化控件
       */
    private void initView() {
        mTitleBarSwitcher = (ViewSwitcher) findViewById(R.id.title_bar_switcher);
        mBackIb = (ImageButton) findViewById(R.id.title_back_ib);
        mTitleTv = (TextView) findViewById(R.id.title_tv);
        mSwitchIb = (ImageButton) findViewById(R.id.title_switch_ib);
        mNumSelectTv = (TextView) findViewById(R.id.num_select_tv);
        mBackSelectIb = (ImageButton) findViewById(R.id.back_select_ib);
        mRefreshLoadLayout = (RefreshLoadLayout) findViewById(R.id.refresh_load_layout);
        mListView = (ListView) findViewById(R.id.list_view);
        mBottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
        mSelectAllBtn = (Button) findViewById(R.id.select_all_btn);
        mDeleteBtn = (Button) findViewById(R.id.delete_btn);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mEmptyOrErrorStub = (ViewStub) findViewById(R.id.empty_or_error_stub);

        // 初始化数据，设置点击事件
        mTitleTv.setText("收藏");
        mBackIb.setOnClickListener(this);
        mSwitchIb.setOnClickListener(this);
        mBackSelectIb.setOnClickListener(this);
        mSelectAllBtn.setOnClickListener(this);
        mDeleteBtn.setOnClickListener(this);
        mRefreshLoadLayout.setOnRefreshListener(this);
        mRefreshLoadLayout.setOnLoadListener(this);

        mAdapter = new MyAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In select mode a tap toggles the row's selection instead of opening it.
                if (isLongPressed) {
                    // The row's check image is found with findViewWithTag because MyAdapter tags
                    // each select image with its course id.
                    int courseId = courses.get(position).id;
                    if (selects.contains(courseId)) {// 已经选中了就去掉
                        // The iterator removes every entry equal to the id, so no copy of it stays
                        // in selects.
                        Iterator<Integer> sListIterator = selects.iterator();
                        while (sListIterator.hasNext()) {
                            int e = sListIterator.next();

                            if (e == courseId) {
                                sListIterator.remove();
                            }
                        }
                        mListView.findViewWithTag(courseId).setActivated(false);
                        // When the last selection is removed, the delete button is disabled and
                        // the header resets. Otherwise select-all is cleared, since at least one
                        // course is now unselected.
                        if (selects.size() <= 0) {
                            mDeleteBtn.setEnabled(false);
                            mNumSelectTv.setText("选择数据");
                        } else {
                            mNumSelectTv.setText("已选择" + selects.size() + "个数据");
                            mSelectAllBtn.setActivated(false);
                            isSelectedAll = false;
                            mSelectAllBtn.setText("全选");
                        }
                    } else {
                        selects.add(courseId);
                        mListView.findViewWithTag(courseId).setActivated(true);
                        if (!mDeleteBtn.isEnabled()) {// 添加，删除按钮变亮
                            mDeleteBtn.setEnabled(true);
                        }
                        mNumSelectTv.setText("已选择" + selects.size() + "个数据");
                        // For example, with 10 loaded courses, the tenth tap makes both sizes 10
                        // and switches the button to "取消全选".
                        if (selects.size() == courses.size()){// 添加，全选按钮变亮
                            mSelectAllBtn.setActivated(true);
                            isSelectedAll = true;
                            mSelectAllBtn.setText("取消全选");
                        }
                    }
                } else {
                    // Outside select mode the tapped course opens ShareDetailActivity with
                    // source_type 3 and the course's resource id, name type and name.
                    Course course = courses.get(position);
                    Log.i("SSN", "id = " + course.resourceid + "   type = " +
                            course.nametype + "  name = " + course.name + "  code = " +
                            localCode + "  ip = " + localIP);
                    Intent intent = new Intent(FavotiteActivity.this, ShareDetailActivity.class);
                    intent.putExtra("source_type", 3);
                    intent.putExtra("source_id", course.resourceid);
                    intent.putExtra("source_name_type", course.nametype);
                    intent.putExtra("source_name", course.name);
                    intent.putExtra("from_code", localCode);
                    intent.putExtra("from_domain", localIP);
                    startActivity(intent);
                }
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A second long press leaves select mode. The first one enters it, notifies the
                // adapter so the check images appear, and then marks the pressed row as the first
                // selection.
                if (isLongPressed) {
                    isLongPressed = false;
                    mAdapter.notifyDataSetChanged();
                    hiddenSwitcher();
                } else {
                    isLongPressed = true;
                    mAdapter.notifyDataSetChanged();
                    showSwitcher();
                    // 选中长按的Item
                    Course course = courses.get(position);
                    mListView.findViewWithTag(course.id).setActivated(true);
                    selects.add(course.id);
                    mNumSelectTv.setText("已选择" + selects.size() + "个数据");

                }
                // Returning true consumes the event, so the same press does not also fire the item
                // click handler.
                return true;
            }
        });
    }

    private void showSwitcher() {
        // Moves the title bar to its selection view. The in animation is loaded only once and
        // reused.
        mTitleBarSwitcher.showNext();

        if (inAnimation == null) {
            inAnimation = AnimationUtils.loadAnimation(this, R.anim.view_in_anim);
        }
        mBottomLayout.setVisibility(View.VISIBLE);
        mBottomLayout.startAnimation(inAnimation);
    }

    private void hiddenSwitcher() {
        // Moves the title bar back to its normal view. The bottom bar stays visible while it
        // animates out and is set to GONE only when the animation ends.
        mTitleBarSwitcher.showPrevious();

        if (outAnimation == null) {
            AnimationUtils loader = new AnimationUtils();
            outAnimation = AnimationUtils.loadAnimation(this, R.anim.view_out_bottom);
            outAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mBottomLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        mBottomLayout.startAnimation(outAnimation);
        // Exiting select mode drops all chosen ids, so entering it again starts empty.
        clearSelect();
    }

    private void clearSelect() {
        // Resets the selection state shared by the click handlers and selectData.
        mDeleteBtn.setEnabled(true);
        mSelectAllBtn.setActivated(false);
        selects.clear();
        isSelectedAll = false;
        mSelectAllBtn.setText("全选");
    }

    private void loadData() {
        new Thread(){
            public void run() {
                // 向服务器发出请求
                http = new HttpUtils();
                /*
                * 超时设置
                * 缓存最大时间设置
                * 最多有几个线程同时加载大文件
                * 返回字符串的编码
                * */
                http.configTimeout(5000);
                http.configCurrentHttpCacheExpiry(0);
                http.configRequestThreadPoolSize(10);
                http.configResponseTextCharset("UTF-8");
                http.configCookieStore(cookieStore);
                http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        mProgressBar.setVisibility(View.GONE);
                        Gson json = new Gson();
                        // The whole response is parsed into FavoriteBean, and each data entry
                        // becomes a Course appended to courses, so successive pages build up one
                        // list.
                        FavoriteBean favoriteBean = json.fromJson(responseInfo.result, FavoriteBean.class);

                        for (int i = 0; i < favoriteBean.data.size(); i++) {
                            FavoriteBean.Data data = favoriteBean.data.get(i);
                            Course course = new Course();
                            course.id = data.id;
                            course.resourceid = data.resourceid;
                            course.name = data.name;
                            course.teacher = data.username;
                            course.createdate = data.createdate;
                            course.nametype = data.nametype;
                            course.viewNum = data.viewNum;
                            course.resouceFlag = data.resouceFlag;
                            int duration = data.duration;
                            int playtime = data.playtime;
                            // leaving is the remaining time in seconds; for example, duration 600
                            // and playtime 150 give 450, which MyAdapter shows as "观看至 07:30".
                            course.leaving = duration - playtime;
                            courses.add(course);
                        }

                        // 判断数据是否为空
                        if (courses.size() == 0) {
                            mEmptyOrErrorStub.setVisibility(View.VISIBLE);
                        } else {
                            mEmptyOrErrorStub.setVisibility(View.GONE);
                        }

                        mRefreshLoadLayout.setRefreshing(false);
                        mRefreshLoadLayout.setLoading(false);

                        // For the first page, the adapter is refreshed through handler message
                        // App.SUCCESS. For later pages, it is notified directly.
                        if (page > 1) {
                            mAdapter.notifyDataSetChanged();
                        } else {
                            Message msg = new Message();
                            msg.what = App.SUCCESS;
                            handler.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        mProgressBar.setVisibility(View.GONE);
                        mEmptyOrErrorStub.setVisibility(View.VISIBLE);
                        mRefreshLoadLayout.setRefreshing(false);
                        mRefreshLoadLayout.setLoading(false);
                        // A failed later page is asked for again by the next load-more.
                        if (page > 1) {
                            page--;
                        }
                        Toast.makeText(FavotiteActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }.start();
    }

    private void makeParams() {
        // Rebuilt for each page. For example, page 1 and pageSize 10 give
        // "?code=<school>&loginname=<user>&page=1&pageSize=10".
        url = urlMap.favoriteurl + "?code=" + mCode + "&loginname=" + mLoginName + "&page=" + page + "&pageSize=" + pageSize;
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case App.SUCCESS:
                    // App.SUCCESS is the only code handled. It rebinds the list after the first
                    // page arrives.
                    mAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // In select mode the back key leaves the mode rather than closing the screen.
        if (isLongPressed) {
            isLongPressed = false;
            mAdapter.notifyDataSetChanged();
            hiddenSwitcher();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_all_btn:
                selectData();
                break;
            case R.id.delete_btn:
                deleteData();
                break;
            case R.id.title_back_ib:
                finish();
                break;
            case R.id.back_select_ib:
                isLongPressed = false;
                mAdapter.notifyDataSetChanged();
                hiddenSwitcher();
                break;
            case R.id.title_switch_ib:
                // The popup is built on the first tap only. The window is dimmed to 0.8 alpha
                // while it shows, and its dismiss listener restores 1.
                if (popupWindow == null || popupView == null) {
                    initPopupWindow();
                }
                popupWindow.showAsDropDown(mSwitchIb);
                windowlayoutparams.alpha = 0.8f;
                window.setAttributes(windowlayoutparams);
                break;
            default:
                break;
        }
    }

    private void selectData() {
        // Only rows on screen have views to activate here; rows scrolled off pick up their state
        // from selects in getView when they are bound.
        int lastPosition = mListView.getLastVisiblePosition();
        // The last visible position can reach courses.size(), so it is pulled back by one to keep
        // courses.get in range; for example, 5 courses with last position 5 gives 4.
        if (lastPosition >= courses.size()) {
            lastPosition -= 1;
        }
        if (isSelectedAll) {
            isSelectedAll = false;
            for (int i = mListView.getFirstVisiblePosition(); i <= lastPosition; i++) {
                Course course = courses.get(i);
                mListView.findViewWithTag(course.id).setActivated(false);
            }
            selects.clear();
            mSelectAllBtn.setText("全选");
            mDeleteBtn.setEnabled(false);
            mSelectAllBtn.setActivated(false);
            mNumSelectTv.setText("选择数据");
        } else {
            isSelectedAll = true;
            // selects is cleared before every id is added, so ids already picked by hand are not
            // listed twice.
            selects.clear();
            for (Course course : courses) {
                selects.add(course.id);
            }

            for (int i = mListView.getFirstVisiblePosition(); i <= lastPosition; i++) {
                Course course = courses.get(i);
                mListView.findViewWithTag(course.id).setActivated(true);
            }
            mSelectAllBtn.setText("取消全选");
            mDeleteBtn.setEnabled(true);
            mSelectAllBtn.setActivated(true);
            mNumSelectTv.setText("已选择" + selects.size() + "个数据");
        }
    }

    /**
     * Each selected id is added as a string to a JSON array, so ids 3 and 7 give ["3","7"], which
     * is posted as the JSON body.
     */
    private void deleteData() {
        RequestParams params = new RequestParams();
        try {
            JSONArray entity = new JSONArray();

            for (int i = 0; i < selects.size(); i++) {
                entity.put("" + selects.get(i));
            }

            params.setBodyEntity(new StringEntity(entity.toString()));
            params.setContentType("application/json");
        } catch (Exception e) {
            e.printStackTrace();
        }

        new Thread(){
            public void run() {
                // 向服务器发出请求
                http = new HttpUtils();
                /*
                * 超时设置
                * 最多有几个线程同时加载大文件
                * 返回字符串的编码
                * */
                http.configTimeout(5000);
                http.configRequestThreadPoolSize(10);
                http.configResponseTextCharset("UTF-8");
                http.configCookieStore(cookieStore);
                http.send(HttpRequest.HttpMethod.POST, deletefavoriteurl, params,
                        new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            Log.i("SSN", "删除结果：" + responseInfo.result);
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            AddFavorite addFavorite = new AddFavorite();
                            addFavorite.id = jsonObject.getString("id");
                            // The delete counts as done only when the response's id field is "1".
                            // The screen then leaves select mode, empties the list and reloads
                            // from the first page.
                            if (addFavorite.id.equals("1")){
                                Toast.makeText(FavotiteActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                                isLongPressed = false;
                                hiddenSwitcher();
                                courses.clear();
                                mAdapter.notifyDataSetChanged();
                                // The page is reset and makeParams is called before loadData, so
                                // the reload asks for page 1 rather than the last page loaded.
                                page = 1;
                                makeParams();
                                loadData();
                            } else {
                                Toast.makeText(FavotiteActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        Toast.makeText(FavotiteActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }.start();
    }

    //初始化PopwindowS
    private void initPopupWindow() {
        // The window and its attributes are kept in fields so onClick can dim the screen and
        // onDismiss can restore it.
        window = getWindow();
        windowlayoutparams = window.getAttributes();
        popupView = View.inflate(this, R.layout.switch_layout, null);
        mLiveSwitchBtn = (AppCompatButton) popupView.findViewById(R.id.switch_live_btn);
        mVideoSwitchBtn = (AppCompatButton) popupView.findViewById(R.id.switch_video_btn);
        mFavoriteSwitchBtn = (AppCompatButton) popupView.findViewById(R.id.switch_favorite_btn);
        mUserSwitchBtn = (AppCompatButton) popupView.findViewById(R.id.switch_user_btn);
        mLiveSwitchBtn.setOnClickListener(mOnClickListener);
        mVideoSwitchBtn.setOnClickListener(mOnClickListener);
        mFavoriteSwitchBtn.setOnClickListener(mOnClickListener);
        mUserSwitchBtn.setOnClickListener(mOnClickListener);

        popupWindow = new PopupWindow(popupView);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The MATCH_PARENT and WRAP_CONTENT constants are passed straight in as the popup's width
        // and height.
        popupWindow.setWidth(params.width);
        popupWindow.setHeight(params.height);
        popupWindow.setAnimationStyle(R.style.switch_popwindow_style);
        //实例化一个透明的ColorDrawable
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mSwitchIb.setVisibility(View.VISIBLE);
                windowlayoutparams.alpha = 1f;
                window.setAttributes(windowlayoutparams);
            }
        });

        popupView.setFocusable(true);
        popupWindow.setFocusable(true);
        // Back dismisses the popup; because the listener returns true for every key, all key
        // events reaching the popup view are consumed.
        popupView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {//按返回键，取消显示
                    popupWindow.dismiss();
                }
                return true;
            }
        });
    }

    // 加载更多
    @Override
    public void onLoad() {
        // Fewer than page * pageSize items means the last page came back short, so there is no
        // further page and the loading footer is just closed.
        if (courses.size() < page * pageSize) {
            mRefreshLoadLayout.setLoading(false);
        } else {
            // For example, with page 2, pageSize 10 and 20 courses, 20 is not below 20, so page 3
            // is requested; with 17 courses loading just stops.
            page++;
            makeParams();
            loadData();
        }
    }

    // 刷新
    @Override
    public void onRefresh() {
        // The page goes back to 1 before makeParams, so the rebuilt URL asks for the first page.
        page = 1;
        makeParams();
        // Removing the list from itself empties it before the reload from page 1; the list is told
        // at once.
        courses.removeAll(courses);
        mAdapter.notifyDataSetChanged();
        loadData();
    }

    //Popwindow的OnClick
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Live and video simply close this screen, favorite only dismisses the popup, and user
            // opens UserActivity with the local code and IP and then closes this screen.
            switch (v.getId()) {
                case R.id.switch_live_btn:
                    finish();
                    break;

                case R.id.switch_video_btn:
                    finish();
                    break;
                case R.id.switch_favorite_btn:
                    popupWindow.dismiss();
                    break;

                case R.id.switch_user_btn:
                    Intent intent = new Intent(FavotiteActivity.this, UserActivity.class);
                    intent.putExtra("from_code", localCode);
                    intent.putExtra("from_domain", localIP);
                    startActivity(intent);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reads rows straight from the activity's courses list and reflects isLongPressed and selects.
     * getItemId returns the position, so ids are not stable across reloads.
     */
    private class MyAdapter extends BaseAdapter {
        private Context context;

        public MyAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return courses.size();
        }

        @Override
        public Object getItem(int position) {
            return courses.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows are inflated once and their child views cached in a ViewHolder on the row
            // tag; recycled rows reuse the holder.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_video, null);
                holder.selectImg = (ImageView) convertView.findViewById(R.id.select_img);
                holder.typeImg = (ImageView) convertView.findViewById(R.id.file_type);
                holder.dateTv = (TextView) convertView.findViewById(R.id.time_tv);
                holder.nameTv = (TextView) convertView.findViewById(R.id.name_tv);
                holder.teacherTv = (TextView) convertView.findViewById(R.id.teacher_tv);
                holder.timeTv = (TextView) convertView.findViewById(R.id.comment_num_tv);
                holder.readedTv = (TextView) convertView.findViewById(R.id.watch_num_tv);
                holder.courseLayout = (RelativeLayout) convertView.findViewById(R.id.course_layout);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Course course = courses.get(position);

            holder.courseLayout.setBackgroundResource(R.color.course_bg);
            // Retagging on every bind keeps the check image tagged with the course now shown, so
            // findViewWithTag in the activity finds the current row. Activation is recomputed from
            // selects for recycled rows.
            holder.selectImg.setTag(course.id);
            // The tag is a boxed Integer, so contains matches it against the stored ids by value.
            if (holder.selectImg.getTag() != null && selects.contains(holder.selectImg.getTag())) {// 选择图片绑定的tag和已选中的id比较
                holder.selectImg.setActivated(true);
            } else {
                holder.selectImg.setActivated(false);
            }
            if (isLongPressed) {
                holder.selectImg.setVisibility(View.VISIBLE);
            } else {
                holder.selectImg.setVisibility(View.GONE);
            }
            // The type icon is chosen from the course's name type through getResourceId.
            int id = getResourceId(course.nametype);
            holder.typeImg.setBackground(getResources().getDrawable(id));

            holder.dateTv.setVisibility(View.VISIBLE);
            holder.dateTv.setText(course.createdate);
            holder.readedTv.setText(course.viewNum);

            holder.nameTv.setText(course.name);
            holder.teacherTv.setText(course.teacher);

            // Watch progress is shown only when resouceFlag is "1": zero or less reads as
            // finished, under 60 seconds as less than a minute, and anything else as a time.
            if (!TextUtils.isEmpty(course.resouceFlag) && course.resouceFlag.equals("1")) {
                holder.timeTv.setVisibility(View.VISIBLE);
                if (course.leaving <= 0){
                    holder.timeTv.setText("已看完");
                } else if (course.leaving < 60){
                    holder.timeTv.setText("不足一分钟");
                } else {
                    // For example, leaving 3725 gives hour 1, min 2, sec 5 and "观看至 01:02:05";
                    // leaving 450 gives hour 0, so only "07:30" is shown.
                    int hour = course.leaving / 3600;
                    int min = (course.leaving % 3600) / 60;
                    int sec = course.leaving % 60;
                    if (hour != 0) {
                        holder.timeTv.setText("观看至 " + String.format("%02d:%02d:%02d", hour, min, sec));
                    } else {
                        holder.timeTv.setText("观看至 " + String.format("%02d:%02d", min, sec));
                    }
                }
            } else {
                holder.timeTv.setVisibility(View.GONE);
            }
            return convertView;
        }

        class ViewHolder {
            ImageView selectImg;
            ImageView typeImg;
            TextView nameTv;
            TextView teacherTv;
            TextView timeTv;
            TextView dateTv;
            TextView readedTv;
            RelativeLayout courseLayout;
        }
    }

    /**
     * 根据资源类型返回图片显示
     * @param fileType 资源类型
     * @return 图片
     */
    private int getResourceId(String fileType) {
        // Starts from the unknown icon, so any type not matched below keeps it.
        int resourceId = R.drawable.file_icon_unknown;
        switch (fileType) {
            case "Picture":
                resourceId = R.drawable.file_icon_picture;
                break;
            case "Videos":
                resourceId = R.drawable.file_icon_video;
                break;
            case "Word":
                resourceId = R.drawable.file_icon_doc;
                break;
            case "Excel":
                resourceId = R.drawable.file_icon_xls;
                break;
            case "PowerPoint":
                resourceId = R.drawable.file_icon_ppt;
                break;
            case "PDF":
                resourceId = R.drawable.file_icon_pdf;
                break;
            case "Documents":
                resourceId = R.drawable.file_icon_txt;
                break;
            case "Folder":
                resourceId = R.drawable.file_icon_folder;
                break;
            case "Default":
                resourceId = R.drawable.file_icon_unknown;
                break;
            default:
                break;
        }
        return resourceId;
    }
}
