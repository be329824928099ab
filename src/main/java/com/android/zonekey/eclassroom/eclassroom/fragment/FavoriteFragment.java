/*
 * Shows the user's favourite courses as a paged list, with pull-to-refresh, load-more and a
 * long-press multi-select mode for deleting favourites. onCreateView picks the server address and
 * cookie store, builds the page URL with makeParams and calls loadData. loadData fetches one page
 * over HTTP and appends it to the shared courses list that MyAdapter renders. onRefresh and onLoad
 * set page and rebuild the URL before each loadData, and a successful delete resets to page 1 and
 * reloads. Selection state is kept in selects (course ids), isLongPressed and isSelectedAll; the
 * click handlers, selectData and getView all read and update it.
 */
package com.android.zonekey.eclassroom.eclassroom.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.zonekey.eclassroom.eclassroom.App.App;
import com.android.zonekey.eclassroom.eclassroom.R;
import com.android.zonekey.eclassroom.eclassroom.bean.AddFavorite;
import com.android.zonekey.eclassroom.eclassroom.bean.Course;
import com.android.zonekey.eclassroom.eclassroom.bean.FavoriteBean;
import com.android.zonekey.eclassroom.eclassroom.bean.GlobalParams;
import com.android.zonekey.eclassroom.eclassroom.bean.UrlMap;
import com.android.zonekey.eclassroom.eclassroom.ui.ShareDetailActivity;
import com.android.zonekey.eclassroom.eclassroom.view.RefreshLoadLayout;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the select-all and delete buttons, and as the refresh and
 * load-more listener of the RefreshLoadLayout.
 */
public class FavoriteFragment extends Fragment implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        RefreshLoadLayout.OnLoadListener {
    private View view;
    private RefreshLoadLayout mRefreshLoadLayout;//刷新和加载控件
    private ListView mListView;//列表
    private LinearLayout mBottomLayout;//底部切换删除全选布局
    private Button mSelectAllBtn;//全选
    private Button mDeleteBtn;//删除
    private ProgressBar mProgressBar;//加载中布局
    private ViewStub mEmptyOrErrorStub;//空布局
    /**
     * Starts as the bare favourites address and is replaced by makeParams with the full query for
     * the current page, which loadData then requests.
     */
    private String url;//获取数据URL
    private String deletefavoriteurl;//删除URL
    private String mLoginName;//登录名
    private String mCode;//学校代码
    /**
     * 1-based page number sent in the query; raised by onLoad, reset to 1 by refresh and after a
     * delete, and stepped back when a later page fails.
     */
    private int page = 1;
    /**
     * onLoad compares the loaded count against page * pageSize to decide whether more pages exist.
     */
    private int pageSize = 10;
    private MyAdapter mAdapter;
    /**
     * Every loaded page is appended here, so it holds pages 1..page in order; the adapter, click
     * handlers and selectData all index into it by list position.
     */
    private List<Course> courses;//课程列表
    /**
     * Holds Course.id values, not positions, so a selection survives row recycling and is what
     * deleteData sends.
     */
    private List<Integer> selects;//被选中的Id集合
    /**
     * True while the list is in multi-select mode; it switches row clicks from opening a course to
     * toggling selection, and makes getView show the select images.
     */
    private boolean isLongPressed;//是否长按
    private boolean isSelectedAll;//是否全选
    /**
     * Replaced by a freshly configured instance on every load or delete request.
     */
    private HttpUtils http;
    private CookieStore cookieStore;//身份凭证，获取数据需带上
    private Animation outAnimation;//布局动画
    private Animation inAnimation;//布局动画
    private Intent intent;
    private App app;
    private String tag;
  private   String localCode;//当前选择的学校的代码
   private String localIP;//当前选择的学校IP
    private UrlMap urlMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onCreateView builds the fragment's state each time the view is created; fields are set
        // before makeParams and loadData because both read them.
        view = inflater.inflate(R.layout.fragment_favorite, null);
        isLongPressed = false;
        isSelectedAll = false;
        app = (App) getActivity().getApplication();
        courses = new ArrayList<>();
        selects = new ArrayList<>();
        urlMap = new UrlMap();
        localCode = app.getDataCache().getString("schoolcode", null);//当前选择的学校的代码
        localIP = app.getDataCache().getString("domain", null);//当前选择的学校IP
        // With auto login the base address and cookie store come from the app's cached data,
        // otherwise from GlobalParams; either way urlMap.setUrl must run before its favourite and
        // delete addresses are read.
        if (app.getDataCache().getBoolean("auto_login", false)) {

            urlMap.setUrl(app.getDataCache().getString("domain", null));
            url = urlMap.favoriteurl;
            deletefavoriteurl = urlMap.deletefavoriteurl;
            cookieStore = app.getCookieStore();
        } else {

            urlMap.setUrl( GlobalParams.domain);
            url = urlMap.favoriteurl;
            deletefavoriteurl = urlMap.deletefavoriteurl;
            cookieStore = GlobalParams.cookieStore;
        }
        mLoginName = app.getDataCache().getString("loginname", "");//登录名
        mCode = app.getDataCache().getString("schoolcode", "");//学校代码
        // makeParams must follow the reads of mCode and mLoginName because it puts both into the
        // query, and initView must come before loadData because the request callbacks use the
        // views and the adapter.
        makeParams();
        initView();
        loadData();
        return view;
    }

    /**
     * 初始化视图
     */
    private void initView() {
        mRefreshLoadLayout = (RefreshLoadLayout) view.findViewById(R.id.refresh_load_layout);
        mListView = (ListView) view.findViewById(R.id.list_view);
        mBottomLayout = (LinearLayout) view.findViewById(R.id.bottom_layout);
        mSelectAllBtn = (Button) view.findViewById(R.id.select_all_btn);
        mDeleteBtn = (Button) view.findViewById(R.id.delete_btn);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        mEmptyOrErrorStub = (ViewStub) view.findViewById(R.id.empty_or_error_stub);
        mSelectAllBtn.setOnClickListener(this);
        mDeleteBtn.setOnClickListener(this);
        mRefreshLoadLayout.setOnRefreshListener(this);
        mRefreshLoadLayout.setOnLoadListener(this);
        mAdapter = new MyAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        mListView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In select mode a tap toggles the row: the id is removed from or added to
                // selects, the row's select image is found by its id tag and its activated state
                // flipped, and the bottom buttons are updated.
                if (isLongPressed) {
                    // Course.id, the same value kept in selects and set as the row's select image
                    // tag, not Course.resourceid.
                    int courseId = courses.get(position).id;
                    if (selects.contains(courseId)) {
                        // Boxed so that List.remove(Object) removes the id value; remove(int)
                        // would treat it as an index.
                        selects.remove(Integer.valueOf(courseId));
                        mListView.findViewWithTag(courseId).setActivated(false);
                        // When the last selection is removed, delete is disabled and the
                        // select-all label is not reset.
                        if (selects.size() <= 0) {
                            mDeleteBtn.setEnabled(false);
                        } else {
                            mSelectAllBtn.setActivated(false);
                            isSelectedAll = false;
                            mSelectAllBtn.setText("全选");
                        }
                    } else {
                        selects.add(courseId);
                        mListView.findViewWithTag(courseId).setActivated(true);
                        if (!mDeleteBtn.isEnabled()) {
                            mDeleteBtn.setEnabled(true);
                        }
                        mSelectAllBtn.setText("已选择" + selects.size() + "个数据");
                        // Selecting rows one by one until every loaded course is chosen puts the
                        // button in the same state as select-all, e.g. 10 loaded courses and a
                        // 10th tap.
                        if (selects.size() == courses.size()) {
                            mSelectAllBtn.setActivated(true);
                            isSelectedAll = true;
                            mSelectAllBtn.setText("取消全选");
                        }
                    }
                } else {
                    // Outside select mode a tap opens the course detail screen, passing the
                    // resource id, type and name with the chosen school's code and domain.
                    Course course = courses.get(position);
                    Log.i("SSN", "id = " + course.resourceid + "   type = " + course.nametype + "  name = " + course.name
                            + "  code = " + localCode + "  ip = " + localIP);
                    Intent intent = new Intent(getActivity(), ShareDetailActivity.class);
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
                // A long press toggles select mode: leaving it hides the bottom bar and clears
                // selects through hiddenSwitcher; entering it redraws the rows so their select
                // images show, then selects the pressed row.
                if (isLongPressed) {
                    isLongPressed = false;
                    mAdapter.notifyDataSetChanged();
                    hiddenSwitcher();
                } else {
                    isLongPressed = true;
                    mAdapter.notifyDataSetChanged();
                    showSwitcher();
                    Course course = courses.get(position);
                    mListView.findViewWithTag(course.id).setActivated(true);
                    selects.add(course.id);
                }
                // Returning true consumes the long press so no ordinary click is delivered after
                // it.
                return true;
            }
        });
    }

    /**
     * 切换到选择删除状态
     */
    private void showSwitcher() {
        // The in-animation is loaded once and reused on later calls.
        if (inAnimation == null) {
            inAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.view_in_anim);
        }
        mBottomLayout.setVisibility(View.VISIBLE);
        mBottomLayout.startAnimation(inAnimation);
    }

    /**
     * 隐藏多选删除状态
     */
    private void hiddenSwitcher() {
        // The out-animation is created once; its listener sets the bar to GONE only when the
        // animation ends, so the bar stays on screen while it slides out.
        if (outAnimation == null) {
            AnimationUtils animationUtils = new AnimationUtils();
            outAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.view_out_bottom);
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
        // Selection is cleared as the bar leaves, so the next entry into select mode starts with
        // an empty selects.
        clearSelect();
    }

    /**
     * 清空选择的课件
     */
    private void clearSelect() {
        // Resets the selection state and labels and leaves delete enabled, since entering select
        // mode always selects the pressed row.
        mDeleteBtn.setEnabled(true);
        mSelectAllBtn.setActivated(false);
        selects.clear();
        isSelectedAll = false;
        mSelectAllBtn.setText("全选");
    }

    /**
     * 使用httputils获取数据
     */
    private void loadData() {
        // The request is sent from a new thread each time; each response is appended to courses,
        // so callers must clear the list first when reloading from page 1.
        new Thread() {
            @Override
            public void run() {
                // Requests time out after 5000 ms and carry the cookie store chosen in
                // onCreateView, which holds the login credentials the server needs.
                http = new HttpUtils();
                http.configTimeout(5000);
                http.configRequestThreadPoolSize(10);
                http.configResponseTextCharset("UTF-8");
                http.configCookieStore(cookieStore);
                http.send(HttpRequest.HttpMethod.GET,
                        url,
                        new RequestCallBack<String>() {

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                mProgressBar.setVisibility(View.GONE);
                                Gson json = new Gson();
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
                                    course.resouceFlag=data.resouceFlag;
                                    int duration=data.duration;
                                    int playtime=data.playtime;
                                    // Remaining viewing time in seconds, e.g. duration 600 and
                                    // playtime 480 give leaving 120, which getView shows as "观看至
                                    // 02:00".
                                    course.leaving=duration-playtime;
                                    courses.add(course);
                                }
                                // The empty layout is shown only when nothing at all has loaded,
                                // not when a later page comes back empty, and hidden once rows have
                                // loaded.
                                if (courses.size() == 0) {
                                    mEmptyOrErrorStub.setVisibility(View.VISIBLE);
                                } else {
                                    mEmptyOrErrorStub.setVisibility(View.GONE);
                                }
                                mRefreshLoadLayout.setRefreshing(false);
                                mRefreshLoadLayout.setLoading(false);
                                // Later pages notify the adapter directly; the first page goes
                                // through the handler with what App.SUCCESS.
                                if (page > 1) {
                                    mAdapter.notifyDataSetChanged();//如果是下拉加载则只通知adapter数据改变
                                } else {
                                    Message msg = new Message();
                                    msg.what = App.SUCCESS;
                                    handler.sendMessage(msg);
                                }
                            }

                            @Override
                            public void onFailure(HttpException e, String s) {
                                mProgressBar.setVisibility(View.GONE);
                                // On any failure the empty-or-error layout is shown, even when
                                // earlier pages are already listed.
                                mEmptyOrErrorStub.setVisibility(View.VISIBLE);
                                mRefreshLoadLayout.setRefreshing(false);
                                mRefreshLoadLayout.setLoading(false);
                                // A failed later page is asked for again by the next load-more.
                                if (page > 1) {
                                    page--;
                                }
                                Toast.makeText(getActivity(), "网络请求失败", Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        }.start();
    }

    //组装获取数据的URL
    private void makeParams() {
        // The full page query, e.g. page 2 with pageSize 10 gives
        // "...?code=<code>&loginname=<name>&page=2&pageSize=10"; it must be called again after
        // page changes, since loadData only reads url.
        url = urlMap.favoriteurl + "?code=" + mCode + "&loginname=" + mLoginName + "&page=" + page + "&pageSize=" + pageSize;
    }

    /**
     * Only the App.SUCCESS message is handled, and it refreshes the list after the first page has
     * loaded.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case App.SUCCESS:
                    mAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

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
            // Row ids are list positions, not course ids; course ids are carried only in the
            // select images' tags.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Standard holder pattern: a new row inflates item_video and caches its child views in
            // the tag, while a recycled row reuses them.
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
            // The select image is tagged with the course id so the click handlers and selectData
            // can find it with findViewWithTag; activation then follows selects, so a recycled row
            // shows this course's state and not the previous one's.
            holder.selectImg.setTag(course.id);
            if (holder.selectImg.getTag() != null && selects.contains(holder.selectImg.getTag())) {
                holder.selectImg.setActivated(true);
            } else {
                holder.selectImg.setActivated(false);
            }
            if (isLongPressed) {
                holder.selectImg.setVisibility(View.VISIBLE);
            } else {
                holder.selectImg.setVisibility(View.GONE);
            }
            int id = getResourceId(course.nametype);
            holder.typeImg.setBackground(getResources().getDrawable(id));
            holder.dateTv.setVisibility(View.VISIBLE);
            holder.dateTv.setText(course.createdate);
            holder.readedTv.setText(course.viewNum);
            holder.nameTv.setText(course.name);
            holder.teacherTv.setText(course.teacher);
            // The watched-time label appears only when resouceFlag is "1"; leaving of 0 or below
            // shows "已看完" and under 60 seconds shows "不足一分钟".
            if (!TextUtils.isEmpty(course.resouceFlag) && course.resouceFlag.equals("1")) {
                holder.timeTv.setVisibility(View.VISIBLE);
                if (course.leaving <= 0) {
                    holder.timeTv.setText("已看完");
                } else if (course.leaving < 60) {
                    holder.timeTv.setText("不足一分钟");
                } else {
                    // Splits leaving seconds into fields, e.g. 3725 gives 1 h, 2 min, 5 s and "观看至
                    // 01:02:05", while 125 gives "观看至 02:05" because the hour is left out when
                    // zero.
                    int hour = course.leaving / 3600;
                    int min = course.leaving % 3600 / 60;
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
            TextView dateTv;
            TextView readedTv;
            TextView nameTv;
            TextView teacherTv;
            TextView timeTv;
            RelativeLayout courseLayout;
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
            default:
                break;
        }
    }

    /**
     * 全选
     */
    private void selectData() {

        // Only visible rows are updated directly; rows scrolled off screen take their state from
        // selects when getView draws them again.
        int lastPosition = mListView.getLastVisiblePosition();
        // Steps back one when the last visible position is past the data, e.g. 10 courses with
        // last visible position 10 gives 9, so courses.get stays in range.
        if (lastPosition >= courses.size()) {
            lastPosition -= 1;
        }
        // When everything is selected, the press clears all and disables delete; otherwise every
        // loaded course id is put into selects, including rows not yet visible.
        if (isSelectedAll) {
            isSelectedAll = false;
            for (int i = mListView.getFirstVisiblePosition(); i <= lastPosition; i++) {
                mListView.findViewWithTag(courses.get(i).id).setActivated(false);
            }
            selects.clear();
            mSelectAllBtn.setText("全选");
            mDeleteBtn.setEnabled(false);
            mSelectAllBtn.setActivated(false);
        } else {
            isSelectedAll = true;
            selects.clear();
            for (Course course : courses) {
                selects.add(course.id);
            }
            for (int i = mListView.getFirstVisiblePosition(); i <= lastPosition; i++) {
                mListView.findViewWithTag(courses.get(i).id).setActivated(true);
            }
            mSelectAllBtn.setText("取消全选");
            mDeleteBtn.setEnabled(true);
            mSelectAllBtn.setActivated(true);
        }
    }

    /**
     * 删除选择的数据
     */
    private void deleteData() {
        // The body is a JSON array of the selected ids as strings, e.g. selects [12, 7] becomes
        // ["12","7"], sent as application/json.
        final RequestParams params = new RequestParams();
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < selects.size(); i++) {
                jsonArray.put(selects.get(i) + "");
            }
            params.setBodyEntity(new StringEntity(jsonArray.toString()));
            params.setContentType("application/json");
        } catch (Exception e) {
            e.printStackTrace();
        }
        new Thread() {
            @Override
            public void run() {
                http = new HttpUtils();
                http.configTimeout(5000);
                http.configRequestThreadPoolSize(10);
                http.configResponseTextCharset("UTF-8");
                http.configCookieStore(cookieStore);
                http.send(HttpRequest.HttpMethod.POST,
                        deletefavoriteurl,
                        params,
                        new RequestCallBack<String>() {

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {

                                Log.i("SSN", "删除结果：" + responseInfo.result);

                                try {
                                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                                    AddFavorite addFavorite = new AddFavorite();
                                    addFavorite.id = jsonObject.getString("id");
                                    // The server's "id" field equal to "1" counts as success; then
                                    // select mode ends, the list is emptied and page 1 is fetched
                                    // again so the list matches the server.
                                    if (addFavorite.id.equals("1")) {
                                        Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();
                                        isLongPressed = false;
                                        hiddenSwitcher();
                                        courses.clear();
                                        mAdapter.notifyDataSetChanged();
                                        page = 1;
                                        makeParams();
                                        loadData();
                                    } else {
                                        Toast.makeText(getActivity(), "删除失败", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }

                            @Override
                            public void onFailure(HttpException e, String s) {
                                Toast.makeText(getActivity(), "删除失败", Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        }.start();

    }

    @Override
    public void onLoad() {
        // Loads another page only while every page so far came back full (pageSize items each);
        // otherwise the last page was short and the loading indicator is just cleared.
        if (courses.size() < page * pageSize) {
            mRefreshLoadLayout.setLoading(false);
        } else {
            page++;
            makeParams();
            loadData();
        }
    }


    @Override
    public void onRefresh() {

        // page and url are reset and the list emptied before loading, because loadData appends to
        // courses; the list is told at once that its rows are gone.
        page = 1;
        makeParams();
        courses.removeAll(courses);
        mAdapter.notifyDataSetChanged();
        loadData();
    }

    /**
     * 根据文件类型获取对应图标
     */
    private int getResourceId(String fileType) {
        // The unknown icon is the fallback for "Default" and any unlisted type; fileType must not
        // be null, since a switch on a null String throws NullPointerException.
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
