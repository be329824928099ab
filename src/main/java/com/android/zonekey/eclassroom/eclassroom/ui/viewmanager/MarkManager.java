/*
 * Builds a review panel where a user picks a review template, scores its items and saves the
 * scores with a note. The host constructs it with an AppCompatActivity, calls setParams to pick
 * the server URLs and the resource, calls initView to bind the widgets, then calls loadData to
 * fetch the templates into the popup list. Picking a template sets templateId and changes the
 * theme label, whose watcher triggers loadContentData; the Handler then shows the score and a
 * MarkAdapter over markList. Saving collects the per-item scores through initContent into ids and
 * contents, which saveParams posts along with the note.
 */
package com.android.zonekey.eclassroom.eclassroom.ui.viewmanager;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.zonekey.eclassroom.eclassroom.App.App;
import com.android.zonekey.eclassroom.eclassroom.R;
import com.android.zonekey.eclassroom.eclassroom.bean.GlobalParams;
import com.android.zonekey.eclassroom.eclassroom.bean.Mark;
import com.android.zonekey.eclassroom.eclassroom.bean.MarkTheme;
import com.android.zonekey.eclassroom.eclassroom.bean.UrlMap;
import com.android.zonekey.eclassroom.eclassroom.util.DensityUtil;
import com.android.zonekey.eclassroom.eclassroom.util.ToastUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.CookieStore;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for both the theme label and the save button, branching on view id in
 * onClick.
 */
public class MarkManager implements View.OnClickListener {
    private Context context;
    private View contentView;
    private TextView tv_mark_theme;
    private EditText et_mark;
    private ListView lv_content;
    private Button btn_save;
    private App app;
    /**
     * School code and login name go into the request bodies; the constructor reads them once, so
     * later changes to the cache or GlobalParams are not seen here.
     */
    private String schoolCode;
    private String loginName;
    private TextView tv_sum_score;
    private View themeView;
    private ListView mListView;
    private PopupWindow themeWindow;
    private String resourceId;
    private String typeData;
    private String fromCode;
    private String markUrl;
    private String markContentUrl;
    /**
     * Id of the template chosen in the popup; null until a theme row is clicked, and sent by both
     * contentParams and saveParams.
     */
    private String templateId;
    private String saveMarkUrl;
    /**
     * Each request thread stores a freshly configured HttpUtils here, replacing the previous one.
     */
    private HttpUtils http;
    private int sourceType;
    private String sourceLiveType;
    private UrlMap urlMap;
    private List<MarkTheme> themeList;
    private List<Mark> markList;
    /**
     * ids and contents are parallel arrays filled by initContent: contents[i] is the score typed
     * for the item with id ids[i].
     */
    private String[] ids;
    /**
     * score, sumScore and access come from the last content response; the handler shows
     * score/sumScore and uses access to show or hide the save button.
     */
    private String score;
    private String sumScore;
    /**
     * Maps item id to typed score while initContent runs; because it is keyed by id, two items
     * with the same id keep only the later value.
     */
    private Map<String, String> hashMap;
    private CookieStore cookieStore;
    private ThemeAdapter themeAdapter;
    private MarkAdapter markAdapter;
    private String access;
    /**
     * Created as a field, so it binds to the looper of the thread that constructs MarkManager and
     * runs handleMessage there; only App.SUCCESS is acted on.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case App.SUCCESS:
                    // An access value of "1" hides the save button and any other value shows it;
                    // loadContentData sets access before it sends the message.
                    if (access.equals("1")) {
                        btn_save.setVisibility(View.GONE);
                    } else {
                        btn_save.setVisibility(View.VISIBLE);
                    }
                    // For example score "80" and sumScore "100" show as "80/100".
                    tv_sum_score.setText(score + "/" + sumScore);
                    // A new adapter starts with an empty text array, so scores typed against the
                    // previous adapter are not carried over.
                    markAdapter = new MarkAdapter(markList);
                    lv_content.setAdapter(markAdapter);
                    break;
            }
        }
    };
    /**
     * Note text read from et_mark when save is clicked and sent as remark.
     */
    private String mark;
    private String[] contents;

    /**
     * context must be an AppCompatActivity, since its Application is cast to App. When the cached
     * auto_login flag is true the credentials come from the data cache, otherwise from
     * GlobalParams.
     */
    public MarkManager(Context context) {
        this.context = context;
        contentView = View.inflate(context, R.layout.manager_mark, null);
        app = (App) ((AppCompatActivity) context).getApplication();
        if (app.getDataCache().getBoolean("auto_login", false)) {
            schoolCode = app.getDataCache().getString("schoolcode", null);
            loginName = app.getDataCache().getString("loginname", null);
        } else {
            schoolCode = GlobalParams.schoolCode;
            loginName = GlobalParams.loginname;
        }
        themeList = new ArrayList<>();
        markList = new LinkedList<>();
        hashMap = new HashMap<>();
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * Must be called before loadData and before any theme is picked, because the three URLs and
     * the resource fields used in the request bodies are set only here. cookieStore is kept for
     * saveMark, the only request that attaches it.
     */
    public void setParams(String fromDomain, CookieStore cookieStore, String resourceId, String typeData, String fromCode, int sourceType, String sourceLiveType) {
        this.cookieStore = cookieStore;
        this.resourceId = resourceId;
        this.typeData = typeData;
        this.fromCode = fromCode;
        this.sourceType = sourceType;
        this.sourceLiveType = sourceLiveType;
        urlMap = new UrlMap();
        urlMap.setUrl(fromDomain);
        markUrl = urlMap.markUrl;
        markContentUrl = urlMap.markContentUrl;
        saveMarkUrl = urlMap.saveMarkUrl;
    }

    /**
     * Has to run before a theme can be chosen: it creates the popup and its adapter and registers
     * the label watcher and click handlers. The popup is 200dp wide and 150dp tall and closes on
     * an outside touch.
     */
    public void initView() {
        tv_mark_theme = (TextView) contentView.findViewById(R.id.tv_mark_theme);
        et_mark = (EditText) contentView.findViewById(R.id.et_mark);
        lv_content = (ListView) contentView.findViewById(R.id.lv_content);
        tv_sum_score = (TextView) contentView.findViewById(R.id.tv_sum_score);
        btn_save = (Button) contentView.findViewById(R.id.btn_save);

        themeView = View.inflate(context, R.layout.pop_school, null);
        themeWindow = new PopupWindow(themeView, DensityUtil.dip2px(context, 200),
                DensityUtil.dip2px(context, 150));
        themeWindow.setOutsideTouchable(true);
        mListView = (ListView) themeView.findViewById(R.id.school_lv);
        themeAdapter = new ThemeAdapter();
        mListView.setAdapter(themeAdapter);


        // Any text change on the theme label reloads the items, so setting the label from code, as
        // a theme row click does, also triggers loadContentData.
        tv_mark_theme.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                loadContentData();
            }
        });

        tv_mark_theme.setOnClickListener(this);
        btn_save.setOnClickListener(this);
    }

    /**
     * Fetches the template list on a new thread. Parsed themes are appended to themeList without
     * clearing it; the popup shows them on the next click of the label, which calls
     * notifyDataSetChanged.
     */
    public void loadData() {
        //加载评语主题
        new Thread() {
            @Override
            public void run() {
                http = new HttpUtils();
                http.configTimeout(5 * 1000);
                http.configRequestThreadPoolSize(10);
                http.configResponseTextCharset("UTF-8");

                http.send(HttpRequest.HttpMethod.POST,
                        markUrl,
                        makeParams(),
                        new RequestCallBack<String>() {
                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                try {
                                    JSONObject object = new JSONObject(responseInfo.result);
                                    // Expects a body like
                                    // {"ReviewTemplate":{"data":[{"id","name","assess"},...]}}; a
                                    // missing key stops parsing at that point and shows a
                                    // parse-error toast, while themes already added stay in the
                                    // list.
                                    JSONArray array = object.getJSONObject("ReviewTemplate").getJSONArray("data");
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject themeObject = array.getJSONObject(i);
                                        MarkTheme theme = new MarkTheme();
                                        theme.id = themeObject.getString("id");
                                        theme.name = themeObject.getString("name");
                                        theme.assess = themeObject.getString("assess");
                                        themeList.add(theme);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    ToastUtils.showShortToast(context, "数据解析失败");
                                }
                            }

                            @Override
                            public void onFailure(HttpException e, String s) {
                                ToastUtils.showShortToast(context, "访问网络失败");
                            }
                        });
            }
        }.start();
    }

    /**
     * Builds the JSON body for the template request. With sourceType 1 the resource id key depends
     * on sourceLiveType: "1" gives curriculumid, "2" liveid, "3" manualid and any other value
     * workid; other source types send it as floder, e.g. sourceType 2 and resourceId "42" give
     * {"floder":"42",...}. Any exception while building, including a null sourceLiveType when
     * sourceType is 1, is printed and the params are returned without a body.
     */
    private RequestParams makeParams() {
        RequestParams params = new RequestParams();
        JSONObject object = new JSONObject();
        try {
            if (sourceType == 1) {
                if (sourceLiveType.equals("1")) {
                    object.put("curriculumid", resourceId);
                } else if (sourceLiveType.equals("2")) {
                    object.put("liveid", resourceId);
                } else if (sourceLiveType.equals("3")) {
                    object.put("manualid", resourceId);
                } else {
                    object.put("workid", resourceId);
                }
            } else {
                object.put("floder", resourceId);
            }
            object.put("source", typeData);
            object.put("fromcode", fromCode);
            object.put("code", schoolCode);
            params.setBodyEntity(new StringEntity(object.toString(), "UTF-8"));
            params.setContentType("application/json");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * 获取评语内容
     */
    private void loadContentData() {
        // Runs on each theme label change and depends on templateId, which the theme row sets
        // before it changes the label.
        new Thread() {
            @Override
            public void run() {
                http = new HttpUtils();
                http.configTimeout(5 * 1000);
                http.configRequestThreadPoolSize(10);
                http.configResponseTextCharset("UTF-8");

                http.send(HttpRequest.HttpMethod.POST,
                        markContentUrl,
                        contentParams(),
                        new RequestCallBack<String>() {
                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                // Empties the shared markList before parsing; it is the same list
                                // object the current MarkAdapter holds, so its old rows are
                                // cleared in place.
                                markList.removeAll(markList);
                                try {
                                    JSONObject object = new JSONObject(responseInfo.result);
                                    access = object.getString("assess");
                                    score = object.getString("score");
                                    sumScore = object.getString("sumScore");
                                    // ReviewTemplate is an object whose keys each hold an array of
                                    // items; the items of all groups are flattened into markList
                                    // in the order keys() returns them.
                                    JSONObject templateObject = object.getJSONObject("ReviewTemplate");
                                    Iterator<String> iterator = templateObject.keys();
                                    while (iterator.hasNext()) {
                                        String key = iterator.next();
                                        JSONArray groupArray = templateObject.optJSONArray(key);
                                        for (int i = 0; i < groupArray.length(); i++) {
                                            JSONObject markObject = groupArray.getJSONObject(i);
                                            Mark mark = new Mark();
                                            mark.id = markObject.getString("id");
                                            mark.key = markObject.getString("childKey");
                                            mark.value = markObject.getString("childValue");
                                            // optString keeps a missing or null myScore from
                                            // failing the parse; MarkAdapter treats the text
                                            // "null" as no score.
                                            mark.score = markObject.optString("myScore");
                                            mark.parentId = markObject.getString("parentid");
                                            mark.parentName = markObject.getString("parentneme");
                                            markList.add(mark);
                                        }
                                        // The message is sent once per group key, so the handler
                                        // rebuilds the adapter after each group over the items
                                        // gathered so far.
                                        Message msg = new Message();
                                        msg.what = App.SUCCESS;
                                        handler.sendMessage(msg);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    ToastUtils.showShortToast(context, "评审数据解析失败");
                                }
                            }

                            @Override
                            public void onFailure(HttpException e, String s) {
                                ToastUtils.showShortToast(context, "网络访问失败");
                            }
                        });
            }
        }.start();
    }

    /**
     * Body for the content request: the chosen templateid and the login name as userid.
     */
    @NonNull
    private RequestParams contentParams() {
        RequestParams params = new RequestParams();
        JSONObject object = new JSONObject();
        try {
            object.put("templateid", templateId);
            object.put("userid", loginName);
            params.setBodyEntity(new StringEntity(object.toString(), "UTF-8"));
            params.setContentType("application/json");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Branches on view id: the label opens the theme popup, and the save button gathers the scores
     * and the note and posts them.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_mark_theme:
                themeAdapter.notifyDataSetChanged();
                // Centres the popup under the label: a 400px popup under a 300px label gives xPos
                // = -200 + 150 = -50, shifting it 50px left, and 5px down.
                int xPos = -themeWindow.getWidth() / 2 + tv_mark_theme.getWidth() / 2;
                themeWindow.showAsDropDown(tv_mark_theme, xPos, 5);
                // Animates the property named "height" on the popup content from 0 to 200dp over
                // 300 ms.
                ObjectAnimator.ofFloat(themeView, "height", 0, DensityUtil.dip2px(context, 200)).setDuration(300).start();
                break;
            case R.id.btn_save:
                // initContent and the note read must come before saveMark, because saveParams
                // reads ids, contents and mark on the request thread.
                initContent();
                mark = et_mark.getText().toString();
                saveMark();
                break;
        }
    }

    /**
     * 保存评语
     */
    private void saveMark() {
        new Thread() {
            @Override
            public void run() {
                http = new HttpUtils();
                http.configTimeout(5 * 1000);
                http.configRequestThreadPoolSize(10);
                http.configResponseTextCharset("UTF-8");
                // Only the save request carries the cookie store given to setParams.
                http.configCookieStore(cookieStore);
                http.send(HttpRequest.HttpMethod.POST,
                        saveMarkUrl,
                        saveParams(),
                        new RequestCallBack<String>() {
                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                // The reply body should be a plain integer. A value above zero
                                // counts as saved; the note is then cleared and the items are
                                // reloaded. Any other reply counts as a failure.
                                try {
                                    if (Integer.parseInt(responseInfo.result) > 0) {
                                        ToastUtils.showShortToast(context, "保存成功");
                                        et_mark.setText(null);
                                        loadContentData();
                                    } else {
                                        ToastUtils.showShortToast(context, "保存失败");
                                    }
                                } catch (NumberFormatException e) {
                                    ToastUtils.showShortToast(context, "保存失败");
                                }
                            }

                            @Override
                            public void onFailure(HttpException e, String s) {
                                ToastUtils.showShortToast(context, "访问网络失败");
                            }
                        });
            }
        }.start();
    }

    /**
     * Uses the same resource id key choice as makeParams, but the type goes under "type" rather
     * than "source", and the body adds userid, the sumScore value as score, templateid, the
     * per-item content array and the remark.
     */
    private RequestParams saveParams() {
        RequestParams params = new RequestParams();
        JSONObject object = new JSONObject();
        try {
            if (sourceType == 1) {
                if (sourceLiveType.equals("1")) {
                    object.put("curriculumid", resourceId);
                } else if (sourceLiveType.equals("2")) {
                    object.put("liveid", resourceId);
                } else if (sourceLiveType.equals("3")) {
                    object.put("manualid", resourceId);
                } else {
                    object.put("workid", resourceId);
                }
            } else {
                object.put("floder", resourceId);
            }
            object.put("type", typeData);
            object.put("code", schoolCode);
            object.put("fromcode", fromCode);
            object.put("userid", loginName);
            object.put("score", sumScore);
            object.put("templateid", templateId);
            // Pairs ids[i] with contents[i] by index, e.g. ids {"a","b"} and contents {"5","8"}
            // give [{"id":"a","score":"5"},{"id":"b","score":"8"}]. If ids has never been filled,
            // the loop throws, the catch prints it and the params lack a body.
            JSONArray array = new JSONArray();
            for (int i = 0; i < ids.length; i++) {
                JSONObject contentObject = new JSONObject();
                contentObject.put("id", ids[i]);
                contentObject.put("score", contents[i]);
                array.put(contentObject);
            }
            object.put("content", array);
            object.put("remark", mark);

            params.setBodyEntity(new StringEntity(object.toString(), "UTF-8"));
            params.setContentType("application/json");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * 初始化评语内容
     */
    private void initContent() {
        // Each row is rebuilt with getView(i, null, null) instead of being read from the screen,
        // so rows scrolled out of view are included too. The fresh EditText shows text[i] from
        // MarkAdapter, which is what was typed in that row, or the server's myScore if nothing was.
        // The map starts empty, so only the items of the current theme are sent.
        hashMap.clear();
        for (int i = 0; i < lv_content.getCount(); i++) {
            LinearLayout layout = (LinearLayout) lv_content.getAdapter().getView(i, null, null);
            // The row EditText shares the id et_mark with the note field, but the lookup is scoped
            // to the row layout.
            EditText et = (EditText) layout.findViewById(R.id.et_mark);
            // List position i matches markList.get(i) because MarkAdapter reads the same list.
            hashMap.put(markList.get(i).id, et.getText().toString());
        }
        // Keys and values are copied in two separate passes over the same unchanged map, and
        // saveParams pairs the two arrays by index.
        Set<String> idsSet = hashMap.keySet();
        int x = -1;
        ids = new String[idsSet.size()];
        for (String string : idsSet) {
            x++;
            ids[x] = string;
        }
        Collection<String> contentsSet = hashMap.values();
        int y = -1;
        contents = new String[contentsSet.size()];
        for (String string : contentsSet) {
            y++;
            contents[y] = string;
        }
    }

    /**
     * 隐藏POPwindow
     */
    private void dismissWindow() {
        // Does nothing when the popup has not been built or is already hidden; it runs when a
        // theme row is clicked.
        if (themeWindow != null && themeWindow.isShowing()) {
            themeWindow.dismiss();
        }
    }

    /**
     * Lists the theme names in the popup from themeList and reuses row views through a ViewHolder
     * tag.
     */
    class ThemeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return themeList.size();
        }

        @Override
        public Object getItem(int position) {
            return themeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_theme, null);
                holder = new ViewHolder();
                holder.themeName = (TextView) convertView.findViewById(R.id.theme_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final MarkTheme theme = themeList.get(position);
            holder.themeName.setText(theme.name);
            // The listener is replaced on every bind, so a recycled row picks the theme at its
            // current position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissWindow();
                    // templateId is set first, because setText fires the watcher added in
                    // initView, which starts the content load.
                    templateId = theme.id;
                    tv_mark_theme.setText(theme.name);
                }
            });

            return convertView;
        }

        class ViewHolder {
            TextView themeName;
        }
    }

    /**
     * Shows one row per item with its group name, point, value and an editable score. Typed scores
     * are kept in text by position, and index tracks the focused row so that a rebuilt row can
     * regain focus.
     */
    class MarkAdapter extends BaseAdapter {

        private List<Mark> markList;
        /**
         * text[i] holds what was typed in row i, or null if nothing was; it is sized once from the
         * list length at construction.
         */
        private String[] text;
        /**
         * Position of the row last touched or focused; -1 until there is one.
         */
        private int index = -1;
        /**
         * One Watcher is shared by all rows and moved to whichever EditText has focus.
         */
        private Watcher watcher;

        public MarkAdapter(List<Mark> markList) {
            this.markList = markList;
            text = new String[markList.size()];
        }

        @Override
        public int getCount() {
            return markList.size();
        }

        @Override
        public Object getItem(int position) {
            return markList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_mark, null);
                holder = new ViewHolder();
                holder.guide = (TextView) convertView.findViewById(R.id.tv_guide);
                holder.point = (TextView) convertView.findViewById(R.id.tv_point);
                holder.score = (TextView) convertView.findViewById(R.id.tv_score);
                holder.mark = (EditText) convertView.findViewById(R.id.et_mark);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Mark mark = markList.get(position);
            holder.guide.setText(mark.parentName);
            holder.point.setText(mark.key);
            holder.score.setText(mark.value);
            // A JSON null myScore arrives from optString as the text "null" and shows an empty
            // field.
            if (mark.score.equals("null")) {
                holder.mark.setText(null);
            } else {
                holder.mark.setText(mark.score);
            }

            // Records the row on finger lift; returning false lets the EditText still handle the
            // touch and take focus.
            holder.mark.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        index = position;
                    }
                    return false;
                }
            });

            holder.mark.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    EditText et = (EditText) v;
                    // The shared watcher is created on the first focus change of any row.
                    if (watcher == null) {
                        watcher = new Watcher();
                    }
                    if (hasFocus) {
                        // The focused row is the one typed into, however it got focus.
                        index = position;
                        et.addTextChangedListener(watcher);
                    } else {
                        et.removeTextChangedListener(watcher);
                    }
                }
            });
            // The shared watcher is attached only while a field has focus. Clearing focus first
            // stops the setText calls below on a recycled row from writing into another position's
            // slot. Only the row that had focus last takes it back.
            holder.mark.clearFocus();
            if (index == position) {
                holder.mark.requestFocus();
            }

            // What the user typed in this row replaces the server score set above; text[position]
            // is null until then, and the server score stays.
            if (text[position] != null) {
                holder.mark.setText(text[position]);
            }
            // Puts the cursor after the last character, e.g. at 2 for "85".
            holder.mark.setSelection(holder.mark.getText().length());

            return convertView;
        }

        class ViewHolder {
            TextView guide;
            TextView point;
            TextView score;
            EditText mark;
        }

        /**
         * Writes each edit of the focused field into text at index, which getView shows again when
         * the row is rebuilt and initContent reads when saving.
         */
        class Watcher implements TextWatcher {


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher is attached only on focus, which has set index to the focused row.
                text[index] = s.toString();
            }
        }
    }
}
