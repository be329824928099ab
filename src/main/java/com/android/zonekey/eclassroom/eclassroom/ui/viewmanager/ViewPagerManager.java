/*
 * Drives a two-page swipe panel of notes and comments, where each page's content view comes from
 * its own manager. setParams gives the first URL and the shared cookie, type and id to the notes
 * manager, and the second URL to the comments manager. initView wires two buttons, the pager and
 * an indicator, and currentid keeps taps, swipes and button highlighting in step. loadData starts
 * both managers loading, then a handler loop passes currentPos to the notes manager every 200 ms
 * until onDestroy removes the pending message.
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

import com.android.zonekey.eclassroom.eclassroom.R;
import com.android.zonekey.eclassroom.eclassroom.view.ViewPagerIndicator;

import org.apache.http.client.CookieStore;

public class ViewPagerManager extends ViewManager implements View.OnClickListener{

    private ViewPagerIndicator mIndicator;
    private Button mNoteBtn,mCommentBtn;
    private ViewPager mViewPager;
    private MyAdapter adapter;
    private NoteManager noteManager;
    private CommentManger commentManager;
    /**
     * Resource id of the button whose page is shown. Taps and swipes both update it, so a tap on
     * the already active button does nothing.
     */
    private int currentid;
    /**
     * Read only by the polling handler, which forwards it to the notes manager, so a new value
     * reaches that manager within about 200 ms.
     */
    private String currentPos;
    private final static int GET_POSITION=1;
    private CookieStore cookieStore;
    private String[] urls;
    private String videoId;
    private int videoType;

    public ViewPagerManager(AppCompatActivity activity) {
        super(activity);
        noteManager=new NoteManager(activity);
        commentManager=new CommentManger(activity);
    }
    public void setCurrentPos(String currentPos) {
        this.currentPos = currentPos;
    }

    public void setParams(String[] urls, CookieStore cookieStore,int videoType,String videoId) {
        this.urls = urls;
        this.cookieStore = cookieStore;
        this.videoType = videoType;
        this.videoId = videoId;
        // urls needs at least two entries, with index 0 for notes and index 1 for comments. A
        // one-element array throws ArrayIndexOutOfBoundsException here, after the notes manager is
        // already set.
        noteManager.setParams(urls[0],cookieStore,videoType,videoId);
        commentManager.setParams(urls[1],cookieStore,videoType,videoId);
    }

    public void initView(){
        mIndicator=(ViewPagerIndicator) activity.findViewById(R.id.viewpager_indicator);
        mNoteBtn=(Button) activity.findViewById(R.id.note_btn);
        mCommentBtn=(Button) activity.findViewById(R.id.comment_btn);
        mViewPager=(ViewPager) activity.findViewById(R.id.view_pager);

        mNoteBtn.setOnClickListener(this);
        mCommentBtn.setOnClickListener(this);

        adapter=new MyAdapter();
        mViewPager.setAdapter(adapter);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // With two pages the indicator offset runs from 0 to 1. A scroll that settles on
                // the second page reports position 1 with offset 0, so the offset is pinned to 1.0
                // there rather than sending the indicator back to the first tab.
                if (positionOffset==0.0&&position==1){
                    mIndicator.setOffset(1.0f);
                }else {
                    mIndicator.setOffset(positionOffset);
                }

            }

            @Override
            public void onPageSelected(int position) {
                if (position ==0){
                    mNoteBtn.setActivated(true);
                    mCommentBtn.setActivated(false);
                }else {
                    mNoteBtn.setActivated(false);
                    mCommentBtn.setActivated(true);
                }
                // Keeps currentid matching the shown page after a swipe, so the guard in onClick
                // compares against the right button.
                currentid= position==0 ? R.id.note_btn : R.id.comment_btn;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        noteManager.initView();
        commentManager.initView();
        // onPageSelected does not fire for the initial page 0, so the first button's highlight and
        // currentid are set here by hand.
        mNoteBtn.setActivated(true);
        currentid=R.id.note_btn;
    }

    public void loadData(){
        noteManager.loadData();
        commentManager.loadData();

        handler.sendEmptyMessage(GET_POSITION);
    }

    /**
     * Stops the loop started by loadData; the activity calls it when it is destroyed.
     */
    public void onDestroy(){
        handler.removeMessages(GET_POSITION);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.note_btn:
                if (currentid!=R.id.note_btn){
                    currentid=R.id.note_btn;
                    mNoteBtn.setActivated(true);
                    mCommentBtn.setActivated(false);
                    mViewPager.setCurrentItem(0);
                }
                break;
            case R.id.comment_btn:
                if (currentid!=R.id.comment_btn){
                    currentid=R.id.comment_btn;
                    mCommentBtn.setActivated(true);
                    mNoteBtn.setActivated(false);
                    mViewPager.setCurrentItem(1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * A Handler built without a Looper binds to the thread that constructs this object, which
     * therefore needs a Looper, such as the main thread. Each message pushes currentPos to the
     * notes manager, clears any queued copy and reschedules itself 200 ms later.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case GET_POSITION:
                    noteManager.setCurrentPos(currentPos);
                    handler.removeMessages(GET_POSITION);
                    handler.sendEmptyMessageDelayed(GET_POSITION,200);
                    break;
            }
        }
    };

    private class MyAdapter extends PagerAdapter{

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Pages are keyed by their content views, so an identity check is enough.
            return view==o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view=null;
            switch (position){
                case 0:
                    view=noteManager.getContentview();
                    break;
                case 1:
                    view=commentManager.getContentview();
                    break;
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view=null;
            // The view is looked up again by position instead of taken from object; it is the same
            // view that instantiateItem added.
            switch (position){
                case 0:
                    view=noteManager.getContentview();
                    break;
                case 1:
                    view=commentManager.getContentview();
                    break;
            }
            container.removeView(view);
        }
    }
}
