/*
 * Searches live courses by name and lists them in sections by live status, with pull-to-refresh
 * and load-more paging. Each request is a POST of name, loginname, page and pageSize to the live
 * URL, made through xUtils HttpUtils with a shared cookie store. Each JSON entry becomes a Course
 * whose status (0, 1 or 2) picks its section and how its time text is built. All views and the
 * adapter read the one courses list and the page counter. The first page reaches the list through
 * the handler, which sets the adapter; later pages only notify the adapter of the appended rows.
 */
package com.android.zonekey.eclassroom.eclassroom.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.android.zonekey.eclassroom.eclassroom.App.App;
import com.android.zonekey.eclassroom.eclassroom.R;
import com.android.zonekey.eclassroom.eclassroom.bean.Course;
import com.android.zonekey.eclassroom.eclassroom.bean.GlobalParams;
import com.android.zonekey.eclassroom.eclassroom.bean.LiveBean;
import com.android.zonekey.eclassroom.eclassroom.bean.UrlMap;
import com.android.zonekey.eclassroom.eclassroom.view.RefreshLoadLayout;
import com.android.zonekey.eclassroom.eclassroom.view.SearchView;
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

/**
 * Acts as the listener for the search box, list taps, pull-to-refresh and load-more, so every
 * paging action flows through the methods below.
 */
public class LSearchActivity extends BaseActivity implements SearchView.SearchViewListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, RefreshLoadLayout.OnLoadListener {
    private App app;
    private UrlMap urlMap;
    /**
     * Both the cookie store and the url come from the saved login cache when auto_login is set,
     * and from GlobalParams otherwise.
     */
    private CookieStore cookieStore;
    private String url;

    private SearchView mSearchView;

    private RefreshLoadLayout mRefreshLoadLayout;

    private ListView mListView;

    private ProgressBar mProgressBar;

    private MyAdapter myAdapter;

    private ViewStub mEmptyOrErrorStub;

    /**
     * Section labels, indexed by Course.status; getSections returns this array, so any status
     * outside 0 to 2 has no label.
     */
    private String[] types = new String[]{"正在直播", "即将开始", "更多直播"};

    /**
     * Current search term, sent as the name parameter; it is set from the intent extra or by
     * onSearch.
     */
    private String text;

    private Intent intent;

    private List<Course> courses;

    /**
     * One-based page number; refresh and a new search reset it to 1, and onLoad increments it.
     */
    private int page = 1;

    /**
     * Rows requested per page; onLoad also compares the list size against it to decide whether
     * more pages may exist.
     */
    private int pageSize = 10;

    private String loginname;

    /**
     * Replaced with a fresh, newly configured client on each loadData call.
     */
    private HttpUtils http;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        app = (App) getApplication();
        myAdapter = new MyAdapter(this);
        courses = new ArrayList<>();
        urlMap = new UrlMap();
        // The saved domain is only used when auto_login is stored as true; a missing flag defaults
        // to false.
        if (app.getDataCache().getBoolean("auto_login", false)) {
            urlMap.setUrl(app.getDataCache().getString("domain", null));
            url = urlMap.liveurl;
            cookieStore = app.getCookieStore();
        } else {
            urlMap.setUrl(GlobalParams.domain);
            url = urlMap.liveurl;
            cookieStore = GlobalParams.cookieStore;
        }
        // The loginname comes from the cache or GlobalParams only when there is no intent;
        // otherwise it comes from the intent's extra, and only that branch starts a search.
        if (getIntent() == null) {
            if (app.getDataCache().getBoolean("auto_login", false)) {
                loginname = app.getDataCache().getString("loginname", null);
            } else {
                loginname = GlobalParams.loginname;
            }
        } else {
            loginname = getIntent().getStringExtra("loginname");
            text = getIntent().getStringExtra("name");
            // The request starts before initView runs, so the callbacks must only arrive after the
            // views below are bound.
            loadData();
        }
        initView();
    }

    private void initView() {
        mSearchView = (SearchView) findViewById(R.id.search_view);
        mRefreshLoadLayout = (RefreshLoadLayout) findViewById(R.id.refresh_load_layout);
        mListView = (ListView) findViewById(R.id.list_view);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mEmptyOrErrorStub = (ViewStub) findViewById(R.id.empty_or_error_stub);
        // Making a ViewStub visible inflates its layout, so the empty-or-error view shows until
        // the first result arrives.
        mEmptyOrErrorStub.setVisibility(View.VISIBLE);
        mSearchView.setSearchViewListener(this);
        mRefreshLoadLayout.setOnRefreshListener(this);
        mRefreshLoadLayout.setOnLoadListener(this);
        mListView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        mListView.setOnItemClickListener(this);
    }

    /**
     * Runs the request from a new thread; success appends to courses, so callers that want a fresh
     * list must clear it and reset page first.
     */
    private void loadData() {
        new Thread() {
            @Override
            public void run() {
                RequestParams params = new RequestParams();
                params.addQueryStringParameter("name", text);
                params.addQueryStringParameter("loginname", loginname);
                // page and pageSize are sent as decimal strings, e.g. page 2 and pageSize 10
                // become "2" and "10".
                params.addQueryStringParameter("page", page + "");
                params.addQueryStringParameter("pageSize", pageSize + "");
                http = new HttpUtils();
                http.configTimeout(5000);
                http.configRequestThreadPoolSize(10);
                http.configResponseTextCharset("UTF-8");
                http.configCookieStore(cookieStore);
                // The callback fills courses, updates the empty state and the progress and refresh
                // indicators, and tells the list to redraw.
                http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        mProgressBar.setVisibility(View.GONE);
                        Gson json = new Gson();
                        LiveBean liveBean = json.fromJson(responseInfo.result, LiveBean.class);
                        // Entries are appended after any already loaded, which is how load-more
                        // pages build on earlier ones.
                        for (int i = 0; i < liveBean.zhibo.data.size(); i++) {
                            LiveBean.ZhiBo.Data data = liveBean.zhibo.data.get(i);
                            Course course = new Course();
                            //资源ID
                            course.resourceid = data.id;
                            //课程名
                            course.name = data.subject;
                            //教师全名
                            course.teacher = data.username;
                            //班级昵称
                            course.classname = data.classname;
                            //当前时间
                            course.current = data.currenttime;
                            //开始时间
                            course.start = data.starttime1;
                            course.date_str = data.date;
                            course.start_str = data.starttime;
                            course.status_str = data.status;
                            // Status "3" maps to section 0. For example, current 10,000,000 and
                            // start 6,334,000 give a span of 3,666,000 ms, shown as "1:1:6".
                            if (course.status_str.equals("3")) {
                                course.status = 0;
                                // Elapsed time since the start as hours:minutes:seconds, the
                                // hours not wrapping at a day. The fields are not zero-padded, so
                                // 65 seconds shows its minute and second parts as "1:5".
                                long span = Math.abs(course.current - course.start);
                                course.leaving_str = span / 3600000 + ":" + span / 60000 % 60 + ":" + span / 1000 % 60;
                            } else if (course.status_str.equals("2")) {
                                course.status = 1;
                                // Status "2" maps to section 1, and the text is the time left
                                // until the start, built the same way. Math.abs keeps the parts
                                // positive even if the start has already passed.
                                long span = Math.abs(course.start - course.current);
                                course.leaving_str = span / 3600000 + ":" + span / 60000 % 60 + ":" + span / 1000 % 60;
                            } else if (course.status_str.equals("1")) {
                                course.status = 2;
                                course.leaving_str = course.date_str + " " + course.start_str;
                            }
                            courses.add(course);
                        }
                        // The check is on the whole list, so an empty later page still hides the
                        // empty view if earlier pages had rows.
                        if (courses.size() == 0) {
                            mEmptyOrErrorStub.setVisibility(View.VISIBLE);
                        } else {
                            mEmptyOrErrorStub.setVisibility(View.GONE);
                            mListView.setVisibility(View.VISIBLE);
                        }
                        mRefreshLoadLayout.setRefreshing(false);
                        mRefreshLoadLayout.setLoading(false);
                        // Only the first page sets the adapter, through the handler; later pages
                        // just announce the appended rows.
                        if (page > 1) {
                            myAdapter.notifyDataSetChanged();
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
                        Toast.makeText(LSearchActivity.this, "网络访问失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }.start();
    }

    @Override
    public void onSearch(String text) {
        // A blank or whitespace-only term is ignored, and nothing is cleared or requested.
        if (!TextUtils.isEmpty(text.trim())) {
            mEmptyOrErrorStub.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
            this.text = text;
            page = 1;
            if (courses.size() > 0) {
                // Removing the list from itself empties it, and the adapter is notified before the
                // new request so stale rows vanish at once.
                courses.removeAll(courses);
                myAdapter.notifyDataSetChanged();
            }
            loadData();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Course course = courses.get(position);
        // Only rows in section 0 open the detail screen; rows still to start (status 1 or 2)
        // ignore taps.
        if (course.status == 1 || course.status == 2) {
            return;
        }
        intent = new Intent(LSearchActivity.this, VideoDetailAcitivity.class);

        intent.putExtra("selected_type", 0);
        intent.putExtra("selected_id", courses.get(position).resourceid);
        startActivity(intent);
    }

    @Override
    public void onLoad() {
        // A total below one page (pageSize) is taken as the end of the data, so loading just
        // stops instead of requesting another page.
        if (courses.size() < pageSize) {
            mRefreshLoadLayout.setLoading(false);
        } else {
            // The next page's rows are appended to courses by loadData, since the list is not
            // cleared here.
            page++;
            loadData();
        }
    }

    @Override
    public void onRefresh() {
        page = 1;
        // Clearing and resetting to page 1 makes the reply take the first-page path, which resets
        // the adapter.
        courses.removeAll(courses);
        myAdapter.notifyDataSetChanged();
        loadData();
    }

    /**
     * Receives the first-page message that loadData's success callback sends.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // App.SUCCESS is the first-page signal from loadData. Setting the adapter again
                // makes the list redraw from the top.
                case App.SUCCESS:
                    mListView.setAdapter(myAdapter);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shows courses as rows and uses each row's status as its section, so the adapter holds no
     * data of its own.
     */
    private class MyAdapter extends BaseAdapter implements SectionIndexer {
        private Context mContext;

        public MyAdapter(Context context) {
            mContext = context;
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
            // Row ids are just positions, so an id does not follow a course when the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row keeps its ViewHolder in its tag, so the layout is only inflated and
            // searched for views once per row view.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_video, null);
                holder.type = (TextView) convertView.findViewById(R.id.type_tv);
                holder.name = (TextView) convertView.findViewById(R.id.name_tv);
                holder.teacher = (TextView) convertView.findViewById(R.id.teacher_tv);
                holder.time = (TextView) convertView.findViewById(R.id.time_tv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The section header is shown only on the first row in courses with this status. If
            // statuses are interleaved, later runs of the same status get no header.
            int section = getSectionForPosition(position);
            if (position == getPositionForSection(section)) {
                holder.type.setVisibility(View.VISIBLE);
                holder.type.setText(getSections()[section]);
                if (section == 0) {
                    holder.type.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.mipmap.course_type_blue_tv), null, null, null);
                    holder.type.setTextColor(mContext.getResources().getColor(R.color.live_recent));
                } else if (section == 1) {
                    holder.type.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.mipmap.course_type_green_tv), null, null, null);
                    holder.type.setTextColor(mContext.getResources().getColor(R.color.live_playing));
                } else if (section == 2) {
                    holder.type.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.mipmap.course_type_gray_tv), null, null, null);
                    holder.type.setTextColor(mContext.getResources().getColor(R.color.course_type));
                }
            } else {
                holder.type.setVisibility(View.GONE);
            }
            holder.name.setText(courses.get(position).name);
            holder.teacher.setText(courses.get(position).teacher);
            // The time line's icon, color and prefix follow the same section as the header, with
            // leaving_str built in loadData to match.
            if (section == 0) {
                holder.time.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.mipmap.live_now), null, null, null);
                holder.time.setTextColor(mContext.getResources().getColor(R.color.live_recent));
                holder.time.setText("正在直播:" + courses.get(position).leaving_str);
            } else if (section == 1) {
                holder.time.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.mipmap.live_soon), null, null, null);
                holder.time.setTextColor(mContext.getResources().getColor(R.color.filter_title_tv));
                holder.time.setText("即将开始 " + courses.get(position).leaving_str);
            } else if (section == 2) {
                holder.time.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                holder.time.setTextColor(mContext.getResources().getColor(R.color.course_name));
                holder.time.setText(courses.get(position).leaving_str);
            }
            return convertView;
        }

        @Override
        public String[] getSections() {
            return types;
        }

        /**
         * Scans courses in order for the first row with that status and returns -1 when none has
         * it.
         */
        @Override
        public int getPositionForSection(int sectionIndex) {
            for (int i = 0; i < courses.size(); i++) {
                Course course = courses.get(i);
                if (sectionIndex == course.status) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Returns the row's status directly, which getView then uses as an index into getSections.
         */
        @Override
        public int getSectionForPosition(int position) {
            Course course = courses.get(position);
            return course.status;
        }

        /**
         * Caches the four text views of one row so getView can skip findViewById on recycled rows.
         */
        class ViewHolder {
            TextView type;

            TextView name;

            TextView teacher;

            TextView time;

        }
    }
}
