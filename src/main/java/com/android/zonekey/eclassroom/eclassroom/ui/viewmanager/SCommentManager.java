/*
 * Builds and drives a comment panel for one shared resource: it inflates a layout, fetches the
 * resource's comments and their replies from a server, shows them in a two-level expandable list,
 * and posts new comments, replies and deletions. Callers construct it, call setParams to fix the
 * login identity and request URLs, call initView to bind the widgets, and only then call loadData,
 * because the network callbacks touch those widgets and URLs. loadData rebuilds the shared
 * commentList and signals the handler, which attaches a fresh adapter that reads that list by
 * position. Add, reply and delete pass their input through fields (content, parentid, commentId)
 * that click handlers set and the request code reads; a successful add or delete reloads the whole
 * list.
 */
package com.android.zonekey.eclassroom.eclassroom.ui.viewmanager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.zonekey.eclassroom.eclassroom.App.App;
import com.android.zonekey.eclassroom.eclassroom.R;
import com.android.zonekey.eclassroom.eclassroom.bean.Comment;
import com.android.zonekey.eclassroom.eclassroom.bean.GlobalParams;
import com.android.zonekey.eclassroom.eclassroom.bean.UrlMap;
import com.android.zonekey.eclassroom.eclassroom.util.CommentUtils;
import com.android.zonekey.eclassroom.eclassroom.util.ToastUtils;
import com.android.zonekey.eclassroom.eclassroom.view.CircleImageView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the add icon; group and child rows get their own listeners inside
 * the adapter.
 */
public class SCommentManager implements View.OnClickListener {

    private ExpandableListView ex_list_view;
    private ImageView iv_add_comment;
    private ProgressBar progress_bar;

    private Context context;
    private App app;
    /**
     * Parent id sent with the next add request: 0 makes a top-level comment, a group's comment id
     * makes a reply to it. addParams resets it to 0 right after reading it.
     */
    private int parentid = 0;
    /**
     * Set by a delete icon's listener immediately before deleteComment, which reads it when its
     * thread runs.
     */
    private int commentId;//evaluate ID
    private CommentAdapter commentAdapter;
    private HttpUtils http;
    private View contentView;
    /**
     * Top-level comments in server order, each holding its replies in nodes. Adapter group and
     * child positions index straight into this list and into nodes.
     */
    private List<Comment> commentList;
    private ViewStub note_comment_empty_stub;

    private String loginName;//login User name
    private String userName;//login user nick name
    private String schoolCode;//login use school code
    private String schoolName;//login use school name
    /**
     * Set from the editor's result right before addComment builds the request body.
     */
    private String content;//evaluate content
    private String resourceId;
    private String fromCode;
    private String fromDomain;
    private CookieStore cookieStore;

    private String commentUrl;
    private String addCommentUrl;
    private String deleteCommentUrl;
    private UrlMap urlMap;
    /**
     * Query string appended to the list URL; built once in setParams.
     */
    private String params;

    /**
     * Inflates the panel with no parent view; it is shown only once a caller attaches the view
     * returned by getContent.
     */
    public SCommentManager(Context context) {
        this.context = context;
        contentView = View.inflate(context, R.layout.manager_scomment, null);
        commentList = new LinkedList<>();
    }

    public View getContent() {
        return contentView;
    }

    /**
     * set activity parameters
     * @param fromCode curCampus Code
     * @param resourceId curZy id
     */
    public void setParams(String fromCode, String fromDomain, String resourceId) {
        this.fromCode = fromCode;
        this.fromDomain = fromDomain;
        this.resourceId = resourceId;
        // The context must be an AppCompatActivity, otherwise this cast throws ClassCastException.
        app = (App) ((AppCompatActivity) context).getApplication();
        // With auto login on, identity and cookies come from the app's persisted data cache,
        // otherwise from the in-memory GlobalParams values; a key missing from the cache leaves
        // its field null.
        if (app.getDataCache().getBoolean("auto_login", false)) {
            loginName = app.getDataCache().getString("loginname", null);
            userName = app.getDataCache().getString("name", null);
            schoolCode = app.getDataCache().getString("schoolcode", null);
            schoolName = app.getDataCache().getString("schoolname", null);
            cookieStore = app.getCookieStore();
        } else {
            loginName = GlobalParams.loginname;
            userName = GlobalParams.name;
            schoolCode = GlobalParams.schoolCode;
            schoolName = GlobalParams.schoolName;
            cookieStore = GlobalParams.cookieStore;
        }

        urlMap = new UrlMap();
        urlMap.setUrl(fromDomain);
        // For resourceId "42" and fromCode "A1" this gives "?id=42&localCode=A1", which is then
        // appended to the list URL.
        params = "?id=" + resourceId + "&localCode=" + fromCode;
        commentUrl = urlMap.shareCommentUrl + params;
        // Add and delete URLs carry no query; their fields travel in the POST body.
        addCommentUrl = urlMap.shareAddCommentUrl;
        deleteCommentUrl = urlMap.shareDeleteCommentUrl;
    }

    public void initView() {
        ex_list_view = (ExpandableListView) contentView.findViewById(R.id.ex_list_view);
        progress_bar = (ProgressBar) contentView.findViewById(R.id.progress_bar);
        note_comment_empty_stub = (ViewStub) contentView.findViewById(R.id.note_comment_empty_stub);
        iv_add_comment = (ImageView) contentView.findViewById(R.id.iv_add_comment);
        // Null removes the default expand arrow from group rows.
        ex_list_view.setGroupIndicator(null);
        ex_list_view.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        iv_add_comment.setOnClickListener(this);
    }

    public void loadData() {
        // The request is started from a new thread; each call also replaces the shared http field
        // with a fresh client.
        new Thread() {
            public void run() {
                http = new HttpUtils();
                http.configTimeout(5000);
                http.configRequestThreadPoolSize(10);
                http.configResponseTextCharset("UTF-8");
                // Cache expiry 0 means a reload after an add or delete does not get an earlier
                // cached response for the same URL.
                http.configCurrentHttpCacheExpiry(0);
                http.send(HttpRequest.HttpMethod.GET, commentUrl, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        progress_bar.setVisibility(View.GONE);
                        if (commentList.size() != 0) {
                            // Empties the list so a reload replaces the previous comments instead
                            // of appending to them.
                            commentList.removeAll(commentList);
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            if (jsonObject != null) {
                                // Expects an object with a comments array; a missing key or wrong
                                // type throws JSONException and lands in the catch below.
                                JSONArray commentArray = jsonObject.getJSONArray("comments");
                                // An empty array shows the placeholder and leaves commentList
                                // empty, so the adapter built afterwards has no groups.
                                if (commentArray.length() == 0) {
                                    note_comment_empty_stub.setVisibility(View.VISIBLE);
                                } else {
                                    note_comment_empty_stub.setVisibility(View.GONE);
                                    for (int i = 0; i < commentArray.length(); i++) {
                                        JSONObject commentObject = commentArray.getJSONObject(i);
                                        Comment comment = new Comment();
                                        comment.id = commentObject.getInt("id");
                                        comment.resourceid = commentObject.getString("resourceid");
                                        comment.createuser = commentObject.getString("createuser");
                                        comment.content = commentObject.getString("content");
                                        comment.parentid = commentObject.getString("parentid");
                                        comment.createdate = commentObject.getString("createdate");
                                        comment.pictureURL = "http://" + fromDomain + commentObject.getString("pictureURL");

                                        // Each entry of nodes becomes one child row; the replies'
                                        // own nodes are not read, so the list never goes deeper
                                        // than two levels.
                                        JSONArray replayArray = commentObject.getJSONArray("nodes");
                                        for (int j = 0; j < replayArray.length(); j++) {
                                            JSONObject replayObject = replayArray.getJSONObject(j);
                                            Comment replay = new Comment();
                                            replay.id = replayObject.getInt("id");
                                            replay.resourceid = replayObject.getString("resourceid");
                                            replay.createuser = replayObject.getString("createuser");
                                            replay.content = replayObject.getString("content");
                                            replay.parentid = replayObject.getString("parentid");
                                            replay.createdate = replayObject.getString("createdate");
                                            replay.pictureURL = "http://" + fromDomain + replayObject.getString("pictureURL");
                                            comment.nodes.add(replay);
                                        }
                                        commentList.add(comment);
                                    }
                                }
                            } else {
                                note_comment_empty_stub.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            // Comments added to the list before the failing entry stay in it, so a
                            // partly bad response still shows its earlier comments.
                            e.printStackTrace();
                            note_comment_empty_stub.setVisibility(View.VISIBLE);
                        }

                        // Sent even after a parse error, so the adapter is rebuilt from whatever
                        // the list holds at this point.
                        Message msg = new Message();
                        msg.what = App.SUCCESS;
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        // No message is sent on failure, so an adapter from an earlier load stays
                        // attached.
                        progress_bar.setVisibility(View.GONE);
                        note_comment_empty_stub.setVisibility(View.VISIBLE);
                        ToastUtils.showShortToast(context, "获取评论列表失败");
                    }
                });
            }
        }.start();
    }

    /**
     * Each SUCCESS message attaches a new adapter over the refreshed commentList instead of
     * notifying the old one.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case App.SUCCESS:
                    commentAdapter = new CommentAdapter(context);
                    ex_list_view.setAdapter(commentAdapter);
                    break;
            }
        }
    };

    /**
     * Top-level comments are the groups and each comment's nodes are its children; every count and
     * lookup reads commentList live.
     */
    private class CommentAdapter extends BaseExpandableListAdapter {
        private LayoutInflater mCommentInflater;
        private LayoutInflater mReplayInflater;
        private Context mContext;

        public CommentAdapter(Context context) {
            mContext = context;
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
            // Ids are the row's position within its level, so the same child id repeats across
            // different groups.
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
            CommentHolder commentHolder;
            // Holder pattern: views are looked up once per inflated row and reused through the tag
            // when the list recycles the row.
            if (convertView == null) {
                convertView = mCommentInflater.inflate(R.layout.item_comment, null);
                commentHolder = new CommentHolder();
                commentHolder.mUserHeader = (CircleImageView) convertView.findViewById(R.id.comment_user_header_view);
                commentHolder.mUserName = (TextView) convertView.findViewById(R.id.comment_user_name_tv);
                commentHolder.mContent = (TextView) convertView.findViewById(R.id.comment_content_tv);
                commentHolder.mTime = (TextView) convertView.findViewById(R.id.comment_time_tv);
                commentHolder.mReply = (TextView) convertView.findViewById(R.id.comment_replay_tv);
                commentHolder.mScore1 = (ImageView) convertView.findViewById(R.id.iv_score1);
                commentHolder.mScore2 = (ImageView) convertView.findViewById(R.id.iv_score2);
                commentHolder.mScore3 = (ImageView) convertView.findViewById(R.id.iv_score3);
                commentHolder.mScore4 = (ImageView) convertView.findViewById(R.id.iv_score4);
                commentHolder.mScore5 = (ImageView) convertView.findViewById(R.id.iv_score5);
                commentHolder.mDeleteIv = (ImageView) convertView.findViewById(R.id.iv_delete);
                convertView.setTag(commentHolder);
            } else {
                commentHolder = (CommentHolder) convertView.getTag();
            }
            final Comment comment = commentList.get(groupPosition);
            // The avatar is loaded asynchronously into the possibly recycled header view.
            ImageLoader.getInstance().displayImage(comment.pictureURL, commentHolder.mUserHeader);
            commentHolder.mUserName.setText(comment.createuser);
            commentHolder.mContent.setText(comment.content);
            commentHolder.mTime.setText(comment.createdate);

            // The five score images are hidden on every bind, so no row ever shows them, recycled
            // or not.
            commentHolder.mScore1.setVisibility(View.GONE);
            commentHolder.mScore2.setVisibility(View.GONE);
            commentHolder.mScore3.setVisibility(View.GONE);
            commentHolder.mScore4.setVisibility(View.GONE);
            commentHolder.mScore5.setVisibility(View.GONE);
            // Shows the number of replies, "0" when the comment has none.
            if (comment.nodes.size() > 0) {
                commentHolder.mReply.setText(comment.nodes.size() + "");
            } else {
                commentHolder.mReply.setText("0");
            }
            // Listeners are set again on every bind so a recycled row acts on the comment it
            // currently shows.
            commentHolder.mReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // On commit the text is stored, the spinner shown and addComment called; the
                    // score passed back is ignored because addParams always sends 1.
                    CommentUtils.showCommentEdit((Activity) context, view, true, new CommentUtils.CommentResult() {
                        @Override
                        public void onResult(boolean isCommit, String commentContent, int score) {
                            if (isCommit) {
                                content = commentContent;
                                progress_bar.setVisibility(View.VISIBLE);
                                addComment();
                            }
                        }
                    });
                    // Marks the reply target; whenever the editor's result reaches addComment,
                    // addParams sends this id as parentid, making the post a reply. If the editor
                    // is closed without sending, it stays set until the add icon resets it.
                    parentid = comment.id;
                }
            });
            commentHolder.mDeleteIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletes with no confirmation step: the id is stored and the request is
                    // started at once.
                    commentId = comment.id;
                    deleteComment();
                }
            });

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ReplayHolder replayHolder;
            if (convertView == null) {
                convertView = mReplayInflater.inflate(R.layout.item_replay, null);
                replayHolder = new ReplayHolder();
                replayHolder.userHeader = (CircleImageView) convertView.findViewById(R.id.replay_user_header_view);
                replayHolder.userName = (TextView) convertView.findViewById(R.id.replay_user_name_tv);
                replayHolder.content = (TextView) convertView.findViewById(R.id.replay_content_tv);
                replayHolder.time = (TextView) convertView.findViewById(R.id.replay_time_tv);
                replayHolder.delete = (ImageView) convertView.findViewById(R.id.iv_replay_delete);
                convertView.setTag(replayHolder);
            } else {
                replayHolder = (ReplayHolder) convertView.getTag();
            }
            // Each reply is a Comment from its group's nodes, parsed the same way as a top-level
            // comment.
            final Comment replay = commentList.get(groupPosition).nodes.get(childPosition);


            // A null or empty picture URL falls back to the default image; after loadData the URL
            // always starts with the scheme prefix, so this branch covers replies built by other
            // means.
            if (replay.pictureURL != null && !replay.pictureURL.equals("")) {
                ImageLoader.getInstance().displayImage(replay.pictureURL, replayHolder.userHeader);
            } else {
                replayHolder.userHeader.setImageResource(R.mipmap.default_img);
            }
            replayHolder.userName.setText(replay.createuser);
            replayHolder.content.setText(replay.content);
            replayHolder.time.setText(replay.createdate);
            replayHolder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Replies are deleted through the same endpoint as top-level comments,
                    // identified only by their own id.
                    commentId = replay.id;
                    deleteComment();
                }
            });
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Row widgets of a top-level comment, cached in the row's tag.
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
            ImageView mDeleteIv;
        }

        /**
         * Row widgets of a reply, cached in the row's tag.
         */
        class ReplayHolder {
            CircleImageView userHeader;
            TextView userName;
            TextView content;
            TextView time;
            ImageView delete;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the add icon is registered with this listener in initView.
        switch (v.getId()) {
            case R.id.iv_add_comment:
                // a new comment is top-level, even after a reply editor was closed without sending
                parentid = 0;
                // Same editor as for replies, but with parentid now 0, so the result is posted as
                // a top-level comment.
                CommentUtils.showCommentEdit((Activity) context, v, true, new CommentUtils.CommentResult() {
                    @Override
                    public void onResult(boolean isCommit, String commentContent, int score) {
                        if (isCommit) {
                            content = commentContent;
                            progress_bar.setVisibility(View.VISIBLE);
                            addComment();
                        }
                    }
                });
                break;
        }
    }

    /**
     * Posts the current content and parentid with the body from addParams; it reuses and replaces
     * the shared http field like loadData does.
     */
    private void addComment() {
        http = new HttpUtils();
        http.configTimeout(5000);
        http.configRequestThreadPoolSize(10);
        http.configResponseTextCharset("UTF-8");
        http.send(HttpRequest.HttpMethod.POST, addCommentUrl, addParams(),
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        progress_bar.setVisibility(View.GONE);

                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            // The server reports success with an id of "0"; any other value shows
                            // the failure toast. A missing id throws and is only logged, with the
                            // spinner already hidden.
                            if (jsonObject.getString("id").equals("0")) {
                                note_comment_empty_stub.setVisibility(View.GONE);
                                // Reloads the whole list so the new comment appears with the data
                                // the server stored for it.
                                loadData();
                                Toast.makeText(context, "评论成功", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, "评论失败", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        progress_bar.setVisibility(View.GONE);
                        note_comment_empty_stub.setVisibility(View.VISIBLE);
                        ToastUtils.showShortToast(context, "访问网络失败");
                    }
                });
    }

    /**
     * Builds the POST body from the identity set in setParams plus content and parentid; the notes
     * beside each field mark which the server requires.
     */
    private RequestParams addParams() {
        RequestParams rParams = new RequestParams();
        rParams.addBodyParameter("localCode", fromCode);
        rParams.addBodyParameter("content", content);//评论内容
        rParams.addBodyParameter("resourceid", String.valueOf(resourceId));//资源id（非空）
        rParams.addBodyParameter("type", "6");//资源类型（非空）
        rParams.addBodyParameter("parentid", String.valueOf(parentid));//父节点 (非空)（回复时是被回复节点的id）
        // Always 1, whatever score the editor returned.
        rParams.addBodyParameter("score", "1");//评分
        rParams.addBodyParameter("createuser", loginName);//用户登录名（非空）
        rParams.addBodyParameter("code", schoolCode);//学校code（非空）
        rParams.addBodyParameter("school", schoolName);//学校名称（非空）
        rParams.addBodyParameter("createusername", userName);//昵称
        // a reply's parent only applies to this one request
        parentid = 0;

        return rParams;
    }

    /**
     * Sends the id held in commentId to the delete URL and, on success, reloads the list.
     */
    private void deleteComment() {
        new Thread() {
            public void run() {
                RequestParams deleteParams = new RequestParams();
                // commentId is read when the thread runs, not when the icon was tapped.
                deleteParams.addBodyParameter("id", String.valueOf(commentId));
                // A client of its own, so a reload or add started meanwhile cannot reconfigure it.
                HttpUtils http = new HttpUtils();
                http.configTimeout(5000);
                http.configRequestThreadPoolSize(10);
                http.configResponseTextCharset("UTF-8");
                // Attaches the cookie store chosen in setParams, so the delete request carries the
                // login session's cookies.
                http.configCookieStore(cookieStore);
                http.send(HttpRequest.HttpMethod.POST, deleteCommentUrl, deleteParams,
                        new RequestCallBack<String>() {

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                progress_bar.setVisibility(View.GONE);

                                try {
                                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                                    // Same convention as adding: an id of "0" means the server
                                    // deleted the comment.
                                    if (jsonObject.getString("id").equals("0")) {
                                        note_comment_empty_stub.setVisibility(View.GONE);
                                        // Reloads so the removed comment, and with a group its
                                        // replies, disappear from the list.
                                        loadData();
                                        Toast.makeText(context, "删除评论成功", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(context, "删除评论失败", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(HttpException e, String s) {
                                // The list and placeholder are left as they were; only the spinner
                                // is hidden and a toast shown.
                                progress_bar.setVisibility(View.GONE);
                                Toast.makeText(context, "访问网络失败", Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        }.start();
    }
}
