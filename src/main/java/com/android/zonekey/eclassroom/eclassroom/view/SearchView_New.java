/*
 * Search field with a text box and a clear icon but no back button, inflated from its own layout.
 * Each text change shows or hides the clear icon and posts the field's current text to this
 * class's SearchViewListener. The clear icon empties the field.
 */
package com.android.zonekey.eclassroom.eclassroom.view;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.zonekey.eclassroom.eclassroom.R;

public class SearchView_New extends LinearLayout implements View.OnClickListener {
	private ImageView mSearchDeleteImg;
	private EditText mSearchContentEt;
	private Context mContext;
	private SearchViewListener mSearchViewListener;

	/**
	 * This listener type is separate from SearchView's, so a listener written for one cannot be
	 * registered on the other.
	 */
	public interface SearchViewListener {
		void onSearch(String str);
	}


	public void setSearchViewListener(SearchViewListener searchViewListener) {
		mSearchViewListener = searchViewListener;
	}

	public SearchView_New(Context context, AttributeSet attributeSet) {
		super(context,attributeSet);
		mContext = context;
		// Inflation has to precede initView, because its lookups find the views this call
		// attaches.
		LayoutInflater.from(context).inflate(R.layout.view_search, this);
		initView();
	}

	private void initView() {

		mSearchContentEt = (EditText) findViewById(R.id.et_search_content);
		mSearchDeleteImg = (ImageView) findViewById(R.id.iv_search_clear);
		mSearchDeleteImg.setOnClickListener(this);
		mSearchContentEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if(s.length()==0){
					mSearchDeleteImg.setVisibility(View.GONE);
				}else {
					mSearchDeleteImg.setVisibility(View.VISIBLE);
				}
				// Posting delays the callback until the current text-change dispatch has finished.
				// The field is read again at that point.
				Handler handler = new Handler();
				handler.post(new Runnable() {
					@Override
					public void run() {
						//调用回调接口
						String str = mSearchContentEt.getText().toString();
						notifyStartSearching(str);
					}
				});
			}
		});
	}

	//通知上层开始搜索了
	public void notifyStartSearching(String str) {
		// Searches are dropped while no listener is registered.
		if (mSearchViewListener != null) {
			mSearchViewListener.onSearch(str);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_search_clear:
				// Emptying the field runs afterTextChanged, which also posts an empty search
				// string to the listener.
				mSearchContentEt.setText("");
				mSearchDeleteImg.setVisibility(View.GONE);
				break;
		}

	}

}
