/*
 * Builds a comment panel for one resource. It inflates a layout, fetches a paged list of comments
 * with their replies and an overall star score as JSON POST requests, and shows them in an
 * expandable list whose groups are top-level comments and whose children are their replies.
 * Callers construct it with an AppCompatActivity, then call setParams, initView, loadData and
 * loadScoreData in that order, because the URL and widget fields stay null until those steps run.
 * The paging fields and the shared commentList are read by the request builder, the response
 * callbacks, the refresh and load-more listeners and the adapter. Comments and replies are both
 * posted through addComment, and a successful post reloads the list from page 1.
 */
package com.android.zonekey.eclassroom.eclassroom.ui.viewmanager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.zonekey.eclassroom.eclassroom.App.App;
import com.android.zonekey.eclassroom.eclassroom.R;
import com.android.zonekey.eclassroom.eclassroom.bean.Comment;
import com.android.zonekey.eclassroom.eclassroom.bean.CommentBean;
import com.android.zonekey.eclassroom.eclassroom.bean.GlobalParams;
import com.android.zonekey.eclassroom.eclassroom.bean.UrlMap;
import com.android.zonekey.eclassroom.eclassroom.util.CommentUtils;
import com.android.zonekey.eclassroom.eclassroom.util.ToastUtils;
import com.android.zonekey.eclassroom.eclassroom.view.CircleImageView;
import com.android.zonekey.eclassroom.eclassroom.view.RefreshLoadLayout;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;

import org.apache.http.client.CookieStore;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：评论的管理类
 */
public class CommentManager_New implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        RefreshLoadLayout.OnLoadListener{


    private String fromDomain;
    /**
     * Only handed to the HttpUtils used for posting, so the list and score requests are sent
     * without it.
     */
    private CookieStore cookieStore;
    /**
     * Sent as "resourceid" in the list and post bodies, and under a key chosen by sourceType and
     * sourceLiveType in the score body.
     */
    private String resourceId;
    private String typeData;
    private String localCode;
    private String loginName;
    private Context context;
    private View contentView;

    /**
     * Replaced by a new instance at the start of every request thread, so it only ever refers to
     * the most recent request's client.
     */
    private HttpUtils http;
    private App app;
    /**
     * These three URLs are null until setParams runs.
     */
    private String commentUrl;
    private String addCommentUrl;
    private String commentScoreUrl;
    private UrlMap urlMap;
    /**
     * One-based page of the latest list request. onLoad raises it before fetching, and a failed or
     * empty later page lowers it again so the next load-more asks for the same page.
     */
    private int pageIndex = 1;
    /**
     * Page length sent to the server; onLoad compares commentList's size with pageIndex * pageSize
     * to decide whether more pages may exist.
     */
    private int pageSize = 10;
    /**
     * Zero marks a top-level comment. It holds a comment id only between a reply being confirmed
     * and addParams building that request.
     */
    private int parentid = 0;
    private String schoolName;
    private String schoolCode;
    /**
     * content and star hold the last dialog result until addParams copies them into the post body.
     */
    private String content;
    private int star;
    /**
     * Equal to 1 for player preview; with sourceLiveType it picks the key scoreParams uses for
     * resourceId.
     */
    private int sourceType;
    private String sourceLiveType;

    /**
     * Header stars showing the overall score from loadScoreData.
     */
    private ImageView iv_score1,iv_score2,iv_score3,iv_score4,iv_score5;
    private TextView tv_count;
    private RefreshLoadLayout refresh_load_layout;
    private ExpandableListView ex_list_view;
    private ProgressBar progress_bar;
    private ViewStub stub_note_comment_empty;
    private ImageView iv_add_comment;//添加评论图片

    /**
     * The adapter reads commentList live, so every change to the list must be followed by
     * notifyDataSetChanged.
     */
    private ExAdapter exAdapter;
    private LinkedList<Comment> commentList;
    /**
     * Created without a Looper argument, so it is bound to the thread that constructs this
     * manager. Message App.SUCCESS attaches exAdapter to ex_list_view on that thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case App.SUCCESS:
                    ex_list_view.setAdapter(exAdapter);
                    break;
            }
        }
    };

    /**
     * Inflates the panel and reads the user's identity. The context is cast to AppCompatActivity
     * to reach the App instance, so any other Context type throws ClassCastException here.
     */
    public CommentManager_New(Context context){
        this.context = context;
        contentView = View.inflate(context,R.layout.manager_comment,null);

        app = (App) ((AppCompatActivity)context).getApplication();
        // With the "auto_login" flag set in the app's data cache, identity comes from that cache
        // (null for a missing key); otherwise it is read from GlobalParams' static fields as they
        // are at construction time.
        if(app.getDataCache().getBoolean("auto_login",false)){
            loginName = app.getDataCache().getString("loginname",null);
            schoolName = app.getDataCache().getString("schoolname",null);
            schoolCode = app.getDataCache().getString("schoolcode",null);
        }else {
            loginName = GlobalParams.loginname;
            schoolName = GlobalParams.schoolName;
            schoolCode = GlobalParams.schoolCode;
        }

        // The list and adapter are created up front so that the handler can attach the adapter
        // when the first page arrives and the listeners can notify it at any time.
        commentList = new LinkedList<>();
        exAdapter = new ExAdapter(context);
    }

    public View getContentView(){
        return contentView;
    }

    /**
     * 参数设置
     * @param fromDomain 域名（地址+端口号）
     * @param cookieStore 用户登录后得到的cookieStore（发表评论时使用）
     * @param resourceId 资源id（文件夹或资源id）
     * @param typeData 类型
     * @param localCode 区域Code
     * @param sourceType 用户预览某个资源的方式（=1表示是播放器预览，其他表示文件夹预览）
     * @param sourceLiveType 当sourceType=1时的资源类型（1课程，2直播，3手工，其他为作业）
     */
    public void setParams(String fromDomain, CookieStore cookieStore, String resourceId, String typeData, String localCode, int sourceType, String sourceLiveType){
        this.fromDomain = fromDomain;
        this.cookieStore = cookieStore;
        this.resourceId = resourceId;
        this.typeData = typeData;
        this.localCode = localCode;
        this.sourceType = sourceType;
        this.sourceLiveType = sourceLiveType;

        // All three endpoints are derived from fromDomain at once; this must run before loadData,
        // addComment or loadScoreData, which read these URLs.
        urlMap = new UrlMap();
        urlMap.setUrl(fromDomain);
        commentUrl = urlMap.commentUrl_New;
        addCommentUrl = urlMap.addCommentUrl_New;
        commentScoreUrl = urlMap.commentScoreUrl;
    }

    /**
     * 调用该方法之前需要先调用【setParams】方法设置相关参数
     *
     * 初始化控件
     */
    public void initView(){
        // Must run before loadData or loadScoreData, because their callbacks write to these widget
        // fields.
        iv_score1 = (ImageView) contentView.findViewById(R.id.iv_score1);
        iv_score2 = (ImageView) contentView.findViewById(R.id.iv_score2);
        iv_score3 = (ImageView) contentView.findViewById(R.id.iv_score3);
        iv_score4 = (ImageView) contentView.findViewById(R.id.iv_score4);
        iv_score5 = (ImageView) contentView.findViewById(R.id.iv_score5);
        tv_count = (TextView) contentView.findViewById(R.id.tv_count);
        refresh_load_layout = (RefreshLoadLayout) contentView.findViewById(R.id.refresh_load_layout);
        ex_list_view = (ExpandableListView) contentView.findViewById(R.id.ex_list_view);
        progress_bar = (ProgressBar) contentView.findViewById(R.id.progress_bar);
        stub_note_comment_empty = (ViewStub) contentView.findViewById(R.id.stub_note_comment_empty);
        iv_add_comment = (ImageView) contentView.findViewById(R.id.iv_add_comment);

        //去除默认的分组指示器
        ex_list_view.setGroupIndicator(null);
        // Over-scroll stays enabled so the list can be pulled even when it is short or empty.
        ex_list_view.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        // This object receives the pull-to-refresh (onRefresh) and load-more (onLoad) events and
        // the add-comment click.
        refresh_load_layout.setOnRefreshListener(this);
        refresh_load_layout.setOnLoadListener(this);
        iv_add_comment.setOnClickListener(this);
    }

    /**
     * 评论数据初始化
     */
    public void loadData(){
        // The request body is built from pageIndex when makeParams runs on the new thread, so
        // callers set pageIndex before calling. Results are appended to commentList, never
        // replacing it.
        new Thread(){
            @Override
            public void run() {
                http = new HttpUtils();
                http.configTimeout(5000);// 设置超时时间
                http.configRequestThreadPoolSize(10);//配置并发访问的默认线程池大小
                http.configResponseTextCharset("UTF-8");//设置文本字符集
                // The body is expected to be JSON matching CommentBean: a data list of top-level
                // comments, each with a nodes list of replies.
                http.send(HttpRequest.HttpMethod.POST, commentUrl,makeParams(), new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // Both the progress bar and the empty-state stub are hidden first; the
                        // stub is shown again below only if the list is still empty.
                        progress_bar.setVisibility(View.GONE);
                        stub_note_comment_empty.setVisibility(View.GONE);
                        Gson json = new Gson();
                        Log.i("SSN","评论结果 - " + responseInfo.result);
                        CommentBean commentBean = json.fromJson(responseInfo.result, CommentBean.class);
                        // Each entry is copied into a Comment and added to the end of commentList,
                        // so page 2 items follow page 1 items in server order.
                        for(int i=0;i<commentBean.data.size();i++){
                            CommentBean.Data data = commentBean.data.get(i);
                            Comment cm = new Comment();
                            cm.id = data.id;
                            cm.resourceid = data.resourceid;
                            cm.createuser = data.createuser;
                            cm.createdate = data.createdate;
                            cm.parentid = data.parentid;
                            cm.content = data.content;
                            cm.score = data.score;
                            cm.pictureURL =  "http://" + fromDomain + data.pictureURL;
                            // Replies are copied without a score, because only group rows show
                            // stars.
                            for (int j=0;j<data.nodes.size();j++){
                                Comment nt = new Comment();
                                nt.id = data.nodes.get(j).id;
                                nt.resourceid = data.nodes.get(j).resourceid;
                                nt.createuser = data.nodes.get(j).createuser;
                                nt.createdate = data.nodes.get(j).createdate;
                                nt.parentid = data.nodes.get(j).parentid;
                                nt.content = data.nodes.get(j).content;
                                nt.pictureURL =  "http://" + fromDomain + data.nodes.get(j).pictureURL;
                                cm.nodes.add(nt);
                            }
                            commentList.add(cm);
                        }
                        // This tests the whole accumulated list, not just the page that arrived.
                        // Page 1 with no comments shows the empty-state stub; on a later page
                        // pageIndex is stepped back by one.
                        if(commentList.size() == 0){
                            //判断暂无评论的布局是否显示
                            if(pageIndex == 1){
                                stub_note_comment_empty.setVisibility(View.VISIBLE);
                            }else {
                                pageIndex--;
                            }
                        }
                        // Both indicators are cleared whichever gesture started the request.
                        refresh_load_layout.setRefreshing(false);
                        refresh_load_layout.setLoading(false);
                        // Later pages only notify the adapter already attached. Page 1 (first
                        // load, refresh or after a post) goes through the handler, which calls
                        // setAdapter again on the thread that created this manager.
                        if(pageIndex > 1){
                            exAdapter.notifyDataSetChanged();
                        }else {
                            Message msg = new Message();
                            msg.what = App.SUCCESS;
                            handler.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        // On page 1 the empty-state stub is shown. On a later page the increment
                        // made by onLoad is undone: pageIndex 3 failing becomes 2, so the next
                        // load-more with 20 items asks for page 3 again.
                        progress_bar.setVisibility(View.GONE);
                        if(pageIndex == 1){
                            stub_note_comment_empty.setVisibility(View.VISIBLE);
                        }else {
                            pageIndex--;
                        }
                        refresh_load_layout.setRefreshing(false);
                        refresh_load_layout.setLoading(false);
                        ToastUtils.showShortToast(context,"访问网络失败");
                    }
                });
            }
        }.start();
    }


    /**
     * Builds {"keywords":{"resourceid","typedata"},"page":{"pageIndex","pageSize"},"localCode"} as
     * a UTF-8 JSON body. If anything throws, the stack trace is printed and the params are
     * returned without a body.
     */
    private RequestParams makeParams() {
        RequestParams params = new RequestParams();
        JSONObject object = new JSONObject();
        JSONObject keyworkObject = new JSONObject();
        JSONObject pageObject = new JSONObject();
        try {
            keyworkObject.put("resourceid", resourceId);
            keyworkObject.put("typedata", typeData);
            pageObject.put("pageIndex", pageIndex);
            pageObject.put("pageSize",pageSize);
            object.put("keywords", keyworkObject);
            object.put("page",pageObject);
            object.put("localCode", localCode);
            params.setBodyEntity(new StringEntity(object.toString(), "UTF-8"));
            params.setContentType("application/json");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }


    /**
     * Only the add-comment image is handled. The editor dialog is opened with false here, while
     * reply buttons pass true, and nothing is sent unless the dialog reports res as true.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_add_comment://发表评论
                CommentUtils.showCommentEdit((Activity) context, v,false, new CommentUtils.CommentResult() {
                    @Override
                    public void onResult(boolean res, String msg, int star) {
                        if(res){
                            content = msg;
                            // Qualified with the outer class because the callback parameter named
                            // star hides the field.
                            CommentManager_New.this.star = star;
                            progress_bar.setVisibility(View.VISIBLE);
                            addComment();
                        }
                    }
                });
                break;
        }
    }


    /**
     * Posts the values from content, star and parentid in a new thread. The cookie store from
     * setParams is attached so the request carries the login session's cookies.
     */
    private void addComment(){
        new Thread() {
            @Override
            public void run() {
                http = new HttpUtils();
                http.configTimeout(5000);
                http.configRequestThreadPoolSize(10);
                http.configResponseTextCharset("UTF-8");//设置文本字符集
                http.configCookieStore(cookieStore);
                http.send(HttpRequest.HttpMethod.POST, addCommentUrl,addParams(),
                        new RequestCallBack<String>() {
                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                progress_bar.setVisibility(View.GONE);
                                Log.i("SSN","评论1 - " + responseInfo.result);
                                // The response text is read as an integer, and a value above zero
                                // counts as a successful post.
                                if(Integer.parseInt(responseInfo.result) > 0){
                                    stub_note_comment_empty.setVisibility(View.GONE);
                                    ToastUtils.showShortToast(context,"评论成功");
                                    //重新加载评论列表
                                    pageIndex = 1;
                                    commentList.removeAll(commentList);
                                    // The adapter is told about the emptied list before reloading,
                                    // so it does not hold positions into items that are gone.
                                    exAdapter.notifyDataSetChanged();
                                    loadData();
                                }else {
                                    ToastUtils.showShortToast(context,"评论失败");
                                }

                            }

                            @Override
                            public void onFailure(HttpException e, String s) {
                                progress_bar.setVisibility(View.GONE);
                                ToastUtils.showShortToast(context,"访问网络失败");
                            }
                        });
            }
        }.start();
    }

    /**
     * Body fields: school, createusername, content, parentid, resourceid, type, score, code and
     * fromcode, sent as UTF-8 JSON; on an exception the stack trace is printed and the params are
     * returned without a body.
     */
    private RequestParams addParams() {
        RequestParams params = new RequestParams();
        JSONObject object = new JSONObject();
        try {
            object.put("school", schoolName);
            object.put("createusername", loginName);
            object.put("content", content);
            object.put("parentid",parentid);
            object.put("resourceid",resourceId);
            object.put("type",typeData);
            object.put("score",star);
            object.put("code",schoolCode);
            object.put("fromcode",localCode);
            params.setBodyEntity(new StringEntity(object.toString(), "UTF-8"));
            params.setContentType("application/json");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reset after every build, even after an exception, so the next post is top-level unless a
        // reply sets parentid again.
        parentid = 0;
        return params;
    }

    @Override
    public void onLoad() {
        // Only asks for the next page when every page asked for so far came back full (pageSize
        // each). A shorter list means the last page was reached and just stops the loading spinner.
        if(commentList.size() < pageIndex * pageSize){
            refresh_load_layout.setLoading(false);
        }else{
            // With pageSize 10 and pageIndex 2: 20 comments loaded means page 3 is requested,
            // while 17 means the last page was reached.
            pageIndex ++;
            loadData();
        }
    }

    @Override
    public void onRefresh() {
        // Uses the same reset as a successful post: back to page 1, empty list, notify, reload;
        // the page-1 path in loadData then re-attaches the adapter.
        pageIndex = 1;
        commentList.removeAll(commentList);
        exAdapter.notifyDataSetChanged();
        loadData();
    }


    /**
     * Maps commentList entries to groups and each entry's nodes to children, reading the outer
     * list directly on every call rather than keeping a copy.
     */
    private class ExAdapter extends BaseExpandableListAdapter {
        private Context mContext;
        private LayoutInflater mCommentInflater;
        private LayoutInflater mReplayInflater;

        public ExAdapter(Context pContext) {
            this.mContext = pContext;
            // Both inflaters come from the same system service; one inflates comment rows and the
            // other reply rows.
            mCommentInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mReplayInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getGroupCount() {
            return commentList.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return commentList.get(groupPosition).nodes.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return commentList.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return commentList.get(groupPosition).nodes.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Standard holder pattern: views are looked up once per new row and kept in its tag,
            // so recycled rows skip findViewById.
            CommentHolder holder = null;
            if (null == convertView) {
                convertView = mCommentInflater.inflate(R.layout.item_comment, null);
                holder = new CommentHolder();
                holder.mUserHeader = (CircleImageView) convertView.findViewById(R.id.comment_user_header_view);
                holder.mUserName = (TextView) convertView.findViewById(R.id.comment_user_name_tv);
                holder.mContent = (TextView) convertView.findViewById(R.id.comment_content_tv);
                holder.mTime = (TextView) convertView.findViewById(R.id.comment_time_tv);
                holder.mReply = (TextView) convertView.findViewById(R.id.comment_replay_tv);
                holder.mScore1 = (ImageView) convertView.findViewById(R.id.iv_score1);
                holder.mScore2 = (ImageView) convertView.findViewById(R.id.iv_score2);
                holder.mScore3 = (ImageView) convertView.findViewById(R.id.iv_score3);
                holder.mScore4 = (ImageView) convertView.findViewById(R.id.iv_score4);
                holder.mScore5 = (ImageView) convertView.findViewById(R.id.iv_score5);
                holder.mDelete = (ImageView) convertView.findViewById(R.id.iv_delete);
                convertView.setTag(holder);
            } else {
                holder = (CommentHolder) convertView.getTag();
            }
            final Comment comment = commentList.get(groupPosition);
            ImageLoader.getInstance().displayImage(comment.pictureURL, holder.mUserHeader);
            holder.mUserName.setText(comment.createuser);
            holder.mContent.setText(comment.content);
            holder.mTime.setText(comment.createdate);
            //显示评论的星星
            int startSize = Integer.parseInt(comment.score);
            if(startSize == 0){
                holder.mScore1.setImageResource(R.mipmap.score_no);
                holder.mScore2.setImageResource(R.mipmap.score_no);
                holder.mScore3.setImageResource(R.mipmap.score_no);
                holder.mScore4.setImageResource(R.mipmap.score_no);
                holder.mScore5.setImageResource(R.mipmap.score_no);
            }else if(startSize == 1){
                holder.mScore1.setImageResource(R.mipmap.score_yes);
                holder.mScore2.setImageResource(R.mipmap.score_no);
                holder.mScore3.setImageResource(R.mipmap.score_no);
                holder.mScore4.setImageResource(R.mipmap.score_no);
                holder.mScore5.setImageResource(R.mipmap.score_no);
            }else if(startSize == 2){
                holder.mScore1.setImageResource(R.mipmap.score_yes);
                holder.mScore2.setImageResource(R.mipmap.score_yes);
                holder.mScore3.setImageResource(R.mipmap.score_no);
                holder.mScore4.setImageResource(R.mipmap.score_no);
                holder.mScore5.setImageResource(R.mipmap.score_no);
            }else if(startSize == 3){
                holder.mScore1.setImageResource(R.mipmap.score_yes);
                holder.mScore2.setImageResource(R.mipmap.score_yes);
                holder.mScore3.setImageResource(R.mipmap.score_yes);
                holder.mScore4.setImageResource(R.mipmap.score_no);
                holder.mScore5.setImageResource(R.mipmap.score_no);
            }else if(startSize == 4){
                holder.mScore1.setImageResource(R.mipmap.score_yes);
                holder.mScore2.setImageResource(R.mipmap.score_yes);
                holder.mScore3.setImageResource(R.mipmap.score_yes);
                holder.mScore4.setImageResource(R.mipmap.score_yes);
                holder.mScore5.setImageResource(R.mipmap.score_no);
            }else if(startSize == 5){
                holder.mScore1.setImageResource(R.mipmap.score_yes);
                holder.mScore2.setImageResource(R.mipmap.score_yes);
                holder.mScore3.setImageResource(R.mipmap.score_yes);
                holder.mScore4.setImageResource(R.mipmap.score_yes);
                holder.mScore5.setImageResource(R.mipmap.score_yes);
            }

            // Shows the number of replies, "0" when there are none.
            if (comment.nodes.size()>0) {
                holder.mReply.setText(comment.nodes.size() + "");
            }else {
                holder.mReply.setText("0");
            }
            // A new listener is set on every bind and captures this row's comment, so a recycled
            // row always replies to the comment it currently shows.
            holder.mReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommentUtils.showCommentEdit((Activity) context, v, true,
                            new CommentUtils.CommentResult() {
                                @Override
                                public void onResult(boolean res, String msg, int star) {
                                    if(res){
                                        content = msg;
                                        // Set only when the reply is sent, so closing the dialog
                                        // leaves the next comment top-level.
                                        parentid = comment.id;
                                        // Replies are sent with a star value of 0.
                                        CommentManager_New.this.star = 0;
                                        progress_bar.setVisibility(View.VISIBLE);
                                        addComment();
                                    }
                                }
                            });
                }
            });
            // The delete icon is hidden on every comment row.
            holder.mDelete.setVisibility(View.GONE);
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Same holder pattern as group rows, using the reply row layout.
            ReplayHolder holder = null;
            if (null == convertView) {
                convertView = mReplayInflater.inflate(R.layout.item_replay, null);
                holder = new ReplayHolder();
                holder.userHeader = (CircleImageView) convertView.findViewById(R.id.replay_user_header_view);
                holder.userName = (TextView) convertView.findViewById(R.id.replay_user_name_tv);
                holder.content = (TextView) convertView.findViewById(R.id.replay_content_tv);
                holder.time = (TextView) convertView.findViewById(R.id.replay_time_tv);
                holder.delete = (ImageView) convertView.findViewById(R.id.iv_replay_delete);
                convertView.setTag(holder);
            } else {
                holder = (ReplayHolder) convertView.getTag();
            }
            final Comment reply = commentList.get(groupPosition).nodes.get(childPosition);
            // A null or empty avatar URL shows the bundled default image instead of asking the
            // image loader.
            if(reply.pictureURL != null && !reply.pictureURL.equals("")){
                ImageLoader.getInstance().displayImage(reply.pictureURL, holder.userHeader);
            }else {
                holder.userHeader.setImageResource(R.mipmap.default_img);
            }
            holder.userName.setText(reply.createuser);
            holder.content.setText(reply.content);
            holder.time.setText(reply.createdate);
            // The delete icon is hidden on every reply row.
            holder.delete.setVisibility(View.GONE);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Returning true lets reply rows take clicks and selection.
            return true;
        }


        /**
         * Holds the views of one comment row so binding does not look them up again.
         */
        class CommentHolder {
            CircleImageView mUserHeader;
            TextView mUserName;
            TextView mContent;
            TextView mTime;
            TextView mReply;
            ImageView mScore1;
            ImageView mScore2;
            ImageView mScore3;
            ImageView mScore4;
            ImageView mScore5;
            ImageView mDelete;
        }

        /**
         * Holds the views of one reply row.
         */
        class ReplayHolder {
            CircleImageView userHeader;
            TextView userName;
            TextView content;
            TextView time;
            ImageView delete;
        }
    }

    /**
     * 加载评分数据
     */
    public void loadScoreData(){
        // Fetches the overall rating in a new thread and shows "sumperson" with a "人" suffix in
        // tv_count and "totalscore" as header stars.
        new Thread(){
            @Override
            public void run() {
                http = new HttpUtils();
                http.configTimeout(5000);// 设置超时时间
                http.configRequestThreadPoolSize(10);//配置并发访问的默认线程池大小
                http.configResponseTextCharset("UTF-8");//设置文本字符集
                http.send(HttpRequest.HttpMethod.POST, commentScoreUrl, scoreParams(),new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject obj = new JSONObject(responseInfo.result);
                            String sumperson = obj.getString("sumperson");
                            // totalscore arrives as a JSON string and is parsed to int; for
                            // example "4" fills the first four header stars, and each value from 0
                            // to 5 is handled the same way.
                            int score = Integer.parseInt(obj.getString("totalscore"));
                            tv_count.setText(sumperson + "人");
                            if(score == 0){
                                iv_score1.setImageResource(R.mipmap.score_no);
                                iv_score2.setImageResource(R.mipmap.score_no);
                                iv_score3.setImageResource(R.mipmap.score_no);
                                iv_score4.setImageResource(R.mipmap.score_no);
                                iv_score5.setImageResource(R.mipmap.score_no);
                            }else if(score == 1){
                                iv_score1.setImageResource(R.mipmap.score_yes);
                                iv_score2.setImageResource(R.mipmap.score_no);
                                iv_score3.setImageResource(R.mipmap.score_no);
                                iv_score4.setImageResource(R.mipmap.score_no);
                                iv_score5.setImageResource(R.mipmap.score_no);
                            }else if(score == 2){
                                iv_score1.setImageResource(R.mipmap.score_yes);
                                iv_score2.setImageResource(R.mipmap.score_yes);
                                iv_score3.setImageResource(R.mipmap.score_no);
                                iv_score4.setImageResource(R.mipmap.score_no);
                                iv_score5.setImageResource(R.mipmap.score_no);
                            }else if(score == 3){
                                iv_score1.setImageResource(R.mipmap.score_yes);
                                iv_score2.setImageResource(R.mipmap.score_yes);
                                iv_score3.setImageResource(R.mipmap.score_yes);
                                iv_score4.setImageResource(R.mipmap.score_no);
                                iv_score5.setImageResource(R.mipmap.score_no);
                            }else if(score == 4){
                                iv_score1.setImageResource(R.mipmap.score_yes);
                                iv_score2.setImageResource(R.mipmap.score_yes);
                                iv_score3.setImageResource(R.mipmap.score_yes);
                                iv_score4.setImageResource(R.mipmap.score_yes);
                                iv_score5.setImageResource(R.mipmap.score_no);
                            }else if(score == 5){
                                iv_score1.setImageResource(R.mipmap.score_yes);
                                iv_score2.setImageResource(R.mipmap.score_yes);
                                iv_score3.setImageResource(R.mipmap.score_yes);
                                iv_score4.setImageResource(R.mipmap.score_yes);
                                iv_score5.setImageResource(R.mipmap.score_yes);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        // Failure only shows a toast; the count and stars keep their previous
                        // state.
                        ToastUtils.showShortToast(context,"访问网络失败");
                    }
                });
            }
        }.start();
    }


    /**
     * The key holding resourceId depends on how the resource is previewed. For example, sourceType
     * 1 with sourceLiveType "2" and resourceId "abc" gives {"type":typeData,"liveid":"abc"}, while
     * any sourceType other than 1 puts the id under "floder".
     */
    private RequestParams scoreParams() {
        RequestParams params = new RequestParams();
        JSONObject object = new JSONObject();
        try {
            object.put("type",typeData);

            if(sourceType == 1){
                // With sourceType 1, sourceLiveType must be non-null because equals is called on
                // it; "1", "2" and "3" pick curriculumid, liveid and manualid, and any other value
                // picks workid.
                if(sourceLiveType.equals("1")){
                    object.put("curriculumid",resourceId);
                }else if(sourceLiveType.equals("2")){
                    object.put("liveid",resourceId);
                }else if(sourceLiveType.equals("3")){
                    object.put("manualid",resourceId);
                }else {
                    object.put("workid",resourceId);
                }
            }else {
                object.put("floder",resourceId);
            }
            params.setBodyEntity(new StringEntity(object.toString(), "UTF-8"));
            params.setContentType("application/json");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;

    }
}
