/*
 * Shows the notes saved for one shared resource in a list, and lets the user add, edit and delete
 * them. The server is reached over HTTP with the xUtils library: the list comes back as a JSON
 * array from a GET, and each change is a POST whose reply carries an "id" field. Callers construct
 * the manager, call setParams, then initView, then loadData, because setParams builds the URLs and
 * initView binds the views that the network callbacks touch. noteList is shared between the load
 * callback, which refills it, and NoteAdapter, which draws it. id, content and currentPos hold the
 * values for the next change request, and each successful change calls loadData again to refresh
 * the list.
 */
package com.android.zonekey.eclassroom.eclassroom.ui.viewmanager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.zonekey.eclassroom.eclassroom.App.App;
import com.android.zonekey.eclassroom.eclassroom.R;
import com.android.zonekey.eclassroom.eclassroom.bean.GlobalParams;
import com.android.zonekey.eclassroom.eclassroom.bean.Note;
import com.android.zonekey.eclassroom.eclassroom.bean.UrlMap;
import com.android.zonekey.eclassroom.eclassroom.util.NoteUtils;
import com.android.zonekey.eclassroom.eclassroom.util.ToastUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the add-note button is routed through this class's onClick; the edit and delete buttons in
 * each row get their own listeners in NoteAdapter.getView.
 */
public class SNoteManager implements View.OnClickListener{
    private String fromCode;
    private String fromDomain;
    private String resourceId;
    private String resourceName;
    /**
     * Text from the last confirmed edit dialog; addParams and editParams read it, so it must be
     * set before addNote or editNote runs.
     */
    private String content;
    /**
     * Playback position set from outside through setCurrentPos and sent as "videotime" with each
     * added note; it stays null until the caller sets it.
     */
    private String currentPos;
    /**
     * Server id of the note in the row last tapped for edit or delete; deleteParams and editParams
     * put it in the request body.
     */
    private int id;

    private Context context;
    private View contentView;
    private ListView list_view;
    private ProgressBar progress_bar;
    private ViewStub note_comment_empty_stub;
    private ImageView iv_add_note;

    private NoteAdapter noteAdapter;
    private HttpUtils http;
    private App app;
    /**
     * Filled by the load callback and read by NoteAdapter by position, so the adapter must be told
     * to redraw after every change to it.
     */
    private List<Note> noteList;
    private String loginName;
    private String  schoolCode;
    private String domain;
    private CookieStore cookieStore;
    private UrlMap urlMap;
    /**
     * Query string for the list request only; the add, edit and delete requests send their values
     * in the POST body instead.
     */
    private String params;
    private String noteUrl;
    private String addNoteUrl;
    private String editNoteUrl;
    private String deleteNoteUrl;

    /**
     * Only inflates the layout; no child view is looked up until initView, and no URL exists until
     * setParams.
     */
    public SNoteManager(Context context){
        this.context = context;
        contentView = View.inflate(context, R.layout.manager_snote, null);
        noteList = new LinkedList<>();
    }

    public View getContent(){
        return contentView;
    }

    /**
     * The context given to the constructor must be an AppCompatActivity, or the cast below throws
     * ClassCastException. Login values come from the app's data cache when "auto_login" is true,
     * and from GlobalParams otherwise.
     */
    public void setParams(String fromCode, String fromDomain, String resourceId, String resourceName){
        this.fromCode = fromCode;
        this.fromDomain = fromDomain;
        this.resourceId = resourceId;
        this.resourceName = resourceName;

        app = (App) ((AppCompatActivity) context).getApplication();
        if (app.getDataCache().getBoolean("auto_login", false)) {
            loginName = app.getDataCache().getString("loginname", null);
            schoolCode = app.getDataCache().getString("schoolcode", null);
            domain = app.getDataCache().getString("domain", null);
            cookieStore = app.getCookieStore();
        } else {
            loginName = GlobalParams.loginname;
            schoolCode = GlobalParams.schoolCode;
            domain = GlobalParams.domain;
            cookieStore = GlobalParams.cookieStore;
        }
        urlMap = new UrlMap();
        urlMap.setUrl(fromDomain);
        // Values are joined as they are, without encoding: resourceId "42", fromCode "A1",
        // schoolCode "S", loginName "u" give "?id=42&localcode=A1&code=S&loginname=u".
        params = "?id=" + resourceId + "&localcode=" + fromCode + "&code=" + schoolCode +
                "&loginname=" + loginName;
        noteUrl = urlMap.shareNoteUrl + params;
        addNoteUrl = urlMap.shareAddNoteUrl;
        editNoteUrl = urlMap.shareEditNoteUrl;
        deleteNoteUrl = urlMap.shareDeleteNoteUrl;
    }

    /**
     * Must run before loadData, since the load callbacks use progress_bar, the empty stub and
     * noteAdapter. The progress bar stays visible until the first reply arrives.
     */
    public void initView(){
        list_view = (ListView) contentView.findViewById(R.id.list_view);
        progress_bar = (ProgressBar) contentView.findViewById(R.id.progress_bar);
        note_comment_empty_stub = (ViewStub) contentView.findViewById(R.id.note_comment_empty_stub);
        iv_add_note = (ImageView) contentView.findViewById(R.id.iv_add_note);

        progress_bar.setVisibility(View.VISIBLE);
        iv_add_note.setOnClickListener(this);
        noteAdapter = new NoteAdapter();
        list_view.setAdapter(noteAdapter);
    }

    /**
     * Each call makes a new HttpUtils and stores it in the shared http field. The request runs
     * from a new thread, and the add, edit and delete success paths call this method again to
     * redraw the list.
     */
    public void loadData(){
        new Thread() {
            @Override
            public void run() {
                http = new HttpUtils();
                http.configTimeout(5000);
                http.configRequestThreadPoolSize(10);
                http.configResponseTextCharset("UTF-8");
                // A cache expiry of 0 keeps xUtils from reusing a cached reply, so each reload
                // after a change fetches the list again.
                http.configCurrentHttpCacheExpiry(0);
                http.send(HttpRequest.HttpMethod.GET, noteUrl, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        progress_bar.setVisibility(View.GONE);
                        //1.解析json数据
                        if (noteList.size() != 0) {
                            noteList.removeAll(noteList);
                        }
                        try {
                            JSONArray array = new JSONArray(responseInfo.result);
                            // An empty array shows the empty placeholder, but the SUCCESS message
                            // is still sent, so the adapter redraws with zero rows.
                            if (array.length() == 0) {
                                note_comment_empty_stub.setVisibility(View.VISIBLE);
                            } else {
                                note_comment_empty_stub.setVisibility(View.GONE);

                                // Each object must hold "id", "resourceid", "videotime", "userid"
                                // and "content". A missing key throws JSONException part-way, and
                                // the catch below then shows the notes parsed so far.
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject obj = array.getJSONObject(i);
                                    Note note = new Note();
                                    note.id = obj.getInt("id");
                                    note.resourceid = obj.getString("resourceid");
                                    note.videotime = obj.getString("videotime");
                                    note.userid = obj.getString("userid");
                                    note.content = obj.getString("content");

                                    noteList.add(note);
                                }
                            }
                            // The redraw goes through the handler rather than calling the adapter
                            // here; handleMessage calls notifyDataSetChanged.
                            Message msg = new Message();
                            msg.what = App.SUCCESS;
                            handler.sendMessage(msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // The list may already be cleared or partly filled: show what it holds
                            // and say the load failed.
                            noteAdapter.notifyDataSetChanged();
                            ToastUtils.showShortToast(context, "获取笔记列表失败");
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        progress_bar.setVisibility(View.GONE);
                        note_comment_empty_stub.setVisibility(View.VISIBLE);
                        ToastUtils.showShortToast(context, "获取笔记列表失败");
                    }
                });
            }
        }.start();
    }

    /**
     * Draws noteList directly, one row per note. The item id is just the position, so it does not
     * follow a note if the list changes.
     */
    private class NoteAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return noteList.size();
        }

        @Override
        public Object getItem(int position) {
            return noteList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Viewholder viewholder;
            // Each row is inflated once and its child views are kept in a Viewholder on the tag,
            // so a recycled row skips the findViewById calls.
            if (convertView == null) {
                viewholder = new Viewholder();
                convertView = View.inflate(context, R.layout.item_note, null);
                viewholder.time = (TextView) convertView.findViewById(R.id.tv_note_time);
                viewholder.content = (TextView) convertView.findViewById(R.id.tv_note_content);
                viewholder.edit = (ImageView) convertView.findViewById(R.id.iv_edit);
                viewholder.delete = (ImageView) convertView.findViewById(R.id.iv_delete);
                convertView.setTag(viewholder);
            } else {
                viewholder = (Viewholder) convertView.getTag();
            }
            final Note note = noteList.get(position);

            // The server may send the text "null" for a note with no video time; that and an empty
            // value both leave the time blank.
            if (TextUtils.isEmpty(note.videotime) || "null".equals(note.videotime)) {
                viewholder.time.setText(null);
            } else {
                viewholder.time.setText(note.videotime);
            }

            // Listeners are set again on every getView because a recycled row may now show a
            // different note; each listener captures its own final note.
            viewholder.edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NoteUtils.showNoteEdit((Activity) context, v, note.content, new NoteUtils.NoteResult() {
                        @Override
                        public void onResult(boolean sure, String message) {
                            // Only a confirmed dialog leads to a request. id and content are set
                            // first because editNote builds its body from them.
                            if (sure){
                                id = note.id;
                                content = message;
                                progress_bar.setVisibility(View.VISIBLE);
                                editNote();
                            }
                        }
                    });
                }
            });

            viewholder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete has no confirmation step: one tap sends the request.
                    id = note.id;
                    progress_bar.setVisibility(View.VISIBLE);
                    deleteNote();
                }
            });

            viewholder.content.setText(note.content);

            return convertView;
        }
    }

    /**
     * Holds the four child views of one item_note row, so that a recycled row needs no new
     * lookups.
     */
    private class Viewholder {
        TextView time;
        TextView content;
        ImageView edit;
        ImageView delete;
    }

    /**
     * A Handler built with no looper binds to the thread that constructs this manager. Only what
     * App.SUCCESS is handled; it refreshes the list after a successful parse.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case App.SUCCESS:
                    noteAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * Only R.id.iv_add_note is handled; a click from any other view does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_add_note:
                Log.i("SSN", "onResult--1");
                // No starting text is passed, so the dialog opens empty for a new note.
                NoteUtils.showNoteEdit((Activity) context, v, null, new NoteUtils.NoteResult() {
                    @Override
                    public void onResult(boolean sure, String message) {
                        if (sure) {
                            content = message;
                            progress_bar.setVisibility(View.VISIBLE);
                            addNote();
                        }
                    }
                });
                break;
        }
    }

    /**
     * addParams is called when the request is sent on the worker thread, so it reads content and
     * currentPos as they are at that moment.
     */
    private void addNote() {
        new Thread() {
            @Override
            public void run() {
                http = new HttpUtils();
                http.configTimeout(5000);
                http.configRequestThreadPoolSize(10);
                http.configResponseTextCharset("UTF-8");
                // Attaches the session cookies chosen in setParams; the add, edit and delete
                // requests all send them, while the list request does not.
                http.configCookieStore(cookieStore);
                http.send(HttpRequest.HttpMethod.POST,
                        addNoteUrl,
                        addParams(),
                        new RequestCallBack<String>() {
                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                progress_bar.setVisibility(View.GONE);
                                try {
                                    JSONObject object = new JSONObject(responseInfo.result);
                                    // A reply "id" of "0" counts as success, and any other value
                                    // as failure. A non-JSON reply or one with no "id" key is only
                                    // logged, with no toast, but the progress bar is already
                                    // hidden.
                                    if (object.getString("id").equals("0")) {
                                        //更新视图
                                        note_comment_empty_stub.setVisibility(View.GONE);
                                        // The list is fetched again to show the new note, rather
                                        // than adding the note to noteList here.
                                        loadData();
                                        Toast.makeText(context, "记录笔记成功", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(context, "记录笔记失败", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(HttpException e, String s) {
                                progress_bar.setVisibility(View.GONE);
                                ToastUtils.showShortToast(context, "访问网络失败");
                            }
                        });
            }
        }.start();
    }

    private RequestParams addParams() {
        RequestParams params = new RequestParams();
        params.addBodyParameter("id", resourceId);
        params.addBodyParameter("localCode", fromCode);
        params.addBodyParameter("content", content);
        params.addBodyParameter("videotime", currentPos);
        params.addBodyParameter("type", "6");
        params.addBodyParameter("url1", "http://" + domain);
        params.addBodyParameter("url", "http://" + fromDomain);
        params.addBodyParameter("resourceName", resourceName);
        params.addBodyParameter("loginname", loginName);
        params.addBodyParameter("code", schoolCode);

        return params;
    }

    /**
     * The caller sets this before the user adds a note; the value is sent as that note's
     * "videotime".
     */
    public void setCurrentPos(String currentPos) {
        this.currentPos = currentPos;
    }

    /**
     * Follows the same flow as addNote: an "id" of "0" in the reply hides the empty placeholder
     * and reloads the list.
     */
    private void deleteNote() {
        // Built now, so a later tap that sets id again cannot change this request.
        final RequestParams noteParams = deleteParams();
        new Thread() {
            @Override
            public void run() {
                http = new HttpUtils();
                http.configTimeout(5000);
                http.configRequestThreadPoolSize(10);
                http.configResponseTextCharset("UTF-8");
                http.configCookieStore(cookieStore);
                http.send(HttpRequest.HttpMethod.POST, deleteNoteUrl, noteParams, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        progress_bar.setVisibility(View.GONE);
                        try {
                            JSONObject object = new JSONObject(responseInfo.result);
                            if (object.getString("id").equals("0")) {
                                //更新视图
                                note_comment_empty_stub.setVisibility(View.GONE);
                                loadData();
                                Toast.makeText(context, "删除笔记成功", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, "删除笔记失败", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        progress_bar.setVisibility(View.GONE);
                        Toast.makeText(context, "访问网络失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }.start();
    }

    /**
     * Here "id" is the note's id, taken from the field set by the row's delete listener, while
     * "resourceid" names the resource the note belongs to.
     */
    private RequestParams deleteParams() {
        RequestParams params = new RequestParams();
        params.addBodyParameter("id", String.valueOf(this.id));
        params.addBodyParameter("resourceid", resourceId);
        params.addBodyParameter("localCode", fromCode);
        params.addBodyParameter("url1", "http://" + domain);
        params.addBodyParameter("url", "http://" + fromDomain);
        params.addBodyParameter("loginname", loginName);
        params.addBodyParameter("code", schoolCode);
        return params;
    }

    /**
     * On success this reloads the list so the edited text shows, the same way addNote and
     * deleteNote do.
     */
    private void editNote() {
        // Built now, so a later tap that sets id and content again cannot change this request.
        final RequestParams noteParams = editParams();
        new Thread() {
            @Override
            public void run() {
                http = new HttpUtils();
                http.configTimeout(5000);
                http.configRequestThreadPoolSize(10);
                http.configResponseTextCharset("UTF-8");
                http.configCookieStore(cookieStore);
                http.send(HttpRequest.HttpMethod.POST, editNoteUrl, noteParams, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        progress_bar.setVisibility(View.GONE);
                        try {
                            JSONObject object = new JSONObject(responseInfo.result);
                            if (object.getString("id").equals("0")) {
                                //更新视图
                                note_comment_empty_stub.setVisibility(View.GONE);
                                loadData();
                                Toast.makeText(context,
                                        "修改笔记成功", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context,
                                        "修改笔记失败", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        progress_bar.setVisibility(View.GONE);
                        Toast.makeText(context, "访问网络失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }.start();
    }

    /**
     * Only the note id and its new text are sent; the request has no login fields and relies on
     * the cookie store set in editNote.
     */
    private RequestParams editParams() {
        RequestParams params = new RequestParams();
        params.addBodyParameter("id", String.valueOf(this.id));
        params.addBodyParameter("content", content);
        return params;
    }
}
