package com.android.zonekey.eclassroom.eclassroom.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.zonekey.eclassroom.eclassroom.App.App;
import com.android.zonekey.eclassroom.eclassroom.R;

/**
 * 共享资源详情（收藏、共享列表点击进入）
 */
public class ShareDetailActivity extends BaseActivity {

    private int sourceType;
    private String sourceId;
    private String sourceNameType;
    private String sourceName;
    private String fromCode;
    private String fromDomain;

    private ImageButton title_back_ib;
    private TextView title_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_detail);

        sourceType = getIntent().getIntExtra(App.SOURCE_TYPE, 0);
        sourceId = getIntent().getStringExtra(App.SOURCE_ID);
        sourceNameType = getIntent().getStringExtra(App.SOURCE_NAME_TYPE);
        sourceName = getIntent().getStringExtra(App.SOURCE_NAME);
        fromCode = getIntent().getStringExtra(App.FROMCODE);
        fromDomain = getIntent().getStringExtra(App.FROMDOMAIN);

        title_back_ib = (ImageButton) findViewById(R.id.title_back_ib);
        title_tv = (TextView) findViewById(R.id.title_tv);
        title_tv.setText(sourceName);
        title_back_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
