/*
 * Shows the schools of one region in a grid. onCreate reads the school list and the region name
 * from the starting Intent's extras, and initView sets the title, attaches the adapter and makes
 * the back button finish the activity. The adapter reads the activity's schools list directly, so
 * the list must be set before the grid first asks for rows.
 */
package com.android.zonekey.eclassroom.eclassroom.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.zonekey.eclassroom.eclassroom.R;
import com.android.zonekey.eclassroom.eclassroom.bean.School;

import java.util.List;

public class SchoolActivity extends AppCompatActivity{
    private String reginName;
    private ImageButton mBackIb;
    private TextView mReginNameTv;
    private GridView gridView;
    private List<School> schools;
    private SchoolDetailAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school);

        // Unchecked cast: the caller must put a serializable List<School> under "schools", since
        // getCount calls size on it with no null check.
        schools = (List<School>) getIntent().getSerializableExtra("schools");
        reginName = getIntent().getStringExtra("reginName");

        initView();
    }

    private void initView() {
        mBackIb = (ImageButton) findViewById(R.id.regin_back_ib);
        mReginNameTv = (TextView) findViewById(R.id.regin_name_tv);
        gridView = (GridView) findViewById(R.id.grid_view);

        mReginNameTv.setText(reginName);
        adapter = new SchoolDetailAdapter();
        gridView.setAdapter(adapter);

        mBackIb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Grid adapter over the shared schools list; an item's id is simply its position.
     */
    class SchoolDetailAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return schools.size();
        }

        @Override
        public Object getItem(int position) {
            return schools.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder ;
            // Rows are inflated once and their views cached in the tag; recycled rows reuse the
            // cached holder.
            if (convertView == null){
                holder = new ViewHolder();
                convertView = LayoutInflater.from(SchoolActivity.this).inflate(R.layout.item_school_detail,null);
                holder.schoolImg = (ImageView) convertView.findViewById(R.id.school_detail_img);
                holder.schoolName = (TextView) convertView.findViewById(R.id.school_detail_tv);
                convertView.setTag(holder);
            }else
                holder = (ViewHolder) convertView.getTag();

            School school = schools.get(position);

            // Only the school name is bound for each cell.
            holder.schoolName.setText(school.name);
            return convertView;
        }

        class ViewHolder{
            private ImageView schoolImg ;
            private TextView schoolName ;
        }
    }
}
