/*
 * Collects a login name and password, posts them with the school code to a login URL built from
 * GlobalParams.domain, and on success fills GlobalParams with the session cookies and user profile
 * before opening HomeActivity. onClick sets the loginname, password and loginurl fields, which
 * login and makeParams read later on the request thread, so they must be set first. When the check
 * box is ticked, the cookies and profile are also written to the app's data cache and cookie
 * store. The saved name and password always go to the cache, and initView uses them to pre-fill
 * the form.
 */
package com.android.zonekey.eclassroom.eclassroom.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.zonekey.eclassroom.eclassroom.App.App;
import com.android.zonekey.eclassroom.eclassroom.R;
import com.android.zonekey.eclassroom.eclassroom.bean.GlobalParams;
import com.android.zonekey.eclassroom.eclassroom.bean.UrlMap;
import com.android.zonekey.eclassroom.eclassroom.util.ToastUtils;
import com.android.zonekey.eclassroom.eclassroom.view.LoadDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener{

    private EditText mLoginNameEt,mPasswordEt;
    private TextView mSettingTv;
    private CheckBox mCheckBox;
    private Button mLoginBtn;
    private App app;

    private LoadDialog loadDialog;//登陆加载提示框

    /**
     * Filled from the cache in initView, overwritten from the input fields on each login click,
     * and then read by makeParams.
     */
    private String loginname,password,loginurl;

    private HttpUtils http;
    private UrlMap urlMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        app= (App) getApplication();
        urlMap=new UrlMap();
        loadDialog=new LoadDialog(this);
        initView();
    }

    private void initView(){
        mLoginNameEt= (EditText) findViewById(R.id.login_name_et);
        mPasswordEt= (EditText) findViewById(R.id.password_et);
        mCheckBox= (CheckBox) findViewById(R.id.check_box);
        mSettingTv= (TextView) findViewById(R.id.setting_tv);
        mLoginBtn= (Button) findViewById(R.id.login_btn);
        // The form is pre-filled only when both stored values are non-empty; a saved name on its
        // own is not shown.
        loginname= app.getDataCache().getString("loginname","");
        password= app.getDataCache().getString("loginpassword","");
        if(!TextUtils.isEmpty(loginname) && !TextUtils.isEmpty(password)){
            mLoginNameEt.setText(loginname);
            mPasswordEt.setText(password);
        }
        mSettingTv.setOnClickListener(this);
        mLoginBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.setting_tv:
                startActivity(new Intent(this,SettingActivity.class));
                break;
            case R.id.login_btn:
                loginname=mLoginNameEt.getText().toString();
                password=mPasswordEt.getText().toString();
                // The toast appears when the name, the password or the domain is empty or null,
                // and no request is sent.
                if((loginname == null)||(password == null)||(GlobalParams.domain == null)||(loginname.equals(""))||(password.equals(""))||(GlobalParams.domain.equals(""))) {
                    Toast.makeText(this,"请补充登陆信息",Toast.LENGTH_SHORT).show();
                }else{
                    // loginurl is read right after setLoginUrl, so it reflects the domain current
                    // at the time of the click.
                    urlMap.setLoginUrl(GlobalParams.domain);
                    loginurl=urlMap.loginurl;
                    // The dialog is dismissed on every callback path: success, rejected login,
                    // parse error and network failure.
                    loadDialog.show();
                    login();
                }
                break;
        }
    }

    /**
     * Sends the POST on a new HttpUtils kept in http; keeping that instance matters because the
     * success branch reads the session cookies from its HttpClient.
     */
    private void login(){
        new Thread(){
        @Override
        public void run() {
            http=new HttpUtils();
            http.configTimeout(5000);
            http.configRequestThreadPoolSize(10);
            http.configResponseTextCharset("UTF-8");
            http.send(HttpRequest.HttpMethod.POST, loginurl,makeParams(),new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    String result=responseInfo.result;
                    try {
                        loadDialog.dismiss();
                        JSONObject json=new JSONObject(responseInfo.result);
                        // "0" means success for this endpoint, unlike the isSuccess value "1" used
                        // by the live list.
                        if(json.getString("success").equals("0")){
                            GlobalParams.isLogin=true;
                            // The cast expects xUtils' client to be a DefaultHttpClient; its
                            // cookie store holds the cookies set by the login response.
                            DefaultHttpClient httpClient = (DefaultHttpClient)http.getHttpClient();
                            GlobalParams.cookieStore=httpClient.getCookieStore();
                            GlobalParams.cookies=GlobalParams.cookieStore.getCookies();
                            // Only these three cookie names are copied into GlobalParams; other
                            // cookies stay only in the cookie list, and a repeated name keeps its
                            // last value.
                            for(Cookie c: GlobalParams.cookies){
                                if(c.getName().equals("JSESSIONID")){
                                    GlobalParams.JSESSIONID=c.getValue();
                                }else if(c.getName().equals("rememberMe")){
                                    GlobalParams.rememberMe=c.getValue();
                                }else if(c.getName().equals("visitor")){
                                    GlobalParams.visitor=c.getValue();
                                }
                            }
                            GlobalParams.name=json.getString("name");
                            GlobalParams.loginname=json.getString("loginname");
                            GlobalParams.schoolName=json.getString("schoolName");
                            // optString gives "" for a missing parentName, parentCode or deptName,
                            // while a missing name, loginname, schoolName or pictureURL throws and
                            // goes to the catch.
                            GlobalParams.schoolRegion=json.optString("parentName");
                            GlobalParams.reginCode=json.optString("parentCode");
                            GlobalParams.pictureURL=json.getString("pictureURL");
                            GlobalParams.deptName=json.optString("deptName");
                            // With the box ticked, the auto_login and is_login flags, the domain,
                            // the cookies and the profile are kept for later launches, and the
                            // app's UrlMap is pointed at the stored domain and picture URL; each
                            // edit() commits on its own.
                            if(mCheckBox.isChecked()){
                                app.getDataCache().edit().putBoolean("auto_login",true).commit();
                                app.getDataCache().edit().putBoolean("is_login",true).commit();
                                app.getDataCache().edit().putString("domain",GlobalParams.domain).commit();
                                for(Cookie cookie : GlobalParams.cookies) {
                                    app.getCookieStore().addCookie(cookie);
                                }
                                app.getDataCache().edit().putString("visitor",GlobalParams.visitor).commit();
                                app.getDataCache().edit().putString("rememberMe",GlobalParams.rememberMe).commit();
                                app.getDataCache().edit().putString("JSESSIONID",GlobalParams.JSESSIONID).commit();
                                app.getDataCache().edit().putString("name",GlobalParams.name).commit();
                                app.getDataCache().edit().putString("schoolcode",GlobalParams.schoolCode).commit();
                                app.getDataCache().edit().putString("schoolname",GlobalParams.schoolName).commit();
                                app.getDataCache().edit().putString("schoolregion",GlobalParams.schoolRegion).commit();
                                app.getDataCache().edit().putString("regioncode",GlobalParams.reginCode).commit();
                                app.getDataCache().edit().putString("pictureURL",GlobalParams.pictureURL).commit();
                                app.getDataCache().edit().putString("deptName",GlobalParams.deptName).commit();
                                // This reads back the domain just stored, so the UrlMap gets the
                                // same value as GlobalParams.domain.
                                app.getUrlMap().setUrl(app.getDataCache().getString("domain",null));
                                app.getUrlMap().setUserHeadUrl(app.getDataCache().getString("pictureURL",null));
                                app.getCookieStore();
                            }
                            Log.i("SSN", "name = " + loginname);
                            // Stored whether or not the box is ticked; initView reads these keys
                            // to pre-fill the form next time.
                            app.getDataCache().edit().putString("loginname",loginname).commit();
                            app.getDataCache().edit().putString("loginpassword",password).commit();
                            app.getDataCache().edit().putString("schoolcode",GlobalParams.schoolCode).commit();
                            startActivity(new Intent(LoginActivity.this,HomeActivity.class));
                            // finish takes the login screen off the back stack, so going back from
                            // HomeActivity does not return here.
                            finish();
                        }else{
                            ToastUtils.showShortToast(LoginActivity.this,"登录失败");
                        }
                    } catch (JSONException e) {
                        loadDialog.dismiss();
                        e.printStackTrace();
                        Toast.makeText(LoginActivity.this,"登陆服务器失败",Toast.LENGTH_SHORT).show();
                    }
                }
                @Override
                public void onFailure(HttpException e, String s) {
                    loadDialog.dismiss();
                    Toast.makeText(LoginActivity.this,"登陆失败,请检查网络是否连接",Toast.LENGTH_SHORT).show();
                }
            });
        }
        }.start();
    }

    /**
     * All three values are sent as query-string parameters even though the request is a POST;
     * schoolCode comes from GlobalParams and is not set anywhere in this class.
     */
    private RequestParams makeParams(){
        RequestParams params=new RequestParams();
        params.addQueryStringParameter("username", loginname);
        params.addQueryStringParameter("password", password);
        params.addQueryStringParameter("code",GlobalParams.schoolCode);
        return params;
    }

}
