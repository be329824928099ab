/*
 * Shows a list of form items fetched from the server, lets the user type a score into each row,
 * and posts the scores back. The caller constructs it with an activity, which also fixes the
 * school code and login name. It then calls setParams to choose the load and save URLs and the
 * resource identifiers, initView to find the list and save button, and loadData to fetch. loadData
 * parses the reply in its callback and hands off to a Handler that rebuilds the adapter. The
 * adapter records typed text per row, initContent reads it back on save, and saveTab posts it and
 * reloads on success.
 */
package com.android.zonekey.eclassroom.eclassroom.ui.viewmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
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
import android.widget.TextView;

import com.android.zonekey.eclassroom.eclassroom.App.App;
import com.android.zonekey.eclassroom.eclassroom.R;
import com.android.zonekey.eclassroom.eclassroom.bean.GlobalParams;
import com.android.zonekey.eclassroom.eclassroom.bean.Tab;
import com.android.zonekey.eclassroom.eclassroom.bean.TabBean;
import com.android.zonekey.eclassroom.eclassroom.bean.UrlMap;
import com.android.zonekey.eclassroom.eclassroom.util.ToastUtils;
import com.google.gson.Gson;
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
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.CookieStore;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 听课表管理
 */
public class TabManager implements View.OnClickListener {
    private Context context;                    //上下文环境

    private View contentView;                   //当前显示的视图
    private ListView list_view;                 //听课表列表
    private Button btn_save;                    //保存按钮

    private HttpUtils http;                     //第三方网络访问框架
    private App app;                            //应用对象
    private String tabUrl;                      //加载听课表数据的url
    private String saveTabUrl;                  //保存听课表数据的url

    private CookieStore cookieStore;            //cookie
    private int sourceType;                       //资源类型
    private String resourceId;                  //课程id  活动id  手动创建id
    /**
     * Sent as source when loading and as type when saving.
     */
    private String typeData;
    private String fromCode;                     //来源标记
    private String sourceLiveType;              //资源子类型
    private String templateId;                  //听课表模板id
    private String schoolCode;                  //学校代码
    private String loginName;                   //用户名

    private List<Tab> tabList;                  //听课表列表数据
    private TabAdapter tabAdapter;              //适配器

    /**
     * Maps item id to typed score. Entries are never removed, so an id from an earlier load stays
     * and is sent again.
     */
    private Map<String, String> hashMap;        //用于保存key和value的map集合
    /**
     * ids[i] and contents[i] form one item and score pair; initContent rebuilds both before each
     * save.
     */
    private String[] ids;                       //听课表子项目的id
    private String[] contents;                  //听课表评分

    private UrlMap urlMap;                      //地址映射

    /**
     * The context must be an AppCompatActivity, because it is cast to reach the App object. With
     * auto_login cached as true, school code and login name come from the cache and are null if
     * those keys are absent; otherwise they are copied from GlobalParams at construction time.
     */
    public TabManager(Context context) {
        this.context = context;
        contentView = View.inflate(context, R.layout.manager_tab, null);
        app = (App) ((AppCompatActivity) context).getApplication();
        if (app.getDataCache().getBoolean("auto_login", false)) {
            schoolCode = app.getDataCache().getString("schoolcode", null);
            loginName = app.getDataCache().getString("loginname", null);
        } else {
            schoolCode = GlobalParams.schoolCode;
            loginName = GlobalParams.loginname;
        }
        tabList = new ArrayList<>();
        hashMap = new HashMap<>();
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * 添加参数
     */
    public void setParams(String fromDomain, CookieStore cookieStore, String resourceId, String typeData, int sourceType, String sourceLiveType, String fromCode) {
        this.cookieStore = cookieStore;
        this.resourceId = resourceId;
        this.typeData = typeData;
        this.sourceType = sourceType;
        this.sourceLiveType = sourceLiveType;
        this.fromCode = fromCode;

        // setUrl must run before tabUrl and saveTabUrl are read, since both are taken from urlMap
        // right after it.
        urlMap = new UrlMap();
        urlMap.setUrl(fromDomain);

        tabUrl = urlMap.tabUrl;
        saveTabUrl = urlMap.saveTabUrl;
    }

    /**
     * 初始化自定义控件
     */
    public void initView() {
        list_view = (ListView) contentView.findViewById(R.id.list_view);
        btn_save = (Button) contentView.findViewById(R.id.btn_save);
        // Only the save button is wired here; the list gets its adapter later, when a load
        // succeeds.
        btn_save.setOnClickListener(this);
    }

    /**
     * 加载网络数据
     */
    public void loadData() {
        // Needs setParams first for tabUrl and the body fields, and initView first because the
        // handler sets the adapter on list_view. Unlike saveTab, this request carries no cookie
        // store.
        new Thread() {

            @Override
            public void run() {
                http = new HttpUtils();
                //设置超过多长时间没有接收到数据就认为超时
                http.configTimeout(5000);
                http.configRequestThreadPoolSize(10); //设置并发请求线程数
                //设置UTF8字符编码
                http.configResponseTextCharset("UTF-8");
                http.send(
                        HttpRequest.HttpMethod.POST,
                        tabUrl,
                        makeParams(),
                        new RequestCallBack<String>() {

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                // Any exception, such as a reply Gson cannot parse or one with no
                                // template list, is swallowed: no message is sent and no toast is
                                // shown.
                                try {
                                    Gson gson = new Gson();
                                    TabBean tabBean = gson.fromJson(responseInfo.result, TabBean.class);
                                    // Kept for saveTabParams, which sends it as recordtemplateid;
                                    // it stays null until a load succeeds.
                                    templateId = tabBean.templateid;
                                    //重新加载时先清空旧数据
                                    tabList.clear();
                                    // Each template entry becomes one Tab in server order, and
                                    // that order is the row order used by the adapter and
                                    // initContent.
                                    for (int i = 0; i < tabBean.template.size(); i++) {
                                        TabBean.Template template = tabBean.template.get(i);
                                        Tab tab = new Tab();
                                        tab.id = template.id;
                                        tab.parentId = template.parentid;
                                        tab.childKey = template.childKey;
                                        tab.childValue = template.childValue;
                                        tab.sort = template.sort;
                                        tabList.add(tab);
                                    }
                                    Message msg = new Message();
                                    // App.SUCCESS is the only code the handler reacts to. The adapter
                                    // is rebuilt on the handler's thread.
                                    msg.what = App.SUCCESS;
                                    handler.sendMessage(msg);
                                } catch (Exception e) {

                                }
                            }

                            @Override
                            public void onFailure(HttpException e, String s) {
                                ToastUtils.showShortToast(context, "访问网络失败");
                            }
                        }
                );
            }
        }.start();
    }

    /**
     * 请求数据
     */
    private RequestParams makeParams() {
        // Chooses the id key from sourceType and sourceLiveType. Type 1 with live type "1", "2" or
        // "3" gives curriculumid, liveid or manualid, any other live type gives workid, and any
        // other source type gives floder. For example sourceType 1, sourceLiveType "2" and
        // resourceId "7" yield {"liveid":"7",...}. A null sourceLiveType with type 1 throws, and
        // the catch leaves the params with no body.
        RequestParams params = new RequestParams();
        //创建JSON请求
        JSONObject body = new JSONObject();
        try {
            if (sourceType == 1) {
                if (sourceLiveType.equals("1")) {
                    body.put("curriculumid", resourceId);
                } else if (sourceLiveType.equals("2")) {
                    body.put("liveid", resourceId);
                } else if (sourceLiveType.equals("3")) {
                    body.put("manualid", resourceId);
                } else {
                    body.put("workid", resourceId);
                }
            } else {
                body.put("floder", resourceId);
            }
            body.put("source", typeData);
            body.put("fromcode", fromCode);
            params.setBodyEntity(new StringEntity(body.toString(), "UTF-8"));
            //有了这行代码会自动设置
            params.setContentType("application/json");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * 添加事件监听器并处理事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save:
                // initContent must run first, on this thread, so that ids and contents hold the
                // current rows before the worker thread builds the body.
                initContent();
                saveTab();
                break;
        }
    }

    /**
     * 保存听课表信息
     */
    private void saveTab() {
        new Thread() {

            @Override
            public void run() {
                http = new HttpUtils();
                http.configTimeout(5000);
                http.configRequestThreadPoolSize(10); //设置并发请求线程数
                http.configResponseTextCharset("UTF-8");
                // The cookie store passed to setParams is attached, so the save carries that
                // store's cookies.
                http.configCookieStore(cookieStore);
                http.send(
                        HttpRequest.HttpMethod.POST,
                        saveTabUrl,
                        saveTabParams(),
                        new RequestCallBack<String>() {
                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                // The reply is read as an integer. Any value of 0 or below, or a
                                // reply that is not an integer, counts as failure.
                                try {
                                    if (Integer.parseInt(responseInfo.result) > 0) {
                                        ToastUtils.showShortToast(context, "保存听课表成功");
                                        //重新加载网络数据
                                        loadData();
                                    } else {
                                        ToastUtils.showShortToast(context, "保存听课表失败");
                                    }
                                } catch (NumberFormatException e) {
                                    ToastUtils.showShortToast(context, "保存听课表失败");
                                }
                            }

                            @Override
                            public void onFailure(HttpException e, String s) {
                                ToastUtils.showShortToast(context, "访问网络失败");
                            }
                        }
                );
            }
        }.start();
    }

    /**
     * 保存听课表参数
     */
    private RequestParams saveTabParams() {
        // Uses the same id key rule as makeParams, but sends typeData under type instead of
        // source, and adds code, userid, recordtemplateid and the score array.
        RequestParams params = new RequestParams();
        //创建JSON请求
        JSONObject body = new JSONObject();
        try {
            if (sourceType == 1) {
                if (sourceLiveType.equals("1")) {
                    body.put("curriculumid", resourceId);
                } else if (sourceLiveType.equals("2")) {
                    body.put("liveid", resourceId);
                } else if (sourceLiveType.equals("3")) {
                    body.put("manualid", resourceId);
                } else {
                    body.put("workid", resourceId);
                }
            } else {
                body.put("floder", resourceId);
            }
            body.put("type", typeData);
            body.put("code", schoolCode);
            body.put("fromcode", fromCode);
            body.put("userid", loginName);
            body.put("recordtemplateid", templateId);
            //创建数组
            JSONArray contentArray = new JSONArray();
            // ids and contents have equal length, both sized from the same map. With ids {"a","b"}
            // and contents {"5",""} the array is [{"id":"a","score":"5"},{"id":"b","score":""}].
            // If ids is null, the loop throws and the body is never set.
            for (int i = 0; i < ids.length; i++) {
                JSONObject contentObject = new JSONObject();
                contentObject.put("id", ids[i]);
                contentObject.put("score", contents[i]);
                contentArray.put(contentObject);
            }
            body.put("content", contentArray);
            params.setBodyEntity(new StringEntity(body.toString(), "UTF-8"));
            //有了这行代码会自动设置
            params.setContentType("application/json");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * 强制更新当前的视图
     */
    private Handler handler = new Handler() {
        // The handler is created when TabManager is constructed, so its messages are handled on
        // the looper of the constructing thread, and list_view is touched only there.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case App.SUCCESS:
                    // A fresh adapter for each load sizes its text array to the new list, so text
                    // indices match the rows.
                    tabAdapter = new TabAdapter(tabList);
                    list_view.setAdapter(tabAdapter);
                    break;
            }
        }
    };

    /**
     * 初始化保存听课表数据
     */
    private void initContent() {
        // Before any adapter is set, the list reports zero rows and the loop is skipped. Each row
        // is built anew through getView with no recycled view, which fills its EditText from the
        // adapter's text array, so the text read here is what the user typed, or empty for
        // untouched rows.
        for (int index = 0; index < list_view.getCount(); index++) {
            LinearLayout layout = (LinearLayout) list_view.getAdapter().getView(index, null, null);
            EditText et = (EditText) layout.findViewById(R.id.et_note);
            // Rows are keyed by Tab id; a repeated id keeps only the later row's text.
            hashMap.put(tabList.get(index).id, et.getText().toString());
        }
        Set<String> keySet = hashMap.keySet();
        Iterator<String> iterator = keySet.iterator();
        int position = -1;
        // A HashMap walks keySet and values in the same order when unchanged between the two
        // walks, so ids[i] and contents[i] come from the same entry.
        ids = new String[keySet.size()];
        while (iterator.hasNext()) {
            String id = iterator.next();
            ids[++position] = id;
        }
        Collection<String> values = hashMap.values();
        Iterator<String> valueIterator = values.iterator();
        int valuePosition = -1;
        contents = new String[values.size()];
        while (valueIterator.hasNext()) {
            String value = valueIterator.next();
            contents[++valuePosition] = value;
        }
    }

    /**
     * 听课表数据适配器
     */
    private class TabAdapter extends BaseAdapter {
        /**
         * The same list object TabManager fills, so rows follow tabList directly.
         */
        private List<Tab> tabList;
        /**
         * Typed text per row position, null until typed; its size is fixed when the adapter is
         * built.
         */
        private String[] text;
        /**
         * The row last touched or focused, or -1 before either.
         */
        private int index = -1;
        /**
         * One watcher shared by all rows and attached only to the focused field.
         */
        private Watcher watcher;

        public TabAdapter(List<Tab> tabList) {
            this.tabList = tabList;
            text = new String[tabList.size()];
        }

        @Override
        public int getCount() {
            return tabList.size();
        }

        @Override
        public Object getItem(int position) {
            return tabList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                // The holder caches the three child views, so recycled rows skip findViewById.
                convertView = LayoutInflater.from(context).inflate(R.layout.item_tab, null);
                viewHolder = new ViewHolder();
                viewHolder.key = (TextView) convertView.findViewById(R.id.tv_key);
                viewHolder.value = (TextView) convertView.findViewById(R.id.tv_value);
                viewHolder.content = (EditText) convertView.findViewById(R.id.et_note);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            Tab tab = tabList.get(position);
            viewHolder.key.setText(tab.childKey);
            viewHolder.value.setText(tab.childValue);
            // Listeners are set again on every bind, replacing those from the row's previous
            // position.
            viewHolder.content.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        index = position;
                    }
                    return false;
                }
            });
            viewHolder.content.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    EditText et = (EditText) v;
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
            // Clearing focus first runs the focus-loss path, which detaches the watcher before
            // setText below; otherwise this row's text would be written into text[index] for the
            // previously focused row.
            viewHolder.content.clearFocus();
            // Gives focus back to the last edited row when it is bound again, for example after
            // scrolling.
            if (index == position) {
                viewHolder.content.requestFocus();
            }
            viewHolder.content.setText(text[position]);
            // Puts the cursor after the restored text.
            viewHolder.content.setSelection(viewHolder.content.getText().length());
            return convertView;
        }

        class ViewHolder {
            TextView key;
            TextView value;
            EditText content;
        }

        class Watcher implements TextWatcher {

            // 以下方法获得焦点的EditText改变时触发
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            /**
             * 实时保存当前EditText的内容
             */
            @Override
            public void afterTextChanged(Editable s) {
                // Writes to the row recorded when the field gained focus, not to the position this
                // view was bound to.
                text[index] = s.toString();
            }

        }

    }
}
