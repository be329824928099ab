// Stand-in for GiraffePlayer, written for this app: decodes and shows nothing and looks up no
// view. It keeps the URL, title and play state; while playing, the position (in ms) advances with
// wall-clock time. It reads no media, so it knows no duration and never reaches an end. Listeners
// are called on the main looper: info (3, rendering start) after play, error on play without a URL.
package tcking.github.com.giraffeplayer;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

public class GiraffePlayer {
    public interface OnInfoListener {
        void onInfo(int what, int extra);
    }

    public interface OnErrorListener {
        void onError(int what, int extra);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable completeListener;
    private OnInfoListener infoListener;
    private OnErrorListener errorListener;
    private String url;
    private String title;
    private boolean playing;
    private boolean pausedByActivity;
    private long positionMs;  // position when play last (re)started or stopped
    private long startedAt;   // wall-clock time of that (re)start

    public GiraffePlayer(Activity activity) {
    }

    public GiraffePlayer onComplete(Runnable callback) {
        completeListener = callback;
        return this;
    }

    public GiraffePlayer onInfo(OnInfoListener listener) {
        infoListener = listener;
        return this;
    }

    public GiraffePlayer onError(OnErrorListener listener) {
        errorListener = listener;
        return this;
    }

    public void play(String url) {
        this.url = url;
        positionMs = 0;
        playing = url != null && !url.isEmpty();
        startedAt = System.currentTimeMillis();
        boolean ok = playing;
        mainHandler.post(() -> {
            if (!ok && errorListener != null) errorListener.onError(1, 0);
            if (ok && infoListener != null) infoListener.onInfo(3, 0);
        });
    }

    /** Test-facing: the URL last given to play. */
    public String getUrl() {
        return url;
    }

    public GiraffePlayer setTitle(String title) {
        this.title = title;
        return this;
    }

    /** Test-facing: the title last set. */
    public String getTitle() {
        return title;
    }

    /** Test-facing: whether the stand-in is playing. */
    public boolean isPlaying() {
        currentMs();
        return playing;
    }

    public void seekTo(int msec, boolean showControlPanel) {
        positionMs = Math.max(0, msec);
        startedAt = System.currentTimeMillis();
    }

    public int getCurrentPosition() {
        return (int) currentMs();
    }

    /** -1: the stand-in reads no media, so the duration is unknown. */
    public int getDuration() {
        return -1;
    }

    public void onPause() {
        pausedByActivity = isPlaying();
        positionMs = currentMs();
        playing = false;
    }

    public void onResume() {
        if (pausedByActivity) {
            pausedByActivity = false;
            playing = true;
            startedAt = System.currentTimeMillis();
        }
    }

    public void onDestroy() {
        positionMs = currentMs();
        playing = false;
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    /** The stand-in has no full-screen mode to leave, so the back press is never consumed. */
    public boolean onBackPressed() {
        return false;
    }

    private long currentMs() {
        return playing ? positionMs + System.currentTimeMillis() - startedAt : positionMs;
    }
}
