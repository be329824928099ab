/*
 * Shows a paged list of on-demand videos fetched from the server named by fromDomain, with
 * pull-to-refresh, load-more and search by name. Every fetch goes through loadData. Its URL query
 * carries code, page, pageSize and name, and each result item is appended to courseList, which
 * VideoAdapter renders. The page field is shared state: onRefresh and onSearch reset it to 1 and
 * clear the list, onLoad increments it, and loadData moves it back down when a later page comes
 * back failed or empty, so the next load asks for that page again. Tapping a row opens the detail
 * activity with that item's id, status and code.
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One object handles back clicks, row taps, refresh, load-more and search, and each callback
 * rebuilds the query from the same page, pageSize and param fields.
 */
public class VideoActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, RefreshLoadLayout.OnLoadListener, SearchView_New.SearchViewListener {

    private SearchView_New view_search;
    private TextView tv_title_back;
    private TextView tv_title;
    private RefreshLoadLayout refresh_load_layout;
    private ListView list_view;
    private ProgressBar progress_bar;
    private ViewStub stub_empty_or_error;

    /**
     * The default icon is shown while an image loads, for an empty URI and on failure; loaded
     * images are kept in memory.
     */
    private DisplayImageOptions mDisplayImage;

    private Intent intent;
    /**
     * A new HttpUtils is assigned on every loadData call.
     */
    private HttpUtils http;

    /**
     * This list grows across pages. Only onRefresh and onSearch empty it.
     */
    private List<Course_New> courseList;
    private VideoAdapter videoAdpter;

    /**
     * The page number of the most recent request.
     */
    private int page;
    private int pageSize;
    private String fromCode;
    private String fromDomain;
    /**
     * param is the name filter: empty for the full list, or the encoded search term after
     * onSearch. It is kept so that onLoad pages through the same search results.
     */
    private String params;
    private String param;

    private String videoListUrl;
    private UrlMap urlMap;


    /**
     * App.SUCCESS means loadData has finished appending to courseList and the list should redraw.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case App.SUCCESS:
                    videoAdpter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        urlMap = new UrlMap();
        mDisplayImage = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.icon_default).showImageForEmptyUri(R.drawable.icon_default).showImageOnFail(R.drawable.icon_default).cacheInMemory(true).build();
        fromCode = getIntent().getStringExtra("from_code");
        fromDomain = getIntent().getStringExtra("from_domain");
        // Pages are 1-based.
        page = 1;
        pageSize = 12;
        urlMap.setUrl(fromDomain);
        param = "";
        // With the starting values the query is "?code=" + fromCode + "&page=1&pageSize=12&name=",
        // with an empty name.
        params = "?code=" + fromCode + "&page=" + page + "&pageSize=" + pageSize + "&name=" + param;
        videoListUrl = urlMap.videoListUrl + params;
        courseList = new ArrayList<>();
        initView();
        // The first page loads as soon as the views and their listeners exist.
        loadData(videoListUrl);
    }

    private void initView() {

        tv_title_back = (TextView) findViewById(R.id.tv_title_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        view_search = (SearchView_New) findViewById(R.id.view_search);
        refresh_load_layout = (RefreshLoadLayout) findViewById(R.id.refresh_load_layout);
        list_view = (ListView) findViewById(R.id.list_view);
        progress_bar = (ProgressBar) findViewById(R.id.progress_bar);
        stub_empty_or_error = (ViewStub) findViewById(R.id.stub_empty_or_error);

        tv_title.setText("点播");
        list_view.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        list_view.setDivider(null);
        videoAdpter = new VideoAdapter();
        list_view.setAdapter(videoAdpter);

        view_search.setSearchViewListener(this);
        refresh_load_layout.setOnRefreshListener(this);
        refresh_load_layout.setOnLoadListener(this);
        list_view.setOnItemClickListener(this);

        tv_title_back.setOnClickListener(this);
    }

    private void loadData(final String url) {

        // The request is started from a new thread. The result arrives through the callback that
        // HttpUtils invokes, not as the thread's return value.
        new Thread() {
            public void run() {

                http = new HttpUtils();
                // Requests time out after 5000 ms.
                http.configTimeout(5000);
                http.configRequestThreadPoolSize(10);
                http.configResponseTextCharset("UTF-8");
                http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {

                        // Success and failure both start by hiding the progress bar and stopping
                        // the refresh and load-more indicators.
                        progress_bar.setVisibility(View.GONE);
                        refresh_load_layout.setRefreshing(false);
                        refresh_load_layout.setLoading(false);
                        try {
                            JSONObject object = new JSONObject(responseInfo.result);
                            // Only the string "1" counts as success; any other value takes the
                            // failure branch below.
                            if (object.getString("isSuccess").equals("1")) {

                                JSONArray data = object.getJSONArray("data");
                                // An empty first page shows the empty view. An empty later page
                                // steps page back; for example, an empty page 3 sets page to 2,
                                // courseList still holds 24 items (a multiple of 12), so the next
                                // onLoad asks for page 3 again.
                                if (data.length() == 0) {
                                    if (page == 1) {
                                        stub_empty_or_error.setVisibility(View.VISIBLE);
                                    } else {
                                        page--;
                                    }
                                } else {
                                    stub_empty_or_error.setVisibility(View.GONE);

                                    for (int i = 0; i < data.length(); i++) {
                                        JSONObject obj = data.getJSONObject(i);
                                        Course_New course = new Course_New();
                                        // optString returns "" for missing keys, so these fields
                                        // are never null. getString("code") below throws instead,
                                        // and the catch block then stops the loop, keeping any
                                        // items already added.
                                        course.id = obj.optString("floder");
                                        course.name = obj.optString("resourcename");
                                        course.creator = obj.optString("name");
                                        course.className = obj.optString("classname");
                                        course.status = obj.optString("subject");
                                        course.currentTime = obj.optString("timelength");
                                        course.commentNum = obj.optString("num");
                                        course.watchNum = obj.optString("watchwatchnum");
                                        if (!obj.optString("uploadPic").equals("")) {
                                            course.imgUrl = "http://" + fromDomain + obj.optString("uploadPic");
                                        } else {
                                            course.imgUrl = "";
                                        }
                                        course.fromCode = obj.getString("code");
                                        courseList.add(course);
                                    }
                                    videoAdpter.notifyDataSetChanged();
                                }
                                // The handler's SUCCESS case redraws the list again after the
                                // direct notify above.
                                Message msg = new Message();
                                msg.what = App.SUCCESS;
                                handler.sendMessage(msg);
                            } else {
                                // A server-side failure is handled like an empty page: page 1
                                // shows the empty view, and later pages step back so they can be
                                // requested again.
                                if (page == 1) {
                                    stub_empty_or_error.setVisibility(View.VISIBLE);
                                } else {
                                    page--;
                                }
                                ToastUtils.showShortToast(VideoActivity.this, "获取点播列表数据失败");
                            }
                        } catch (Exception e) {
                            // A parse error shows the empty/error view on any page and does not
                            // step page back.
                            stub_empty_or_error.setVisibility(View.VISIBLE);
                            ToastUtils.showShortToast(VideoActivity.this, "点播列表数据解析失败");
                        }

                    }

                    @Override
                    public void onFailure(HttpException e, String s) {

                        progress_bar.setVisibility(View.GONE);
                        refresh_load_layout.setRefreshing(false);
                        refresh_load_layout.setLoading(false);
                        // A network failure uses the same page rollback as the other failure
                        // cases.
                        if (page == 1) {
                            stub_empty_or_error.setVisibility(View.VISIBLE);
                        } else {
                            page--;
                        }
                        ToastUtils.showShortToast(VideoActivity.this, "网络请求失败");
                    }
                });
            }

        }.start();
    }

    @Override
    public void onRefresh() {

        // Removing the list from itself empties it; the list is told at once.
        courseList.removeAll(courseList);
        videoAdpter.notifyDataSetChanged();
        // Refresh also clears the search term, so it always reloads the unfiltered list from page
        // 1.
        page = 1;
        param = "";
        params = "?code=" + fromCode + "&page=" + page + "&pageSize=" + pageSize + "&name=" + param;
        videoListUrl = urlMap.videoListUrl + params;
        loadData(videoListUrl);
    }

    @Override
    public void onLoad() {

        // A size that is not a multiple of pageSize means the last page came back short, so there
        // is nothing more to load. For example, 24 items requests page 3, but 30 stops. An empty
        // list also passes this check and requests page 2.
        if (courseList.size() % pageSize != 0) {
            refresh_load_layout.setLoading(false);
        } else {
            // page is advanced before the request; loadData steps it back if that page fails or
            // comes back empty.
            page++;
            params = "?code=" + fromCode + "&page=" + page + "&pageSize=" + pageSize + "&name=" + param;
            videoListUrl = urlMap.videoListUrl + params;
            loadData(videoListUrl);
        }
    }

    @Override
    public void onSearch(String s) {

        progress_bar.setVisibility(View.VISIBLE);
        // Clears the list and redraws only when there are items to remove.
        if (courseList.size() > 0) {
            courseList.removeAll(courseList);
            videoAdpter.notifyDataSetChanged();
        }
        page = 1;
        // The term is URL-encoded once here and reused as it is by onLoad.
        param = Uri.encode(s);
        params = "?code=" + fromCode + "&page=" + page + "&pageSize=" + pageSize + "&name=" + param;
        videoListUrl = urlMap.videoListUrl + params;
        loadData(videoListUrl);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.tv_title_back:
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Rows map one-to-one to courseList, because the list view has no header rows.
        Course_New course = courseList.get(position);
        intent = new Intent(this, VideoDetailAcitivity_New.class);
        intent.putExtra("source_type", 2);
        intent.putExtra("source_id", course.id);
        intent.putExtra("source_status",course.status);
        // The detail screen gets the item's own code, while the domain is this activity's
        // fromDomain.
        intent.putExtra("from_code", course.fromCode);
        intent.putExtra("from_domain", fromDomain);
        startActivity(intent);
    }


    public class VideoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // An empty or null list shows no rows.
            return courseList == null ? 0 : courseList.size();
        }

        @Override
        public Object getItem(int position) {
            return courseList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position also serves as its id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when no recycled view is offered; its subviews are cached
            // in a ViewHolder stored as the view's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(VideoActivity.this).inflate(R.layout.item_video_list, null);
                holder.courseImg = (ImageView) convertView.findViewById(R.id.iv_course);
                holder.courseName = (TextView) convertView.findViewById(R.id.tv_course_name);
                holder.courseCreator = (TextView) convertView.findViewById(R.id.tv_course_creator);
                holder.courseStatus = (TextView) convertView.findViewById(R.id.tv_course_status);
                holder.courseComment = (TextView) convertView.findViewById(R.id.tv_course_comment);
                holder.courseWatch = (TextView) convertView.findViewById(R.id.tv_course_watch);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Course_New course = courseList.get(position);

            // Items with an empty imgUrl get the default icon set directly, without an image
            // request.
            if (!course.imgUrl.equals("") && course.imgUrl != null) {
                ImageLoader.getInstance().displayImage(course.imgUrl, holder.courseImg, mDisplayImage);
            } else {
                holder.courseImg.setImageResource(R.mipmap.icon_default);
            }

            holder.courseName.setText(course.name);
            // The creator and class name share one line, separated by two spaces.
            holder.courseCreator.setText(course.creator + "  " + course.className);
            if (course.status.equals("1")) {
                holder.courseStatus.setText("观看至 " + course.currentTime);
                holder.courseStatus.setTextColor(getResources().getColor(R.color.live_playing));
            } else {
                holder.courseStatus.setText("观看至 " + course.currentTime);
                holder.courseStatus.setTextColor(getResources().getColor(R.color.live_playing));
            }

            // Every field and visibility is set on each bind, because a recycled row still holds
            // the previous item's values.
            holder.courseComment.setVisibility(View.VISIBLE);
            holder.courseComment.setText(course.commentNum);
            holder.courseWatch.setVisibility(View.VISIBLE);
            holder.courseWatch.setText(course.watchNum);
            return convertView;
        }

        /**
         * Caches a row's subviews so that findViewById runs once, when the row is first inflated.
         */
        class ViewHolder {
            ImageView courseImg;
            TextView courseName;
            TextView courseCreator;
            TextView courseStatus;
            TextView courseComment;
            TextView courseWatch;

        }
    }

}
