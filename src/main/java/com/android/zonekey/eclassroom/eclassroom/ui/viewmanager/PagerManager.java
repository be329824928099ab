/*
 * Runs a three-page tab area (introduction, notes, comments) in which tapping a button and swiping
 * the pager stay in step through the shared currentId and the activated state of the buttons.
 * setParams hands input to the three sub-managers and initView wires the views and listeners.
 * loadData fetches notes and comments and starts a handler loop that copies currentPos into the
 * note manager until onDestroy stops it. The adapter takes its page views from the sub-managers by
 * position.
 */
package com.android.zonekey.eclassroom.eclassroom.ui.viewmanager;

import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.zonekey.eclassroom.eclassroom.App.App;
import com.android.zonekey.eclassroom.eclassroom.R;
import com.android.zonekey.eclassroom.eclassroom.bean.Introduce;
import com.android.zonekey.eclassroom.eclassroom.view.PagerIndicator;

public class PagerManager extends ViewManager implements View.OnClickListener{
    private PagerIndicator pager_indicator;
    private Button btn_introduce;
    private Button btn_note;
    private Button btn_comment;
    private ViewPager view_pager;

    /**
     * These are field initializers, so Java runs them right after the super(activity) call in the
     * constructor, which is when the activity field is read.
     */
    private SIntroduceManager introduceManager = new SIntroduceManager(activity);
    private SNoteManager noteManager = new SNoteManager(activity);
    private SCommentManager commentManager = new SCommentManager(activity);

    private MyPagerAdpater pagerAdpater;
    /**
     * Holds the R.id of the active tab button. onClick compares against it to ignore taps on the
     * tab already shown, and onPageSelected updates it after swipes.
     */
    private int currentId;

    /**
     * Latest playback position from setCurrentPos, read on each handler tick. It stays null until
     * first set.
     */
    private String currentPos;

    // Pushes the current playback position to the note page every 200 ms
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case App.GET_POSITION:
                    noteManager.setCurrentPos(currentPos);
                    // Dropping any pending tick before reposting keeps at most one tick queued,
                    // even if loadData posts GET_POSITION more than once.
                    handler.removeMessages(App.GET_POSITION);
                    handler.sendEmptyMessageDelayed(App.GET_POSITION, 200);
                    break;
            }
        }
    };

    public PagerManager(AppCompatActivity activity) {
        super(activity);
    }

    public void setParams(Introduce introduce, String localCode, String localDomain, String resourceId, String resourceName){
        introduceManager.setParams(introduce);
        noteManager.setParams(localCode, localDomain, resourceId, resourceName);
        commentManager.setParams(localCode, localDomain, resourceId);
    }

    /**
     * Starts the position loop as well as both fetches. Calling it again does not add a second
     * loop, because each tick clears pending GET_POSITION messages before reposting.
     */
    public void loadData(){
        noteManager.loadData();
        commentManager.loadData();
        handler.sendEmptyMessage(App.GET_POSITION);
    }


    /**
     * Must run before any click or page event, since the listeners use the views assigned here.
     */
    public void initView() {
        pager_indicator = (PagerIndicator) activity.findViewById(R.id.pager_indicator);
        btn_introduce = (Button) activity.findViewById(R.id.btn_introduce);
        btn_note = (Button) activity.findViewById(R.id.btn_note);
        btn_comment = (Button) activity.findViewById(R.id.btn_comment);
        view_pager = (ViewPager) activity.findViewById(R.id.view_pager);
        btn_introduce.setOnClickListener(this);
        btn_note.setOnClickListener(this);
        btn_comment.setOnClickListener(this);
        pagerAdpater = new MyPagerAdpater();
        view_pager.setAdapter(pagerAdpater);
        view_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                // The indicator position is page index plus scroll fraction. For example, halfway
                // from page 1 to page 2 gives 1 + 0.5 = 1.5. Only positions 0 to 2 occur, matching
                // getCount.
                if(position == 0){
                    pager_indicator.setOffset(offset);
                }else if(position == 1){
                    pager_indicator.setOffset(offset + 1);
                }else if(position == 2){
                    pager_indicator.setOffset(offset + 2);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    btn_introduce.setActivated(true);
                    btn_note.setActivated(false);
                    btn_comment.setActivated(false);
                } else if (position == 1) {
                    btn_introduce.setActivated(false);
                    btn_note.setActivated(true);
                    btn_comment.setActivated(false);
                } else if (position == 2) {
                    btn_introduce.setActivated(false);
                    btn_note.setActivated(false);
                    btn_comment.setActivated(true);
                }
                // Maps the page to its button id, so a later tap on the now-visible tab is skipped
                // by onClick.
                currentId = position == 0 ? R.id.btn_introduce : position == 1 ? R.id.btn_note : R.id.btn_comment;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        introduceManager.initView();
        noteManager.initView();
        commentManager.initView();
        // The pager starts on page 0 without a selection event, so the first tab's state is set
        // here by hand.
        btn_introduce.setActivated(true);
        currentId = R.id.btn_introduce;
    }

    @Override
    public void onClick(View view) {
        // Each case sets the button states itself and then moves the pager. The move also fires
        // onPageSelected, which sets the same states and currentId again.
        switch (view.getId()) {
            case R.id.btn_introduce:
                if(currentId != R.id.btn_introduce){
                    currentId = R.id.btn_introduce;
                    btn_introduce.setActivated(true);
                    btn_note.setActivated(false);
                    btn_comment.setActivated(false);
                    view_pager.setCurrentItem(0);
                }
                break;
            case R.id.btn_note:
                if(currentId != R.id.btn_note){
                    currentId = R.id.btn_note;
                    btn_introduce.setActivated(false);
                    btn_note.setActivated(true);
                    btn_comment.setActivated(false);
                    view_pager.setCurrentItem(1);
                }
                break;
            case R.id.btn_comment:
                if(currentId != R.id.btn_comment){
                    currentId = R.id.btn_comment;
                    btn_introduce.setActivated(false);
                    btn_note.setActivated(false);
                    btn_comment.setActivated(true);
                    view_pager.setCurrentItem(2);
                }
                break;
        }
    }

    /**
     * Stops the 200 ms loop; the activity calls it when it is destroyed.
     */
    public void onDestroy(){
        // Clears only queued ticks; the handler's other state and the sub-managers are left as
        // they are.
        handler.removeMessages(App.GET_POSITION);
    }

    /**
     * Called from outside as playback advances. The note manager sees the value on the next tick,
     * up to 200 ms later.
     */
    public void setCurrentPos(String currentPos){
        this.currentPos = currentPos;
    }

    /**
     * Fixed at three pages. Each page's view comes from the matching sub-manager and also serves
     * as the page key, so isViewFromObject compares by identity.
     */
    private class MyPagerAdpater extends PagerAdapter {

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            // A position outside 0 to 2 would leave view null before addView, but getCount keeps
            // positions in range.
            switch (position){
                case 0:
                    view = introduceManager.getContent();
                    break;
                case 1:
                    view = noteManager.getContent();
                    break;
                case 2:
                    view = commentManager.getContent();
                    break;
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Looks the view up by position the same way instantiateItem does, rather than using
            // the object argument.
            View view = null;
            switch (position){
                case 0:
                    view = introduceManager.getContent();
                    break;
                case 1:
                    view = noteManager.getContent();
                    break;
                case 2:
                    view = commentManager.getContent();
                    break;
            }
            container.removeView(view);
        }
    }

}
