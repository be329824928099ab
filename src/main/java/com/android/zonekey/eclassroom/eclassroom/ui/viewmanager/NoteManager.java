/*
 * Shows a video's note panel: it inflates a layout, fetches the user's notes for the video from a
 * server page by page, lists them, and posts new notes stamped with the current playback position.
 * The context must be an AppCompatActivity whose application is App and which implements
 * VideoDetailListener. Callers run the constructor, then setParams and initView, then loadData.
 * The notes list, pageIndex, content and currentPos are shared between the JSON request builders
 * and the HTTP callbacks. After a note is added successfully, the list is cleared and page 1 is
 * loaded again.
 */
package com.android.zonekey.eclassroom.eclassroom.ui.viewmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.zonekey.eclassroom.eclassroom.App.App;
import com.android.zonekey.eclassroom.eclassroom.R;
import com.android.zonekey.eclassroom.eclassroom.bean.GlobalParams;
import com.android.zonekey.eclassroom.eclassroom.bean.Note;
import com.android.zonekey.eclassroom.eclassroom.bean.OperationBean;
import com.android.zonekey.eclassroom.eclassroom.bean.UrlMap;
import com.android.zonekey.eclassroom.eclassroom.listener.EtextWatcher;
import com.android.zonekey.eclassroom.eclassroom.listener.VideoDetailListener;
import com.android.zonekey.eclassroom.eclassroom.view.RefreshLoadLayout;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.LinkedList;

import org.apache.http.client.CookieStore;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频笔记管理器
 */
public class NoteManager  implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, RefreshLoadLayout.OnLoadListener {

    /**
     * 上下文
     */
    private Context context;
    /**
     * 视图
     */
    private View contentview;

    /** 控件 */
    private EditText mNoteEt;   // 输入控件
    /**
     * Visible only while the trimmed input is non-empty; otherwise mVoiceIb takes its place.
     */
    private Button mSendBtn;    // 完成按钮   提交笔记
    private ImageButton mVoiceIb;   // 语音按钮
    private RefreshLoadLayout mRefreshLoadLayout;   // 上拉、下拉容器
    private ListView mListView; // 添加笔记列表
    private ProgressBar mProgressBar;   // 圆形进度条
    /** 空布局 */
    private ViewStub mNoteCommentEmptyStub;

    /**
     * Taken from the activity in the constructor; its data cache supplies the saved domain and
     * login name when auto login is on.
     */
    private App app;

    /**
     * 当前播放位置
     */
    private String currentPos;
    /**
     * url
     */
    private String url;
    /**
     * cookiestore
     */
    private CookieStore cookieStore;
    /**
     * Each loadData and addNote call replaces this with a new instance configured with
     * cookieStore.
     */
    private HttpUtils http;
    /**
     * 分页页码和每页条数
     */
    private int pageIndex;
    /**
     * pageIndex starts at 1 and is sent with pageSize in makeParams; onLoad also compares the list
     * size with pageSize to decide whether to ask for another page.
     */
    private int pageSize;
    /** 适配器 */
    private MyAdapter mAdapter;

    /**
     * 传递过来的视频ID
     */
    private String videoId;
    /**
     * 传递过来的视频类型
     */
    private int videoType;

    /**
     * The context cast to this type; show() is called before a note is sent and dismiss() in both
     * add callbacks.
     */
    private VideoDetailListener detailListener;

    /** 添加笔记的地址 */
    private String addnoteurl;
    /** 登陆名称 */
    private String userid;
    /** 域名 */
    private UrlMap urlMap;

    /**
     * Accumulates notes across pages and backs MyAdapter; onRefresh and a successful add empty it.
     */
    private LinkedList<Note> notes;
    /**
     * Set by the text watcher only when the trimmed text is non-empty; addNoteParams sends this
     * value as the note body.
     */
    private String content;

    /**
     * 构造方法
     * @param context
     */
    public NoteManager(Context context) {
        this.context = context;
        contentview = View.inflate(context, R.layout.layout_answer_note, null);
        // Both casts throw ClassCastException unless the context is an AppCompatActivity whose
        // application is App.
        app = (App) ((AppCompatActivity)context).getApplication();
       urlMap = new UrlMap();
        // Picks the source of the domain and user id: the cached values when auto_login is true,
        // else GlobalParams. addnoteurl is read only after setUrl in both branches.
        if(app.getDataCache().getBoolean("auto_login", false))
         {
             urlMap.setUrl(app.getDataCache().getString("domain", null));
             addnoteurl = urlMap.addnoteurl;
             userid = app.getDataCache().getString("loginname", null);
         }
        else
         {
            urlMap.setUrl(GlobalParams.domain);
            addnoteurl = urlMap.addnoteurl;
            userid = GlobalParams.loginname;
        }


        // The context must also implement VideoDetailListener.
        detailListener = (VideoDetailListener) context;
        notes = new LinkedList<>();
        mAdapter = new MyAdapter();
        pageIndex = 1;
        pageSize = 10;
    }

    /**
     * 设置当前的播放位置
     * @param currentPos
     */
    public void setCurrentPos(String currentPos) {
        // Sent as videotime by addNoteParams, so set it before the send button is pressed.
        this.currentPos = currentPos;
    }

    public View getContentview() {
        return contentview;
    }

    /**
     * 获取外部传递的参数
     * @param url
     * @param cookieStore
     * @param videoType
     * @param videoId
     */
    public void setParams(String url, CookieStore cookieStore, int videoType, String videoId) {
        // url is the list endpoint used by loadData, and cookieStore is given to both requests.
        // videoType 0 sends videoId as curriculumid; any other value sends it as floder.
        this.url = url;
        this.cookieStore = cookieStore;
        this.videoType = videoType;
        this.videoId = videoId;
    }

    /**
     * 初始化控件
     */
    public void initView() {
        // Run this before loadData or any click, because the callbacks touch these views.
        mNoteEt = (EditText) contentview.findViewById(R.id.note_et);
        mSendBtn = (Button) contentview.findViewById(R.id.send_btn);
        mVoiceIb = (ImageButton) contentview.findViewById(R.id.voice_ib);
        mRefreshLoadLayout = (RefreshLoadLayout) contentview.findViewById(R.id.refresh_load_layout);
        mListView = (ListView) contentview.findViewById(R.id.list_view);
        mProgressBar = (ProgressBar) contentview.findViewById(R.id.progress_bar);
        mNoteCommentEmptyStub = (ViewStub) contentview.findViewById(R.id.note_comment_empty_stub);

        // 请求焦点
        mNoteEt.requestFocus();
        mNoteEt.setFocusable(true);

        // 给输入框设置监听
        mNoteEt.addTextChangedListener(new EtextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // 输入之后文本的显示，可以通过s来获取
                String text = s.toString().trim();

                // Once the text is empty after trimming, the voice button returns and the send
                // button hides.
                if(TextUtils.isEmpty(text)) {
                    mVoiceIb.setVisibility(View.VISIBLE);
                    mSendBtn.setVisibility(View.GONE);
                } else {
                    mVoiceIb.setVisibility(View.GONE);
                    mSendBtn.setVisibility(View.VISIBLE);
                    content = text;
                }
            }
        });

        mNoteEt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the empty placeholder on any touch; returning false lets the EditText
                // still handle the touch for focus and the cursor.
                mNoteCommentEmptyStub.setVisibility(View.GONE);
                return false;
            }
        });

        mSendBtn.setOnClickListener(this);
        mListView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);

        // 设置刷新事件
        mRefreshLoadLayout.setOnRefreshListener(this);
        // 设置加载事件
        mRefreshLoadLayout.setOnLoadListener(this);
    }

    /**
     * 加载数据
     */
    public void loadData() {
        // Fetches page pageIndex and appends its notes to the list, so callers set pageIndex
        // before calling.
        new Thread() {
            public void run() {
                http = new HttpUtils();
                // Times out after 5000 ms.
                http.configTimeout(5000);
                // 设置支持线程池
                 http.configRequestThreadPoolSize(10);
                // 设置数据的编码格式
                 http.configResponseTextCharset("UTF-8");
                // 在初次请求到服务器后，保存Cookie
                 http.configCookieStore(cookieStore);
                // 请求服务器获取数据
                 http.send(HttpRequest.HttpMethod.POST, url, makeParams(), new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            mProgressBar.setVisibility(View.GONE);
                            try {
                                // Expects {"data":[...]} where each item has id, content,
                                // videotime, userid and resourceid. A missing key throws and skips
                                // the steps below; items parsed before it stay in the list.
                                JSONArray jsonArray = new JSONObject(responseInfo.result).getJSONArray("data");
                                JSONObject jsonObject;
                                Note note;
                                for(int i = 0; i < jsonArray.length(); i++) {
                                    jsonObject = jsonArray.getJSONObject(i);
                                    note = new Note();
                                    note.id = jsonObject.getInt("id");
                                    note.content = jsonObject.getString("content");
                                    note.videotime = jsonObject.getString("videotime");
                                    note.userid = jsonObject.getString("userid");
                                    note.resourceid = jsonObject.getString("resourceid");
                                    notes.add(note);
                                }

                                // The placeholder appears only when the list is still empty after
                                // this page is appended.
                                if(notes.size() == 0) {
                                    mNoteCommentEmptyStub.setVisibility(View.VISIBLE);
                                }

                                mRefreshLoadLayout.setRefreshing(false);
                                mRefreshLoadLayout.setLoading(false);

                                // Page 1 posts App.SUCCESS so the handler attaches the adapter;
                                // later pages only refresh the adapter already attached. Example:
                                // a refresh sets pageIndex to 1, so setAdapter runs; onLoad raises
                                // it to 2, so only notifyDataSetChanged runs.
                                if(pageIndex > 1) {
                                    mAdapter.notifyDataSetChanged();
                                } else {
                                    Message msg = new Message();
                                    msg.what = App.SUCCESS;
                                    handler.sendMessage(msg);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onFailure(HttpException e, String s) {
                            mProgressBar.setVisibility(View.GONE);
                            // As on success, the placeholder shows only when no notes are listed.
                            if(notes.size() == 0) {
                                mNoteCommentEmptyStub.setVisibility(View.VISIBLE);
                            }
                            // A failed later page is asked for again by the next load.
                            if(pageIndex > 1) {
                                // Example: onLoad raised pageIndex from 2 to 3, and the failure
                                // returns it to 2, so the next onLoad asks for page 3 again.
                                pageIndex--;
                            }
                            mRefreshLoadLayout.setRefreshing(false);
                            mRefreshLoadLayout.setLoading(false);
                        }
                });
            }
        }.start();
    }

    /**
     * 接受消息
     */
    private Handler handler = new Handler() {
        // Bound to the looper of the thread that built this manager, and acts only on App.SUCCESS.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case App.SUCCESS:
                    mListView.setAdapter(mAdapter);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 组装数据
     * @return
     */
    private RequestParams makeParams() {
        // Builds a JSON body {"keywords":{...},"page":{"pageIndex":n,"pageSize":10}} and sends it
        // as application/json.
        RequestParams params = new RequestParams("UTF-8");
        JSONObject jsonObject = new JSONObject();
        JSONObject keywords = new JSONObject();
        JSONObject page = new JSONObject();

        // Android's JSONObject.put with a null value removes the key, so only one of curriculumid
        // and floder is sent.
        if(videoType == 0) {
            try {
                keywords.put("curriculumid", videoId);
                keywords.put("floder", null);
                keywords.put("userid", userid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                keywords.put("curriculumid", null);
                keywords.put("floder", videoId);
                keywords.put("userid", userid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            // Example: with pageIndex 2 and pageSize 10, the server is asked for the second set of
            // ten notes.
            page.put("pageIndex", pageIndex);
            page.put("pageSize", pageSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            jsonObject.put("keywords", keywords);
            jsonObject.put("page", page);
            // Sent as UTF-8, as addNoteParams does.
            params.setBodyEntity(new StringEntity(jsonObject.toString(), "UTF-8"));
            params.setContentType("application/json");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return params;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_btn:
                // The progress UI shows only for non-empty input, but addNote runs either way and
                // sends the stored content.
                if(!TextUtils.isEmpty(mNoteEt.getText().toString().trim())) {
                    detailListener.show();
                }
                addNote();
                break;
        }
    }

    /**
     * 完成按钮添加笔记
     */
    private void addNote() {
        // Posts one note to addnoteurl on a new thread with the same HTTP setup as loadData.
        new Thread() {
            public void run() {
                http = new HttpUtils();
                http.configTimeout(5000);
                // 设置支持线程池
                http.configRequestThreadPoolSize(10);
                // 设置数据的编码格式
                http.configResponseTextCharset("UTF-8");
                // 在初次请求到服务器后，保存Cookie
                http.configCookieStore(cookieStore);
                // 请求服务器获取数据
                http.send(HttpRequest.HttpMethod.POST, addnoteurl, addNoteParams(), new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // Dismissed first, so the progress UI closes even when parsing below
                        // fails.
                        detailListener.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            if(jsonObject != null) {
                                OperationBean bean = new OperationBean();
                                bean.id = jsonObject.getString("id");
                                // An "id" of "1" means the note was saved; any other value, or a
                                // missing key (caught below), counts as failure.
                                if("1".equals(bean.id)) {
                                    mNoteCommentEmptyStub.setVisibility(View.GONE);
                                    mNoteEt.setText(null);
                                    pageIndex = 1;
                                    // Passing the list to its own removeAll empties it.
                                    notes.removeAll(notes);
                                    // The adapter is refreshed before reloading, so the list shows
                                    // empty while page 1 is fetched.
                                    mAdapter.notifyDataSetChanged();
                                    loadData();
                                } else {
                                    Toast.makeText(context, "记录笔记失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    @Override
                    public void onFailure(HttpException e, String s) {
                        detailListener.dismiss();
                        Toast.makeText(context, "记录笔记失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }.start();
    }

    /**
     * 上传笔记 组装数据
     * @return
     */
    private RequestParams addNoteParams() {
        // Builds a JSON body with content, curriculumid or floder, userid, type and videotime.
        RequestParams params = new RequestParams("UTF-8");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("content", content);
            if(videoType == 0) {
                jsonObject.put("curriculumid", videoId);
                jsonObject.put("userid", userid);
            } else {
                jsonObject.put("floder", videoId);
                jsonObject.put("userid", userid);
            }

            // This evaluates left to right as an int sum and then a string: videoType 0 gives "1",
            // and 1 gives "2".
            jsonObject.put("type", videoType + 1 + "");
            // If currentPos was never set, put with null leaves videotime out of the body.
            jsonObject.put("videotime", currentPos);

            params.setBodyEntity(new StringEntity(jsonObject.toString(), "UTF-8"));
            params.setContentType("application/json");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return params;
    }

    @Override
    public void onLoad() {   // 加载分页查询的数据
        // Compares the total number of notes loaded, not the size of the last page. Example: 7
        // notes (under 10) stops loading; 10 or 15 notes move to the next page.
        if(notes.size() < pageSize) {
            mRefreshLoadLayout.setLoading(false);
        } else {
            pageIndex++;
            loadData();
        }
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh starts over from page 1 with an empty list.
        pageIndex = 1;
        notes.removeAll(notes);
        mAdapter.notifyDataSetChanged();
        loadData();
    }

    /** 适配器 */
    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return notes.size();
        }

        @Override
        public Object getItem(int position) {
            return notes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the row id, since rows have no other stable id here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Viewholder viewholder;
            // Inflates item_note only when there is no recycled row; recycled rows reuse the
            // holder stored in their tag.
            if(convertView == null) {
                viewholder = new Viewholder();
                convertView = View.inflate(context, R.layout.item_note, null);
                viewholder.time = (TextView) convertView.findViewById(R.id.tv_note_time);
                viewholder.content = (TextView) convertView.findViewById(R.id.tv_note_content);
                convertView.setTag(viewholder);
            } else {
                viewholder = (Viewholder) convertView.getTag();
            }

            Note note = notes.get(position);
            // A JSON null read with getString comes back as the text "null", so that text and
            // empty strings both show a blank time.
            if(TextUtils.isEmpty(note.videotime) || "null".equals(note.videotime)) {
                viewholder.time.setText(null);
            } else {
                viewholder.time.setText(note.videotime);
            }

            viewholder.content.setText(note.content);

            return convertView;
        }
    }

    /** 缓存View */
    private class Viewholder {
        /**
         * Holds the time and content text views of one recycled row, so findViewById runs only
         * when the row is first inflated.
         */
        TextView time;
        TextView content;
    }
}
