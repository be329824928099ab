/*
 * Shows the signed-in user's profile header (avatar, name and department) above a two-page
 * ViewPager that holds a recent-play fragment and a favorites fragment, with a RadioGroup kept in
 * step with the pager in both directions. Profile values come from the persisted data cache when
 * "auto_login" is set, and from GlobalParams otherwise. Both fragments get the same from_code and
 * from_domain arguments that were passed to this activity. The title's switch button builds a
 * dropdown PopupWindow on first use; it dims this window while it is open and restores it on
 * dismiss.
 */
package com.android.zonekey.eclassroom.eclassroom.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatButton;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.zonekey.eclassroom.eclassroom.App.App;
import com.android.zonekey.eclassroom.eclassroom.R;
import com.android.zonekey.eclassroom.eclassroom.bean.GlobalParams;
import com.android.zonekey.eclassroom.eclassroom.bean.UrlMap;
import com.android.zonekey.eclassroom.eclassroom.fragment.FavoriteFragment;
import com.android.zonekey.eclassroom.eclassroom.fragment.LastestPlayFragment;
import com.android.zonekey.eclassroom.eclassroom.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for the title and profile views, and as the page listener so that
 * swiping the pager checks the matching radio button.
 */
public class UserActivity extends FragmentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private ViewPager mViewPager;
    private RadioGroup mRadioGroup;
    private RadioButton mLastestPlayRb; //最近播放
    private RadioButton mFavoriteRb;    //我的收藏
    private ImageButton mBackIb;
    private TextView mTitleTv;
    private ImageButton mSwitchIb;
    private CircleImageView mUserHeadImg;   //头像
    private TextView mUserNameTv;   //姓名
    private TextView mDeptNameTv;   //部门
    private TextView mModifyPasswordTv; //修改密码
    private TextView mExitTv;

    /**
     * The fragments are created when the field is initialized, so onCreate can set their arguments
     * before the adapter attaches them.
     */
    private LastestPlayFragment lastestPlayFragment = new LastestPlayFragment();
    private FavoriteFragment favoriteFragment = new FavoriteFragment();
    /**
     * The order in this list sets the page index: 0 is recent play and 1 is favorites.
     */
    private List<Fragment> fragments;
    /**
     * This list runs parallel to fragments, so index i here is the button for page i;
     * onPageSelected depends on that.
     */
    private List<RadioButton> radioButtons;

    private PopupWindow popupWindow;
    private View popupView;
    private AppCompatButton mLiveSwitchBtn;
    private AppCompatButton mVideoSwitchBtn;
    private AppCompatButton mFavoriteSwitchBtn;
    private AppCompatButton mAnounceSwitchBtn;
    private AppCompatButton mUserSwitchBtn;

    private String fromCode;
    private String fromDomain;
    private App app;
    private UrlMap urlMap;
    private String headurl;
    private String username;
    private String deptname;


    /**
     * Assigned only in initPopupWindow, so it stays null until the switch button is first pressed.
     */
    private WindowManager.LayoutParams windowlayoutparams;
    private Window window;


    /**
     * Handles the popup's buttons. Live and video only finish this activity. Favorites opens
     * FavotiteActivity, passing fromCode and fromDomain under the keys "localcode" and "localip",
     * then finishes. The user button only closes the popup, because this screen is already the
     * user screen.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.switch_live_btn:
                    finish();
                    break;
                case R.id.switch_video_btn:
                    finish();
                    break;
                case R.id.switch_favorite_btn:
                    Intent intent = new Intent(UserActivity.this, FavotiteActivity.class);
                    intent.putExtra("localcode", fromCode);
                    intent.putExtra("localip", fromDomain);
                    startActivity(intent);
                    finish();
                    break;
                case R.id.switch_user_btn:
                    popupWindow.dismiss();
                    break;

            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_user);
        app = (App) getApplication();
        urlMap = new UrlMap();
        // These stay null if the launching intent did not supply them, and they are passed on
        // unchanged to urlMap and to both fragments.
        fromCode = getIntent().getStringExtra("from_code");
        fromDomain = getIntent().getStringExtra("from_domain");
        urlMap.setUrl(fromDomain);
        // When auto_login is missing, the default false applies and the values come from the
        // GlobalParams static fields instead of the cache.
        if (app.getDataCache().getBoolean("auto_login", false)) {
            headurl = app.getDataCache().getString("pictureURL", null);
            username = app.getDataCache().getString("name", null);
            deptname = app.getDataCache().getString("deptName", null);
        } else {
            headurl = GlobalParams.pictureURL;
            username = GlobalParams.name;
            deptname = GlobalParams.deptName;
        }

        // One Bundle is shared by both fragments. It must be set before the pager adapter adds
        // them in initView.
        Bundle bundle = new Bundle();
        bundle.putString("from_code", fromCode);
        bundle.putString("from_domain", fromDomain);
        lastestPlayFragment.setArguments(bundle);
        favoriteFragment.setArguments(bundle);

        fragments = new ArrayList<>();
        fragments.add(lastestPlayFragment);
        fragments.add(favoriteFragment);
        radioButtons = new ArrayList<>();
        // Runs last because it fills radioButtons and installs an adapter that reads fragments,
        // and both lists must already exist.
        initView();
    }

    private void initView() {

        mBackIb = (ImageButton) this.findViewById(R.id.title_back_ib);
        mTitleTv = (TextView) this.findViewById(R.id.title_tv);
        mSwitchIb = (ImageButton) this.findViewById(R.id.title_switch_ib);
        mUserHeadImg = (CircleImageView) this.findViewById(R.id.user_head_img);
        mUserNameTv = (TextView) this.findViewById(R.id.user_name_tv);
        mDeptNameTv = (TextView) this.findViewById(R.id.user_dept_tv);
        mModifyPasswordTv = (TextView) this.findViewById(R.id.modify_password_tv);
        mExitTv = (TextView) this.findViewById(R.id.exit_tv);
        mRadioGroup = (RadioGroup) this.findViewById(R.id.radio_group);
        mLastestPlayRb = (RadioButton) this.findViewById(R.id.lastest_play_rb);
        mFavoriteRb = (RadioButton) this.findViewById(R.id.favorite_rb);
        mViewPager = (ViewPager) this.findViewById(R.id.view_pager);

        mTitleTv.setText("个人中心");
        // The loaded avatar is also kept in app.imageCache under the login name, where
        // ImageViewDetailActivity reads it.
        ImageLoader.getInstance().displayImage(headurl, mUserHeadImg, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                app.imageCache.put(app.getDataCache().getString("loginname", null), loadedImage);
            }
        });
        mUserNameTv.setText(username);
        mDeptNameTv.setText(deptname);
        mBackIb.setOnClickListener(this);
        mUserHeadImg.setOnClickListener(this);
        mSwitchIb.setOnClickListener(this);
        mModifyPasswordTv.setOnClickListener(this);
        mExitTv.setOnClickListener(this);

        radioButtons.add(mLastestPlayRb);
        radioButtons.add(mFavoriteRb);
        // Maps a checked button to its page: recent play goes to 0 and favorites to 1.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId) {
                    case R.id.lastest_play_rb:
                        mViewPager.setCurrentItem(0);
                        break;
                    case R.id.favorite_rb:
                        mViewPager.setCurrentItem(1);
                        break;
                }
            }
        });
        mViewPager.setAdapter(new MyViewPagerAdapter(this.getSupportFragmentManager()));
        // A limit of 2 covers both pages, so neither fragment is torn down when it scrolls off
        // screen.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setCurrentItem(0);
        // Checking the first button fires the group listener, which calls setCurrentItem(0) again;
        // the pager is already on page 0, so nothing changes.
        radioButtons.get(0).setChecked(true);
        // Attached last so the setup calls above do not start a sync. Later, a swipe checks a
        // button, and the group listener then calls setCurrentItem for the page already showing.
        mViewPager.setOnPageChangeListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_back_ib:
                finish();
                break;
            case R.id.user_head_img:
                startActivity(new Intent(this, ImageViewDetailActivity.class));
                break;
            case R.id.modify_password_tv:
                startActivity(new Intent(this, ModifyPasswordActivity.class));
                break;
            // Exit opens the login screen and clears auto_login so the next launch is not signed
            // in automatically. commit() writes the preference synchronously before this activity
            // finishes.
            case R.id.exit_tv:
                startActivity(new Intent(this, LoginActivity.class));
                app.getDataCache().edit().putBoolean("auto_login", false).commit();
                finish();
                break;
            case R.id.title_switch_ib:
                // The popup is created lazily on the first press and reused for every later press.
                if (popupWindow == null || popupView == null) {
                    initPopupWindow();
                }
                popupWindow.showAsDropDown(mSwitchIb);
                // Dims this activity's window to 80% opacity while the popup is open. The dismiss
                // listener sets it back to 1.
                windowlayoutparams.alpha = 0.8f;
                window.setAttributes(windowlayoutparams);
                break;

        }
    }

    private void initPopupWindow() {
        window = this.getWindow();
        windowlayoutparams = window.getAttributes();
        // Inflated without a parent; the PopupWindow becomes its container.
        popupView = View.inflate(this, R.layout.switch_layout, null);
        mLiveSwitchBtn = (AppCompatButton) popupView.findViewById(R.id.switch_live_btn);
        mVideoSwitchBtn = (AppCompatButton) popupView.findViewById(R.id.switch_video_btn);
        mFavoriteSwitchBtn = (AppCompatButton) popupView.findViewById(R.id.switch_favorite_btn);
        mUserSwitchBtn = (AppCompatButton) popupView.findViewById(R.id.switch_user_btn);
        mLiveSwitchBtn.setOnClickListener(mOnClickListener);
        mVideoSwitchBtn.setOnClickListener(mOnClickListener);
        mFavoriteSwitchBtn.setOnClickListener(mOnClickListener);
        mUserSwitchBtn.setOnClickListener(mOnClickListener);

        popupWindow = new PopupWindow(popupView);
        // Used only to carry the MATCH_PARENT and WRAP_CONTENT constants, so the popup spans the
        // full width and is as tall as its content.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(params.width);
        popupWindow.setHeight(params.height);
        popupWindow.setAnimationStyle(R.style.switch_popwindow_style);
        // Color 0 gives a fully transparent background, and together with setOutsideTouchable a
        // tap outside the popup closes it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Every dismissal path, whether an outside tap, the back key or the user button,
                // ends here and restores full opacity.
                mSwitchIb.setVisibility(View.VISIBLE);
                windowlayoutparams.alpha = 1F;
                window.setAttributes(windowlayoutparams);
            }
        });
        popupView.setFocusable(true);
        popupWindow.setFocusable(true);
        // Consumes every key, because it returns true; only the back key also dismisses the popup.
        popupView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    popupWindow.dismiss();
                }
                return true;
            }
        });

    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The position is used directly as an index into radioButtons, which has one entry per
        // page.
        radioButtons.get(position).setChecked(true);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Pages come from the shared fragments list, so the page count is always the list's two
     * entries.
     */
    public class MyViewPagerAdapter extends FragmentPagerAdapter {

        public MyViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the pager to treat every page as changed whenever
            // notifyDataSetChanged runs.
            return POSITION_NONE;
        }
    }
}
