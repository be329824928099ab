/*
 * Shows a modal box with a spinner and a loading label side by side, built in code; a touch
 * outside does not dismiss it.
 */
package com.android.zonekey.eclassroom.eclassroom.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.zonekey.eclassroom.eclassroom.util.DensityUtil;

/**
 * 加载提示框：转圈进度条 + “加载中...”，点击外部不消失
 */
public class LoadDialog extends Dialog {

    public LoadDialog(Context context) {
        super(context);
        // Must come before setContentView, which the framework requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 16dp in pixels, e.g. density 2 gives 16×2+0.5 = 32.5, truncated to 32.
        int padding = DensityUtil.dip2px(context, 16);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        ProgressBar progressBar = new ProgressBar(context);
        layout.addView(progressBar);

        TextView textView = new TextView(context);
        textView.setText("加载中...");
        textView.setPadding(padding, 0, 0, 0);
        layout.addView(textView);

        setContentView(layout);
        setCanceledOnTouchOutside(false);
    }
}
