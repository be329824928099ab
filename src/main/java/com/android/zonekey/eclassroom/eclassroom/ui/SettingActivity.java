/*
 * Lets the user enter a server domain, checks it with a POST to a URL built from UrlMap plus that
 * domain, and on an accepted reply stores the domain and returns to LoginActivity. initView fills
 * the field with the cached "loginip" value. The save click builds ipurl and shows the loading
 * dialog. verifyIP then sends the request from a new thread, and its callback either updates
 * GlobalParams and the cache or shows a failure toast. The domain and ipurl fields are shared by
 * the click handler and the callback, so they always hold the values from the latest save.
 */
package com.android.zonekey.eclassroom.eclassroom.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.android.zonekey.eclassroom.eclassroom.App.App;
import com.android.zonekey.eclassroom.eclassroom.R;
import com.android.zonekey.eclassroom.eclassroom.bean.GlobalParams;
import com.android.zonekey.eclassroom.eclassroom.bean.UrlMap;
import com.android.zonekey.eclassroom.eclassroom.util.ToastUtils;
import com.android.zonekey.eclassroom.eclassroom.view.LoadDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends AppCompatActivity{
    private ImageButton mBackIb;
    private EditText mDomainEt;
    private Button mSaveBtn;

    private App app;

    private HttpUtils http;
    private LoadDialog dialog;
    private UrlMap urlMap;

    /**
     * Domain last read from the cache or the text field. The success callback stores this field,
     * so it must hold the value that was verified.
     */
    private String domain;
    /**
     * Full verification URL, urlMap.ipurl with the domain appended. It is set on save before
     * verifyIP reads it.
     */
    private String ipurl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // The dialog and UrlMap are created before initView, because the save listener uses both.
        dialog = new LoadDialog(this);
        urlMap = new UrlMap();
        initView();
    }

    private void initView(){
        app = (App)getApplication();
        // Cached domain from an earlier accepted save, or empty if there is none. A non-empty
        // value fills the field.
        domain = app.getDataCache().getString("loginip", "");
        mBackIb = (ImageButton)findViewById(R.id.title_back_ib);
        mDomainEt = (EditText)findViewById(R.id.domain_et);
        mSaveBtn = (Button)findViewById(R.id.save_btn);

        if (!TextUtils.isEmpty(domain)){
            mDomainEt.setText(domain);
        }

        mBackIb.setOnClickListener(listener);
        mSaveBtn.setOnClickListener(listener);

    }
    /**
     * One listener serves both buttons and dispatches on the view id.
     */
    private  View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.title_back_ib:
                    // Back opens LoginActivity explicitly and finishes this screen, instead of
                    // returning through the back stack.
                    startActivity(new Intent(SettingActivity.this, LoginActivity.class));
                    finish();
                    break;
                case R.id.save_btn:
                    domain = mDomainEt.getText().toString().trim();
                    // Blank or whitespace-only input does nothing: no request, no dialog and no
                    // toast.
                    if (!TextUtils.isEmpty(domain)){
                        urlMap.setIPUrl(domain);
                        ipurl = urlMap.ipurl + domain;
                        dialog.show();
                        verifyIP();
                    }

                    break;
            }
        }
    };

    private void verifyIP(){

        new Thread(){
            @Override
            public void run() {
                // Each request gets a new HttpUtils with a 5000 ms timeout and UTF-8 decoding of
                // the response.
                http = new HttpUtils();
                http.configTimeout(5000);//配置访问时最大等待时间
                http.configRequestThreadPoolSize(10);//配置访问时最多可同时访问的线程数
                http.configResponseTextCharset("UTF-8");//配置解析时的编码
                http.send(HttpRequest.HttpMethod.POST,
                        ipurl, new RequestCallBack<String>(){

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                try {
                                    // The dialog is dismissed before parsing, so it closes whether
                                    // or not the reply is valid JSON.
                                    dialog.dismiss();
                                    JSONObject obj = new JSONObject(responseInfo.result);
                                    Log.i("SSN","参数 = "+ipurl+"   IP设置结果 - "+responseInfo.result);
                                    // Only the string "0" counts as accepted. A missing "success"
                                    // key throws JSONException, which counts as a failure.
                                    if(obj.getString("success").equals("0")){
                                        // The accepted domain and the school code from the reply
                                        // become global for later screens.
                                        GlobalParams.domain = domain;
                                        GlobalParams.schoolCode = obj.getString("code");
                                        ToastUtils.showShortToast(SettingActivity.this, "IP设置成功");

                                        // Caching the domain under "loginip" lets initView fill
                                        // the field next time. commit() writes the value before
                                        // LoginActivity starts.
                                        app.getDataCache()
                                                .edit()
                                                .putString("loginip", domain)
                                                .commit();
                                        startActivity(new Intent(SettingActivity.this, LoginActivity.class));
                                        finish();
                                    }else {
                                        ToastUtils.showShortToast(SettingActivity.this, "IP设置失败");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    ToastUtils.showShortToast(SettingActivity.this, "IP设置失败");
                                }
                            }

                            @Override
                            public void onFailure(HttpException e, String s) {
                                // Network or HTTP errors end the same way as a rejected reply, and
                                // the user stays on this screen to try again.
                                dialog.dismiss();
                                ToastUtils.showShortToast(SettingActivity.this, "IP设置失败");
                            }
                        });
            }
        }.start();
        }

}
