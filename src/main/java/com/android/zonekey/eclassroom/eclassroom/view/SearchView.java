/*
 * Composite search bar inflated from a layout that holds a back icon, a text field and a clear
 * icon. After each text change it shows or hides the clear icon, then posts a task that reads the
 * field's current text and passes it to the SearchViewListener. The back icon finishes the hosting
 * Activity. If no listener is set, queries are dropped.
 */
package com.android.zonekey.eclassroom.eclassroom.view;

import android.app.Activity;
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

public class SearchView extends LinearLayout implements View.OnClickListener {
	private ImageView mSearchBackImg, mSearchDeleteImg;
	private EditText mSearchContentEt;
	private Context mContext;
	private SearchViewListener mSearchViewListener;

	public interface SearchViewListener {
		void onSearch(String str);
	}


	public void setSearchViewListener(SearchViewListener searchViewListener) {
		mSearchViewListener = searchViewListener;
	}

	public SearchView(Context context,AttributeSet attributeSet) {
		super(context,attributeSet);
		mContext = context;
		// Inflating with this view as root attaches the layout as its children. initView's
		// findViewById lookups need those children, so inflation must come first.
		LayoutInflater.from(context).inflate(R.layout.edit_text_search, this);
		initView();
	}

	private void initView() {
		mSearchBackImg = (ImageView) findViewById(R.id.search_back_img);

		mSearchContentEt = (EditText) findViewById(R.id.search_content_et);

		mSearchDeleteImg = (ImageView) findViewById(R.id.search_delete_img);
		mSearchBackImg.setOnClickListener(this);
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
				// The clear icon is hidden only while the field is empty.
				if(s.length()==0){
					mSearchDeleteImg.setVisibility(View.GONE);
				}else {
					mSearchDeleteImg.setVisibility(View.VISIBLE);
				}
				// The Handler uses the looper of the thread running the watcher. The search
				// therefore runs after the current change dispatch finishes, and it re-reads the
				// field instead of using s.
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
		// With no listener registered, the query is discarded.
		if (mSearchViewListener != null) {
			mSearchViewListener.onSearch(str);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// This view must be constructed with an Activity context, because the context is cast
			// to Activity in order to finish it.
			case R.id.search_back_img:
				((Activity) mContext).finish();
				break;
			case R.id.search_delete_img:
				// Clearing the text triggers afterTextChanged. That callback already hides the
				// icon and posts an empty-string search to the listener.
				mSearchContentEt.setText("");
				mSearchDeleteImg.setVisibility(View.GONE);
				break;
		}

	}

}
