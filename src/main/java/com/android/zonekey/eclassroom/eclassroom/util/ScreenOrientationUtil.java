/*
 * Keeps one shared instance that follows the device's physical orientation for the current
 * activity and offers a manual portrait/landscape toggle. start replaces any earlier listener and
 * remembers the activity; each sensor reading is classified, and the activity's requested
 * orientation changes only when that class differs from the previous one. toggleScreen and
 * isPortrait both read the requested orientation, so the sensor path and the toggle act on the
 * same state.
 */
package com.android.zonekey.eclassroom.eclassroom.util;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.support.v7.app.AppCompatActivity;
import android.view.OrientationEventListener;

/**
 * 横竖屏切换（单例）。
 * start 时开始监听设备方向：手机转到横/竖向时界面跟着切换；
 * toggleScreen 用于全屏按钮，在横竖屏之间切换。
 */
public class ScreenOrientationUtil {

    private static ScreenOrientationUtil instance;

    private AppCompatActivity mActivity;
    private OrientationEventListener mListener;
    // 传感器上一次得到的方向：0 未知，1 竖屏，2 横屏
    private int mSensorOrientation;

    private ScreenOrientationUtil() {
    }

    public static synchronized ScreenOrientationUtil getInstance() {
        if (instance == null) {
            instance = new ScreenOrientationUtil();
        }
        return instance;
    }

    /**
     * 界面可见时调用；stop 只停止监听，仍保留 activity 供 isPortrait 使用
     */
    public void start(AppCompatActivity activity) {
        stop();
        mActivity = activity;
        mSensorOrientation = 0;
        mListener = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int degree) {
                if (degree == ORIENTATION_UNKNOWN || mActivity == null) {
                    return;
                }
                int orientation;
                // Readings within 30° of 0 or 180 count as portrait and within 30° of 90 or 270 as
                // landscape, e.g. 10 gives 1 and 95 gives 2; readings in the gaps, such as 45, are
                // ignored.
                if (degree > 330 || degree < 30 || (degree > 150 && degree < 210)) {
                    orientation = 1;
                } else if ((degree > 60 && degree < 120) || (degree > 240 && degree < 300)) {
                    orientation = 2;
                } else {
                    return;
                }
                // 只在设备方向真正改变时切换，避免覆盖全屏按钮的操作
                if (orientation != mSensorOrientation) {
                    // The first classified reading after start only records the orientation, so
                    // opening a screen does not force a rotation.
                    if (mSensorOrientation != 0) {
                        // Portrait is fixed upright, so a reading near 180 also gives normal
                        // portrait, while landscape follows the sensor to either side.
                        mActivity.setRequestedOrientation(orientation == 1
                                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    }
                    mSensorOrientation = orientation;
                }
            }
        };
        // Without a usable sensor the listener stays disabled and only toggleScreen changes
        // orientation.
        if (mListener.canDetectOrientation()) {
            mListener.enable();
        }
    }

    public void stop() {
        if (mListener != null) {
            mListener.disable();
            mListener = null;
        }
    }

    /**
     * 竖屏切到横屏，横屏切回竖屏
     */
    public void toggleScreen() {
        if (mActivity == null) {
            return;
        }
        if (isPortrait()) {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * 以请求的方向为准；未指定横竖时看当前配置
     */
    public boolean isPortrait() {
        // With no activity recorded yet the answer defaults to portrait.
        if (mActivity == null) {
            return true;
        }
        switch (mActivity.getRequestedOrientation()) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                return false;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                return true;
            default:
                // For values such as UNSPECIFIED or SENSOR, the current configuration decides.
                return mActivity.getResources().getConfiguration().orientation
                        != Configuration.ORIENTATION_LANDSCAPE;
        }
    }
}
