/*
 * Shows the recently played courses for one origin domain as a list, and opens a course's detail
 * page on tap. onCreateView reads from_code and from_domain from the arguments, picks the cookie
 * store, builds the views, then calls loadData. loadData posts to the latest-video URL on a fresh
 * thread and parses the JSON array into the shared courses list. The response callback hides the
 * progress bar and shows an empty view with a button to the full video list when nothing was
 * parsed or the request failed. On success it asks the handler to re-bind MyAdapter, and
 * pull-to-refresh clears courses and runs the same load again.
 */
package com.android.zonekey.eclassroom.eclassroom.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.zonekey.eclassroom.eclassroom.App.App;
import com.android.zonekey.eclassroom.eclassroom.R;
import com.android.zonekey.eclassroom.eclassroom.bean.Course;
import com.android.zonekey.eclassroom.eclassroom.bean.GlobalParams;
import com.android.zonekey.eclassroom.eclassroom.bean.UrlMap;
import com.android.zonekey.eclassroom.eclassroom.ui.VideoActivity;
import com.android.zonekey.eclassroom.eclassroom.ui.VideoDetailAcitivity_New;
import com.android.zonekey.eclassroom.eclassroom.view.RefreshLoadLayout;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 最近播放
 */
public class LastestPlayFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private View view;
    private ListView mListView;
    private ProgressBar mProgressBar;
    private Button mEnterVideoBtn;//进入视频列表页
    private RefreshLoadLayout mRefreshLoadLayout;
    /**
     * Shared by the click listener, the response callback and MyAdapter; list positions index
     * straight into it.
     */
    private List<Course> courses;
    private MyAdapter mAdapter;
    private ViewStub mRecentEmptyStub;


    /**
     * Replaced by a new instance on every load.
     */
    private HttpUtils http;
    /**
     * Sent with every request; chosen once in onCreateView.
     */
    private CookieStore cookieStore;
    private Intent intent;
    /**
     * Latest-video endpoint for fromDomain, set once in onCreateView.
     */
    private String url;
    private App app;
    private UrlMap urlMap;
    /**
     * Passed on unchanged, together with fromDomain, to every activity this fragment starts.
     */
    private String fromCode;
    private String fromDomain;
    /**
     * Runs on the thread that created the fragment; message App.SUCCESS re-binds mAdapter so the
     * list redraws with the current contents of courses.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case App.SUCCESS:
                    mListView.setAdapter(mAdapter);
                    break;
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_lastest_play, null);

        app = (App) getActivity().getApplication();
        urlMap = new UrlMap();
        courses = new ArrayList<Course>();

//        自动登录，从app里面获取
//        手动登录，获取GlobalParams.cookieStore
        if (app.getDataCache().getBoolean("auto_login", false)) {
            cookieStore = app.getCookieStore();
        } else {
            cookieStore = GlobalParams.cookieStore;
        }

        fromCode = getArguments().getString("from_code");
        fromDomain = getArguments().getString("from_domain");
        // The domain is given to urlMap before latestvideourl is read, so url is taken after that
        // domain is set.
        urlMap.setUrl(fromDomain);
        url = urlMap.latestvideourl;
        // initView must run before loadData: the callbacks and the handler use mProgressBar,
        // mRecentEmptyStub, mRefreshLoadLayout, mListView and mAdapter, which it assigns.
        initView();
//初始化数据
        loadData();

        return view;
    }

    private void initView() {
        mRefreshLoadLayout = (RefreshLoadLayout) view.findViewById(R.id.refresh_load_layout);
        mListView = (ListView) view.findViewById(R.id.list_view);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        mRecentEmptyStub = (ViewStub) view.findViewById(R.id.recent_empty_stub);

        // The fragment itself handles pull-to-refresh through onRefresh.
        mRefreshLoadLayout.setOnRefreshListener(this);

        mAdapter = new MyAdapter(getActivity());
//关闭ListView的弹簧效果
        mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        //        点击Item，进入视频详情
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter shows courses in list order, so the tapped position maps directly to
                // an index in courses.
                Course course = courses.get(position);
                intent = new Intent(getActivity(), VideoDetailAcitivity_New.class);
                // The detail page gets source type 2, the course's resource id and status "1",
                // plus the origin code and domain.
                intent.putExtra("source_type", 2);
                intent.putExtra("source_id", course.resourceid);
                intent.putExtra("source_status", "1");
                intent.putExtra("from_code", fromCode);
                intent.putExtra("from_domain", fromDomain);
                startActivity(intent);
            }
        });
    }

    private void loadData() {
        // Each call starts its own thread and its own HttpUtils, so a refresh during a load runs
        // two requests at once.
        new Thread() {
            @Override
            public void run() {
                http = new HttpUtils();
                // Requests give up after five seconds.
                http.configTimeout(5000);
                http.configRequestThreadPoolSize(10);
                http.configResponseTextCharset("UTF-8");
                // Attaching the chosen cookie store sends the login session with the POST.
                http.configCookieStore(cookieStore);
                http.send(HttpRequest.HttpMethod.POST, url, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        mProgressBar.setVisibility(View.GONE);
                        // Hiding the stub also hides its inflated empty view, so an empty view
                        // left by an earlier load disappears when this one succeeds.
                        mRecentEmptyStub.setVisibility(View.GONE);
                        // A missing key or bad item aborts the loop, keeping the courses already
                        // added before it. The rows replace those of any earlier response, so a
                        // refresh while a load is in flight lists each course once.
                        try {
                            JSONArray jsonArray = new JSONArray(responseInfo.result);
                            courses.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                Course course = new Course();
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                course.name = jsonObject.getString("courseName");
                                course.teacher = jsonObject.getString("username");
                                course.flag = jsonObject.getString("flag");
                                course.date_str = jsonObject.getString("recordTime");//录制时间
                                int duration = jsonObject.getInt("duration");//总共时间
                                int playtime = jsonObject.getInt("playtime");//已播放时间
                                // Example: duration 3725 and playtime 100 give leaving 3625, which
                                // getView shows as 01:00:25; a playtime above duration makes it
                                // negative.
                                int leaving = duration - playtime;//剩余时间
                                course.leaving = leaving;
                                // The resource id comes from the "floder" key and is what a tap
                                // passes to the detail page.
                                course.resourceid = jsonObject.getString("floder");

                                courses.add(course);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // An empty array, or a failure before the first add, leaves no courses,
                        // and the empty view is shown instead.
                        if (courses.size() == 0) {
                            // Making the stub visible inflates it, which is what puts
                            // enter_video_btn into the view tree before the lookup below.
                            mRecentEmptyStub.setVisibility(View.VISIBLE);
                            mEnterVideoBtn = (Button) view.findViewById(R.id.enter_video_btn);
                            mEnterVideoBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.i("SSN", "last0 - fromCode = " + fromCode +
                                            "  localDomain = " + fromDomain);
                                    // Opens the full video list for the same origin, then finishes
                                    // the hosting activity.
                                    Intent intent = new Intent(getActivity(), VideoActivity.class);
                                    intent.putExtra("from_code", fromCode);
                                    intent.putExtra("from_domain", fromDomain);
                                    startActivity(intent);
                                    getActivity().finish();
                                }
                            });
                        }
                        mRefreshLoadLayout.setRefreshing(false);
                        // The adapter is re-bound through the handler rather than here; the
                        // SUCCESS message is sent only from this callback.
                        Message msg = new Message();
                        msg.what = App.SUCCESS;
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        // Failure sends no message to the handler, so the list keeps whatever
                        // courses holds, which is nothing after a refresh.
                        mProgressBar.setVisibility(View.GONE);
                        mRefreshLoadLayout.setRefreshing(false);
                        mRecentEmptyStub.setVisibility(View.VISIBLE);
                        // Same empty-view setup as an empty success, with the same button target.
                        mEnterVideoBtn = (Button) view.findViewById(R.id.enter_video_btn);
                        mEnterVideoBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
//                                    获取最近回放失败，点击进入视频列表
                                Intent intent = new Intent(getActivity(), VideoActivity.class);
                                intent.putExtra("from_code", fromCode);
                                intent.putExtra("from_domain", fromDomain);
                                Log.i("SSN", "last - fromCode = " + fromCode +
                                        "  localDomain = " + fromDomain);
                                startActivity(intent);
                                getActivity().finish();
                            }
                        });
                    }
                });
            }
        }.start();
    }

    @Override
    public void onRefresh() {
        // Empties the shared list before reloading so refreshed results are not appended to old
        // ones, and tells the list at once.
        courses.removeAll(courses);
        mAdapter.notifyDataSetChanged();
        loadData();
    }

    //自定义Listview的Adapter


    private class MyAdapter extends BaseAdapter {
        /**
         * MyAdapter holds no data of its own: count and rows are read from the fragment's courses
         * on every call, so changes appear once notifyDataSetChanged or setAdapter runs.
         */
        private Context context;

        private MyAdapter(Context context) {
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
            // The row id is just the position, not a course identifier.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when no recycled view is given; recycled rows carry their
            // ViewHolder in the tag, which saves the findViewById lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_user, null);
                holder.nameTv = (TextView) convertView.findViewById(R.id.name_tv);
                holder.teacherTv = (TextView) convertView.findViewById(R.id.teacher_tv);
                holder.lefttimeTv = (TextView) convertView.findViewById(R.id.left_time_tv);
                holder.createTv = (TextView) convertView.findViewById(R.id.tv_note_time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();

            }
            Course course = courses.get(position);
            holder.nameTv.setText(course.name);
            holder.teacherTv.setText(course.teacher);
            holder.createTv.setText(course.date_str);

            // flag "1" gets the PC icon; any other value, null included, gets the phone icon.
            if ("1".equals(course.flag)) {
                holder.lefttimeTv.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.user_pc), null, null, null);
            } else {
                holder.lefttimeTv.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.user_phone), null, null, null);
            }
            // Negative leaving means playtime exceeded duration and shows as watched; 0 to 59
            // seconds, 0 included, shows as under a minute.
            if (course.leaving < 0) {
                holder.lefttimeTv.setText("已看完");
            } else if (course.leaving < 60) {
                holder.lefttimeTv.setText("不足一分钟");
            } else {
                // Seconds are split into hours, minutes and seconds: 3725 gives 1, 2, 5 and shows
                // 剩余 01:02:05, while 125 has no hours and shows 剩余 02:05.
                int hour = course.leaving / 3600;
                int min = (course.leaving % 3600) / 60;
                int sec = course.leaving % 60;
                if (hour != 0) {
                    holder.lefttimeTv.setText("剩余 " + String.format("%02d:%02d:%02d", hour, min, sec));
                } else {
                    holder.lefttimeTv.setText("剩余 " + String.format("%02d:%02d", min, sec));
                }
            }

            return convertView;
        }

        class ViewHolder {
            TextView nameTv;
            TextView teacherTv;
            TextView lefttimeTv;
            TextView createTv;
        }
    }


}
