/*
 * Lets a signed-in user change their password. onCreate takes the server domain, login name and
 * cookie store from the app's persisted cache when auto_login is set, and from GlobalParams
 * otherwise. On confirm, submit checks the three fields, shows a loading dialog and, from a
 * background thread, posts a JSON body to the modify URL with those cookies. A reply with id "6"
 * and the expected success text saves the new password to the cache and closes the screen. Any
 * other reply shows its content, and an unparsable reply opens LoginActivity.
 */
package com.android.zonekey.eclassroom.eclassroom.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.zonekey.eclassroom.eclassroom.App.App;
import com.android.zonekey.eclassroom.eclassroom.R;
import com.android.zonekey.eclassroom.eclassroom.bean.GlobalParams;
import com.android.zonekey.eclassroom.eclassroom.bean.UrlMap;
import com.android.zonekey.eclassroom.eclassroom.view.LoadDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.client.CookieStore;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton mBackIb ;
    private EditText mOldPasswordEt ;
    private EditText mNewPasswordEt ;
    private EditText mConfirmPasswordEt ;
    private Button mEnsureBtn ;

    private String oldPassword ;//旧密码
    private String newPassword ;//新密码
    private String confirmPassword ;//确认密码
    private App app;
    private UrlMap urlMap;
    /**
     * Derived from urlMap after setUrl has been given the domain, so it is only read once a branch
     * in onCreate has set the domain.
     */
    private String modifyurl;
    private String  loginname;
    /**
     * Cookies attached to the request so the server sees the same session the user logged in with.
     */
    private CookieStore cookieStore;
    private HttpUtils http;
    /**
     * Created on the first submit and reused for later ones.
     */
    private LoadDialog loadDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);

        app = (App) getApplication();
        urlMap = new UrlMap();

        //如果是自动登录，则拿SharedPreferences中的,否则拿内存中的
        if (app.getDataCache().getBoolean("auto_login", false)){
            // Both branches set the domain before reading modifyurl; a missing "domain" or
            // "loginname" in the cache is passed on as null.
            urlMap.setUrl(app.getDataCache().getString("domain",null));
            modifyurl = urlMap.modifyurl;
            loginname = app.getDataCache().getString("loginname",null);
            cookieStore = app.getCookieStore();
        }else{
            urlMap.setUrl(GlobalParams.domain);
            modifyurl = urlMap.modifyurl;
            loginname = GlobalParams.loginname;
            cookieStore = GlobalParams.cookieStore;
        }

        initView();
    }

    private void initView() {
        mBackIb = (ImageButton) findViewById(R.id.title_back_ib);
        mOldPasswordEt = (EditText) findViewById(R.id.old_password_et);
        mNewPasswordEt = (EditText) findViewById(R.id.new_password_et);
        mConfirmPasswordEt = (EditText) findViewById(R.id.confirm_password_et);
        mEnsureBtn = (Button) findViewById(R.id.ensure_btn);

        // Both buttons go to onClick, which picks the action by view id.
        mBackIb.setOnClickListener(this);
        mEnsureBtn.setOnClickListener(this);
    }

    //提交新密码进行修改
    public void submit(){
        // 判断各个字段是否为空
        oldPassword = mOldPasswordEt.getText().toString().trim();
        // Each field is trimmed before its empty check, so input of only spaces counts as empty.
        // The checks stop at the first empty field and show that field's message.
        if (TextUtils.isEmpty(oldPassword)){
            Toast.makeText(this, getString(R.string.oldpassword_not_null), Toast.LENGTH_SHORT).show();
            return;
        }

        newPassword = mNewPasswordEt.getText().toString().trim();
        if (TextUtils.isEmpty(newPassword)){
            Toast.makeText(this, getString(R.string.newpassword_not_null), Toast.LENGTH_SHORT).show();
            return;
        }

        confirmPassword = mConfirmPasswordEt.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPassword)){
            Toast.makeText(this, getString(R.string.inputagain_not_null), Toast.LENGTH_SHORT).show();
            return;
        }

        // The comparison uses the trimmed values, so "abc " and "abc" count as the same password.
        if(!confirmPassword.equals(newPassword)){
            Toast.makeText(this, "密码不相同", Toast.LENGTH_SHORT).show();
            return;
        }

        //加载提示框
        if (loadDialog == null){
            // A single dialog instance per activity, shown again on each submit.
            loadDialog = new LoadDialog(this);
        }
        loadDialog.show();

        // The field values read in run were set on the UI thread just before start, so they hold
        // this submit's input.
        new Thread() {
            @Override
            public void run() {
                // If building the JSON or the entity throws, the error is only printed and the
                // request still goes out with whatever params hold.
                final RequestParams params = new RequestParams("UTF-8");
                JSONObject jsonObject = new JSONObject() ;
                try {
                    jsonObject.put("loginname", loginname);
                    jsonObject.put("oldPassword",oldPassword);
                    jsonObject.put("newPassword",newPassword);
                    // repPassword carries the confirmation, which by now equals newPassword.
                    jsonObject.put("repPassword", confirmPassword);
                    params.setBodyEntity(new StringEntity(jsonObject.toString(), "UTF-8"));
                    params.setContentType("application/json");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A new client is made for each submit, with a 5000 ms timeout, UTF-8 response
                // text and the cookie store chosen in onCreate.
                http = new HttpUtils();
                http.configTimeout(5000);
                http.configRequestThreadPoolSize(10);
                http.configResponseTextCharset("UTF-8");
                http.configCookieStore(cookieStore);

                http.send(HttpRequest.HttpMethod.POST, modifyurl,
                        params, new RequestCallBack<String>() {

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                // The dialog is dismissed first in both callbacks, so it never
                                // stays up after a reply or a failure.
                                loadDialog.dismiss();
                                try {
                                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                                    String content = jsonObject.getString("content");
                                    // Success needs both id "6" and the exact content text.
                                    // Otherwise the server's content is shown and the screen stays
                                    // open for another try. A missing key makes getString throw,
                                    // which lands in the catch below.
                                    if(jsonObject.getString("id").equals("6") && content.equals("密码修改成功")){
                                        // Keeps the cached password in step with the one just set;
                                        // commit writes it synchronously before the screen closes.
                                        app.getDataCache().edit().putString("loginpassword", newPassword).commit();
                                        Toast.makeText(ModifyPasswordActivity.this,content,Toast.LENGTH_LONG).show();
                                        finish();
                                    }else{
                                        Toast.makeText(ModifyPasswordActivity.this, content, Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    // Reached for a non-JSON body or missing keys. The user is
                                    // sent to LoginActivity, and this screen is not finished.
                                    e.printStackTrace();
                                    Toast.makeText(ModifyPasswordActivity.this,"修改密码失败,请重新登录",Toast.LENGTH_SHORT).show();
                                    startActivity(new Intent(ModifyPasswordActivity.this, LoginActivity.class));
                                }
                            }

                            @Override
                            public void onFailure(HttpException e, String s) {
                                // A network failure only shows a message; the fields keep their
                                // text for a retry.
                                loadDialog.dismiss();
                                Toast.makeText(ModifyPasswordActivity.this, "修改密码失败", Toast.LENGTH_LONG).show();
                            }
                        });
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        // Back closes the screen; the confirm button runs submit.
        switch (v.getId()){
            case R.id.title_back_ib:
                finish();
                break ;
            case R.id.ensure_btn:
                submit();
                break ;
        }
    }
}
