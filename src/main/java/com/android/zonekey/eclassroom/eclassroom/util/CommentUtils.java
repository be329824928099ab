/*
 * Shows a bottom popup where the user types a comment and, unless marked as a teacher, picks a
 * score of 0 to 5 stars, then passes the trimmed text and the score to the caller's callback. The
 * view, popup, widgets and star state live in static fields, so the popup is built on the first
 * call and reused by later ones. Each call to showCommentEdit resets the score, binds all click
 * and dismiss listeners to the current activity and callback, shows the popup, and opens the
 * keyboard 200 ms later through showKeyboard. Every dismissal runs the dismiss listener, which
 * hides the keyboard and clears the text and stars.
 */
package com.android.zonekey.eclassroom.eclassroom.util;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.android.zonekey.eclassroom.eclassroom.R;

import java.util.Timer;
import java.util.TimerTask;

public class CommentUtils {

    public static View commentView = null;
    /**
     * Created once around commentView, full width and content height; later calls show this same
     * window again.
     */
    public static PopupWindow commentPopup = null;
    public static EditText mCommentEt;
    public static Button mCommentBtn;
    public static LinearLayout mScoreLayout;
    public static ImageView mScore1Iv;
    public static ImageView mScore2Iv;
    public static ImageView mScore3Iv;
    public static ImageView mScore4Iv;
    public static ImageView mScore5Iv;
    public static ImageView mCloseIv;

    /**
     * Holds the trimmed text read on the last submit attempt and keeps it after dismiss; it is
     * empty until the first submit.
     */
    public static String result = "";
    /**
     * Current star count, from 0 for none up to 5; teachers never see the stars, so their submits
     * carry 0.
     */
    public static int score = 0;
    /**
     * Replaced on every show, so only the latest caller hears a submit.
     */
    public static CommentResult commentResult = null;

    public interface CommentResult {
        /**
         * Every call made in this class passes true for isOK; nothing calls it on close or
         * dismiss.
         */
        public void onResult(boolean isOK, String msg, int score);
    }

    /**
     * view only picks the window to show in; the popup sits at that window's bottom edge, not next
     * to view.
     */
    public static void showCommentEdit(final Activity context, View view, boolean isTeacher, CommentResult comment_result) {

        commentResult = comment_result;

        // Inflated with the first caller's activity; later calls reuse this view and its child
        // widgets.
        if (null == commentView) {
            commentView = context.getLayoutInflater().inflate(R.layout.pop_comment, null);
        }
        if (null == commentPopup) {
            commentPopup = new PopupWindow(commentView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        commentPopup.setAnimationStyle(R.style.popWindow_animation_in2out);
        // Focus lets the EditText inside the popup take keyboard input.
        commentPopup.setFocusable(true);

        commentPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        // Each call sets the whole mode, so the popup ends up with adjust-resize and its window is
        // resized when the keyboard opens.
        commentPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        commentPopup.showAtLocation(view, Gravity.BOTTOM, 0, 0);

        // Since the view is reused, these lookups return the same widgets each time; they must run
        // before the listeners below use the fields.
        mCommentEt = (EditText) commentView.findViewById(R.id.et_comment);
        mCommentBtn = (Button) commentView.findViewById(R.id.btn_comment);
        mScoreLayout = (LinearLayout) commentView.findViewById(R.id.layout_score);
        mScore1Iv = (ImageView) commentView.findViewById(R.id.iv_score1);
        mScore2Iv = (ImageView) commentView.findViewById(R.id.iv_score2);
        mScore3Iv = (ImageView) commentView.findViewById(R.id.iv_score3);
        mScore4Iv = (ImageView) commentView.findViewById(R.id.iv_score4);
        mScore5Iv = (ImageView) commentView.findViewById(R.id.iv_score5);
        mCloseIv = (ImageView) commentView.findViewById(R.id.iv_close);

        // With the stars hidden, score stays at the 0 set below.
        if( isTeacher )  {
            mScoreLayout.setVisibility(View.GONE);
        }else {
            mScoreLayout.setVisibility(View.VISIBLE);
        }
        // The number and the star flags are reset here. The star images were cleared by the
        // dismiss listener.
        score = 0;
        status1 = status2 = status3 = status4 = status5 = false;

        mScore1Iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A star lights its stars unless it is the score already set, which it clears, so
                // tapping 3, 5, then 3 again gives 3.
                status1 = score != 1;
                // At score 1 this clears all five images and sets score 0; from any other score it
                // lights only star 1 and sets 1.
                if (status1) {
                    mScore1Iv.setImageResource(R.mipmap.comment_yes);
                    mScore2Iv.setImageResource(R.mipmap.comment_no);
                    mScore3Iv.setImageResource(R.mipmap.comment_no);
                    mScore4Iv.setImageResource(R.mipmap.comment_no);
                    mScore5Iv.setImageResource(R.mipmap.comment_no);
                    score = 1;
                } else {
                    mScore1Iv.setImageResource(R.mipmap.comment_no);
                    mScore2Iv.setImageResource(R.mipmap.comment_no);
                    mScore3Iv.setImageResource(R.mipmap.comment_no);
                    mScore4Iv.setImageResource(R.mipmap.comment_no);
                    mScore5Iv.setImageResource(R.mipmap.comment_no);
                    score = 0;
                }
            }
        });

        mScore2Iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                status2 = score != 2;
                if (status2) {
                    mScore1Iv.setImageResource(R.mipmap.comment_yes);
                    mScore2Iv.setImageResource(R.mipmap.comment_yes);
                    mScore3Iv.setImageResource(R.mipmap.comment_no);
                    mScore4Iv.setImageResource(R.mipmap.comment_no);
                    mScore5Iv.setImageResource(R.mipmap.comment_no);
                    score = 2;
                } else {
                    mScore1Iv.setImageResource(R.mipmap.comment_no);
                    mScore2Iv.setImageResource(R.mipmap.comment_no);
                    mScore3Iv.setImageResource(R.mipmap.comment_no);
                    mScore4Iv.setImageResource(R.mipmap.comment_no);
                    mScore5Iv.setImageResource(R.mipmap.comment_no);
                    score = 0;
                }
            }
        });

        mScore3Iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                status3 = score != 3;
                if (status3) {
                    mScore1Iv.setImageResource(R.mipmap.comment_yes);
                    mScore2Iv.setImageResource(R.mipmap.comment_yes);
                    mScore3Iv.setImageResource(R.mipmap.comment_yes);
                    mScore4Iv.setImageResource(R.mipmap.comment_no);
                    mScore5Iv.setImageResource(R.mipmap.comment_no);
                    score = 3;
                } else {
                    mScore1Iv.setImageResource(R.mipmap.comment_no);
                    mScore2Iv.setImageResource(R.mipmap.comment_no);
                    mScore3Iv.setImageResource(R.mipmap.comment_no);
                    mScore4Iv.setImageResource(R.mipmap.comment_no);
                    mScore5Iv.setImageResource(R.mipmap.comment_no);
                    score = 0;
                }
            }
        });

        mScore4Iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                status4 = score != 4;
                // Same rule as star 1: from score 2, tapping star 4 lights stars 1 to 4 and sets
                // 4; tapping it again at score 4 clears all and sets 0.
                if (status4) {
                    mScore1Iv.setImageResource(R.mipmap.comment_yes);
                    mScore2Iv.setImageResource(R.mipmap.comment_yes);
                    mScore3Iv.setImageResource(R.mipmap.comment_yes);
                    mScore4Iv.setImageResource(R.mipmap.comment_yes);
                    mScore5Iv.setImageResource(R.mipmap.comment_no);
                    score = 4;
                } else {
                    mScore1Iv.setImageResource(R.mipmap.comment_no);
                    mScore2Iv.setImageResource(R.mipmap.comment_no);
                    mScore3Iv.setImageResource(R.mipmap.comment_no);
                    mScore4Iv.setImageResource(R.mipmap.comment_no);
                    mScore5Iv.setImageResource(R.mipmap.comment_no);
                    score = 0;
                }
            }
        });

        mScore5Iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                status5 = score != 5;
                if (status5) {
                    mScore1Iv.setImageResource(R.mipmap.comment_yes);
                    mScore2Iv.setImageResource(R.mipmap.comment_yes);
                    mScore3Iv.setImageResource(R.mipmap.comment_yes);
                    mScore4Iv.setImageResource(R.mipmap.comment_yes);
                    mScore5Iv.setImageResource(R.mipmap.comment_yes);
                    score = 5;
                } else {
                    mScore1Iv.setImageResource(R.mipmap.comment_no);
                    mScore2Iv.setImageResource(R.mipmap.comment_no);
                    mScore3Iv.setImageResource(R.mipmap.comment_no);
                    mScore4Iv.setImageResource(R.mipmap.comment_no);
                    mScore5Iv.setImageResource(R.mipmap.comment_no);
                    score = 0;
                }
            }
        });

        mCloseIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close hides the keyboard and dismisses without calling the callback; the dismiss
                // listener then clears the text and stars.
                hideSoftInput(context, mCommentEt.getWindowToken());
                commentPopup.dismiss();
            }
        });

        mCommentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                result = mCommentEt.getText().toString().trim();
                // Empty or whitespace-only text, or no callback, does nothing and leaves the popup
                // open; for example "  " trims to length 0.
                if (commentResult != null && result.length() != 0) {
                    hideSoftInput(context, mCommentEt.getWindowToken());
                    // The callback gets the trimmed text and the current score, which may be 0,
                    // before dismiss clears the EditText.
                    commentResult.onResult(true, result, score);
                    commentPopup.dismiss();
                }
            }
        });

        // Clears the text and star images on every dismiss path, including close, submit and
        // outside touch. score and the status flags are reset on the next show.
        commentPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // This listener is set anew on every show, so it uses the activity from the latest
                // call.
                hideSoftInput(context, mCommentEt.getWindowToken());
                mCommentEt.setText("");
                mScore1Iv.setImageResource(R.mipmap.comment_no);
                mScore2Iv.setImageResource(R.mipmap.comment_no);
                mScore3Iv.setImageResource(R.mipmap.comment_no);
                mScore4Iv.setImageResource(R.mipmap.comment_no);
                mScore5Iv.setImageResource(R.mipmap.comment_no);
            }
        });

        // Open the keyboard shortly after the popup has been shown
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                // Reads mCommentEt when the task runs, 200 ms after scheduling, on the timer's own
                // thread.
                showKeyboard(mCommentEt);
                // one task per popup, so its thread ends here
                timer.cancel();
            }

        }, 200);

    }

    /**
     * These flags are shared by every popup shown and cleared on each show. See the star listeners.
     */
    public static boolean status1 = false;
    public static boolean status2 = false;
    public static boolean status3 = false;
    public static boolean status4 = false;
    public static boolean status5 = false;

    /**
     * Asks the input method service of the EditText's context to show the keyboard with no flags;
     * a null EditText does nothing.
     */
    public static void showKeyboard(EditText edittext) {
        if (edittext != null) {
            InputMethodManager im = (InputMethodManager) edittext.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            im.showSoftInput(edittext, 0);
        }
    }

    /**
     * A null token, as for a view not attached to a window, does nothing; HIDE_NOT_ALWAYS keeps
     * the keyboard up if it was shown with the forced flag.
     */
    public static void hideSoftInput(Context context, IBinder windowToken) {
        if (windowToken != null) {
            InputMethodManager im = (InputMethodManager) context.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
