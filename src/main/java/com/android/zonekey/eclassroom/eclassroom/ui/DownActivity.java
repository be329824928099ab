/*
 * Lists every file found under an "EclassRoom" folder and filters that list by name from the
 * search view. The folder is on external storage when it is mounted, otherwise in the download
 * cache directory. onCreate inflates the layout and calls initView, which wires the title bar and
 * search view and then runs loadData. loadData picks and creates the folder, walks it through
 * getFileList into downFileList and installs a DownAdapter. Any exception during loading only
 * shows a toast. onSearch later swaps the adapter between downFileList and a filtered list.
 */
package com.android.zonekey.eclassroom.eclassroom.ui;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.zonekey.eclassroom.eclassroom.R;
import com.android.zonekey.eclassroom.eclassroom.bean.DownFile;
import com.android.zonekey.eclassroom.eclassroom.view.SearchView_New;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DownActivity extends AppCompatActivity implements View.OnClickListener, SearchView_New.SearchViewListener {
    private TextView tv_title_back, tv_title;
    private ImageView iv_title_guide;
    private SearchView_New search_view;
    private ListView list_view;              //中间列表
    private ViewStub empty_or_error_stub;   //空视图
    private ProgressBar progress_bar;

    /**
     * Every file found by loadData, in walk order; it is filled once and is the source that each
     * search filters.
     */
    private ArrayList<DownFile> downFileList = new ArrayList<>();

    /**
     * Folder path ending in "/", set by loadData before the walk starts.
     */
    private String filePath;
    /**
     * Rows from the latest search; after an empty keyword it is the same list object as
     * downFileList, not a copy.
     */
    private ArrayList<DownFile> filterList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_down);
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

        iv_title_guide.setVisibility(View.GONE);
        tv_title.setText("离线资源");

        search_view.setSearchViewListener(this);

        tv_title_back.setOnClickListener(this);

        // Catching here lets the screen open even when reading storage fails; the list then stays
        // without an adapter.
        try {
            loadData();
        } catch (Exception e) {
            Toast.makeText(this, "未获取到信息", Toast.LENGTH_LONG).show();
        }

    }

    private void loadData() throws Exception {
        // Only the exact MEDIA_MOUNTED state counts as usable, so read-only or removed storage
        // falls back to the download cache directory.
        boolean hasSDCard = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (hasSDCard) {      //SD 卡根目录
            filePath = Environment.getExternalStorageDirectory().toString() +
                    File.separator + "EclassRoom" + "/";
        } else {     //下载缓存目录
            filePath = Environment.getDownloadCacheDirectory().toString() +
                    File.separator + "EclassRoom" + "/";
        }

        File file = new File(filePath);
        // Created on first launch so the walk below starts from an existing directory.
        if(!file.exists()){
            file.mkdirs();
        }
        getFileList(file, downFileList);
        // With no files no adapter is set, and the stub (inflated by this first VISIBLE call)
        // shows the empty view.
        if (downFileList.size() == 0) {
            empty_or_error_stub.setVisibility(View.VISIBLE);
        } else {
            empty_or_error_stub.setVisibility(View.GONE);
            list_view.setAdapter(new DownAdapter(downFileList));
        }
    }

    /**
     * Depth-first walk: directories add nothing themselves and recurse into their children, while
     * each plain file appends one DownFile. Order follows listFiles, which is not sorted, and a
     * null result from an unreadable directory is skipped.
     */
    private void getFileList(File first_path, ArrayList<DownFile> fileList) {
        if (first_path.isDirectory()) {
            File[] files = first_path.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    getFileList(files[i], fileList);
                }
            }
        } else {
            String path = first_path.getAbsolutePath();
            // Keeps only the text after the last "/", so "/x/EclassRoom/sub/b.pdf" gives "b.pdf";
            // same-named files in different subfolders show as identical rows.
            String file_name = path.substring(path.lastIndexOf("/") + 1);
            // Month first, then day, year and a 24-hour time, in the device's default time zone; a
            // new formatter is built for every file.
            SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            String file_date = formatter.format(new Date(first_path.lastModified()));

            DownFile downFile = new DownFile();
            downFile.fileName = file_name;
            downFile.fileDate = file_date;
            fileList.add(downFile);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title_back:
                finish();
                break;
        }
    }

    /**
     * Case-sensitive substring match on the file name; an empty or null keyword restores the full
     * list. When nothing matches, the empty view is shown over an empty list.
     */
    @Override
    public void onSearch(String keyword) {
        filterList = new ArrayList<>();
        if (filterList != null) {
            // Uses a case-sensitive String.contains on each name, so keyword "PD" does not match
            // "a.pdf".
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

            // Both branches install a new adapter, so an empty result also clears the rows behind
            // the empty view.
            if (filterList.size() == 0) {
                empty_or_error_stub.setVisibility(View.VISIBLE);
                list_view.setAdapter(new DownAdapter(filterList));
            } else {
                empty_or_error_stub.setVisibility(View.GONE);
                list_view.setAdapter(new DownAdapter(filterList));
            }
        }
    }

    /**
     * Keeps a reference to the given list rather than a copy; the item id is just the row
     * position.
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
            // Rows are recycled: only a new row is inflated, and its child views are cached in a
            // ViewHolder stored as the row's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(DownActivity.this).inflate(R.layout.item_down, null);
                holder.img = (ImageView) convertView.findViewById(R.id.iv_down);
                holder.name = (TextView) convertView.findViewById(R.id.tv_down_name);
                holder.date = (TextView) convertView.findViewById(R.id.tv_down_date);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            DownFile file = list.get(position);

            // Text after the last dot, or the whole name when there is none; "report.docx" gives
            // "docx", and "notes" gives "notes".
            String str = file.fileName.substring(file.fileName.lastIndexOf(".") + 1);

            // Checks use contains in this order and the first hit wins, so "docx", "pptx" and
            // "xlsx" get the Word, PowerPoint and Excel icons, and a dotless name such as "mydoc"
            // also gets the Word icon.
            if (str.contains("doc")) {
                holder.img.setImageResource(R.mipmap.resource_word);
            } else if (str.contains("ppt")) {
                holder.img.setImageResource(R.mipmap.resource_ppt);
            } else if (str.contains("xls")) {
                holder.img.setImageResource(R.mipmap.resource_excel);
            } else if (str.contains("pdf")) {
                holder.img.setImageResource(R.mipmap.resource_pdf);
            } else if (str.contains("txt")) {
                holder.img.setImageResource(R.mipmap.resource_txt);
            } else if (str.contains("jpg")) {
                holder.img.setImageResource(R.mipmap.resource_pic);
            } else if (str.contains("mp4")) {
                holder.img.setImageResource(R.mipmap.resource_video);
            } else {
                holder.img.setImageResource(R.mipmap.resource_default);
            }
            holder.name.setText(file.fileName);
            holder.date.setText(file.fileDate);

            return convertView;
        }

        /**
         * Holds the row's child views so a recycled row is rebound without searching its layout
         * again.
         */
        class ViewHolder {
            ImageView img;
            TextView name, date;
        }
    }
}
