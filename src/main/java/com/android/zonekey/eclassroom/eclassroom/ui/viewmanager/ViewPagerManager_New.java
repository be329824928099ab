/*
 * Drives a five-page swipe panel of introduction, notes, comments, marks and tabs, where each
 * page's view is built and filled by its own manager. setParams sends the same domain, resource
 * and source fields to every manager, and the cookie store to all but the introduction manager.
 * initView wires five buttons, the pager and an indicator. loadData starts every manager loading,
 * with the comments manager loading scores before its list. Taps and swipes both update currentId
 * and the single activated button, and a handler loop started by loadData copies currentPos into
 * the notes manager every 200 ms until onDestroy removes the pending message.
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
import com.android.zonekey.eclassroom.eclassroom.view.ViewPagerIndicator;

import org.apache.http.client.CookieStore;

public class ViewPagerManager_New extends ViewManager implements View.OnClickListener {

    private ViewPagerIndicator viewpager_indicator;
    private Button btn_introduce, btn_note, btn_comment, btn_mark, btn_tab;
    private ViewPager view_pager;
    private ViewPagerAdapter adapter;
    /**
     * Resource id of the button whose page is showing. It starts as btn_introduce in initView and
     * is kept current by taps and swipes, so onClick ignores a tap on the active button.
     */
    private int currentId;

    /**
     * Set from outside through setCurrentPos and read only by the handler loop, so the notes
     * manager sees a new value up to 200 ms later.
     */
    private String currentPos;

    private IntroduceManager introduceManager;
    private NoteManager_New noteManager;
    private CommentManager_New commentManager;
    private MarkManager markManager;
    private TabManager tabManager;

    public ViewPagerManager_New(AppCompatActivity activity) {
        super(activity);
        this.introduceManager = new IntroduceManager(activity);
        this.noteManager = new NoteManager_New(activity);
        this.commentManager = new CommentManager_New(activity);
        this.markManager = new MarkManager(activity);
        this.tabManager = new TabManager(activity);
    }

    public void setParams(String fromDomain, CookieStore cookieStore, String resourceId, String typeData,
                          String fromCode, int sourceType, String sourceLiveType) {
        introduceManager.setParams(fromDomain, resourceId, typeData, fromCode, sourceType, sourceLiveType);
        noteManager.setParams(fromDomain, cookieStore, resourceId, typeData, fromCode, sourceType, sourceLiveType);
        commentManager.setParams(fromDomain, cookieStore, resourceId, typeData,
                fromCode, sourceType, sourceLiveType);
        markManager.setParams(fromDomain, cookieStore, resourceId, typeData, fromCode, sourceType, sourceLiveType);
        // tabManager takes sourceType, sourceLiveType and fromCode in a different order from the
        // other managers.
        tabManager.setParams(fromDomain, cookieStore, resourceId, typeData, sourceType, sourceLiveType, fromCode);
    }


    public void initView() {
        viewpager_indicator = (ViewPagerIndicator) activity.findViewById(R.id.viewpager_indicator);
        btn_introduce = (Button) activity.findViewById(R.id.btn_introduce);
        btn_note = (Button) activity.findViewById(R.id.btn_note);
        btn_comment = (Button) activity.findViewById(R.id.btn_comment);
        btn_mark = (Button) activity.findViewById(R.id.btn_mark);
        btn_tab = (Button) activity.findViewById(R.id.btn_tab);
        view_pager = (ViewPager) activity.findViewById(R.id.view_pager);

        btn_introduce.setOnClickListener(this);
        btn_note.setOnClickListener(this);
        btn_comment.setOnClickListener(this);
        btn_mark.setOnClickListener(this);
        btn_tab.setOnClickListener(this);

        adapter = new ViewPagerAdapter();
        view_pager.setAdapter(adapter);

        view_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The indicator offset is the page index plus the fraction scrolled, so it runs
                // from 0 to 4. For example, dragging halfway from page 1 toward page 2 gives
                // position 1 and offset 0.5, so setOffset(1.5).
                if (position == 0) {
                    viewpager_indicator.setOffset(positionOffset);
                } else if (position == 1) {
                    viewpager_indicator.setOffset(1 + positionOffset);
                } else if (position == 2) {
                    viewpager_indicator.setOffset(2 + positionOffset);
                } else if (position == 3) {
                    viewpager_indicator.setOffset(3 + positionOffset);
                } else if (position == 4) {
                    viewpager_indicator.setOffset(4 + positionOffset);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Exactly one of the five buttons ends up activated: the one matching the selected
                // page.
                if (position == 0) {
                    btn_introduce.setActivated(true);
                    btn_note.setActivated(false);
                    btn_comment.setActivated(false);
                    btn_mark.setActivated(false);
                    btn_tab.setActivated(false);
                } else if (position == 1) {
                    btn_introduce.setActivated(false);
                    btn_note.setActivated(true);
                    btn_comment.setActivated(false);
                    btn_mark.setActivated(false);
                    btn_tab.setActivated(false);
                } else if (position == 2) {
                    btn_introduce.setActivated(false);
                    btn_note.setActivated(false);
                    btn_comment.setActivated(true);
                    btn_mark.setActivated(false);
                    btn_tab.setActivated(false);
                } else if (position == 3) {
                    btn_introduce.setActivated(false);
                    btn_note.setActivated(false);
                    btn_comment.setActivated(false);
                    btn_mark.setActivated(true);
                    btn_tab.setActivated(false);
                } else if (position == 4) {
                    btn_introduce.setActivated(false);
                    btn_note.setActivated(false);
                    btn_comment.setActivated(false);
                    btn_mark.setActivated(false);
                    btn_tab.setActivated(true);
                }
                // Maps the page index to its button id in page order. The adapter reports five
                // pages, so position stays within 0 to 4 and the index stays within the array.
                currentId = new int[]{R.id.btn_introduce, R.id.btn_note, R.id.btn_comment, R.id.btn_mark, R.id.btn_tab}[position];
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        introduceManager.initView();
        noteManager.initView();
        commentManager.initView();
        markManager.initView();
        tabManager.initView();
        // onPageSelected is not triggered for the initial page 0, so the first button's state and
        // currentId are set here directly.
        btn_introduce.setActivated(true);
        currentId = R.id.btn_introduce;
    }

    public void loadData() {
        introduceManager.loadData();
        noteManager.loadData();
        // The comments manager requests scores before its comment list.
        commentManager.loadScoreData();
        commentManager.loadData();
        markManager.loadData();
        tabManager.loadData();

        // Starts the 200 ms polling loop run by the handler below.
        handler.sendEmptyMessage(App.GET_POSITION);
    }

    /**
     * Stops the loop started by loadData; the activity calls it when it is destroyed.
     */
    public void onDestroy() {
        handler.removeMessages(App.GET_POSITION);
    }

    public void setCurrentPos(String currentPos) {
        this.currentPos = currentPos;
    }

    @Override
    public void onClick(View view) {
        // Each case acts only when the tapped button is not already current. It records the new
        // id, activates just that button and moves the pager, whose onPageSelected then applies
        // the same state again.
        switch (view.getId()) {
            case R.id.btn_introduce:
                if (currentId != R.id.btn_introduce) {
                    currentId = R.id.btn_introduce;
                    btn_introduce.setActivated(true);
                    btn_note.setActivated(false);
                    btn_comment.setActivated(false);
                    btn_mark.setActivated(false);
                    btn_tab.setActivated(false);
                    view_pager.setCurrentItem(0);
                }
                break;
            case R.id.btn_note:
                if (currentId != R.id.btn_note) {
                    currentId = R.id.btn_note;
                    btn_introduce.setActivated(false);
                    btn_note.setActivated(true);
                    btn_comment.setActivated(false);
                    btn_mark.setActivated(false);
                    btn_tab.setActivated(false);
                    view_pager.setCurrentItem(1);
                }
                break;
            case R.id.btn_comment:
                if (currentId != R.id.btn_comment) {
                    currentId = R.id.btn_comment;
                    btn_introduce.setActivated(false);
                    btn_note.setActivated(false);
                    btn_comment.setActivated(true);
                    btn_mark.setActivated(false);
                    btn_tab.setActivated(false);
                    view_pager.setCurrentItem(2);
                }
                break;
            case R.id.btn_mark:
                if (currentId != R.id.btn_mark) {
                    currentId = R.id.btn_mark;
                    btn_introduce.setActivated(false);
                    btn_note.setActivated(false);
                    btn_comment.setActivated(false);
                    btn_mark.setActivated(true);
                    btn_tab.setActivated(false);
                    view_pager.setCurrentItem(3);
                }
                break;
            case R.id.btn_tab:
                if (currentId != R.id.btn_tab) {
                    currentId = R.id.btn_tab;
                    btn_introduce.setActivated(false);
                    btn_note.setActivated(false);
                    btn_comment.setActivated(false);
                    btn_mark.setActivated(false);
                    btn_tab.setActivated(true);
                    view_pager.setCurrentItem(4);
                }
                break;
        }
    }

    /**
     * Built without a Looper, this Handler binds to the thread that constructs the manager, so
     * that thread needs a Looper, such as the main thread. Each GET_POSITION message forwards
     * currentPos to the notes manager and schedules the next one 200 ms later.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case App.GET_POSITION:
                    noteManager.setCurrentPos(currentPos);
                    // Any pending poll is cleared before the next is scheduled, so at most one
                    // GET_POSITION message is queued even if loadData runs again.
                    handler.removeMessages(App.GET_POSITION);
                    handler.sendEmptyMessageDelayed(App.GET_POSITION, 200);
                    break;
            }
        }
    };

    private class ViewPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Pages are keyed by their content views, so identity comparison matches a view to its
            // key.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            // Page order here must match the order used by onClick, onPageSelected and the id
            // array; otherwise a button would highlight one tab while the pager shows another.
            switch (position) {
                case 0:
                    view = introduceManager.getContentView();
                    break;
                case 1:
                    view = noteManager.getContentView();
                    break;
                case 2:
                    view = commentManager.getContentView();
                    break;
                case 3:
                    view = markManager.getContentView();
                    break;
                case 4:
                    view = tabManager.getContentView();
                    break;
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = null;
            // The view is found again by position instead of using object. Both refer to the
            // manager's content view that instantiateItem added.
            switch (position) {
                case 0:
                    view = introduceManager.getContentView();
                    break;
                case 1:
                    view = noteManager.getContentView();
                    break;
                case 2:
                    view = commentManager.getContentView();
                    break;
                case 3:
                    view = markManager.getContentView();
                    break;
                case 4:
                    view = tabManager.getContentView();
                    break;
            }
            container.removeView(view);
        }
    }
}
