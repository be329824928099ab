/*
 * Drives a filter panel of four option grids (grade, subject, type, school) inside the given
 * activity. initView looks up the grids and buttons, creates one adapter per grid and installs the
 * click listeners. It must run before any load*Data call, because the handler that fires after a
 * load attaches those adapters to those grids. Each loader fetches a JSON list over HTTP, refills
 * its Option list and posts a message so the handler sets that grid's adapter. A tap highlights
 * one option per grid and copies its value into a static field of ShareActivity; reset puts those
 * fields back to "0", and complete sets paging and leaves the screen.
 */
package com.android.zonekey.eclassroom.eclassroom.ui.viewmanager;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.android.zonekey.eclassroom.eclassroom.App.App;
import com.android.zonekey.eclassroom.eclassroom.R;
import com.android.zonekey.eclassroom.eclassroom.bean.Option;
import com.android.zonekey.eclassroom.eclassroom.ui.ShareActivity;
import com.android.zonekey.eclassroom.eclassroom.util.ToastUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as click listener only for the reset and complete text views. Taps on grid options go
 * through the per-grid item listeners that initView installs.
 */
public class SDragViewManager implements View.OnClickListener {

    /**
     * Host activity: the source of every view found in initView, the context for toasts and row
     * inflation, and the screen that complete leaves through onBackPressed.
     */
    private AppCompatActivity activity;

    private GridView mGradeView, mSubjectView, mTypeView, mSchoolView;
    private TextView mCourseTv, mResetTv, mCompleteTv;

    private GradeAdapter gradeAdapter;
    private SubjectAdapter subjectAdapter;
    private TypeAdapter typeAdapter;
    private SchoolAdapter schoolAdapter;

    /**
     * Each list is written by its loader's success callback and read by the matching adapter. Grid
     * positions, and so the selected*Pos fields, are indexes into these lists.
     */
    private List<Option> gradeList;
    private List<Option> subjectList;
    private List<Option> typeList;
    private List<Option> schoolList;

    /**
     * Reassigned to a new HttpUtils by each loader thread just before it sends its request, so
     * after several loads it refers to the last one created.
     */
    private HttpUtils http;

    private Intent intent;

    /**
     * -1 means nothing is selected yet in that grid. Any value >= 0 is a grid position whose
     * option view is set activated while it is shown.
     */
    private int selectedGradePos = -1;
    private int selectedSubjectPos = -1;
    private int selectedTypePos = -1;
    private int selectedSchoolPos = -1;

    /**
     * Only the empty lists are made here; views and adapters stay null until initView. The handler
     * field is also created during construction with no explicit Looper, so it binds to the
     * constructing thread's Looper, and that thread must have one.
     */
    public SDragViewManager(AppCompatActivity activity) {
        this.activity = activity;
        gradeList = new ArrayList<>();
        subjectList = new ArrayList<>();
        typeList = new ArrayList<>();
        schoolList = new ArrayList<>();
    }

    /**
     * The activity's content view must already contain these ids; findViewById returns null
     * otherwise, and the setOnClickListener calls below would then fail.
     */
    public void initView() {
        mGradeView = (GridView) activity.findViewById(R.id.grade_gv);
        mSubjectView = (GridView) activity.findViewById(R.id.subject_gv);
        mTypeView = (GridView) activity.findViewById(R.id.type_gv);
        mSchoolView = (GridView) activity.findViewById(R.id.school_gv);
        mCourseTv = (TextView) activity.findViewById(R.id.course_tv);
        mResetTv = (TextView) activity.findViewById(R.id.reset_tv);
        mCompleteTv = (TextView) activity.findViewById(R.id.complete_tv);
        mResetTv.setOnClickListener(this);
        mCompleteTv.setOnClickListener(this);
        // Adapters exist from here on but are attached only by the handler once a list has loaded,
        // so a grid whose data never arrived has no adapter.
        gradeAdapter = new GradeAdapter();
        subjectAdapter = new SubjectAdapter();
        typeAdapter = new TypeAdapter();
        schoolAdapter = new SchoolAdapter();
        // Tapping the position that is already selected does nothing, so a choice cannot be
        // toggled off by tapping; only reset clears it. Example: with grade 2 selected, tapping 5
        // clears the highlight on 2, highlights 5, stores gradeList.get(5).value and sets
        // selectedGradePos to 5.
        mGradeView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position != selectedGradePos) {
                    if (selectedGradePos >= 0) {
                        deactivate(mGradeView, selectedGradePos);
                    }
                    // Looks up the option TextView by the Integer tag that getView set to its
                    // position; the boxed position matches it through Integer equality.
                    mGradeView.findViewWithTag(position).setActivated(true);
                    // Only the option's value is handed on through the static field; its name is
                    // used just for display in the grid.
                    ShareActivity.grade = gradeList.get(position).value;
                    selectedGradePos = position;
                }
            }
        });

        // Same single-choice logic as the grade grid, reading subjectList and writing
        // ShareActivity.subject.
        mSubjectView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position != selectedSubjectPos) {
                    if (selectedSubjectPos >= 0) {
                        deactivate(mSubjectView, selectedSubjectPos);
                    }
                    mSubjectView.findViewWithTag(position).setActivated(true);
                    ShareActivity.subject = subjectList.get(position).value;
                    selectedSubjectPos = position;
                }
            }
        });

        // Same single-choice logic as the grade grid, reading typeList and writing
        // ShareActivity.type.
        mTypeView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position != selectedTypePos) {
                    if (selectedTypePos >= 0) {
                        deactivate(mTypeView, selectedTypePos);
                    }
                    mTypeView.findViewWithTag(position).setActivated(true);
                    ShareActivity.type = typeList.get(position).value;
                    selectedTypePos = position;
                }
            }
        });

        // Same single-choice logic as the grade grid, reading schoolList and writing
        // ShareActivity.school, plus a toast.
        mSchoolView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position != selectedSchoolPos) {
                    if (selectedSchoolPos >= 0) {
                        deactivate(mSchoolView, selectedSchoolPos);
                    }
                    mSchoolView.findViewWithTag(position).setActivated(true);
                    ShareActivity.school = schoolList.get(position).value;
                    // The toast shows the stored value itself, not the option's name.
                    ToastUtils.showShortToast(activity, ShareActivity.school);
                    selectedSchoolPos = position;
                }
            }
        });
    }

    /**
     * Fetches the grade list on a new thread and then hands off to the handler (what =
     * App.GRADE_SUCCESS) to attach the adapter. The other three loaders follow the same pattern
     * with SUBJECT_SUCCESS, TYPE_SUCCESS and SCHOOL_SUCCESS.
     */
    public void loadGradeData(final String gradeUrl) {

        // The request is started from a new thread. The grid is not touched here; it is updated
        // only when the handler receives the message posted below.
        new Thread() {
            public void run() {
                http = new HttpUtils();
                // Timeout of 5000 ms, a pool of up to 10 request threads, and response text
                // decoded as UTF-8; the other three loaders use the same settings.
                http.configTimeout(5000);
                http.configRequestThreadPoolSize(10);
                http.configResponseTextCharset("UTF-8");
                http.send(HttpRequest.HttpMethod.GET, gradeUrl,
                        new RequestCallBack<String>() {

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                // Removing the list from itself empties it, so a reload replaces
                                // the options instead of appending to them. The list is already
                                // empty from here on, even if parsing then fails.
                                gradeList.removeAll(gradeList);
                                try {
                                    Log.i("SSN", "responseInfo.result = " + responseInfo.result);
                                    JSONObject object = new JSONObject(responseInfo.result);
                                    // Expects a body shaped like
                                    // {"isSuccess":"1","data":[{"name":...,"value":...}]}. Any
                                    // other isSuccess value leaves the list empty and shows the
                                    // failure toast, and a missing key throws JSONException.
                                    if (object.getString("isSuccess").equals("1")) {
                                        JSONArray array = object.getJSONArray("data");
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject obj = array.getJSONObject(i);
                                            Option option = new Option();
                                            option.name = obj.getString("name");
                                            option.value = obj.getString("value");
                                            gradeList.add(option);
                                        }
                                    } else {
                                        ToastUtils.showShortToast(activity, "获取年级数据失败");
                                    }

                                    // Sent whether or not isSuccess was "1", so after a rejected
                                    // response the grid still gets its adapter, with zero items. A
                                    // JSONException jumps past this, and then no adapter is set by
                                    // this load.
                                    Message msg = new Message();
                                    msg.what = App.GRADE_SUCCESS;
                                    handler.sendMessage(msg);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(HttpException error, String msg) {
                                // An HTTP failure only shows the toast: the list is not cleared
                                // and no message is sent.
                                ToastUtils.showShortToast(activity, "获取年级数据失败");
                            }
                        });
            }
        }.start();
    }

    /**
     * Same thread, request settings and JSON shape as loadGradeData, but it fills subjectList,
     * uses the subject failure text and posts App.SUBJECT_SUCCESS.
     */
    public void loadSubjectData(final String subjectUrl) {

        new Thread() {
            public void run() {
                http = new HttpUtils();
                http.configTimeout(5000);
                http.configRequestThreadPoolSize(10);
                http.configResponseTextCharset("UTF-8");
                http.send(HttpRequest.HttpMethod.GET, subjectUrl,
                        new RequestCallBack<String>() {

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                // Same flow as loadGradeData; what = App.SUBJECT_SUCCESS selects
                                // the subject grid.
                                subjectList.removeAll(subjectList);
                                try {
                                    JSONObject object = new JSONObject(responseInfo.result);
                                    Log.i("SSN", "responseInfo.result2 = " + responseInfo.result);
                                    if (object.getString("isSuccess").equals("1")) {
                                        JSONArray array = object.getJSONArray("data");
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject obj = array.getJSONObject(i);
                                            Option option = new Option();
                                            option.name = obj.getString("name");
                                            option.value = obj.getString("value");
                                            subjectList.add(option);
                                        }
                                    } else {
                                        ToastUtils.showShortToast(activity, "获取学科数据失败");
                                    }
                                    Message msg = new Message();
                                    msg.what = App.SUBJECT_SUCCESS;
                                    handler.sendMessage(msg);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(HttpException error, String msg) {
                                ToastUtils.showShortToast(activity, "获取学科数据失败");
                            }
                        });
            }
        }.start();
    }

    /**
     * Same thread, request settings and JSON shape as loadGradeData, but it fills typeList, uses
     * the type failure text and posts App.TYPE_SUCCESS.
     */
    public void loadTypeData(final String typeUrl) {

        new Thread() {
            public void run() {
                http = new HttpUtils();
                http.configTimeout(5000);
                http.configRequestThreadPoolSize(10);
                http.configResponseTextCharset("UTF-8");
                http.send(HttpRequest.HttpMethod.GET, typeUrl,
                        new RequestCallBack<String>() {

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                // Same flow as loadGradeData; what = App.TYPE_SUCCESS selects the
                                // type grid.
                                typeList.removeAll(typeList);
                                try {
                                    Log.i("SSN", "responseInfo.result3 = " + responseInfo.result);
                                    JSONObject object = new JSONObject(responseInfo.result);
                                    if (object.getString("isSuccess").equals("1")) {
                                        JSONArray array = object.getJSONArray("data");
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject obj = array.getJSONObject(i);
                                            Option option = new Option();
                                            option.name = obj.getString("name");
                                            option.value = obj.getString("value");
                                            typeList.add(option);
                                        }
                                    } else {
                                        ToastUtils.showShortToast(activity, "获取类型数据失败");
                                    }
                                    Message msg = new Message();
                                    msg.what = App.TYPE_SUCCESS;
                                    handler.sendMessage(msg);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(HttpException error, String msg) {
                                ToastUtils.showShortToast(activity, "获取类型数据失败");
                            }
                        });
            }
        }.start();
    }

    /**
     * Same thread, request settings and JSON shape as loadGradeData, but it fills schoolList, uses
     * the school failure text and posts App.SCHOOL_SUCCESS.
     */
    public void loadSchoolData(final String schoolUrl) {
        new Thread() {
            public void run() {
                http = new HttpUtils();
                http.configTimeout(5000);
                http.configRequestThreadPoolSize(10);
                http.configResponseTextCharset("UTF-8");
                http.send(HttpRequest.HttpMethod.GET, schoolUrl,
                        new RequestCallBack<String>() {

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                // Same flow as loadGradeData; what = App.SCHOOL_SUCCESS selects the
                                // school grid.
                                schoolList.removeAll(schoolList);
                                try {
                                    Log.i("SSN", "responseInfo.result = " + responseInfo.result);
                                    JSONObject object = new JSONObject(responseInfo.result);
                                    if (object.getString("isSuccess").equals("1")) {
                                        JSONArray array = object.getJSONArray("data");
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject obj = array.getJSONObject(i);
                                            Option option = new Option();
                                            option.name = obj.getString("name");
                                            option.value = obj.getString("value");
                                            schoolList.add(option);
                                        }
                                    } else {
                                        ToastUtils.showShortToast(activity, "获取学校数据失败");
                                    }
                                    Message msg = new Message();
                                    msg.what = App.SCHOOL_SUCCESS;
                                    handler.sendMessage(msg);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(HttpException error, String msg) {
                                ToastUtils.showShortToast(activity, "获取学校数据失败");
                            }
                        });
            }
        }.start();
    }

    // 数据加载完成后为对应的列表设置适配器
    private Handler handler = new Handler() {
        // Runs on the Looper thread the handler was created on. After setAdapter the grid asks the
        // adapter for its count and row views, so the refilled list shows up only from this point.
        public void handleMessage(Message msg) {

            // The load messages carry no data beyond what. Each App constant picks one grid, and
            // any other what value is ignored.
            switch (msg.what) {
                case App.GRADE_SUCCESS:
                    mGradeView.setAdapter(gradeAdapter);
                    break;
                case App.SUBJECT_SUCCESS:
                    mSubjectView.setAdapter(subjectAdapter);
                    break;
                case App.TYPE_SUCCESS:
                    mTypeView.setAdapter(typeAdapter);
                    break;
                case App.SCHOOL_SUCCESS:
                    mSchoolView.setAdapter(schoolAdapter);
                    break;

            }
        }
    };

    @Override
    public void onClick(View v) {
        // Only the reset and complete views are given this listener in initView, and ids other
        // than these two are ignored.
        switch (v.getId()) {
            case R.id.reset_tv:
                // Only grids with a selection are touched. Their activated view is cleared, the
                // shared filter goes back to "0" and the grid has no selection again.
                if (selectedGradePos >= 0) {
                    // Done before the position is set to -1, because deactivate needs the old
                    // position to find the highlighted row.
                    deactivate(mGradeView, selectedGradePos);
                    ShareActivity.grade = "0";
                    selectedGradePos = -1;
                }
                if (selectedSubjectPos >= 0) {
                    deactivate(mSubjectView, selectedSubjectPos);
                    ShareActivity.subject = "0";
                    selectedSubjectPos = -1;
                }
                if (selectedTypePos >= 0) {
                    deactivate(mTypeView, selectedTypePos);
                    ShareActivity.type = "0";
                    selectedTypePos = -1;
                }
                if (selectedSchoolPos >= 0) {
                    deactivate(mSchoolView, selectedSchoolPos);
                    ShareActivity.school = "0";
                    selectedSchoolPos = -1;
                }
                break;
            case R.id.complete_tv:
                // The chosen filters are already in ShareActivity's static fields, so completing
                // only resets paging to page 1 with 12 per page and then goes back.
                ShareActivity.page = 1;
                ShareActivity.pageSize = 12;
                activity.onBackPressed();
                break;
        }
    }

    /**
     * Clears the highlight of the option at pos. Its view may be scrolled off the grid, and then
     * there is none to clear: getView sets the highlight of each option it binds.
     */
    private void deactivate(GridView grid, int pos) {
        // Null when no child of the grid currently carries that position as its tag.
        View option = grid.findViewWithTag(pos);
        if (option != null) {
            option.setActivated(false);
        }
    }

    /**
     * Shows gradeList with item ids equal to positions. SubjectAdapter, TypeAdapter and
     * SchoolAdapter repeat it exactly, differing only in the list and selected position they read.
     */
    public class GradeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return gradeList.size();
        }

        @Override
        public Object getItem(int position) {
            return gradeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row inflates item_option and keeps a ViewHolder in its tag. A recycled row
            // reuses that holder, which skips the findViewById lookup.
            if (convertView == null) {
                holder = new ViewHolder();
                // Inflated with a null parent, so the layout params of the row's root element are
                // not resolved against the grid.
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_option, null);
                holder.optionName = (TextView) convertView.findViewById(R.id.option_tv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Option option = gradeList.get(position);

            holder.optionName.setText(option.name);
            // A recycled row shows the highlight of the option it now holds.
            holder.optionName.setActivated(position == selectedGradePos);
            // The item listeners and deactivate find rows by this tag. It is rewritten on every
            // bind, so a recycled row answers only to its current position.
            holder.optionName.setTag(position);
            return convertView;
        }
    }

    public class SubjectAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return subjectList.size();
        }

        @Override
        public Object getItem(int position) {
            return subjectList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_option, null);
                holder.optionName = (TextView) convertView.findViewById(R.id.option_tv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Option option = subjectList.get(position);

            holder.optionName.setText(option.name);
            // Like the grade rows, the highlight follows selectedSubjectPos on every bind,
            // including recycled rows.
            holder.optionName.setActivated(position == selectedSubjectPos);
            holder.optionName.setTag(position);
            return convertView;
        }
    }

    public class TypeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return typeList.size();
        }

        @Override
        public Object getItem(int position) {
            return typeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_option, null);
                holder.optionName = (TextView) convertView.findViewById(R.id.option_tv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Option option = typeList.get(position);

            holder.optionName.setText(option.name);
            // The highlight follows selectedTypePos on every bind, as in the other three adapters.
            holder.optionName.setActivated(position == selectedTypePos);
            holder.optionName.setTag(position);
            return convertView;
        }
    }


    public class SchoolAdapter extends BaseAdapter {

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
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_option, null);
                holder.optionName = (TextView) convertView.findViewById(R.id.option_tv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Option option = schoolList.get(position);

            holder.optionName.setText(option.name);
            // The highlight follows selectedSchoolPos on every bind, as in the other three
            // adapters.
            holder.optionName.setActivated(position == selectedSchoolPos);
            holder.optionName.setTag(position);
            return convertView;
        }
    }

    /**
     * Holds the option TextView and is stored in each row's tag, so rebinding a recycled row needs
     * no new lookup.
     */
    class ViewHolder {
        private TextView optionName;
    }
}
