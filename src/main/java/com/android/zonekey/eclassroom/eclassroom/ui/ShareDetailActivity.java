/*
 * Shows the detail page of one shared resource and lets the user download its file. onCreate reads
 * the resource identity from the launching Intent, wires the back and download buttons, points a
 * UrlMap at the source domain and calls loadData. loadData fetches the resource info, keeps the
 * file URL and record fields, then hands an Introduce to PagerManager with setParams, initView and
 * loadData in that order. downFile depends on those fields, so pressing download before the info
 * arrives only shows the "no file" toast; a finished download stores a comma-separated record
 * under the resource id in the App's download cache.
 */
package com.android.zonekey.eclassroom.eclassroom.ui;

import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.zonekey.eclassroom.eclassroom.App.App;
import com.android.zonekey.eclassroom.eclassroom.R;
import com.android.zonekey.eclassroom.eclassroom.bean.Introduce;
import com.android.zonekey.eclassroom.eclassroom.bean.UrlMap;
import com.android.zonekey.eclassroom.eclassroom.ui.viewmanager.PagerManager;
import com.android.zonekey.eclassroom.eclassroom.util.ToastUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 共享资源详情（收藏、共享列表点击进入）
 */
public class ShareDetailActivity extends BaseActivity {

    private int sourceType;
    private String sourceId;
    private String sourceNameType;
    private String sourceName;
    private String fromCode;
    /**
     * Base address for the UrlMap and also passed on to PagerManager, so the pages query the same
     * domain as the resource info.
     */
    private String fromDomain;

    private ImageButton title_back_ib;
    private TextView title_tv;
    private Button down_btn;

    private App app;
    private UrlMap urlMap;
    private HttpUtils http;
    private PagerManager pagerManager;

    // 资源文件地址及下载记录的字段
    private String fileUrl, author, fileImg, fileType, downTimes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_detail);

        sourceType = getIntent().getIntExtra(App.SOURCE_TYPE, 0);
        sourceId = getIntent().getStringExtra(App.SOURCE_ID);
        sourceNameType = getIntent().getStringExtra(App.SOURCE_NAME_TYPE);
        sourceName = getIntent().getStringExtra(App.SOURCE_NAME);
        fromCode = getIntent().getStringExtra(App.FROMCODE);
        fromDomain = getIntent().getStringExtra(App.FROMDOMAIN);

        title_back_ib = (ImageButton) findViewById(R.id.title_back_ib);
        title_tv = (TextView) findViewById(R.id.title_tv);
        down_btn = (Button) findViewById(R.id.down_btn);
        // The type goes in brackets before the name, e.g. type "video" and name "Lesson1" give
        // "[video]Lesson1".
        title_tv.setText("[" + sourceNameType + "]" + sourceName);
        title_back_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        down_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downFile();
            }
        });

        app = (App) getApplication();
        urlMap = new UrlMap();
        urlMap.setUrl(fromDomain);
        // Created before loadData because the success callback calls setParams, initView and
        // loadData on it.
        pagerManager = new PagerManager(this);
        loadData();
    }

    /**
     * 获取资源信息，成功后交给 PagerManager（简介、笔记、评论）
     */
    private void loadData() {
        new Thread() {
            @Override
            public void run() {
                http = new HttpUtils();
                http.configTimeout(5000);
                http.configRequestThreadPoolSize(10);
                http.configResponseTextCharset("UTF-8");
                // The id goes in the query string, e.g. sourceId "42" requests shareRsourceUrl +
                // "?id=42"; urlMap received fromDomain in onCreate before this URL is read.
                http.send(HttpRequest.HttpMethod.GET, urlMap.shareRsourceUrl + "?id=" + sourceId,
                        new RequestCallBack<String>() {
                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                try {
                                    JSONObject object = new JSONObject(responseInfo.result);
                                    Introduce introduce = new Introduce();
                                    // getString throws JSONException when any of these seven keys
                                    // is missing, which sends the whole response to the failure
                                    // toast and leaves the download fields unset.
                                    introduce.name = object.getString("name");
                                    introduce.author = object.getString("author");
                                    introduce.school = object.getString("school");
                                    introduce.subject = object.getString("subject");
                                    introduce.type = object.getString("type");
                                    introduce.grade = object.getString("grade");
                                    introduce.introduce = object.getString("introduce");
                                    // optString returns an empty string for a missing key, so
                                    // these fields never fail the parse; an empty transPath makes
                                    // downFile refuse to download.
                                    fileUrl = object.optString("transPath");
                                    author = object.optString("createuser");
                                    fileImg = object.optString("imageurl");
                                    fileType = object.optString("nametype");
                                    downTimes = object.optString("watchwatchnum");

                                    // Called in the same setParams, initView, loadData order that
                                    // the view managers document.
                                    pagerManager.setParams(introduce, fromCode, fromDomain, sourceId, sourceName);
                                    pagerManager.initView();
                                    pagerManager.loadData();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    ToastUtils.showShortToast(ShareDetailActivity.this, "获取资源信息失败");
                                }
                            }

                            @Override
                            public void onFailure(HttpException e, String s) {
                                ToastUtils.showShortToast(ShareDetailActivity.this, "获取资源信息失败");
                            }
                        });
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // the pager's position loop would otherwise keep this activity alive
        pagerManager.onDestroy();
        super.onDestroy();
    }

    /**
     * 下载资源文件到 SD 卡 EclassRoom 目录，并写入下载记录（DownCacheActivity 读取）：
     * 资源ID -> "路径,文件名,作者,图片,类型,下载次数"
     */
    private void downFile() {
        // fileUrl is still null until loadData succeeds and empty when the response had no
        // transPath; both cases stop here with a toast.
        if (TextUtils.isEmpty(fileUrl)) {
            ToastUtils.showShortToast(this, "暂无可下载的文件");
            return;
        }
        // The target is EclassRoom under the external storage root, with a trailing separator so
        // fileName can be appended directly.
        final String filePath = Environment.getExternalStorageDirectory().toString() +
                File.separator + "EclassRoom" + "/";
        // The name is the resource name plus the URL's extension, e.g. sourceName "Lesson1" and a
        // fileUrl ending in "a.mp4" give "Lesson1.mp4".
        final String fileName = sourceName + fileUrl.substring(fileUrl.lastIndexOf("."));
        File dir = new File(filePath);
        // Created before the download starts so the target path's directory exists.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        http = new HttpUtils();
        http.download(fileUrl, filePath + fileName, new RequestCallBack<File>() {
            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                // The record is written only after a successful download, and commit writes it
                // synchronously; its six fields keep the order the method comment lists, empty
                // strings included.
                app.getDownFileCache().edit().putString(sourceId, filePath + "," + fileName + "," + author + ","
                        + fileImg + "," + fileType + "," + downTimes).commit();
                ToastUtils.showShortToast(ShareDetailActivity.this, "下载成功");
            }

            @Override
            public void onFailure(HttpException e, String s) {
                ToastUtils.showShortToast(ShareDetailActivity.this, "下载失败");
            }
        });
    }
}
