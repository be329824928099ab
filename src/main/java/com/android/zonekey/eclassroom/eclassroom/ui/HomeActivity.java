/*
 * Shows the home screen for one school. onCreate takes the school name, code and server domain
 * either from the saved cache (auto login) or from GlobalParams, then fetches the school list in
 * the background and builds the views. Tapping the school name opens a popup list backed by
 * schoolList through SchoolAdapter. Picking a row changes fromCode, localDomain and the shown
 * name, while schoolCode keeps the starting school. Most tiles open another screen carrying
 * fromCode and localDomain, so those screens follow the last popup choice.
 */
package com.android.zonekey.eclassroom.eclassroom.ui;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.zonekey.eclassroom.eclassroom.App.App;
import com.android.zonekey.eclassroom.eclassroom.R;
import com.android.zonekey.eclassroom.eclassroom.bean.GlobalParams;
import com.android.zonekey.eclassroom.eclassroom.bean.School;
import com.android.zonekey.eclassroom.eclassroom.bean.UrlMap;
import com.android.zonekey.eclassroom.eclassroom.util.DensityUtil;
import com.android.zonekey.eclassroom.eclassroom.view.HomeItemFramelayout;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 首页
 */
public class HomeActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Created on the loading thread in loadData, not in onCreate.
     */
    private HttpUtils http ;

    private App app;

    private PopupWindow schoolWindow;
    private View schoolView;
    private ListView mListView;

    private TextView mSchoolNameTv;
    private HomeItemFramelayout
            mLiveLayout,
            mVideoLayout,
            mFavoriteLayout,
            mUserLayout,
            mShareLayout,
            mDownLayout,
            mSchoolLayout;
    private RelativeLayout mSchoolNameLayout;

    //当前学校名
    private String schoolName;

    //来源学校的学校code
    private String fromCode;

    //本地域名
    private String localDomain;
    //当前学校的code
    private String schoolCode;

    private List<School> schoolList;
    private SchoolAdapter schoolAdapter;

    private String schoolnameurl;

    private UrlMap urlMap;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        app = (App) getApplication();
        urlMap = new UrlMap();

        // Auto login reads everything back from the cache. The other branch reads GlobalParams and
        // saves the code and domain, so a later auto-login start can find them.
        if (app.getDataCache().getBoolean("auto_login",false ))
        {
            schoolName = app.getDataCache().getString("schoolname",null);
            // When the name is missing or empty, the region name is shown in its place.
            if (schoolName ==null || schoolName.equals(""))
            {
             schoolName = app.getDataCache().getString("schoolregion",null);
            }
            schoolCode = app.getDataCache().getString("schoolcode",null);
            // Both codes start equal. Only fromCode moves when another school is picked in the
            // popup, so schoolCode keeps marking the user's own school.
            fromCode=schoolCode;
            localDomain = app.getDataCache().getString("domain",null);
            urlMap.setUrl(app.getDataCache().getString("domain",null));
            // The request url is urlMap's schoolnameurl with the school code appended.
            schoolnameurl= urlMap.schoolnameurl+app.getDataCache().getString("schoolcode",null);

        }
        else {
            schoolName = GlobalParams.schoolName;
            if(schoolName==null || schoolName.equals(""))
            {
                schoolName = GlobalParams.schoolRegion;
            }
            schoolCode=GlobalParams.schoolCode;
            fromCode=schoolCode;
            // commit() writes synchronously, so the values are stored before this method goes on.
            app.getDataCache().edit().putString("schoolcode",fromCode).commit();
            localDomain = GlobalParams.domain;
            app.getDataCache().edit().putString("domain",localDomain).commit();
            urlMap.setUrl(GlobalParams.domain);
            schoolnameurl =urlMap.schoolnameurl+GlobalParams.schoolCode;
        }

        // Created before loadData, because the response callback appends to this list.
        schoolList = new ArrayList<>();


        loadData();
        initView();



    }


    private void initView(){

        //学校名
        mSchoolNameLayout = (RelativeLayout) findViewById(R.id.school_name_layout);
        mSchoolNameTv = (TextView) findViewById(R.id.school_name_tv);

        //直播
        mLiveLayout = (HomeItemFramelayout) findViewById(R.id.home_live_layout);
        //录播
        mVideoLayout = (HomeItemFramelayout) findViewById(R.id.home_video_layout);
        //收藏
        mFavoriteLayout = (HomeItemFramelayout) findViewById(R.id.home_favorite_layout);
        //个人中心
        mUserLayout = (HomeItemFramelayout) findViewById(R.id.home_user_layout);
        //分享
        mShareLayout = (HomeItemFramelayout) findViewById(R.id.home_share_layout);
        //下载
        mDownLayout = (HomeItemFramelayout) findViewById(R.id.home_down_layout);
        //校内
        mSchoolLayout = (HomeItemFramelayout) findViewById(R.id.home_school_layout);

        mSchoolNameTv.setText(schoolName);

        //学校选择弹窗
        schoolView = View.inflate(this, R.layout.pop_school, null);
        // The popup is 150 dp square, converted to pixels for this screen's density.
        schoolWindow = new PopupWindow(schoolView, DensityUtil.dip2px(this, 150),DensityUtil.dip2px(this, 150));
        // Lets a touch outside the popup close it.
        schoolWindow.setOutsideTouchable(true);
        mListView = (ListView) schoolView.findViewById(R.id.school_lv);
        schoolAdapter = new SchoolAdapter();
        mListView.setAdapter(schoolAdapter);

        //监听
        mSchoolNameTv.setOnClickListener(this);
        mLiveLayout.setOnClickListener(this);
        mVideoLayout.setOnClickListener(this);
        mFavoriteLayout.setOnClickListener(this);
        mUserLayout.setOnClickListener(this);
        mShareLayout.setOnClickListener(this);
        mDownLayout.setOnClickListener(this);
        mSchoolLayout.setOnClickListener(this);

    }

    /**
     * Shared by every case below and overwritten on each click.
     */
    private Intent intent;
    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.school_name_tv:
                // Refreshing here redraws the markers for the school now shown.
                schoolAdapter.notifyDataSetChanged();
                // Centres the popup under the name. With a 300 px popup and a 200 px name view,
                // xpos = -150 + 100 = -50, which shifts the popup 50 px left so both centres line
                // up.
                int xpos = -schoolWindow.getWidth() / 2 + mSchoolNameTv.getWidth() / 2;
                schoolWindow.showAsDropDown(mSchoolNameTv,xpos,5);
                // Animates the popup view's "height" property from 0 to 200 dp over 300 ms.
                ObjectAnimator.ofFloat(schoolView, "height", 0,DensityUtil.dip2px(this, 200)).setDuration(300).start();
            break;
            case R.id.home_live_layout:
                //直播界面
                intent = new Intent(this, LiveActivity.class);

                intent.putExtra("from_code",fromCode);
                intent.putExtra("from_domain",localDomain);
                startActivity(intent);
                break;
            case R.id.home_video_layout:
                //录播界面
                intent = new Intent(this, VideoActivity.class);

                intent.putExtra("from_code",fromCode);
                intent.putExtra("from_domain",localDomain);
                Log.i("SSN","home - fromCode = "+fromCode + "  localDomain = "+localDomain);
                startActivity(intent);
                break;
            case R.id.home_favorite_layout:
                //收藏界面
                intent = new Intent(this,FavotiteActivity.class);

                // This screen takes the same two values under the keys "localcode" and "localip"
                // instead of "from_code" and "from_domain".
                intent.putExtra("localcode",fromCode);
                intent.putExtra("localip",localDomain);
                startActivity(intent);
                break;
            case R.id.home_user_layout:
                //个人中心界面
                intent = new Intent(this,UserActivity.class);

                intent.putExtra("from_code",fromCode);
                intent.putExtra("from_domain",localDomain);
                startActivity(intent);
                break;
            case R.id.home_share_layout:
                //分享界面
                intent = new Intent(this, ShareActivity.class);

                intent.putExtra("from_code",fromCode);
                intent.putExtra("from_domain",localDomain);
                startActivity(intent);
                break;
            case R.id.home_down_layout:
                //下载界面
                intent = new Intent(this, DownCacheActivity.class);
                // Opened without extras, so it does not depend on the selected school.
                startActivity(intent);
                break;
            case R.id.home_school_layout:
                //校内界面
                List<School> schools = new ArrayList<>();
                String reginName = null;
                // Entries with a non-empty parentCode are passed on as schools. An entry with an
                // empty parentCode is taken as the region, and only its name is kept. If several
                // match, the last one wins; if none does, reginName stays null.
                for (int i = 0; i < schoolList.size(); i++){
                    School school = schoolList.get(i);
                    if (!school.parentCode.equals("")){
                        schools.add(school);
                    } else {
                        reginName = school.name;
                    }
                }
                intent = new Intent(this, SchoolActivity.class);
                // The cast picks the Serializable overload of putExtra; ArrayList implements
                // Serializable.
                intent.putExtra("schools", (Serializable) schools);
                intent.putExtra("reginName", reginName);
                startActivity(intent);
                break;
            default:
                break;
        }
    }


    /**
     * Shows schoolList in the popup and handles taps on its rows.
     */
    class SchoolAdapter extends BaseAdapter
    {
        @Override
        public int getCount() {
            return schoolList.size();
        }

        @Override
        public Object getItem(int position) {
            return schoolList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if(convertView==null)
            {
                // Inflated without a parent, and only when there is no recycled row to reuse.
                convertView = LayoutInflater.from(HomeActivity.this).inflate(R.layout.item_school,null);
                holder = new ViewHolder();
                holder.schoolName = (TextView) convertView.findViewById(R.id.school_name);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            // Final so that the click listener below can capture it.
            final School school = schoolList.get(position);
            String name = mSchoolNameTv.getText().toString();
            // "(我)" marks the row whose code equals schoolCode. "(当前)" marks the row whose name
            // equals the name on screen. For example, after the user picks another school, their
            // own row shows "(我)" and the picked row shows "(当前)".
            if (school.code.equals(schoolCode)
                    && school.name.equals(name)) {
                holder.schoolName.setText(school.name + "(我)(当前)");
            } else if (school.code.equals(schoolCode)) {
                holder.schoolName.setText(school.name + "(我)");
            } else if (school.name.equals(name)) {
                holder.schoolName.setText(school.name + "(当前)");
            } else {
                holder.schoolName.setText(school.name);
            }

            // A new listener is set on every bind, so a recycled row always acts on the school it
            // now shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissWindow();
                    mSchoolNameTv.setText(school.name);
                    fromCode = school.code;
                    // A school without a url of its own stays on the server in use.
                    localDomain = school.url.length() > 7 ? school.url.substring(7) : localDomain;
                    // The school tile is visible only after picking an entry with an empty
                    // parentCode, a region. INVISIBLE still keeps the tile's space in the layout.
                    if (school.parentCode.equals("")) {
                        mSchoolLayout.setVisibility(View.VISIBLE);
                    } else {
                        mSchoolLayout.setVisibility(View.INVISIBLE);
                    }
                }
            });


            return convertView;
        }

        class ViewHolder{
            TextView schoolName;
        }
    }

    private void loadData() {
        new Thread(){
            @Override
            public void run() {
                // Each call to loadData replaces the shared HttpUtils instance.
                http = new HttpUtils();

                // 设置连接超时时间
                http.configTimeout(5000);
                // 设置线程池大小
                http.configRequestThreadPoolSize(10);

                // 设置返回字符集
                http.configResponseTextCharset("UTF-8");

                // GET to the school list url built in onCreate.
                http.send(HttpRequest.HttpMethod.GET, schoolnameurl,
                        new RequestCallBack<String>() {
                            @Override
                            public void onFailure(HttpException e, String s) {
                            }

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                JSONArray data = null;
                                try {
                                    // The body must be a JSON array.
                                    data = new JSONArray(responseInfo.result);


                                    if (data != null) {

                                        for (int i = 0; i < data.length(); i++) {
                                            JSONObject jo = data.getJSONObject(i);
                                            School school = new School();
                                            // getString throws when "name" or "code" is missing.
                                            // That stops the loop, but the schools already added
                                            // stay in the list.
                                            school.name = jo.getString("name");
                                            school.code = jo.getString("code");
                                            // optString returns "" for a missing key, so an entry
                                            // without parentCode is handled as a region.
                                            school.parentCode = jo.optString("parentCode");
                                            school.url = jo.optString("url");
                                            school.info = jo.optString("info");
                                            // Appends without clearing, so the list holds one copy
                                            // only as long as loadData runs once, as it does from
                                            // onCreate.
                                            schoolList.add(school);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Outside the try, so the popup list is refreshed even after a
                                // parse error.
                                schoolAdapter.notifyDataSetChanged();
                            }
                        });
            }
        }.start();
    }

    //关闭学校弹窗
    private void dismissWindow(){
        // Safe to call before the popup exists or while it is hidden.
        if (schoolWindow != null  && schoolWindow.isShowing())
            schoolWindow.dismiss();
    }
}
