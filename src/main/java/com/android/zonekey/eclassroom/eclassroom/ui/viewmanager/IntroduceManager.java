/*
 * Fetches the course introduction with a JSON POST and passes the parsed Introduce to an
 * SIntroduceManager, whose view is this manager's content. setParams stores the ids and derives
 * introduceUrl from a fresh UrlMap, so it must run before loadData or the request has no URL.
 * loadData sends the request from a background thread; on success the body is parsed with Gson
 * and, if valid, given to SIntroduceManager through setParams and then initView, while a parse or
 * network failure only shows a toast.
 */
package com.android.zonekey.eclassroom.eclassroom.ui.viewmanager;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.android.zonekey.eclassroom.eclassroom.bean.Introduce;
import com.android.zonekey.eclassroom.eclassroom.bean.UrlMap;
import com.android.zonekey.eclassroom.eclassroom.util.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * 课程简介页：从 introduceUrl 取简介，交给 SIntroduceManager 显示。
 * 调用顺序：setParams，initView，loadData。
 */
public class IntroduceManager extends ViewManager {

    /**
     * Created in the constructor, so getContentView returns a view even before any data is loaded.
     */
    private SIntroduceManager sIntroduceManager;
    private HttpUtils http;
    private UrlMap urlMap;
    private String introduceUrl;
    private String resourceId;
    private String typeData;
    private String fromCode;
    private int sourceType;
    private String sourceLiveType;

    public IntroduceManager(AppCompatActivity activity) {
        super(activity);
        sIntroduceManager = new SIntroduceManager(activity);
    }

    public View getContentView() {
        return sIntroduceManager.getContent();
    }

    public void setParams(String fromDomain, String resourceId, String typeData, String fromCode,
                          int sourceType, String sourceLiveType) {
        this.resourceId = resourceId;
        this.typeData = typeData;
        this.fromCode = fromCode;
        this.sourceType = sourceType;
        this.sourceLiveType = sourceLiveType;
        // Each call builds a new UrlMap from fromDomain and copies introduceUrl at that moment.
        urlMap = new UrlMap();
        urlMap.setUrl(fromDomain);
        introduceUrl = urlMap.introduceUrl;
    }

    /**
     * 控件由 SIntroduceManager 在数据返回后填充，这里没有需要提前准备的
     */
    public void initView() {
    }

    public void loadData() {
        new Thread() {
            @Override
            public void run() {
                http = new HttpUtils();
                http.configTimeout(5000);
                http.configRequestThreadPoolSize(10);
                http.configResponseTextCharset("UTF-8");
                http.send(HttpRequest.HttpMethod.POST, introduceUrl, makeParams(), new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        Introduce introduce;
                        try {
                            // Gson throws JsonSyntaxException for malformed JSON and returns null
                            // for an empty body; both end at the null check below.
                            introduce = new Gson().fromJson(responseInfo.result, Introduce.class);
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                            introduce = null;
                        }
                        if (introduce == null) {
                            ToastUtils.showShortToast(activity, "数据解析失败");
                            return;
                        }
                        sIntroduceManager.setParams(introduce);
                        sIntroduceManager.initView();
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        ToastUtils.showShortToast(activity, "访问网络失败");
                    }
                });
            }
        }.start();
    }

    /**
     * 资源 id 的键与笔记、点评、标签页相同：sourceType 为 1 时按 sourceLiveType，
     * "1" curriculumid，"2" liveid，"3" manualid，其它 workid；其它 sourceType 用 floder。
     */
    private RequestParams makeParams() {
        RequestParams params = new RequestParams();
        JSONObject object = new JSONObject();
        try {
            // Worked example: sourceType 1, sourceLiveType "2", resourceId "7", typeData "t" and
            // fromCode "c" give the body {"liveid":"7","typedata":"t","fromcode":"c"}; sourceType
            // 0 with the same values sends "floder":"7" instead.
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
            object.put("typedata", typeData);
            object.put("fromcode", fromCode);
            // The JSON text is sent as the raw UTF-8 request body with an application/json content
            // type, not as form fields.
            params.setBodyEntity(new StringEntity(object.toString(), "UTF-8"));
            params.setContentType("application/json");
        } catch (Exception e) {
            // Any exception, such as from a null sourceLiveType when sourceType is 1, is only
            // logged, and the params go out without a JSON body.
            e.printStackTrace();
        }
        return params;
    }
}
