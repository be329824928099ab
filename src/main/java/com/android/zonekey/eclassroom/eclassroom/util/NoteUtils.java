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
import android.widget.PopupWindow;

import com.android.zonekey.eclassroom.eclassroom.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows one shared bottom popup for editing a note. The view, popup and callback are static and
 * reused across calls from the same activity until the popup is dismissed.
 */
public class NoteUtils {

    public static View noteView = null;
    public static PopupWindow notePopup = null;

    public static EditText mNoteEt;
    public static Button mSendBtn;
    public static ImageView mCloseIv;

    public static String result = "";
    public static NoteResult noteResult = null;

    public interface NoteResult {
        public void onResult(boolean isOK, String msg);
    }

    public static void showNoteEdit(final Activity context, View view, String note, NoteResult note_result) {

        // This replaces any earlier callback, so only the latest caller is notified.
        noteResult = note_result;

        // A view of another activity, which may be finished, is not reused.
        if (null == noteView || noteView.getContext() != context) {
            noteView = context.getLayoutInflater().inflate(R.layout.pop_note, null);
        }
        if (null == notePopup || notePopup.getContentView() != noteView) {
            notePopup = new PopupWindow(noteView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        notePopup.setAnimationStyle(R.style.popWindow_animation_in2out);
        notePopup.setFocusable(true);

        notePopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        notePopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        notePopup.showAtLocation(view, Gravity.BOTTOM, 0, 0);

        mCloseIv = (ImageView) noteView.findViewById(R.id.iv_close);
        mNoteEt = (EditText) noteView.findViewById(R.id.et_note);
        mSendBtn = (Button) noteView.findViewById(R.id.btn_note);

        // A null or empty note leaves the field empty, because dismiss always clears it.
        if (null != note && !note.equals("")) {
            mNoteEt.setText(note);
        }

        mCloseIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftInput(context, mNoteEt.getWindowToken());
                notePopup.dismiss();
            }
        });

        mSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                result = mNoteEt.getText().toString().trim();
                // Blank text or a missing callback leaves the popup open. In this path the
                // callback runs before the keyboard is hidden and the popup dismissed.
                if (noteResult != null && result.length() != 0) {
                    noteResult.onResult(true, result);
                    hideSoftInput(context, mNoteEt.getWindowToken());
                    notePopup.dismiss();
                }

            }
        });

        // Clears the text on every dismiss, so a note appears again only if it is passed in next
        // time, and lets go of the views and callback, which hold the activity.
        notePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                hideSoftInput(context, mNoteEt.getWindowToken());
                mNoteEt.setText("");
                noteView = null;
                notePopup = null;
                noteResult = null;
                mNoteEt = null;
                mSendBtn = null;
                mCloseIv = null;
            }
        });

        // Open the keyboard shortly after the popup has been shown; the timer's thread ends then
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                showKeyboard(mNoteEt);
                timer.cancel();
            }

        }, 200);

    }

    public static void showKeyboard(EditText edittext) {
        if (edittext != null) {
            InputMethodManager im = (InputMethodManager) edittext.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            im.showSoftInput(edittext, 0);
        }
    }

    public static void hideSoftInput(Context context, IBinder windowToken) {
        if (windowToken != null) {
            InputMethodManager im = (InputMethodManager) context.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
