/*
 * Drives the share and collect buttons of a resource page in the host activity. The caller passes
 * the resource's URLs and identifiers to setParams, which also builds the QQ, QZone, WeChat and
 * WeChat Moments share content from shareUrl. initView then finds the two buttons and hides
 * collect when sourceType is 1, so setParams must run first for that to take effect.
 * loadCollegeData asks the server whether the resource is collected and swaps the collect icon; a
 * collect tap posts an add request and, on success, reloads that status. addPlatform registers the
 * platform handlers used by the share panel that onClick opens.
 */
package com.android.zonekey.eclassroom.eclassroom.ui.viewmanager;

import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;

import com.android.zonekey.eclassroom.eclassroom.R;
import com.android.zonekey.eclassroom.eclassroom.util.ToastUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享管理
 */
public class ShareManager extends ViewManager implements View.OnClickListener {

    private ImageButton ib_share;       //分享按钮
    private ImageButton ib_collect;     //收藏按钮

    private HttpUtils http;             //第三方网络访问框架
    private String shareUrl;            //显示分享内容地址
    private String collegeStatusUrl;    //加载收藏状态地址
    private String addCollegeUrl;       //添加收藏地址

    private int sourceType;         //资源类型
    private String sourceId;        //资源id
    private String loginName;       //登录的用户名
    private String schoolCode;      //学校代码
    /**
     * Sent as fromcode in both the status query and the add request.
     */
    private String fromCode;
    /**
     * Sent as the name field of the add request body.
     */
    private String status;          //文章标题

    /**
     * One share service for the whole manager: setShareContent stores per-platform content on it
     * and onClick opens its panel.
     */
    private final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.icon_share");

    /**
     * Credentials handed to addPlatform; the QQ and the QZone handler both use this id and key.
     */
    private String qqId = "YOUR_QQ_APP_ID";
    private String qqKey = "YOUR_QQ_APP_KEY";
    /**
     * WeChat credentials, used by both the chat handler and the Moments handler in addPlatform.
     */
    private String wxId = "YOUR_WX_APP_ID";
    private String wxSecret = "YOUR_WX_APP_SECRET";

    public ShareManager(AppCompatActivity activity) {
        super(activity);
    }

    /**
     * Stores everything the two network calls and the share content read. setShareContent runs
     * here because the content is built once from the shareUrl held at that moment, so a later
     * change to shareUrl needs another setParams call.
     */
    public void setParams(String shareUrl, String collegeStatusUrl, String addCollegeUrl, int sourceType, String sourceId, String loginName, String schoolCode, String fromCode, String status) {
        this.shareUrl = shareUrl;
        this.collegeStatusUrl = collegeStatusUrl;
        this.addCollegeUrl = addCollegeUrl;
        this.sourceType = sourceType;
        this.sourceId = sourceId;
        this.loginName = loginName;
        this.schoolCode = schoolCode;
        this.fromCode = fromCode;
        this.status = status;
        setShareContent(); //必须在加载完数据后才能取到shareUrl
    }

    /**
     * 初始化自定义控件
     */
    public void initView() {
        // The activity's layout must already contain both buttons. sourceType must already be
        // stored by setParams, since before that it is 0 and the collect button stays visible.
        ib_share = (ImageButton) activity.findViewById(R.id.ib_share);
        ib_collect = (ImageButton) activity.findViewById(R.id.ib_collect);
        if (sourceType == 1) {
            ib_collect.setVisibility(View.GONE);
        } else {
            ib_collect.setVisibility(View.VISIBLE);
        }

        ib_share.setOnClickListener(this);  //设置监听器
        ib_collect.setOnClickListener(this);
    }

    /**
     * 从网络加载收藏信息
     */
    public void loadCollegeData() {
        // Requires initView first, because both callbacks set the collect button's image; the
        // request goes to collegeStatusUrl with the body from makeParams.
        new Thread() {

            @Override
            public void run() {
                // A new HttpUtils replaces the shared http field on every call, including the
                // calls made from addCollegeData.
                http = new HttpUtils();
                //设置超过多长时间没有接收到数据就认为超时
                http.configTimeout(5000);
                http.configRequestThreadPoolSize(10); //设置并发请求线程数
                //设置UTF8字符编码
                http.configResponseTextCharset("UTF-8");
                http.configCurrentHttpCacheExpiry(5000); //设置缓存的超时时间
                http.send(
                        HttpRequest.HttpMethod.POST,
                        collegeStatusUrl,
                        makeParams(),
                        new RequestCallBack<String>() {

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                // Only the exact reply "1" marks the resource as collected; any
                                // other text, such as "0" or "1 ", shows the not-collected icon.
                                if (responseInfo.result.equals("1")) {
                                    ib_collect.setImageResource(R.mipmap.college_yes);
                                } else {
                                    ib_collect.setImageResource(R.mipmap.college_no);
                                }
                            }

                            @Override
                            public void onFailure(HttpException e, String s) {
                                // A failed query falls back to the not-collected icon as well as
                                // showing a toast.
                                ib_collect.setImageResource(R.mipmap.college_no);
                                ToastUtils.showShortToast(activity, "获取收藏数据失败");
                            }
                        }
                );
            }
        }.start();
    }

    /**
     * 请求参数,以Json字符串作为请求体
     */
    private RequestParams makeParams() {
        // Body keys are resourceid, loginname, code and fromcode. A null field is left out of the
        // JSON, and if building the body throws, the params go out with no body.
        RequestParams params = new RequestParams();
        //创建JSON请求
        JSONObject body = new JSONObject();
        try {
            body.put("resourceid", sourceId);
            body.put("loginname", loginName);
            body.put("code", schoolCode);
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
     * 按钮点击事件的处理
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_share:
                /*
                 * 设置各个平台授权
                 */
                mController.getConfig().setPlatforms(
                        SHARE_MEDIA.QQ,
                        SHARE_MEDIA.QZONE,
                        SHARE_MEDIA.WEIXIN,
                        SHARE_MEDIA.WEIXIN_CIRCLE
                );
                // The panel offers the platforms set just above; the content each one shares was
                // stored earlier by setShareContent.
                mController.openShare(activity, false);
                break;
            case R.id.ib_collect:
                // Each tap sends one add request; the icon changes only after the follow-up status
                // reload.
                addCollegeData();
                break;
        }
    }

    /**
     * 添加收藏功能
     */
    private void addCollegeData() {
        new Thread() {

            @Override
            public void run() {
                http = new HttpUtils();
                //设置超过多长时间没有接收到数据就认为超时
                http.configTimeout(5000);
                http.configRequestThreadPoolSize(10); //设置并发请求线程数
                //设置UTF8字符编码
                http.configResponseTextCharset("UTF-8");
                http.configCurrentHttpCacheExpiry(5000); //设置缓存的超时时间
                http.send(
                        HttpRequest.HttpMethod.POST,
                        addCollegeUrl,
                        addParams(),
                        new RequestCallBack<String>() {

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                try {
                                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                                    // The reply must be a JSON object with an id; getString also
                                    // turns a numeric 1 into "1". A missing id or a non-JSON reply
                                    // throws JSONException, which is only printed, so the user
                                    // sees no message.
                                    String result = jsonObject.getString("id");
                                    if (result.equals("1")) {
                                        // Success re-queries the status instead of setting the
                                        // icon directly, so the icon shows what the server now
                                        // reports.
                                        loadCollegeData();
                                    } else {
                                        ToastUtils.showShortToast(activity, "操作失败");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(HttpException e, String s) {
                                ToastUtils.showShortToast(activity, "访问网络失败");
                            }
                        }
                );
            }
        }.start();
    }

    @NonNull
    private RequestParams addParams() {
        // Same body as makeParams plus url (shareUrl) and name (status), with the same null and
        // failure handling.
        RequestParams params = new RequestParams();
        //创建JSON请求
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("resourceid", sourceId);
            jsonObject.put("loginname", loginName);
            jsonObject.put("url", shareUrl);
            jsonObject.put("name", status);
            jsonObject.put("code", schoolCode);
            jsonObject.put("fromcode", fromCode);
            params.setBodyEntity(new StringEntity(jsonObject.toString(), "UTF-8"));
            //有了这行代码会自动设置
            params.setContentType("application/json");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * 添加各平台的支持
     */
    public void addPlatform() {
        // 添加QQ支持
        final UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(activity, qqId,
                qqKey);
        // Registers each handler with the social SDK; the QQ and QZone handlers are built from the
        // same id and key.
        qqSsoHandler.addToSocialSDK();
        // 添加QQ空间支持
        final QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(activity, qqId,
                qqKey);
        qZoneSsoHandler.addToSocialSDK();
        //添加微信平台
        UMWXHandler wxHandler = new UMWXHandler(activity, wxId, wxSecret);
        wxHandler.addToSocialSDK();
        //支持微信朋友圈
        UMWXHandler wxCircleHandler = new UMWXHandler(activity, wxId, wxSecret);
        // The second WeChat handler is switched to Moments before it is added, giving Moments its
        // own handler next to plain WeChat.
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();
    }

    /**
     * 设置各平台分享时的样式(目前就只有QQ和QQ空间和微信)
     */
    private void setShareContent() {
        // All four platforms get one image, the launcher icon, and the same title; their text and
        // their link are both shareUrl.
        UMImage localImage = new UMImage(activity, R.mipmap.ic_launcher);

        // 配置QQ
        QQShareContent qqShareContent = new QQShareContent();
        qqShareContent.setTitle("E课堂");
        qqShareContent.setShareContent(shareUrl);
        qqShareContent.setTargetUrl(shareUrl);
        qqShareContent.setShareMedia(localImage);
        mController.setShareMedia(qqShareContent);

        // 选择QQ空间的分享内容，并且额外添加点击跳转内容
        QZoneShareContent qzone = new QZoneShareContent();
        qzone.setTitle("E课堂");
        qzone.setShareContent(shareUrl);
        qzone.setTargetUrl(shareUrl);
        qzone.setShareMedia(localImage);
        mController.setShareMedia(qzone);

        // 配置微信
        WeiXinShareContent weixinContent = new WeiXinShareContent();
        weixinContent.setTitle("E课堂");
        weixinContent.setShareContent(shareUrl);
        weixinContent.setTargetUrl(shareUrl);
        weixinContent.setShareMedia(localImage);
        mController.setShareMedia(weixinContent);

        // 配置微信朋友圈分享
        CircleShareContent circleMedia = new CircleShareContent();
        circleMedia.setTitle("E课堂");
        circleMedia.setShareContent(shareUrl);
        circleMedia.setTargetUrl(shareUrl);
        circleMedia.setShareMedia(localImage);
        mController.setShareMedia(circleMedia);
    }
}
