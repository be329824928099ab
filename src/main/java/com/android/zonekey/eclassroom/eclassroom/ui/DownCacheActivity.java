/*
 * Lists downloaded resources recorded in the app's download cache store and opens a tapped file in
 * an outside app, matching on its suffix. Long press enters a selection mode for deleting several
 * files. loadData turns each cache entry into a DownFile, with the key as the resource id and the
 * value as comma-joined fields. It keeps only entries whose file exists and drops the stale keys.
 * filterList is what the list shows. onSearch swaps it between downFileList and a filtered list,
 * and taps, selection, select-all and delete all index it. Selection mode is held in
 * isLongPressed, with the chosen ids in selectList. Rows are reached on screen by
 * findViewWithTag(id), and getView restores each row's marker from selectList when a row is bound.
 */
package com.android.zonekey.eclassroom.eclassroom.ui;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.zonekey.eclassroom.eclassroom.App.App;
import com.android.zonekey.eclassroom.eclassroom.R;
import com.android.zonekey.eclassroom.eclassroom.bean.DownFile;
import com.android.zonekey.eclassroom.eclassroom.util.OpenFile;
import com.android.zonekey.eclassroom.eclassroom.util.ToastUtils;
import com.android.zonekey.eclassroom.eclassroom.view.SearchView_New;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DownCacheActivity extends AppCompatActivity implements View.OnClickListener, SearchView_New.SearchViewListener {
    private TextView tv_title_back, tv_title;
    private ImageView iv_title_guide;
    private SearchView_New search_view;
    private ListView list_view;              //中间列表
    private ViewStub empty_or_error_stub;   //空视图
    private ProgressBar progress_bar;

    private LinearLayout layout_bottom;
    private Button btn_select, btn_delete, btn_cancel;

    /**
     * All existing cached downloads, filled once by loadData; delete removes entries from it.
     */
    private ArrayList<DownFile> downFileList = new ArrayList<>();
    /**
     * Application object whose getDownFileCache store, read through getAll, getString and edit, is
     * both the source of the list and the record that delete updates.
     */
    private App app;

    /**
     * The rows shown: downFileList itself, or a search's matches. Taps, long presses, select all
     * and delete index this list.
     */
    private ArrayList<DownFile> filterList = downFileList;
    /**
     * Current adapter; it is replaced whenever the shown list changes, and notifyDataSetChanged
     * always goes to whichever one is current.
     */
    private DownAdapter adapter;

    private Animation inAnimation, outAnimation;

    private boolean isLongPressed;  //是否处于长按状态
    private boolean isSelectedAll;  //是否全选了
    /**
     * Resource ids of the selected rows; it is cleared whenever the bottom bar hides.
     */
    private ArrayList<String> selectList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_down);
        app = (App) getApplication();
        isLongPressed = false;
        isSelectedAll = false;
        // Created before initView so the long-press and button handlers never see a null adapter,
        // even when loadData installs none because the cache is empty.
        adapter = new DownAdapter(filterList);
        initView();
    }

    private void initView() {
        tv_title_back = (TextView) findViewById(R.id.tv_title_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        iv_title_guide = (ImageView) findViewById(R.id.iv_title_guide);
        search_view = (SearchView_New) findViewById(R.id.search_view);
        list_view = (ListView) findViewById(R.id.list_view);
        progress_bar = (ProgressBar) findViewById(R.id.progress_bar);
        empty_or_error_stub = (ViewStub) findViewById(R.id.empty_or_error_stub);

        layout_bottom = (LinearLayout) findViewById(R.id.layout_bottom);
        btn_select = (Button) findViewById(R.id.btn_select);
        btn_delete = (Button) findViewById(R.id.btn_delete);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);

        iv_title_guide.setVisibility(View.GONE);
        tv_title.setText("离线资源");

        search_view.setSearchViewListener(this);

        tv_title_back.setOnClickListener(this);
        btn_select.setOnClickListener(this);
        btn_delete.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);

        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isLongPressed) {  //长按状态下，点击条目切换选中状态
                    // Positions refer to the shown list, so the id comes from filterList, not
                    // downFileList.
                    String data = filterList.get(position).id;
                    if (selectList.contains(data)) {  //如果已选中该文件，就取消选中
                        Iterator<String> it = selectList.iterator();
                        while (it.hasNext()) {
                            String x = it.next();
                            // Compares references, which matches here because every id in
                            // selectList is the same String object taken from a DownFile.
                            if (x == data) {
                                it.remove();
                            }
                        }
                        // Finds the row's delete marker, whose tag getView sets to the id; only
                        // rows on screen carry such a view.
                        list_view.findViewWithTag(data).setActivated(false);
                        // Removing the last selection disables delete; otherwise at least one
                        // shown row is now unselected, so select-all state is dropped.
                        if (selectList.size() <= 0) {
                            btn_delete.setEnabled(false);
                        } else {
                            btn_select.setActivated(false);
                            isSelectedAll = false;
                            btn_select.setText("全选");
                        }
                    } else {  //如果没有选中，就加入列表
                        selectList.add(data);
                        list_view.findViewWithTag(data).setActivated(true);
                        if (!btn_delete.isEnabled()) {
                            btn_delete.setEnabled(true);
                        }
                        // Select-all turns on when every shown row is chosen, e.g. the third tap
                        // in a three-row list.
                        if (selectList.size() == filterList.size()) {
                            btn_select.setActivated(true);
                            isSelectedAll = true;
                        }
                    }
                } else {
                    DownFile f = filterList.get(position);
                    String filePath = f.filePath;
                    String fileName = f.fileName;
                    // Includes the dot, e.g. "a.pptx" gives ".pptx"; a name without a dot has none.
                    // Matching is exact and case-sensitive, so any suffix not listed makes the tap
                    // do nothing.
                    String suffix = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));
                    // Thrown by startActivity when no installed app handles the intent, which is
                    // then reported with a toast.
                    try {
                        if (suffix.equals(".doc")) {
                            // The full path is filePath followed directly by fileName, the same
                            // join used by loadData and deleteData.
                            startActivity(OpenFile.getDocFile(filePath + fileName));
                        } else if (suffix.equals(".docx")) {
                            startActivity(OpenFile.getDocxFile(filePath + fileName));
                        } else if (suffix.equals(".ppt")) {
                            startActivity(OpenFile.getPPTFile(filePath + fileName));
                        } else if (suffix.equals(".pptx")) {
                            startActivity(OpenFile.getPPTXFile(filePath + fileName));
                        } else if (suffix.equals(".xls")) {
                            startActivity(OpenFile.getExcelFile(filePath + fileName));
                        } else if (suffix.equals(".xlsx")) {
                            startActivity(OpenFile.getExcelsFile(filePath + fileName));
                        } else if (suffix.equals(".pdf")) {
                            startActivity(OpenFile.getPDFFile(filePath + fileName));
                        } else if (suffix.equals(".txt")) {
                            startActivity(OpenFile.getTextFile(filePath + fileName, false));
                        } else if (suffix.equals(".gif") || suffix.equals(".jpeg") || suffix.equals(".jpg") ||
                                suffix.equals(".png")) {
                            startActivity(OpenFile.getImageFile(filePath + fileName));
                        } else if (suffix.equals(".mp4")) {
                            startActivity(OpenFile.getVideoFile(filePath + fileName));
                        }
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        ToastUtils.showShortToast(DownCacheActivity.this, "请安装相关程序软件");
                    }
                }

            }
        });
        list_view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A second long press leaves selection mode without selecting anything, and
                // hiddenBar clears the selection.
                if (isLongPressed) {
                    isLongPressed = false;
                    adapter.notifyDataSetChanged();
                    hiddenBar();
                } else {
                    isLongPressed = true;
                    // Redraws rows so each delete marker's visibility follows isLongPressed.
                    adapter.notifyDataSetChanged();
                    showBar();

                    // The pressed row becomes the first selection; it is on screen, so its marker
                    // can be found by tag right away.
                    DownFile file = filterList.get(position);
                    list_view.findViewWithTag(file.id).setActivated(true);
                    selectList.add(file.id);
                }
                return true;
            }
        });

        loadData();
    }

    /**
     * The slide-in animation is loaded on first use and reused.
     */
    private void showBar() {
        if (inAnimation == null) {
            inAnimation = AnimationUtils.loadAnimation(this, R.anim.view_in_anim);
        }
        layout_bottom.setVisibility(View.VISIBLE);
        layout_bottom.startAnimation(inAnimation);
    }

    /**
     * The bar is set GONE only when the slide-out ends, so it stays visible while it animates; the
     * selection is cleared at once.
     */
    private void hiddenBar() {
        if (outAnimation == null) {
            AnimationUtils animationUtils = new AnimationUtils();
            outAnimation = AnimationUtils.loadAnimation(this, R.anim.view_out_bottom);
            outAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    layout_bottom.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        layout_bottom.startAnimation(outAnimation);
        clearSelectData();
    }

    private void clearSelectData() {
        // Delete is enabled again so the next mode starts ready, since its first selection happens
        // during the long press itself.
        btn_delete.setEnabled(true);
        btn_select.setActivated(false);
        selectList.clear();
        isSelectedAll = false;
        btn_select.setText("全选");
    }

    private void loadData() {
        // Reads every entry of the store, cast as string values; each entry is then read again by
        // key.
        Map<String, String> map = (Map<String, String>) app.getDownFileCache().getAll();
        Set<String> keys = map.keySet();
        for (String key : keys) {
            String value = app.getDownFileCache().getString(key, null);
            // Needs at least six comma-separated fields: path, name, author, image, type and
            // download count. Fewer make the index access throw, and split drops trailing empty
            // fields, so an empty last field also leaves only five.
            String[] arr = value.split(",");
            DownFile save = new DownFile();
            save.id = key;    //资源ID
            save.filePath = arr[0];   //存储路径
            save.fileName = arr[1];   //文件名称
            save.author = arr[2];    //作者
            save.fileImg = arr[3];   //图片
            save.fileType = arr[4];   //类型
            save.downTimes = arr[5];   //下载次数
            Log.i("SSN", "value = " + value);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            // The file's own modification time (directory plus name), in year/month/day order.
            save.fileDate = formatter.format(new Date(new File(save.filePath + save.fileName).lastModified()));
            // An entry whose file is gone is removed from the store, so it never appears again.
            if (new File(save.filePath + save.fileName).exists()) {
                downFileList.add(save);
            } else {
                app.getDownFileCache().edit().remove(key).commit();
            }
        }
        // With nothing to show no adapter is set; the one built in onCreate stays unattached.
        if (downFileList.size() == 0) {
            empty_or_error_stub.setVisibility(View.VISIBLE);
        } else {
            empty_or_error_stub.setVisibility(View.GONE);
            // filterList still refers to downFileList here, so the new adapter and the click
            // handlers read the same list.
            adapter = new DownAdapter(downFileList);
            list_view.setAdapter(adapter);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_select:
                selectData();
                break;
            case R.id.btn_delete:
                // After deleting, selection mode is left the same way as with cancel.
                deleteData();

                isLongPressed = false;
                adapter.notifyDataSetChanged();
                hiddenBar();
                break;
            case R.id.btn_cancel:
                isLongPressed = false;
                adapter.notifyDataSetChanged();
                hiddenBar();
                break;
            case R.id.tv_title_back:
                finish();
                break;
        }
    }

    /**
     * For each selected id, the matching shown file is removed from disk, from both lists and its
     * cache key is dropped. The rows are then rebuilt with a fresh adapter.
     */
    private void deleteData() {
        // Each selected id is looked up in the shown list. The matching file is opened for
        // writing, which truncates it to zero length, and is then deleted, an IOException only
        // being logged. Its store key goes next, and the entry is removed from both lists.
        for (int i = 0; i < selectList.size(); i++) {
            for (int j = 0; j < filterList.size(); j++) {
                if (selectList.get(i).equals(filterList.get(j).id)) {
                    File file = new File(filterList.get(j).filePath + filterList.get(j).fileName);
                    try {
                        DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));
                        dos.close();
                        if (file.exists()) {
                            file.delete();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    app.getDownFileCache().edit().remove(filterList.get(j).id).commit();
                    // remove(j) returns the entry that downFileList then drops; with no search
                    // active both names refer to one list, so the second removal finds nothing.
                    downFileList.remove(filterList.remove(j));
                }
            }
        }
        // A fresh adapter over the shrunken shown list rebuilds all rows.
        adapter = new DownAdapter(filterList);
        list_view.setAdapter(adapter);
    }

    /**
     * Toggles select-all. selectList is updated for every shown row, but markers are changed
     * directly only on rows now on screen; the rest pick up their state from selectList in
     * getView.
     */
    private void selectData() {
        final int lastP = list_view.getLastVisiblePosition();
        int global_p;
        // Keeps the last index inside filterList.
        if (lastP >= filterList.size()) {
            global_p = lastP - 1;
        } else {
            global_p = lastP;
        }
        if (isSelectedAll) {
            isSelectedAll = false;
            // Positions run from the first to the last visible row, e.g. rows 3 to 9 when the list
            // is scrolled.
            for (int i = list_view.getFirstVisiblePosition(); i <= global_p; i++) {
                list_view.findViewWithTag(filterList.get(i).id).setActivated(false);
            }
            selectList.clear();

            btn_select.setText("全选");
            btn_delete.setEnabled(false);
            btn_select.setActivated(false);
        } else {
            isSelectedAll = true;

            // Select-all puts every shown id into selectList, not only the visible ones.
            selectList.clear();
            for (DownFile df : filterList) {
                selectList.add(df.id);
            }
            // Off-screen rows are not touched here; getView activates them from selectList when
            // they scroll in.
            for (int i = list_view.getFirstVisiblePosition(); i <= global_p; i++) {
                list_view.findViewWithTag(filterList.get(i).id).setActivated(true);
            }
            btn_select.setText("取消全选");

            btn_delete.setEnabled(true);
            btn_select.setActivated(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving selection mode also resets the bar and the selection state.
        if (isLongPressed) {
            isLongPressed = false;
            adapter.notifyDataSetChanged();
            hiddenBar();
        }
    }

    /**
     * Same filter as the one-folder file list: the adapter is replaced even when nothing matches,
     * so an empty result shows no rows behind the empty view.
     */
    @Override
    public void onSearch(String keyword) {
        // Same filter as the one-folder file list. An empty or null keyword makes filterList the
        // same object as downFileList, so a delete then acts on both at once.
        filterList = new ArrayList<>();
        if (filterList != null) {
            if (!TextUtils.isEmpty(keyword)) {
                filterList.clear();
                for (int i = 0; i < downFileList.size(); i++) {
                    if (downFileList.get(i).fileName.contains(keyword)) {
                        filterList.add(downFileList.get(i));
                    }
                }

            } else {
                filterList = downFileList;
            }

            if (filterList.size() == 0) {
                empty_or_error_stub.setVisibility(View.VISIBLE);
            } else {
                empty_or_error_stub.setVisibility(View.GONE);
            }
            adapter = new DownAdapter(filterList);
            list_view.setAdapter(adapter);
        }
    }

    /**
     * Keeps a reference to the given list; item ids are row positions.
     */
    private class DownAdapter extends BaseAdapter {
        List<DownFile> list;

        public DownAdapter(ArrayList<DownFile> li) {
            list = li;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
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
                convertView = LayoutInflater.from(DownCacheActivity.this).inflate(R.layout.item_down, null);
                holder.delete = (ImageView) convertView.findViewById(R.id.iv_delete);
                holder.img = (ImageView) convertView.findViewById(R.id.iv_down);
                holder.name = (TextView) convertView.findViewById(R.id.tv_down_name);
                holder.creator = (TextView) convertView.findViewById(R.id.tv_down_creator);
                holder.date = (TextView) convertView.findViewById(R.id.tv_down_date);
                holder.downTimes = (TextView) convertView.findViewById(R.id.tv_down_times);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            DownFile file = list.get(position);

            // Set on every bind because rows are recycled; the id tag is what findViewWithTag
            // looks up elsewhere.
            holder.delete.setTag(file.id);
            // Restores the selection look from selectList, so a recycled row never keeps the
            // previous item's state.
            if (holder.delete.getTag() != null && selectList.contains(holder.delete.getTag())) {
                holder.delete.setActivated(true);
            } else {
                holder.delete.setActivated(false);
            }

            if (isLongPressed) {
                holder.delete.setVisibility(View.VISIBLE);
            } else {
                holder.delete.setVisibility(View.GONE);
            }

            // A non-empty image value is loaded through the image loader; otherwise the icon is
            // chosen by exact, case-sensitive type strings, with any other type getting the
            // default icon.
            if (!file.fileImg.equals("")) {
                ImageLoader.getInstance().displayImage(file.fileImg, holder.img);
            } else {
                if (file.fileType.equals("PowerPoint")) {
                    holder.img.setImageResource(R.mipmap.resource_ppt);
                } else if (file.fileType.equals("Excel")) {
                    holder.img.setImageResource(R.mipmap.resource_excel);
                } else if (file.fileType.equals("PDF")) {
                    holder.img.setImageResource(R.mipmap.resource_pdf);
                } else if (file.fileType.equals("Documents")) {
                    holder.img.setImageResource(R.mipmap.resource_txt);
                } else if (file.fileType.equals("Word")) {
                    holder.img.setImageResource(R.mipmap.resource_word);
                } else if (file.fileType.equals("Pictrue")) {
                    holder.img.setImageResource(R.mipmap.resource_pic);
                } else if (file.fileType.equals("Folder")) {
                    holder.img.setImageResource(R.mipmap.resource_folder);
                } else {
                    holder.img.setImageResource(R.mipmap.resource_default);
                }
            }
            holder.name.setText(file.fileName);
            holder.creator.setText(file.author);
            holder.date.setText(file.fileDate);
            holder.downTimes.setText(file.downTimes);

            return convertView;
        }

        class ViewHolder {
            ImageView img, delete;
            TextView name, creator, date, downTimes;
        }
    }
}
