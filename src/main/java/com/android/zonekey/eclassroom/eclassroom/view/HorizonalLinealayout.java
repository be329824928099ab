/*
 * Builds a row of buttons, one per key of an ordered map, in the map's iteration order, and
 * reports each click with that button's zero-based index. Keys become the button labels and the
 * map's values are not read. onSizeChanged records the layout's size, and setOnItemClickListener
 * can be called before or after binding.
 */
package com.android.zonekey.eclassroom.eclassroom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.zonekey.eclassroom.eclassroom.R;

import java.util.LinkedHashMap;
import java.util.Set;

public class HorizonalLinealayout extends LinearLayout {

    private int layoutwidth;
    private int buttonwidth;
    private int buttonheight;
    private int index = -1;
    private Set<String> keyset;
    private OnItemClickListener listener;
    private Context context;

    public HorizonalLinealayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutwidth = w;
        buttonheight = h;
    }

    public void bindDataLayout(LinkedHashMap<String, String> map) {
        // An empty map adds nothing. Existing children are never removed, so a second bind inserts
        // its new buttons at indices 0..n-1, ahead of the earlier ones.
        if (map.size() > 0) {
            buttonwidth = layoutwidth / map.size();
            keyset = map.keySet();
            // each bind counts its buttons from 0
            index = -1;
            for (String key : keyset) {
                index = index + 1;
                // A final copy is needed because index keeps changing after the click listener
                // captures it.
                final int position = index;
                final Button button = new Button(context);
                // Zero width with weight 1 makes a horizontal LinearLayout share its width equally
                // among the buttons, so four keys each get a quarter. The 1 px top and left
                // margins leave thin gaps.
                LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
                params.setMargins(1, 1, 0, 0);
                button.setLayoutParams(params);
                button.setText(key);
                // Four or fewer buttons use 10sp text. Five or more use 8sp.
                if (map.size()<=4){
                    button.setTextSize(10.0f);
                }else {
                    button.setTextSize(8.0f);
                }
                button.setBackgroundResource(R.drawable.video_switchbg);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is read when the click happens, so one registered after
                        // binding still receives clicks.
                        if (listener != null) {
                            listener.onItemClick(position, button);
                        }
                    }
                });
                this.addView(button, position);
            }
        }

    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Called with the clicked button's index in the bound map's key order, together with the
     * button itself.
     */
    public interface OnItemClickListener {
        public void onItemClick(int position, View v);
    }

}
