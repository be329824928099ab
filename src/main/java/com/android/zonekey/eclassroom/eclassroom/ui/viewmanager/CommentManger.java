/*
 * Runs a comment panel for one video: it inflates layout_answer_comment, pages top-level comments
 * and their replies from a server into an expandable list, and posts new comments or replies. The
 * host calls the constructor, then setParams, initView and loadData in that order, because
 * loadData reads the list URL and touches the views. pageIndex and the comments list are shared by
 * load, refresh, load-more and post. Refresh and a successful post reset to page 1 and clear the
 * list, load-more advances the page, and a failed later page steps it back. Tapping a comment's
 * reply count stores its id as parentid, which the next post sends and then resets to 0.
 */
package com.android.zonekey.eclassroom.eclassroom.ui.viewmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.zonekey.eclassroom.eclassroom.App.App;
import com.android.zonekey.eclassroom.eclassroom.R;
import com.android.zonekey.eclassroom.eclassroom.bean.Comment;
import com.android.zonekey.eclassroom.eclassroom.bean.CommentBean;
import com.android.zonekey.eclassroom.eclassroom.bean.GlobalParams;
import com.android.zonekey.eclassroom.eclassroom.bean.OperationBean;
import com.android.zonekey.eclassroom.eclassroom.bean.UrlMap;
import com.android.zonekey.eclassroom.eclassroom.listener.EtextWatcher;
import com.android.zonekey.eclassroom.eclassroom.listener.VideoDetailListener;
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
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.CookieStore;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Acts as the send-button click handler and as both the refresh and load-more listener of its
 * RefreshLoadLayout, so every user action on the panel comes back to this one object.
 */
public class CommentManger implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, RefreshLoadLayout.OnLoadListener {
    private View contentview;
    private EditText mCommentEt;
    private ImageButton mVoiceIb;
    private Button mSendBtn;
    private RefreshLoadLayout mRefreshLoadLayout;
    private ExpandableListView mExpandableListView;
    private ProgressBar mProgressBar;
    private ViewStub mNoteCommentEmptyStub;
    /**
     * Endpoint for the paged comment list, supplied through setParams; posting goes to the
     * separate addcommenturl.
     */
    private String url;
    /**
     * Sent to the server as videoType + 1, both as typedata when listing and as type when posting.
     */
    private int videoType;
    private String videoId;
    private CookieStore cookieStore;
    /**
     * 1-based number of the last page requested; together with pageSize it decides in onLoad
     * whether another page may exist.
     */
    private int pageIndex;
    private int pageSize;
    private Context context;
    private VideoDetailListener detailListener;
    private App app;
    private UrlMap urlMap;
    private String addcommenturl;
    private String loginname;
    /**
     * Last non-blank trimmed input seen by the text watcher; it is not overwritten when the field
     * is emptied.
     */
    private String content;
    //评论集合
    private LinkedList<Comment> comments;
    /**
     * Reads the shared comments list directly, so every change to that list must be followed by
     * notifyDataSetChanged or by attaching the adapter again.
     */
    private MyExpandableListViewAdapter mAdapter;
    //回复所需要的pid
    private int parentid = 0;
    /**
     * Replaced by a freshly configured client on every load and every post.
     */
    private HttpUtils http;

    /**
     * The context is cast to AppCompatActivity to reach App and to VideoDetailListener for the
     * show/dismiss callbacks, so it must be both or a ClassCastException is thrown. When
     * auto_login is cached, the domain and login name come from the App data cache; otherwise they
     * come from GlobalParams.
     */
    public CommentManger(Context context) {
        this.context = context;
        // Inflated without a parent; the host attaches it through getContentview.
        contentview = View.inflate(context, R.layout.layout_answer_comment, null);
        app = (App) ((AppCompatActivity) context).getApplication();
        urlMap = new UrlMap();
        if (app.getDataCache().getBoolean("auto_login", false)) {
            urlMap.setUrl(app.getDataCache().getString("domain", null));
            addcommenturl = urlMap.addcommenturl;
            loginname = app.getDataCache().getString("loginname", null);
        } else {
            urlMap.setUrl(GlobalParams.domain);
            addcommenturl = urlMap.addcommenturl;
            loginname = GlobalParams.loginname;
        }
        detailListener = (VideoDetailListener) context;
        comments = new LinkedList<>();
        mAdapter = new MyExpandableListViewAdapter(context);
        //默认从第1页开始，每页10条数据
        pageIndex = 1;
        pageSize = 10;
    }

    /**
     * Must run before loadData or addComment, since both read url, cookieStore, videoType and
     * videoId from these fields.
     */
    public void setParams(String url, CookieStore cookieStore, int videoType, String videoId) {
        this.url = url;
        this.cookieStore = cookieStore;
        this.videoType = videoType;
        this.videoId = videoId;
    }

    public View getContentview() {
        return contentview;
    }

    /**
     * Looks up the child views and wires the listeners. It must run before loadData, whose
     * callbacks use the progress bar, the empty stub and the refresh layout.
     */
    public void initView() {
        mCommentEt = (EditText) contentview.findViewById(R.id.comment_et);
        mSendBtn = (Button) contentview.findViewById(R.id.send_btn);
        mVoiceIb = (ImageButton) contentview.findViewById(R.id.voice_ib);
        mRefreshLoadLayout = (RefreshLoadLayout) contentview.findViewById(R.id.refresh_load_layout);
        mExpandableListView = (ExpandableListView) contentview.findViewById(R.id.expandable_list_view);
        mProgressBar = (ProgressBar) contentview.findViewById(R.id.progress_bar);
        mNoteCommentEmptyStub = (ViewStub) contentview.findViewById(R.id.note_comment_empty_stub);
        // Focus is requested as soon as the views are bound, so the input is the focused view when
        // the panel appears.
        mCommentEt.requestFocus();
        mCommentEt.setFocusable(true);
        // Swaps the voice button for the send button while the trimmed text is non-empty. For
        // example, typing "  hi " shows send and stores "hi" in content, and clearing the field
        // brings the voice button back.
        mCommentEt.addTextChangedListener(new EtextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString().trim();
                if (TextUtils.isEmpty(text)) {
                    mVoiceIb.setVisibility(View.VISIBLE);
                    mSendBtn.setVisibility(View.GONE);
                } else {
                    mVoiceIb.setVisibility(View.GONE);
                    mSendBtn.setVisibility(View.VISIBLE);
                    content = text;
                }
                super.afterTextChanged(s);
            }
        });
        // Any touch on the input hides the empty-state stub; returning false still lets the
        // EditText handle the touch for focus and cursor.
        mCommentEt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mNoteCommentEmptyStub.setVisibility(View.GONE);
                return false;
            }
        });
        mSendBtn.setOnClickListener(this);
        // A null group indicator removes the default expand arrow from comment rows.
        mExpandableListView.setGroupIndicator(null);
        mExpandableListView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        mRefreshLoadLayout.setOnRefreshListener(this);
        mRefreshLoadLayout.setOnLoadListener(this);
    }

    /**
     * Posts makeParams for the current pageIndex to url and appends the parsed comments to the
     * shared list. The first page attaches the adapter through the handler, while later pages only
     * notify the adapter that is already attached.
     */
    public void loadData() {
        new Thread() {
            @Override
            public void run() {
                http = new HttpUtils();
                http.configTimeout(5000);
                http.configRequestThreadPoolSize(10);
                http.configResponseTextCharset("UTF-8");
                // The cookie store from setParams carries the host's session into the request.
                http.configCookieStore(cookieStore);
                http.send(HttpRequest.HttpMethod.POST,
                        url, makeParams(), new RequestCallBack<String>() {

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                //隐藏progressbar
                                mProgressBar.setVisibility(View.GONE);
                                Gson json = new Gson();
                                // The response must hold a data list of top-level comments, each
                                // with a nodes list of replies; every entry is copied field by
                                // field into a Comment.
                                CommentBean commentBean = json.fromJson(responseInfo.result, CommentBean.class);
                                for (int i = 0; i < commentBean.data.size(); i++) {
                                    CommentBean.Data data = commentBean.data.get(i);
                                    Comment comment = new Comment();
                                    comment.id = data.id;
                                    comment.resourceid = data.resourceid;
                                    comment.createuser = data.createuser;
                                    comment.createdate = data.createdate;
                                    comment.parentid = data.parentid;
                                    comment.content = data.content;
                                    comment.pictureURL = data.pictureURL;
                                    // Only the direct nodes of each top-level comment become its
                                    // children, so the list shows replies one level deep.
                                    for (int j = 0; j < data.nodes.size(); j++) {
                                        Comment reply = new Comment();
                                        reply.id = data.nodes.get(j).id;
                                        reply.resourceid = data.nodes.get(j).resourceid;
                                        reply.createuser = data.nodes.get(j).createuser;
                                        reply.createdate = data.nodes.get(j).createdate;
                                        reply.parentid = data.nodes.get(j).parentid;
                                        reply.content = data.nodes.get(j).content;
                                        reply.pictureURL = data.nodes.get(j).pictureURL;
                                        comment.nodes.add(reply);
                                    }
                                    comments.add(comment);
                                }
                                // The empty-state stub appears only when the list holds no
                                // comments at all, counting earlier pages.
                                if (comments.size() == 0) {
                                    mNoteCommentEmptyStub.setVisibility(View.VISIBLE);
                                }
                                // 隐藏刷新和加载
                                mRefreshLoadLayout.setRefreshing(false);
                                mRefreshLoadLayout.setLoading(false);
                                //加载更多时只刷新列表，第一页时重新设置adapter
                                if (pageIndex > 1) {
                                    mAdapter.notifyDataSetChanged();
                                } else {
                                    // Attaching goes through the handler so that setAdapter runs
                                    // on the looper of the thread that constructed this manager.
                                    Message msg = new Message();
                                    msg.what = App.SUCCESS;
                                    handler.sendMessage(msg);
                                }
                            }

                            @Override
                            public void onFailure(HttpException e, String s) {
                                //隐藏progressbar
                                mProgressBar.setVisibility(View.GONE);
                                // Any failed request shows the empty-state stub and ends both the
                                // refresh and the loading indicators.
                                mNoteCommentEmptyStub.setVisibility(View.VISIBLE);
                                // A failed later page is asked for again by the next load-more.
                                if (pageIndex > 1) {
                                    pageIndex--;
                                }
                                // 隐藏刷新和加载
                                mRefreshLoadLayout.setRefreshing(false);
                                mRefreshLoadLayout.setLoading(false);
                            }
                        });
            }
        }.start();
    }

    /**
     * Builds the JSON body {keywords:{typedata, resourceid}, page:{pageIndex, pageSize}}. For
     * videoType 0 and page 2 this gives typedata "1", pageIndex 2 and pageSize 10. An exception is
     * only printed, and the params are returned without the body if it was not set yet.
     */
    private RequestParams makeParams() {
        RequestParams params = new RequestParams("UTF-8");
        JSONObject jsonObject = new JSONObject();
        JSONObject keywords = new JSONObject();
        JSONObject page = new JSONObject();
        try {
            // Both branches send typedata as the string form of videoType + 1.
            if (videoType == 0) {
                keywords.put("typedata", videoType + 1 + "");
            } else {
                keywords.put("typedata", videoType + 1 + "");
            }
            keywords.put("resourceid", videoId);
            page.put("pageIndex", pageIndex);
            page.put("pageSize", pageSize);
            jsonObject.put("keywords", keywords);
            jsonObject.put("page", page);
            params.setBodyEntity(new StringEntity(jsonObject.toString(), "UTF-8"));

            params.setContentType("application/json");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * The host's busy indicator is shown only for non-blank input, while addComment runs on every
     * send tap; the send button itself is visible only while the input is non-blank.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_btn:
                //不为空时
                if (!TextUtils.isEmpty(mCommentEt.getText().toString().trim())) {
                    detailListener.show();
                }
                addComment();
                break;
        }
    }

    /**
     * Posts addCommentParams to addcommenturl. A response id of "1" counts as success: it clears
     * the input, resets to page 1, empties the list and reloads it, so the new comment appears.
     * Any other id, or a failed request, shows a failure toast, and the host indicator is
     * dismissed in both callbacks.
     */
    private void addComment() {
        new Thread() {
            @Override
            public void run() {
                http = new HttpUtils();
                http.configTimeout(5000);
                http.configRequestThreadPoolSize(10);
                http.configResponseTextCharset("UTF-8");
                http.configCookieStore(cookieStore);
                http.send(HttpRequest.HttpMethod.POST,
                        addcommenturl, addCommentParams(), new RequestCallBack<String>() {

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                detailListener.dismiss();
                                try {
                                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                                    if (null != jsonObject) {
                                        OperationBean bean = new OperationBean();
                                        // getString throws when id is missing; the catch below
                                        // only prints the exception, so no toast is shown in that
                                        // case.
                                        bean.id = jsonObject.getString("id");
                                        if ("1".equals(bean.id)) {
                                            mNoteCommentEmptyStub.setVisibility(View.GONE);
                                            mCommentEt.setText(null);
                                            pageIndex = 1;
                                            // Clearing the list and notifying the adapter before
                                            // reloading shows an empty list while page 1 is
                                            // fetched again.
                                            comments.removeAll(comments);
                                            mAdapter.notifyDataSetChanged();
                                            loadData();
                                        } else {
                                            Toast.makeText(context, "记录评论失败", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(HttpException e, String s) {
                                detailListener.dismiss();
                                Toast.makeText(context, "记录评论失败", Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        }.start();
    }

    /**
     * The body carries resourceid, content, parentid, type (videoType + 1) and createuser. For
     * example, replying to comment 42 with videoType 1 sends parentid 42 and type 2.
     */
    private RequestParams addCommentParams() {
        RequestParams params = new RequestParams("UTF-8");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("resourceid", videoId);
            jsonObject.put("content", content);
            jsonObject.put("parentid", parentid);
            jsonObject.put("type", videoType + 1);
            jsonObject.put("createuser", loginname);
            params.setBodyEntity(new StringEntity(jsonObject.toString(), "UTF-8"));

            params.setContentType("application/json");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reset after every build, so only the post that follows a reply tap goes out as a reply;
        // later posts are top-level comments with parentid 0.
        parentid = 0;
        return params;
    }

    @Override
    public void onLoad() {

        // Fewer comments than the pages asked for hold means the last page was not full, so
        // load-more just stops the loading indicator.
        if (comments.size() < pageIndex * pageSize) {
            //每页10条数据
            mRefreshLoadLayout.setLoading(false);
        } else {
            // For example, if page 1 returned 10 comments, 10 is not below 1*10, so page 2 is
            // requested; if page 2 then brings 4, 14 is below 20 and load-more stops.
            pageIndex++;
            loadData();
        }
    }

    /**
     * Pull-to-refresh restarts paging with page 1 and an empty list, so the reload takes the
     * first-page path and attaches the adapter again.
     */
    @Override
    public void onRefresh() {
        /**
         * 此处更新数据
         */
        pageIndex = 1;
        comments.removeAll(comments);
        mAdapter.notifyDataSetChanged();
        loadData();
    }

    /**
     * Message App.SUCCESS attaches the adapter. Any other code is ignored.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case App.SUCCESS:
                    mExpandableListView.setAdapter(mAdapter);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Groups are top-level comments and children are their replies, both read live from the outer
     * comments list; the ids are plain positions.
     */
    private class MyExpandableListViewAdapter extends BaseExpandableListAdapter {
        private Context mContext;
        //评论布局
        private LayoutInflater mCommentInflater;
        //回复布局
        private LayoutInflater mReplayInflater;

        public MyExpandableListViewAdapter(Context context) {
            mContext = context;
            mCommentInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mReplayInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getGroupCount() {
            return comments.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return comments.get(groupPosition).nodes.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return comments.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return comments.get(groupPosition).nodes.get(childPosition);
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
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Reuses convertView through its CommentHolder tag, then binds the avatar, name, content,
         * time and reply count; the reply-count view also works as the reply button.
         */
        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            CommentHolder holder;
            if (null == convertView) {
                convertView = mCommentInflater.inflate(R.layout.item_comment, null);
                holder = new CommentHolder();
                holder.mUserHeader = (CircleImageView) convertView.findViewById(R.id.comment_user_header_view);
                holder.mUserName = (TextView) convertView.findViewById(R.id.comment_user_name_tv);
                holder.mContent = (TextView) convertView.findViewById(R.id.comment_content_tv);
                holder.mTime = (TextView) convertView.findViewById(R.id.comment_time_tv);
                holder.mReply = (TextView) convertView.findViewById(R.id.comment_replay_tv);
                convertView.setTag(holder);
            } else {
                holder = (CommentHolder) convertView.getTag();
            }
            final Comment comment = comments.get(groupPosition);
            ImageLoader.getInstance().displayImage(comment.pictureURL, holder.mUserHeader);
            holder.mUserName.setText(comment.createuser);
            holder.mContent.setText(comment.content);
            holder.mTime.setText(comment.createdate);
            // The reply count is shown as text, with "0" when there are no replies.
            if (comment.nodes.size() > 0) {
                holder.mReply.setText(comment.nodes.size() + "");
            } else {
                holder.mReply.setText("0");
            }
            // A new listener is set on every bind, so it captures whichever comment currently sits
            // at this position.
            holder.mReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //回复时弹出输入法，需要延迟弹出
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        public void run() {
                            // The input method manager comes from the comment field's context, and
                            // the Timer task runs it off the main thread.
                            InputMethodManager inputManager = (InputMethodManager) mCommentEt.getContext().
                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
                            // one task per tap, so its thread ends here
                            timer.cancel();
                        }
                    }, 300);
                    //记录父节点id
                    parentid = comment.id;
                }
            });
            return convertView;
        }

        /**
         * Uses the same holder reuse as the group rows. A null or empty pictureURL falls back to
         * default_img; any other value is loaded by the shared ImageLoader.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ReplayHolder holder;
            if (null == convertView) {
                convertView = mReplayInflater.inflate(R.layout.item_replay, null);
                holder = new ReplayHolder();
                holder.userHeader = (CircleImageView) convertView.findViewById(R.id.replay_user_header_view);
                holder.userName = (TextView) convertView.findViewById(R.id.replay_user_name_tv);
                holder.content = (TextView) convertView.findViewById(R.id.replay_content_tv);
                holder.time = (TextView) convertView.findViewById(R.id.replay_time_tv);
                convertView.setTag(holder);
            } else {
                holder = (ReplayHolder) convertView.getTag();
            }
            Comment replay = comments.get(groupPosition).nodes.get(childPosition);
            if (null == replay.pictureURL) {
                holder.userHeader.setImageResource(R.mipmap.default_img);
            } else if (replay.pictureURL.equals("")) {
                holder.userHeader.setImageResource(R.mipmap.default_img);
            } else {
                ImageLoader.getInstance().displayImage(replay.pictureURL, holder.userHeader);
            }
            holder.userName.setText(replay.createuser);
            holder.content.setText(replay.content);
            holder.time.setText(replay.createdate);
            return convertView;
        }

        /**
         * Cached in the row's tag so that recycled comment rows skip the findViewById lookups.
         */
        class CommentHolder {
            CircleImageView mUserHeader;
            TextView mUserName, mContent, mTime, mReply;
        }

        /**
         * Caches the reply row's avatar, name, content and time views for recycled rows.
         */
        class ReplayHolder {
            CircleImageView userHeader;
            TextView userName, content, time;
        }
    }
}
