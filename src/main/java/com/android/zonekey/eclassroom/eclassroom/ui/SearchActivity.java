/*
 * Searches courses by name and shows them in a list split into two sections. onCreate builds the
 * video URL with a loginname or visitor query, from the cache when auto_login is set and from
 * GlobalParams otherwise. When started with an Intent, it also reads the login name and search
 * text and starts the first load. loadData posts name, loginname, page and pageSize from a
 * background thread. It turns recently watched entries (page 1 only) into status-0 courses and
 * on-demand entries into status-1 courses, and appends both to the shared courses list. Search,
 * pull-to-refresh and load-more reset or advance page before calling loadData.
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
import com.android.zonekey.eclassroom.eclassroom.bean.UrlMap;
import com.android.zonekey.eclassroom.eclassroom.bean.VideoBean;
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

public class SearchActivity extends BaseActivity implements SearchView.SearchViewListener,AdapterView.OnItemClickListener , SwipeRefreshLayout.OnRefreshListener ,RefreshLoadLayout.OnLoadListener{

    private SearchView mSearchView ;
    private RefreshLoadLayout mRefreshLoadLayout ;
    private ListView mListView ;
    private ProgressBar mProgressBar ;//加载条
    private ViewStub mEmptyOrErrorStub ;

    private Intent intent ;
    private MyAdapter myAdapter;
    private String loginname;
    /**
     * Search text, set from the Intent's "name" extra and by onSearch.
     */
    private String text;//搜索内容

    private App app;
    private UrlMap urlMap;
    private String  url ;
    private CookieStore cookieStore;
    private HttpUtils http;
    /**
     * Shared by the load callback, the adapter and item clicks. A new search or a refresh clears
     * it, and each load appends to it.
     */
    private List<Course> courses;
    /**
     * Section titles indexed by Course.status: index 0 heads recently watched rows, index 1 heads
     * on-demand rows.
     */
    private String[] types = {"最近观看", "更多点播"};
    /**
     * One-based page number; it goes above 1 only through onLoad.
     */
    private int page = 1 ;
    private int pageSize = 10 ;
    /**
     * A SUCCESS message attaches the adapter to the list. Only first-page loads go through here;
     * later pages call notifyDataSetChanged directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case App.SUCCESS:

                    mListView.setAdapter(myAdapter);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        app = (App) getApplication();
        myAdapter = new MyAdapter(this);
        courses = new ArrayList<>();
        urlMap = new UrlMap();

        //如果是自动登录，则拿SharedPreferences中的,否则拿内存中的
        if (app.getDataCache().getBoolean("auto_login", false)){
            urlMap.setUrl(app.getDataCache().getString("domain", null));
            // The is_login flag picks the query: for example, videourl + "?visitor=" + the cached
            // visitor value when the user is not logged in.
            if(app.getDataCache().getBoolean("is_login",false)){
                url = urlMap.videourl + "?loginname=" + app.getDataCache().getString("loginname",null);
            }else{
                url = urlMap.videourl + "?visitor=" + app.getDataCache().getString("visitor",null);
            }
            cookieStore = app.getCookieStore();
        }else{
            urlMap.setUrl(GlobalParams.domain);
            if(GlobalParams.isLogin){
                url = urlMap.videourl + "?loginname=" + GlobalParams.loginname;
            }else{
                url = urlMap.videourl + "?visitor=" + GlobalParams.visitor;
            }
            cookieStore = GlobalParams.cookieStore;
        }

        // With an Intent, loginname and text come from its extras and loadData starts before
        // initView. The views its callbacks touch are assigned by initView, later in this same
        // onCreate call.
        if (getIntent() == null){
            if (app.getDataCache().getBoolean("auto_login",false))
                loginname = app.getDataCache().getString("loginname",null);
            else
                loginname = GlobalParams.loginname ;
        }else{
            loginname = getIntent().getStringExtra("loginname");
            text = getIntent().getStringExtra("name");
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
        // Making a ViewStub visible inflates its layout, so the empty/error view shows until a
        // load hides it.
        mEmptyOrErrorStub.setVisibility(View.VISIBLE);

        mSearchView.setSearchViewListener(this);
        mRefreshLoadLayout.setOnRefreshListener(this);
        mRefreshLoadLayout.setOnLoadListener(this);

        mListView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        mListView.setOnItemClickListener(this);
    }

    private void loadData() {
        new Thread() {
            @Override
            public void run() {
                // The search values go into the query string even though the request is a POST.
                final RequestParams params = new RequestParams();
                params.addQueryStringParameter("name", text);
                params.addQueryStringParameter("loginname", loginname);
                params.addQueryStringParameter("page", ""+page);
                params.addQueryStringParameter("pageSize", ""+pageSize);

                // A new client is made for each load, with a 5000 ms timeout, UTF-8 response text
                // and the cookie store chosen in onCreate.
                http = new HttpUtils();
                http.configTimeout(5000);
                http.configRequestThreadPoolSize(10);
                http.configResponseTextCharset("UTF-8");
                http.configCookieStore(cookieStore);

                http.send(HttpRequest.HttpMethod.POST, url,
                        params, new RequestCallBack<String>() {

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                mProgressBar.setVisibility(View.GONE);

                                Gson json = new Gson();
                                // Gson maps the reply onto VideoBean. The guankan and dianbo
                                // objects are used without null checks, so the reply must contain
                                // both.
                                VideoBean videoBean = json.fromJson(responseInfo.result, VideoBean.class);

                                // Recently watched rows are added only on page 1, so later pages
                                // append only on-demand rows. This keeps all status-0 rows ahead
                                // of status-1 rows.
                                if (page == 1 && videoBean.guankan.data != null) {
                                    for(int i = 0; i < videoBean.guankan.data.size(); i++){
                                        VideoBean.GuanKan.Data guankan = videoBean.guankan.data.get(i);
                                        Course course = new Course();
                                        course.resourceid = guankan.resourceid;
                                        course.name = guankan.resourcename;
                                        course.teacher = guankan.username;
                                        course.date = guankan.createdate;
                                        course.start = guankan.starttime;
                                        course.current = guankan.currenttime;
                                        course.status = 0;

                                        // Elapsed time between start and current, as unpadded
                                        // h:m:s. Example: start 1000000, current 4725000 gives
                                        // span 3725000 ms, so hour 1, minute 62 % 60 = 2, second
                                        // 3725 % 60 = 5, giving "1:2:5". abs makes the order of
                                        // the two times irrelevant.
                                        long span = Math.abs(course.current - course.start);
                                        long hour = span / 3600000;
                                        long minute = span / 60000 % 60;
                                        long second = span / 1000 % 60;

                                        course.leaving_str = hour + ":" + minute + ":" + second;
                                        courses.add(course);
                                    }
                                }

                                // The null check sits in the loop condition, so a null data list
                                // adds no rows.
                                for(int i = 0; videoBean.dianbo.data != null && i < videoBean.dianbo.data.size(); i++){
                                    VideoBean.DianBo.Data dianbo = videoBean.dianbo.data.get(i);
                                    Course course = new Course();
                                    // On-demand rows take their resourceid from floder;
                                    // onItemClick passes resourceid on as selected_id.
                                    course.resourceid = dianbo.floder;
                                    course.name = dianbo.resourcename;
                                    course.teacher = dianbo.name;
                                    course.classname = dianbo.classname;
                                    course.watchs = dianbo.watchwatchnum;
                                    course.comments = dianbo.num;
                                    // Status 1 places the row in the second section.
                                    course.status = 1;

                                    courses.add(course);
                                }

                                // The empty/error view shows when no rows exist at all, counting
                                // rows from earlier pages; otherwise the list is shown.
                                if (courses.size() == 0) {
                                    mEmptyOrErrorStub.setVisibility(View.VISIBLE);
                                } else {
                                    mEmptyOrErrorStub.setVisibility(View.GONE);
                                    mListView.setVisibility(View.VISIBLE);
                                }

                                // Both the pull-to-refresh and the load-more indicators are
                                // stopped whether or not rows came back.
                                mRefreshLoadLayout.setRefreshing(false);
                                mRefreshLoadLayout.setLoading(false);

                                // The first page attaches the adapter through the handler. Later
                                // pages only notify, since the adapter is already attached.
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
                                // Existing rows stay. After a failed load-more, page stays at its
                                // advanced value.
                                mProgressBar.setVisibility(View.GONE);
                                mEmptyOrErrorStub.setVisibility(View.VISIBLE);
                                mRefreshLoadLayout.setRefreshing(false);
                                mRefreshLoadLayout.setLoading(false);
                                Toast.makeText(SearchActivity.this, "网络访问失败", Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        }.start();
    }

    /**
     * Uses each course's status as its section index. Finding a section's first row by a linear
     * scan relies on all status-0 rows coming before status-1 rows.
     */
    private class MyAdapter extends BaseAdapter implements SectionIndexer {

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
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_video, null);
                holder.typeTv = (TextView) convertView.findViewById(R.id.type_tv);
                holder.nameTv = (TextView) convertView.findViewById(R.id.name_tv);
                holder.teacherTv = (TextView) convertView.findViewById(R.id.teacher_tv);
                holder.watchTv = (TextView) convertView.findViewById(R.id.watch_num_tv);
                holder.commentTv = (TextView) convertView.findViewById(R.id.comment_num_tv);
                holder.timeTv = (TextView) convertView.findViewById(R.id.time_tv);

                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            // The header shows only on the first row of its section. Example: with 3 recently
            // watched rows and 10 on-demand rows, position 3 has section 1 and
            // getPositionForSection(1) returns 3, so it shows types[1]; position 4 hides the
            // header.
            int section = getSectionForPosition(position);
            if (position == getPositionForSection(section)) {
                holder.typeTv.setVisibility(View.VISIBLE);
                holder.typeTv.setText(getSections()[section]);

                // Each section's header gets its own icon and text color.
                if (section == 0) {//最近观看
                    holder.typeTv.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.mipmap.course_type_blue_tv), null, null, null);
                    holder.typeTv.setTextColor(context.getResources().getColor(R.color.normal));
                }

                if (section == 1) {//点播
                    holder.typeTv.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.mipmap.course_type_gray_tv), null, null, null);
                    holder.typeTv.setTextColor(context.getResources().getColor(R.color.home_live_bg));
                }
            } else
                holder.typeTv.setVisibility(View.GONE);

            holder.nameTv.setText(courses.get(position).name);
            holder.teacherTv.setText(courses.get(position).teacher);

            // Recently watched rows show the elapsed time and hide the counts; on-demand rows do
            // the reverse.
            if (section == 0) {//最近观看
                holder.timeTv.setVisibility(View.VISIBLE);
                holder.watchTv.setVisibility(View.GONE);
                holder.commentTv.setVisibility(View.GONE);
                holder.timeTv.setText("剩余 " + courses.get(position).leaving_str);
            }

            if (section == 1) {//点播
                holder.timeTv.setVisibility(View.GONE);
                holder.watchTv.setVisibility(View.VISIBLE);
                holder.watchTv.setText("" + courses.get(position).watchs);
                holder.commentTv.setVisibility(View.VISIBLE);
                holder.commentTv.setText("" + courses.get(position).comments);
            }

            return convertView;
        }

        @Override
        public String[] getSections() {
            return types;
        }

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

        @Override
        public int getSectionForPosition(int position) {
            // The section is the row's status, so status must be 0 or 1 to index types.
            return courses.get(position).status;
        }

        class ViewHolder {
            TextView typeTv;
            TextView nameTv;
            TextView teacherTv;
            TextView watchTv;
            TextView commentTv;
            TextView timeTv;
        }

    }

    @Override
    public void onSearch(String text) {//回车

        // A text of only spaces starts no search. The untrimmed text is what gets stored and sent.
        if(TextUtils.isEmpty(text.trim())){
            return ;
        }

        // Hide the empty/error view and show the progress bar while the new search loads.
        mEmptyOrErrorStub.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);

        this.text = text;
        page = 1;

        // Old results are cleared and the list notified before the new load, so stale rows vanish
        // at once.
        if(courses.size()>0)
            courses.removeAll(courses) ;
        myAdapter.notifyDataSetChanged();

        loadData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {//点击列表项

        // The detail screen gets type 1 and the row's resourceid.
        intent = new Intent(this, VideoDetailAcitivity.class);
        intent.putExtra("selected_type", 1);
        intent.putExtra("selected_id", courses.get(position).resourceid);
        startActivity(intent);
    }

    @Override
    public void onLoad() {
        // Load-more runs only when at least pageSize rows are already shown, counting recently
        // watched rows. For example, with 7 rows it only stops the loading indicator.
        if (courses.size() >= pageSize) {
            page++;
            loadData();
        } else
            mRefreshLoadLayout.setLoading(false);
    }

    @Override
    public void onRefresh() {
        // Refresh repeats the current search from page 1 with the same text.
        page = 1 ;
        courses.removeAll(courses) ;
        myAdapter.notifyDataSetChanged();
        loadData();
    }
}
