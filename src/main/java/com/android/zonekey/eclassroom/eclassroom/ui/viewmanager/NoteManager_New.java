/*
 * Shows a paged list of notes for one resource and lets the user add, edit and delete notes, each
 * through an HTTP POST with a JSON body. Callers build it with an activity context, call setParams
 * to fix the URLs and identifiers, then initView, then loadData; the request builders and
 * callbacks read fields that those calls set, so that order matters. Loading, refresh and
 * load-more share pageIndex and noteList: a refresh resets to page 1 and empties the list, while a
 * load-more raises the page and appends. Add, edit and delete all reload from page 1 when the
 * server replies with id "1". Edit and delete pass the target note through the shared id and
 * content fields.
 */
package com.android.zonekey.eclassroom.eclassroom.ui.viewmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.android.zonekey.eclassroom.eclassroom.bean.OperationBean;
import com.android.zonekey.eclassroom.eclassroom.bean.UrlMap;
import com.android.zonekey.eclassroom.eclassroom.ui.LoginActivity;
import com.android.zonekey.eclassroom.eclassroom.util.NoteUtils;
import com.android.zonekey.eclassroom.eclassroom.util.ToastUtils;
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
 * One object serves three roles: click listener for the add button, refresh listener and load-more
 * listener for the same RefreshLoadLayout.
 */
public class NoteManager_New implements OnClickListener, SwipeRefreshLayout.OnRefreshListener, RefreshLoadLayout.OnLoadListener {
    private View contentView;
    private RefreshLoadLayout refresh_load_layout;
    private ListView list_view;
    private ProgressBar progress_bar;
    private HttpUtils http;
    /**
     * One-based page number sent in makeParams; it moves with load-more and goes back on an empty
     * or failed later page.
     */
    private int pageIndex = 1;
    private CookieStore cookieStore;
    private String resourceId;
    private String fromCode;
    private ImageView iv_add_note;
    /**
     * Text from the most recently confirmed edit dialog; addNoteParams and editParams read it when
     * they build their bodies.
     */
    private String content;
    private String addNoteUrl, editNoteUrl, noteUrl;
    private String typeData;
    /**
     * Sent as videotime when adding a note; it stays null until setCurrentPos is called, and
     * JSONObject.put with a null value leaves that key out.
     */
    private String currentPos;
    private LinkedList<Note> noteList;
    private NoteAdapter noteAdapter;
    private UrlMap urlMap;
    /**
     * Id of the note targeted by the next edit or delete; the row click handlers set it just
     * before starting the request.
     */
    private int id;
    private String schoolCode;
    private String loginName;
    private App app;
    private ViewStub stub_note_comment_empty;
    private Context context;
    /**
     * When this is 1, sourceLiveType chooses which JSON key carries resourceId; any other value
     * sends the key "floder".
     */
    private int sourceType;
    private String sourceLiveType;

    /**
     * The context is cast to AppCompatActivity here and to Activity for the edit dialogs, so it
     * must be an activity. The view is inflated and the adapter created now, but no view is looked
     * up until initView.
     */
    public NoteManager_New(Context context) {
        this.context = context;
        contentView = View.inflate(context, R.layout.manager_note, null);
        app = (App) ((AppCompatActivity) context).getApplication();
        // With auto_login on, identity comes from the app's data cache, and a missing key gives
        // null; otherwise it comes from the static GlobalParams values.
        if (app.getDataCache().getBoolean("auto_login", false)) {
            loginName = app.getDataCache().getString("loginname", null);
            schoolCode = app.getDataCache().getString("schoolcode", null);
        } else {
            loginName = GlobalParams.loginname;
            schoolCode = GlobalParams.schoolCode;
        }
        noteList = new LinkedList<>();
        noteAdapter = new NoteAdapter();
    }

    public View getContentView() {
        return contentView;
    }

    public void setCurrentPos(String currentPos) {
        this.currentPos = currentPos;
    }

    /**
     * Must run before loadData or any add, edit or delete, because every request reads the URLs
     * and identifiers stored here. deleteNote reads urlMap.deletenoteurl directly, so urlMap
     * itself must also be set.
     */
    public void setParams(String fromDomain, CookieStore cookieStore, String resourceId, String typeData,
                          String fromCode, int sourceType, String sourceLiveType) {
        this.cookieStore = cookieStore;
        this.resourceId = resourceId;
        this.typeData = typeData;
        this.fromCode = fromCode;
        this.sourceType = sourceType;
        this.sourceLiveType = sourceLiveType;
        urlMap = new UrlMap();
        urlMap.setUrl(fromDomain);
        noteUrl = urlMap.noteUrl_New;
        addNoteUrl = urlMap.addNoteUrl_New;
        editNoteUrl = urlMap.editNoteUrl;
    }

    /**
     * Must run before loadData, since every request callback touches progress_bar, the empty-view
     * stub and refresh_load_layout.
     */
    public void initView() {
        refresh_load_layout = (RefreshLoadLayout) contentView.findViewById(R.id.refresh_load_layout);
        list_view = (ListView) contentView.findViewById(R.id.list_view);
        progress_bar = (ProgressBar) contentView.findViewById(R.id.progress_bar);
        stub_note_comment_empty = (ViewStub) contentView.findViewById(R.id.stub_note_comment_empty);
        iv_add_note = (ImageView) contentView.findViewById(R.id.iv_add_note);
        iv_add_note.setOnClickListener(this);
        list_view.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        refresh_load_layout.setOnRefreshListener(this);
        refresh_load_layout.setOnLoadListener(this);
    }

    /**
     * Each call replaces the shared http field with a fresh client (5000 ms timeout, UTF-8
     * responses) and, unlike add, edit and delete, sends no cookie store. One page of notes is
     * fetched with the current pageIndex and appended to noteList.
     */
    public void loadData() {
        new Thread() {
            public void run() {
                http = new HttpUtils();
                http.configTimeout(5000);
                http.configRequestThreadPoolSize(10);
                http.configResponseTextCharset("UTF-8");
                http.send(HttpRequest.HttpMethod.POST, noteUrl, makeParams(), new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        progress_bar.setVisibility(View.GONE);
                        stub_note_comment_empty.setVisibility(View.GONE);
                        refresh_load_layout.setRefreshing(false);
                        refresh_load_layout.setLoading(false);
                        try {
                            // The reply must be an object holding a "data" array. A non-JSON body
                            // or a missing field throws JSONException, which is caught, and the
                            // display step below still runs; notes parsed before the failure stay
                            // in the list.
                            JSONArray data = new JSONObject(responseInfo.result).getJSONArray("data");
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject obj = data.getJSONObject(i);
                                Note note = new Note();
                                note.id = obj.getInt("id");
                                note.resourceid = obj.getString("resourceid");
                                note.content = obj.getString("content");
                                note.videotime = obj.getString("videotime");
                                note.userid = obj.getString("userid");
                                noteList.add(note);
                            }
                            // The size checked is that of the whole accumulated list. On page 1 it
                            // is empty only when the response held no notes, and then the
                            // empty-view stub is shown.
                            if (noteList.size() == 0) {
                                if (pageIndex == 1) {
                                    stub_note_comment_empty.setVisibility(View.VISIBLE);
                                } else {
                                    pageIndex--;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Later pages only need a refresh of the adapter already attached. Page 1
                        // goes through the handler, which attaches the adapter to the list view.
                        if (pageIndex > 1) {
                            noteAdapter.notifyDataSetChanged();
                        } else {
                            Message msg = new Message();
                            msg.what = App.SUCCESS;
                            handler.sendMessage(msg);
                        }

                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        progress_bar.setVisibility(View.GONE);
                        stub_note_comment_empty.setVisibility(View.GONE);
                        if (pageIndex == 1) {
                            stub_note_comment_empty.setVisibility(View.VISIBLE);
                        } else {
                            pageIndex--;
                        }
                        refresh_load_layout.setRefreshing(false);
                        refresh_load_layout.setLoading(false);
                        ToastUtils.showShortToast(context, "访问网络失败");
                    }
                });
            }
        }.start();

    }

    /**
     * The handler is bound to the thread that builds this object. Message App.SUCCESS sets the
     * adapter there; other codes are ignored.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case App.SUCCESS:
                    list_view.setAdapter(noteAdapter);
                    break;
            }
        }
    };

    /**
     * Builds the list request body, for example
     * {"liveid":resourceId,"code":schoolCode,"fromcode":fromCode,"userid":loginName,"page":{"pageIndex":2,"pageSize":10}}.
     * Any exception is caught and printed, and the params are returned anyway.
     */
    private RequestParams makeParams() {
        RequestParams params = new RequestParams();
        JSONObject entity = new JSONObject();
        try {
            if (sourceType == 1) {
                // sourceLiveType "1" maps to curriculumid, "2" to liveid, "3" to manualid, and any
                // other value to workid; addNoteParams repeats the same mapping.
                if (sourceLiveType.equals("1")) {
                    entity.put("curriculumid", resourceId);
                } else if (sourceLiveType.equals("2")) {
                    entity.put("liveid", resourceId);
                } else if (sourceLiveType.equals("3")) {
                    entity.put("manualid", resourceId);
                } else {
                    entity.put("workid", resourceId);
                }
            } else {
                entity.put("floder", resourceId);
            }
            entity.put("code", schoolCode);
            entity.put("fromcode", fromCode);
            entity.put("userid", loginName);
            JSONObject pageObject = new JSONObject();
            pageObject.put("pageIndex", pageIndex);
            // The page size of 10 matches the threshold onLoad uses to decide whether more pages
            // may exist.
            pageObject.put("pageSize", 10);
            entity.put("page", pageObject);
            params.setBodyEntity(new StringEntity(entity.toString(), "UTF-8"));
            params.setContentType("application/json");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    @Override
    public void onClick(View v) {
        // Only the add button is handled. The dialog opens with no preset text; on confirm the
        // text is stored in content, the progress bar is shown and addNote starts. A cancel
        // changes nothing.
        switch (v.getId()) {
            case R.id.iv_add_note:
                NoteUtils.showNoteEdit((Activity) context, v, null, new NoteUtils.NoteResult() {
                    @Override
                    public void onResult(boolean confirmed, String text) {
                        if (confirmed) {
                            content = text;
                            progress_bar.setVisibility(View.VISIBLE);
                            addNote();
                        }
                    }
                });
                break;
        }
    }

    /**
     * Posts a new note with the stored cookie store attached. A reply id of "1" counts as success
     * and leads to a full reload from page 1; any other id shows a failure toast.
     */
    private void addNote() {
        new Thread() {
            public void run() {
                http = new HttpUtils();
                http.configTimeout(5000);
                http.configRequestThreadPoolSize(10);
                http.configResponseTextCharset("UTF-8");
                http.configCookieStore(cookieStore);
                http.send(HttpRequest.HttpMethod.POST, addNoteUrl, addNoteParams(), new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        progress_bar.setVisibility(View.GONE);
                        stub_note_comment_empty.setVisibility(View.GONE);
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            if (jsonObject != null) {
                                OperationBean bean = new OperationBean();
                                bean.id = jsonObject.getString("id");
                                if ("1".equals(bean.id)) {
                                    stub_note_comment_empty.setVisibility(View.GONE);
                                    pageIndex = 1;
                                    // removeAll with the list itself as argument removes every
                                    // element, so the list is empty. The adapter is told at once,
                                    // before loadData refills the list from page 1.
                                    noteList.removeAll(noteList);
                                    noteAdapter.notifyDataSetChanged();
                                    loadData();
                                    Toast.makeText(context, "记录笔记成功", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, "记录笔记失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, "记录笔记失败,请重新登录", Toast.LENGTH_SHORT).show();
                            context.startActivity(new Intent(context, LoginActivity.class));
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        progress_bar.setVisibility(View.GONE);
                        Toast.makeText(context, "记录笔记失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }.start();
    }

    /**
     * The add body carries content, the resource key chosen as in makeParams, type, videotime from
     * currentPos, and the user, school and fromcode values. It has no page object.
     */
    private RequestParams addNoteParams() {
        RequestParams params = new RequestParams("UTF-8");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("content", content);
            if (sourceType == 1) {
                if (sourceLiveType.equals("1")) {
                    jsonObject.put("curriculumid", resourceId);
                } else if (sourceLiveType.equals("2")) {
                    jsonObject.put("liveid", resourceId);
                } else if (sourceLiveType.equals("3")) {
                    jsonObject.put("manualid", resourceId);
                } else {
                    jsonObject.put("workid", resourceId);
                }
            } else {
                jsonObject.put("floder", resourceId);
            }
            jsonObject.put("type", typeData);
            jsonObject.put("videotime", currentPos);
            jsonObject.put("userid", loginName);
            jsonObject.put("code", schoolCode);
            jsonObject.put("fromcode", fromCode);
            params.setBodyEntity(new StringEntity(jsonObject.toString(), "UTF-8"));
            params.setContentType("application/json");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * A list of fewer than 10 notes means the first page was not full, so only the loading
     * indicator is stopped. With 7 notes nothing is requested; with 10, pageIndex becomes 2 and
     * loadData appends the next page. The check uses the total size, so after 15 notes a third
     * page is still requested.
     */
    @Override
    public void onLoad() {
        if (noteList.size() < 10) {
            refresh_load_layout.setLoading(false);
        } else {
            pageIndex++;
            loadData();
        }
    }

    /**
     * Pull-to-refresh starts over from page 1 with an empty list, so loadData's page-1 path
     * attaches the adapter again.
     */
    @Override
    public void onRefresh() {
        pageIndex = 1;
        noteList.removeAll(noteList);
        noteAdapter.notifyDataSetChanged();
        loadData();
    }

    /**
     * Depends on id and content having been set by a row's edit dialog before the call. Only
     * JSONException is caught on success, and it is treated as an expired login.
     */
    private void editNote() {
        new Thread() {
            public void run() {
                http = new HttpUtils();
                http.configTimeout(5000);
                http.configRequestThreadPoolSize(10);
                http.configResponseTextCharset("UTF-8");
                http.configCookieStore(cookieStore);
                http.send(HttpRequest.HttpMethod.POST, editNoteUrl, editParams(), new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        progress_bar.setVisibility(View.GONE);
                        try {
                            // getString throws JSONException when "id" is missing, which sends the
                            // user to the login screen below.
                            if (new JSONObject(responseInfo.result).getString("id").equals("1")) {
                                pageIndex = 1;
                                noteList.removeAll(noteList);
                                noteAdapter.notifyDataSetChanged();
                                loadData();
                                Toast.makeText(context, "修改笔记成功", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, "修改笔记失败", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, "修改笔记失败,请重新登录", Toast.LENGTH_SHORT).show();
                            context.startActivity(new Intent(context, LoginActivity.class));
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
     * The edit body holds only {"content":content,"id":id}, so the note is identified by the
     * shared id field alone.
     */
    private RequestParams editParams() {
        RequestParams params = new RequestParams("UTF-8");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("content", content);
            jsonObject.put("id", id);
            params.setBodyEntity(new StringEntity(jsonObject.toString(), "UTF-8"));
            params.setContentType("application/json");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * The note to delete is whatever the shared id field holds when this is called; the params are
     * built before the worker thread starts.
     */
    private void deleteNote() {
        final RequestParams noteParams = deleteParams();
        new Thread() {
            public void run() {
                http = new HttpUtils();
                http.configTimeout(5000);
                http.configRequestThreadPoolSize(10);
                http.configResponseTextCharset("UTF-8");
                http.configCookieStore(cookieStore);
                // The URL comes from urlMap at send time rather than from a field cached in
                // setParams.
                http.send(HttpRequest.HttpMethod.POST, urlMap.deletenoteurl, noteParams, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        progress_bar.setVisibility(View.GONE);
                        try {
                            // On success the empty view is hidden and the list reloads from page
                            // 1; if that reload comes back empty, loadData shows the empty view
                            // again.
                            if (new JSONObject(responseInfo.result).getString("id").equals("1")) {
                                stub_note_comment_empty.setVisibility(View.GONE);
                                pageIndex = 1;
                                noteList.removeAll(noteList);
                                noteAdapter.notifyDataSetChanged();
                                loadData();
                                ToastUtils.showShortToast(context, "删除成功");
                            } else {
                                ToastUtils.showShortToast(context, "删除失败");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, "删除笔记失败,请重新登录", Toast.LENGTH_SHORT).show();
                            context.startActivity(new Intent(context, LoginActivity.class));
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
     * The delete body is just {"id":id}, taken from the shared field at build time.
     */
    private RequestParams deleteParams() {
        RequestParams params = new RequestParams("UTF-8");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            params.setBodyEntity(new StringEntity(jsonObject.toString(), "UTF-8"));
            params.setContentType("application/json");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Reads noteList directly, so every change to the list must be followed by
     * notifyDataSetChanged. getItemId returns the row position, not the note's server id.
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

        /**
         * Recycles row views by keeping a Viewholder in each view's tag, so the layout is inflated
         * and its views looked up only when no convertView is given.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Viewholder viewholder;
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
            // The time is cleared when videotime is empty or the text "null", which is what
            // org.json getString returns for a JSON null.
            if (TextUtils.isEmpty(note.videotime) || "null".equals(note.videotime)) {
                viewholder.time.setText(null);
            } else {
                viewholder.time.setText(note.videotime);
            }
            // The listeners are set again on every bind, so a recycled row always acts on the note
            // at its current position, captured in the final local variable.
            viewholder.edit.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    NoteUtils.showNoteEdit((Activity) context, v, note.content, new NoteUtils.NoteResult() {
                        @Override
                        public void onResult(boolean confirmed, String text) {
                            if (confirmed) {
                                // id and content are written only on confirm, so a cancelled
                                // dialog leaves the shared fields untouched.
                                id = note.id;
                                content = text;
                                progress_bar.setVisibility(View.VISIBLE);
                                editNote();
                            }
                        }
                    });
                }
            });
            viewholder.delete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete runs at once without a confirmation step; id is set first because
                    // deleteNote builds its params from it before the thread starts.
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
     * Holds one row's views so that getView can reuse them from the tag instead of searching the
     * view tree again.
     */
    private class Viewholder {
        TextView time, content;
        ImageView edit, delete;
    }
}
