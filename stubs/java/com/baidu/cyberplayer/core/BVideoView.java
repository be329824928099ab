// Stand-in for the Baidu Cyberplayer BVideoView, written for this app: a plain View that decodes
// and draws nothing. It keeps the path and the play state; while playing, the position (in
// seconds) advances with wall-clock time up to a fixed stand-in duration of 10 minutes.
// Listeners are called on the main looper: prepared after setVideoPath + start, completion on
// stopPlayback or at the end, error on start without a path.
package com.baidu.cyberplayer.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class BVideoView extends View {
    /** Stand-in duration in seconds. */
    public static final int DURATION = 600;

    public interface OnPreparedListener {
        void onPrepared();
    }

    public interface OnCompletionListener {
        void onCompletion();
    }

    public interface OnErrorListener {
        boolean onError(int what, int extra);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private String path;
    private boolean prepared;
    private boolean playing;
    private long positionMs;  // position when play last (re)started or stopped
    private long startedAt;   // wall-clock time of that (re)start

    public BVideoView(Context context) {
        super(context);
    }

    public BVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setAKSK(String accessKey, String secretKey) {
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        preparedListener = l;
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        completionListener = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        errorListener = l;
    }

    public void setRetainLastFrame(boolean retain) {
    }

    public void showCacheInfo(boolean show) {
    }

    public void setVideoPath(String path) {
        this.path = path;
        prepared = false;
        playing = false;
        positionMs = 0;
    }

    /** Test-facing: the path last given to setVideoPath. */
    public String getVideoPath() {
        return path;
    }

    public void start() {
        if (path == null || path.isEmpty()) {
            mainHandler.post(() -> {
                if (errorListener != null) errorListener.onError(1, 0);
            });
            return;
        }
        play();
        if (!prepared) {
            prepared = true;
            mainHandler.post(() -> {
                if (preparedListener != null) preparedListener.onPrepared();
            });
        }
    }

    public void pause() {
        positionMs = currentMs();
        playing = false;
    }

    public void resume() {
        if (path != null && !playing && positionMs < DURATION * 1000L) {
            play();
        }
    }

    public void stopPlayback() {
        boolean hadPath = path != null;
        playing = false;
        prepared = false;
        positionMs = 0;
        if (hadPath) {
            postCompletion();
        }
    }

    /** Seconds. */
    public void seekTo(int seconds) {
        positionMs = Math.max(0, Math.min(DURATION, seconds)) * 1000L;
        startedAt = System.currentTimeMillis();
    }

    /** Seconds. */
    public int getCurrentPosition() {
        return (int) (currentMs() / 1000);
    }

    /** Seconds; 0 before a path is set. */
    public int getDuration() {
        return path == null ? 0 : DURATION;
    }

    public boolean isPlaying() {
        currentMs();
        return playing;
    }

    private void play() {
        playing = true;
        startedAt = System.currentTimeMillis();
    }

    // Current position; reaching the end stops playback and reports completion.
    private long currentMs() {
        if (!playing) {
            return positionMs;
        }
        long ms = positionMs + System.currentTimeMillis() - startedAt;
        if (ms >= DURATION * 1000L) {
            positionMs = DURATION * 1000L;
            playing = false;
            postCompletion();
            return positionMs;
        }
        return ms;
    }

    private void postCompletion() {
        mainHandler.post(() -> {
            if (completionListener != null) completionListener.onCompletion();
        });
    }
}
