/*
 * Shows a paged list of shared resources fetched from a server, with a right-hand filter drawer,
 * keyword search, pull-to-refresh and load-more. loadData builds a query from the static page,
 * pageSize and filter fields, or from a search param, and sends a GET. Its callback fills
 * shareResourceList, which is cleared first on page 1, and page-1 results are attached to the
 * ListView through the handler. A drawer close, a refresh or a search resets page to 1 and
 * reloads, while onLoad moves to the next page. The list is shared by the callback, the adapter
 * and the item click.
 */
package com.android.zonekey.eclassroom.eclassroom.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.zonekey.eclassroom.eclassroom.App.App;
import com.android.zonekey.eclassroom.eclassroom.R;
import com.android.zonekey.eclassroom.eclassroom.bean.GlobalParams;
import com.android.zonekey.eclassroom.eclassroom.bean.ShareResource;
import com.android.zonekey.eclassroom.eclassroom.bean.UrlMap;
import com.android.zonekey.eclassroom.eclassroom.listener.ItemSelcetedlistener;
import com.android.zonekey.eclassroom.eclassroom.ui.viewmanager.SDragViewManager;
import com.android.zonekey.eclassroom.eclassroom.view.LoadDialog;
import com.android.zonekey.eclassroom.eclassroom.view.RefreshLoadLayout;
import com.android.zonekey.eclassroom.eclassroom.view.SearchView_New;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends AppCompatActivity
        implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, RefreshLoadLayout.OnLoadListener, ItemSelcetedlistener, AdapterView.OnItemClickListener, SearchView_New.SearchViewListener {
    private DrawerLayout mDrawerLayout;
    private ImageButton mBackIb, mSwitchIb;
    private TextView mTitleTv;
    private SearchView_New mSearchView;
    private Button mFilterBtn;
    private RefreshLoadLayout mRefreshLoadLayout;
    private ListView mListView;
    private ViewStub mEmptyOrErrorStub;

    /**
     * Created lazily, either when the drawer slides past 10% or when the filter button is clicked,
     * whichever comes first. The null checks keep it to one instance.
     */
    private SDragViewManager dragViewManager;

    /**
     * Created in initView but attached to the ListView only by the handler after a page-1 load.
     */
    private ShareResourceAdapter resourceAdapter;

    private HttpUtils http;
    private UrlMap urlMap;
    private LoadDialog loadDialog;

    /**
     * Backing list for the adapter. Page 1 replaces its contents and later pages append to it.
     */
    private List<ShareResource> shareResourceList;

    private App app;
    /**
     * Current page, counted from 1, and rows per page, 12. Both are set in onCreate and placed in
     * every query.
     */
    public static int page, pageSize;
    /**
     * Set by onSearch and cleared by a drawer close or a refresh. While it is true, loadData keeps
     * the search param instead of rebuilding one from the filters.
     */
    private boolean isSearch = false;
    /**
     * Filter codes, where "0" means no filter. They are static and onCreate does not reset them,
     * so a later instance of this activity starts with the previous values until a refresh.
     */
    public static String grade = "0";
    public static String subject = "0";
    public static String type = "0";
    public static String school = "0";

    private String shareSourceUrl;
    /**
     * param holds the filter or search part of the query, and params holds the whole query string
     * appended to shareSourceUrl.
     */
    private String schoolCode, fromCode, fromDomain, params, param;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        app = (App) getApplication();
        urlMap = new UrlMap();

        loadDialog = new LoadDialog(this);
        // The dialog is shown before the first load and dismissed by its callback.
        loadDialog.show();
        // With auto-login the school code comes from the cache. Otherwise it comes from
        // GlobalParams.schoolCode, which SettingActivity sets on an accepted reply.
        if (app.getDataCache().getBoolean("auto_login", false))
            schoolCode = app.getDataCache().getString("schoolcode", null);
        else
            schoolCode = GlobalParams.schoolCode;
        fromCode = getIntent().getStringExtra("from_code");
        fromDomain = getIntent().getStringExtra("from_domain");
        // The domain from the intent sets up the UrlMap URLs before sharesourceurl is read below.
        // It is also forwarded to the detail screen.
        urlMap.setUrl(fromDomain);
        page = 1;
        pageSize = 12;

        shareSourceUrl = urlMap.sharesourceurl;

        shareResourceList = new ArrayList<>();

        initView();
        loadData();
    }

    private void initView() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mBackIb = (ImageButton) findViewById(R.id.title_back_ib);
        mTitleTv = (TextView) findViewById(R.id.title_tv);
        mSwitchIb = (ImageButton) findViewById(R.id.title_switch_ib);
        mSearchView = (SearchView_New)findViewById(R.id.search_view);
        mFilterBtn = (Button) findViewById(R.id.filter_btn);
        mRefreshLoadLayout = (RefreshLoadLayout) findViewById(R.id.refresh_load_layout);
        mListView = (ListView) findViewById(R.id.list_view);
        mEmptyOrErrorStub = (ViewStub) findViewById(R.id.empty_or_error_stub);

        mTitleTv.setText("资源共享");

        mSearchView.setSearchViewListener(this);
        mBackIb.setOnClickListener(this);
        mSwitchIb.setOnClickListener(this);
        mFilterBtn.setOnClickListener(this);
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // The drawer content is built once the drawer is more than 10% open, so a swipe
                // has the manager ready by onDrawerOpened.
                if (slideOffset > 0.1 && dragViewManager == null){
                    dragViewManager = new SDragViewManager(ShareActivity.this);
                    dragViewManager.initView();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if (dragViewManager != null){
                    // Each open reloads all four option lists, with the school code appended to
                    // each base URL.
                    dragViewManager.loadGradeData(urlMap.gradeUrl + schoolCode);
                    dragViewManager.loadSubjectData(urlMap.subjectUrl + schoolCode);
                    dragViewManager.loadTypeData(urlMap.typeUrl + schoolCode);
                    dragViewManager.loadSchoolData(urlMap.schoolUrl + schoolCode);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Every close leaves search mode and reloads with the current filters from page 1,
                // including closes from onItemSelected and the back key.
                isSearch = false;
                page = 1;
                loadData();
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        mRefreshLoadLayout.setOnRefreshListener(this);
        mRefreshLoadLayout.setOnLoadListener(this);
        resourceAdapter = new ShareResourceAdapter();
        mListView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        mListView.setOnItemClickListener(this);
    }

    public void loadData() {
        new Thread() {
            @Override
            public void run() {

                // In search mode, the param built by onSearch is kept. Otherwise it is rebuilt
                // from the filters, e.g. defaults on page 2 give
                // "?code=<schoolCode>&param=0-0-0-0-0&page=2&pageSize=12".
                if(!isSearch) {
                    param = grade + "-" + subject + "-" + type + "-" + 0 + "-" + school;
                }
                // Example: school code S, page 1 and search text "math" give
                // "?code=S&param=n_math&page=1&pageSize=12".
                params = "?code=" + schoolCode + "&param=" + param + "&page=" + page + "&pageSize=" + pageSize;
                http = new HttpUtils();
                http.configTimeout(5000);//配置访问时最大等待时间
                http.configRequestThreadPoolSize(10);//配置访问时最多可同时访问的线程数
                http.configResponseTextCharset("UTF-8");//配置解析时的编码
                http.send(HttpRequest.HttpMethod.GET,
                        shareSourceUrl + params, new RequestCallBack<String>() {
                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                // The dialog and the empty view are cleared first, so a successful
                                // reply always hides a view left by an earlier failure.
                                loadDialog.dismiss();
                                mEmptyOrErrorStub.setVisibility(View.GONE);
                                try {
                                    JSONObject object = new JSONObject(responseInfo.result);
                                    // Page 1 empties the list before adding rows, so a refresh, a
                                    // new filter or a search replaces the old results instead of
                                    // appending to them.
                                    if (page == 1)
                                        shareResourceList.removeAll(shareResourceList);
                                    JSONArray data = object.getJSONArray("data");
                                    // An empty page 1 shows the empty/error view. An empty later
                                    // page adds nothing and keeps the current rows visible.
                                    if (data.length() == 0) {
                                        if (page == 1) {
                                            mEmptyOrErrorStub.setVisibility(View.VISIBLE);
                                        } else {
                                            mEmptyOrErrorStub.setVisibility(View.GONE);
                                        }
                                    } else {
                                        for (int i = 0; i < data.length(); i++) {
                                            JSONObject obj = data.getJSONObject(i);
                                            ShareResource shareResource = new ShareResource();
                                            // Fields read with getInt or getString are required,
                                            // and a missing one throws JSONException, which stops
                                            // parsing the remaining rows. Fields read with
                                            // optString become empty when absent.
                                            shareResource.ID = obj.getInt("id");
                                            shareResource.resourceID = obj.getString("resource_uuid");
                                            shareResource.name = obj.getString("name");
                                            shareResource.nameType = obj.getString("nametype");
                                            shareResource.creator = obj.getString("createuser");
                                            shareResource.subject = obj.optString("subject");
                                            shareResource.grade = obj.optString("grade");
                                            shareResource.createDate = obj.getString("createdate");
                                            shareResource.downNum = obj.getInt("watchwatchnum");
                                            shareResource.imgUrl = obj.optString("imageurl");
                                            shareResource.videoUrl = obj.optString("transPath");
                                            shareResourceList.add(shareResource);
                                        }
                                    }

                                    mRefreshLoadLayout.setRefreshing(false);
                                    mRefreshLoadLayout.setLoading(false);
                                    // Later pages only notify the attached adapter. Page 1 notifies
                                    // it too, then goes through the handler, which (re)attaches the
                                    // adapter.
                                    if (page > 1)
                                        resourceAdapter.notifyDataSetChanged();
                                    else {
                                        resourceAdapter.notifyDataSetChanged();
                                        Message msg = new Message();
                                        msg.what = App.SUCCESS;
                                        handler.sendMessage(msg);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(HttpException e, String s) {
                                // A failed request shows the empty/error view over the list and
                                // stops both the refresh and the load-more indicators.
                                loadDialog.dismiss();
                                mEmptyOrErrorStub.setVisibility(View.VISIBLE);
                                mRefreshLoadLayout.setRefreshing(false);
                                mRefreshLoadLayout.setLoading(false);
                            }
                        });
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back_ib:
                finish();
                break;

            case R.id.filter_btn:
                // The drawer opens first. The manager is created here only if no slide has created
                // it yet.
                mDrawerLayout.openDrawer(Gravity.RIGHT);
                if (dragViewManager == null) {
                    dragViewManager = new SDragViewManager(this);
                    dragViewManager.initView();
                }
                break;
        }
    }

    /**
     * Created on the main thread with the activity, so the message is handled there. SUCCESS binds
     * the adapter to the ListView after a page-1 load.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case App.SUCCESS:
                    mListView.setAdapter(resourceAdapter);
                    break;
            }
        }
    };

    @Override
    public void onItemSelected(String id) {
        // Closing the drawer fires onDrawerClosed, which clears search mode and reloads page 1
        // with the filters.
        mDrawerLayout.closeDrawer(Gravity.RIGHT);
    }

    @Override
    public void onLoad() {
        // Fewer rows in total than pageSize means there is no further page, so only the loading
        // indicator is stopped.
        if (shareResourceList.size() < pageSize)
            mRefreshLoadLayout.setLoading(false);
        else {
            ++page;
            loadData();
        }
    }

    @Override
    public void onRefresh() {
        // Refresh goes back to page 1, leaves search mode and clears every filter to "0".
        page = 1;
        isSearch = false;
        grade = "0";
        subject = "0";
        type = "0";
        school = "0";
        loadData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes shareResourceList directly, the same list the adapter reads, so the
        // clicked row and the resource match.
        ShareResource shareResource = shareResourceList.get(position);
        Intent intent = new Intent(ShareActivity.this, ShareDetailActivity.class);
        // The numeric id is passed as a String. The origin code and domain received by this screen
        // are forwarded unchanged.
        intent.putExtra("source_type", 4);
        intent.putExtra("source_id", "" + shareResource.ID);
        intent.putExtra("source_name_type", shareResource.nameType);
        intent.putExtra("source_name", shareResource.name);
        intent.putExtra("from_code", fromCode);
        intent.putExtra("from_domain", fromDomain);
        startActivity(intent);
    }

    /**
     * Reads shareResourceList directly with no copy, so the rows change as soon as the list
     * changes and notifyDataSetChanged is called.
     */
    class ShareResourceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return shareResourceList.size();
        }

        @Override
        public Object getItem(int position) {
            return shareResourceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            // Rows are inflated only when no recycled view is given. A recycled view reuses the
            // ViewHolder in its tag and skips the findViewById lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(ShareActivity.this).inflate(R.layout.item_share, null);
                holder.img = (ImageView) view.findViewById(R.id.resource_img);
                holder.name = (TextView) view.findViewById(R.id.resource_name_tv);
                holder.creator = (TextView) view.findViewById(R.id.resource_creator_tv);
                holder.createDate = (TextView) view.findViewById(R.id.resource_date_tv);
                holder.downNum = (TextView) view.findViewById(R.id.resource_down_tv);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            ShareResource resource = shareResourceList.get(position);
            // A non-empty image URL is loaded through ImageLoader. Otherwise an icon is picked by
            // exact nameType match, and any other type gets the default icon.
            if (!resource.imgUrl.equals("") && resource.imgUrl != null) {
                ImageLoader.getInstance()
                        .displayImage(resource.imgUrl, holder.img);
            } else if (resource.nameType.equals("Videos")) {
                holder.img.setImageResource(R.mipmap.resource_video);
            } else if (resource.nameType.equals("PowerPoint")) {
                holder.img.setImageResource(R.mipmap.resource_ppt);
            } else if (resource.nameType.equals("Excel")) {
                holder.img.setImageResource(R.mipmap.resource_excel);
            } else if (resource.nameType.equals("PDF")) {
                holder.img.setImageResource(R.mipmap.resource_pdf);
            } else if (resource.nameType.equals("Documents")) {
                holder.img.setImageResource(R.mipmap.resource_txt);
            } else if (resource.nameType.equals("Word")) {
                holder.img.setImageResource(R.mipmap.resource_word);
            } else if (resource.nameType.equals("Pictrue")) {
                holder.img.setImageResource(R.mipmap.resource_pic);
            } else if (resource.nameType.equals("Folder")) {
                holder.img.setImageResource(R.mipmap.resource_folder);
            } else {
                holder.img.setImageResource(R.mipmap.resource_default);
            }
            // For example, nameType "PDF" and name "Unit 1" display as "[PDF]Unit 1".
            holder.name.setText("[" + resource.nameType + "]" + resource.name);
            // Creator, subject and grade share one line separated by two spaces. Subject and grade
            // are empty when the reply omitted them.
            holder.creator.setText(resource.creator + "  " + resource.subject + "  " + resource.grade);
            holder.createDate.setText(resource.createDate);
            holder.downNum.setText("" + resource.downNum);

            return view;
        }

        class ViewHolder {
            ImageView img;
            TextView creator, name, createDate, downNum;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, which also reloads through onDrawerClosed. Only a
        // second press leaves the activity.
        if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT))
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
        else
            super.onBackPressed();
    }

    @Override
    public void onSearch(String text) {
        // Only onCreate and a search show the dialog. Refresh and load-more rely on the layout's
        // own indicators.
        loadDialog.show();
        isSearch = true;
        page = 1;
        // Search text is URL-encoded and gets an "n_" prefix, e.g. "math" becomes param "n_math".
        // loadData keeps this param for every page while isSearch is true.
        param = "n_" + Uri.encode(text);
        loadData();
    }
}
