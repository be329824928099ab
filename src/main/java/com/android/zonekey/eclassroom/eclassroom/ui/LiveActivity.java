/*
 * Shows a paged, searchable list of live courses fetched from the server whose domain and code
 * arrive in the launching Intent. Every request is rebuilt from the shared fields page, pageSize
 * and param into liveListUrl and passed to loadData, which parses the response and appends rows to
 * courseList. Refresh and search clear the list and restart at page 1, while load-more advances
 * page. An empty, unsuccessful or failed page after the first rolls page back, so the next
 * load-more asks for the same page again. The adapter is attached only after the first successful
 * response, and tapping a row opens the detail screen only for status "3".
 */
package com.android.zonekey.eclassroom.eclassroom.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.zonekey.eclassroom.eclassroom.App.App;
import com.android.zonekey.eclassroom.eclassroom.R;
import com.android.zonekey.eclassroom.eclassroom.bean.Course_New;
import com.android.zonekey.eclassroom.eclassroom.bean.UrlMap;
import com.android.zonekey.eclassroom.eclassroom.util.ToastUtils;
import com.android.zonekey.eclassroom.eclassroom.view.RefreshLoadLayout;
import com.android.zonekey.eclassroom.eclassroom.view.SearchView_New;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveActivity extends AppCompatActivity implements View.OnClickListener,AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener,RefreshLoadLayout.OnLoadListener,SearchView_New.SearchViewListener{


    private TextView tv_title_back;
    private TextView tv_title;
    private SearchView_New view_search;
    private RefreshLoadLayout refresh_load_layout;
    private ListView list_view;
    private ProgressBar progress_bar;
    /**
     * Shown in place of the list when page 1 comes back empty or unsuccessful, when the request
     * fails, or when any response cannot be parsed.
     */
    private ViewStub stub_empty_or_error;
    private LiveAdapter liveAdapter;
    /**
     * Rows from every page loaded so far, in server order; the adapter reads this list directly,
     * so each change is followed by notifyDataSetChanged.
     */
    private List<Course_New> courseList;

    /**
     * page is 1-based and holds the last page requested; pageSize stays at 12 from onCreate and
     * also drives the end-of-list test in onLoad.
     */
    private int page,pageSize;
    /**
     * Current search term, already URI-encoded; an empty string means no name filter, and the
     * value is kept across load-more requests so later pages match the same search.
     */
    private String param;
    /**
     * params is the query string and liveListUrl the full request URL; onCreate, onRefresh, onLoad
     * and onSearch rebuild both from the same four values.
     */
    private String liveListUrl,params;

    /**
     * Both come from the launching Intent; fromDomain also prefixes relative image paths and is
     * passed on to the detail screen.
     */
    private String fromDomain,fromCode;
    private UrlMap urlMap;
    private HttpUtils http;

    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        urlMap = new UrlMap();
        fromCode = getIntent().getStringExtra("from_code");
        fromDomain = getIntent().getStringExtra("from_domain");
        page=1;
        pageSize=12;
        // liveListUrl is read only after setUrl(fromDomain) has run, so the request goes to the
        // domain given in the Intent.
        urlMap.setUrl(fromDomain);
        param="";
        // Example: with code "A1", page 1, pageSize 12 and no search this gives
        // "?code=A1&page=1&pageSize=12&name=".
        params="?code="+fromCode+"&page="+page+"&pageSize="+pageSize+"&name="+param;
        liveListUrl=urlMap.liveListUrl+params;
        courseList = new ArrayList<>();
        // initView must run before loadData, because the response callbacks use progress_bar,
        // refresh_load_layout and stub_empty_or_error, which it looks up.
        initView();
        loadData(liveListUrl);
    }

    private void initView(){
        tv_title_back = (TextView)findViewById(R.id.tv_title_back);
        tv_title = (TextView)findViewById(R.id.tv_title);
        view_search = (SearchView_New)findViewById(R.id.view_search);
        refresh_load_layout = (RefreshLoadLayout)findViewById(R.id.refresh_load_layout);
        list_view = (ListView)findViewById(R.id.list_view);
        progress_bar = (ProgressBar)findViewById(R.id.progress_bar);
        stub_empty_or_error = (ViewStub)findViewById(R.id.stub_empty_or_error);

        tv_title.setText("直播");
        list_view.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        list_view.setDivider(null);
        // Created here but not yet given to list_view; the handler attaches it after the first
        // successful load.
        liveAdapter = new LiveAdapter();

        view_search.setSearchViewListener(this);
        refresh_load_layout.setOnRefreshListener(this);
        refresh_load_layout.setOnLoadListener(this);
        list_view.setOnItemClickListener(this);
        tv_title_back.setOnClickListener(this);
    }

    /**
     * Sends one GET for url on a new HttpUtils with a 5-second timeout, stored in http, and merges
     * the result into courseList. With isSuccess "1", each element of data becomes a Course_New
     * appended to the list. An empty array on page 1 shows the empty view, and on a later page it
     * decrements page. Any other isSuccess value, or a network failure, follows the same page rule
     * and shows a toast. A JSONException shows the empty view whatever the page.
     */
    private void loadData(final String url){
        new Thread() {
            @Override
            public void run() {
                http = new HttpUtils();
                http.configTimeout(5000);
                http.configRequestThreadPoolSize(10);
                http.configResponseTextCharset("UTF-8");
                http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // The spinner and both the refresh and load-more indicators are cleared
                        // first, whatever the response holds.
                        progress_bar.setVisibility(View.GONE);
                        refresh_load_layout.setRefreshing(false);
                        refresh_load_layout.setLoading(false);
                        try {
                            JSONObject json_content = new JSONObject(responseInfo.result);
                            if (json_content.getString("isSuccess").equals("1")) {
                                JSONArray json_array = json_content.getJSONArray("data");
                                if (json_array.length()==0){
                                    if (page==1){
                                        stub_empty_or_error.setVisibility(View.VISIBLE);
                                    }else{
                                        // Example: a load-more for page 3 returns nothing, so page
                                        // goes back to 2 and the next onLoad asks for page 3
                                        // again.
                                        page--;
                                    }
                                } else{
                                    stub_empty_or_error.setVisibility(View.GONE);
                                    for (int i = 0; i < json_array.length(); i++) {
                                        JSONObject json_object = json_array.getJSONObject(i);
                                        Course_New course_new = new Course_New();
                                        // getString throws JSONException when any of these keys is
                                        // missing; the loop then stops, and rows added before the
                                        // failing element stay in courseList.
                                        course_new.id = json_object.getString("id");
                                        course_new.name = json_object.getString("subject");
                                        course_new.creator = json_object.getString("username");
                                        course_new.className = json_object.getString("classname");
                                        course_new.status = json_object.getString("status");
                                        course_new.date = json_object.getString("date");
                                        course_new.startTime = json_object.getString("starttime");
                                        course_new.endTime = json_object.getString("endtime");
                                        // optString returns "" for an absent key, so an absent and
                                        // an empty imageurl both end up as "".
                                        if (!json_object.optString("imageurl").equals("")) {
                                            course_new.imgUrl = "http://" + fromDomain + json_object.optString("imageurl");
                                        }else{
                                            // getView shows the default icon for an empty imgUrl.
                                            course_new.imgUrl = "";
                                        }
                                        course_new.liveType = json_object.getString("liveType");
                                        course_new.fromCode = json_object.getString("code");
                                        courseList.add(course_new);
                                    }
                                }
                                liveAdapter.notifyDataSetChanged();
                                // The handler attaches the adapter on the first of these messages.
                                Message msg = new Message();
                                msg.what=App.SUCCESS;
                                handler.sendMessage(msg);
                            }else{
                                if (page==1){
                                    stub_empty_or_error.setVisibility(View.VISIBLE);
                                }else{
                                    page--;
                                }
                                ToastUtils.showShortToast(LiveActivity.this,"获取直播列表数据失败");
                            }
                        } catch (JSONException e) {
                            stub_empty_or_error.setVisibility(View.VISIBLE);
                            ToastUtils.showShortToast(LiveActivity.this,"直播列表数据解析失败");
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        progress_bar.setVisibility(View.GONE);
                        refresh_load_layout.setRefreshing(false);
                        refresh_load_layout.setLoading(false);
                        if (page==1){
                            stub_empty_or_error.setVisibility(View.VISIBLE);
                        }else{
                            page--;
                        }
                        ToastUtils.showShortToast(LiveActivity.this,"网络请求失败");
                    }
                });
            }
        }.start();
    }

    @Override
    public void onRefresh() {
        // The list is emptied and the adapter told before the request, so old rows disappear at
        // once; the search term is cleared too, so a refresh always returns the unfiltered first
        // page.
        courseList.removeAll(courseList);
        liveAdapter.notifyDataSetChanged();
        page=1;
        param="";
        params="?code="+fromCode+"&page="+page+"&pageSize="+pageSize+"&name="+param;
        liveListUrl=urlMap.liveListUrl+params;
        loadData(liveListUrl);
    }

    @Override
    public void onLoad() {
        // A multiple of pageSize means more rows may follow: with 24 rows, 24 % 12 = 0 and the
        // next page is requested, while with 30 rows the remainder is 6, so only the load
        // indicator is stopped.
        if(courseList.size() % pageSize != 0){
            refresh_load_layout.setLoading(false);
        } else{
            page++;
            params="?code="+fromCode+"&page="+page+"&pageSize="+pageSize+"&name="+param;
            liveListUrl=urlMap.liveListUrl+params;
            loadData(liveListUrl);
        }
    }

    @Override
    public void onSearch(String searchContent) {
        // The response callbacks hide this spinner again on both success and failure.
        progress_bar.setVisibility(View.VISIBLE);
        if(courseList.size()>0){
            courseList.removeAll(courseList);
            liveAdapter.notifyDataSetChanged();
        }
        page=1;
        // Encoded once here so the term can go into the query string as it is; a space, for
        // example, becomes "%20".
        param = Uri.encode(searchContent);
        params="?code="+fromCode+"&page="+page+"&pageSize="+pageSize+"&name="+param;
        liveListUrl=urlMap.liveListUrl+params;
        loadData(liveListUrl);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.tv_title_back:
                finish();
                break;
        }
    }

    /**
     * Binds courseList rows to item_video_list views, reusing recycled views through the
     * ViewHolder stored in each view's tag.
     */
    public class LiveAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return courseList == null ? 0 : courseList.size();
        }

        @Override
        public Object getItem(int position) {
            return courseList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift whenever the list is cleared or
            // reordered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Views are looked up only when a row is first inflated; recycled rows reuse the
            // holder from their tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(LiveActivity.this).inflate(R.layout.item_video_list, null);
                holder.courseImg = (ImageView) convertView.findViewById(R.id.iv_course);
                holder.courseName = (TextView) convertView.findViewById(R.id.tv_course_name);
                holder.courseCreator = (TextView) convertView.findViewById(R.id.tv_course_creator);
                holder.courseStatus = (TextView) convertView.findViewById(R.id.tv_course_status);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Course_New course_new = courseList.get(position);
            // Rows with an image URL load it through the shared ImageLoader; the else branch also
            // resets a recycled view that showed another course's image.
            if (!course_new.imgUrl.equals("") && course_new.imgUrl!=null){
                ImageLoader.getInstance().displayImage(course_new.imgUrl, holder.courseImg);
            }else {
                holder.courseImg.setImageResource(R.mipmap.icon_default);
            }
            holder.courseName.setText(course_new.name);
            holder.courseCreator.setText(course_new.creator);
            // Status "3" is shown as live and "4" as ended, matching the live check in
            // onItemClick; any other status shows the schedule as "date start-end".
            if(course_new.status.equals("3")){
                holder.courseStatus.setText("正在直播");
                holder.courseStatus.setTextColor(getResources().getColor(R.color.live_playing));
            }else if(course_new.status.equals("4")){
                holder.courseStatus.setText("已经结束");
                holder.courseStatus.setTextColor(getResources().getColor(R.color.home_user_bg));
            }else{
                holder.courseStatus.setText(course_new.date+" "+course_new.startTime+"-"+course_new.endTime);
                holder.courseStatus.setTextColor(getResources().getColor(R.color.title));
            }
            return convertView;
        }

        class ViewHolder{
            ImageView courseImg;
            TextView courseName;
            TextView courseCreator;
            TextView courseStatus;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes courseList directly, which matches the adapter because its rows are
        // that list in order.
        Course_New course_new = courseList.get(position);
        if (!(course_new.status.equals("3"))){//判断是否正在直播中（3.正在直播）
            ToastUtils.showShortToast(this,"课程未开始");
        }else {
            // The detail screen gets this course's id, liveType and code, plus the domain this
            // list was loaded from.
            intent = new Intent(this, VideoDetailAcitivity_New.class);
            intent.putExtra("source_type",1);
            intent.putExtra("source_id",course_new.id);
            intent.putExtra("source_live_type",course_new.liveType);
            intent.putExtra("from_code",course_new.fromCode);
            intent.putExtra("from_domain",fromDomain);
            startActivity(intent);
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so it binds to the main
     * Looper; loadData sends App.SUCCESS to it after each successful batch.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case App.SUCCESS:
                    // Attached once: setting it again would put the list back at its top.
                    if (list_view.getAdapter() == null) {
                        list_view.setAdapter(liveAdapter);
                    }
                    break;
            }
        }
    };
}
