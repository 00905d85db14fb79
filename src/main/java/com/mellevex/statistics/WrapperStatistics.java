package com.mellevex.statistics;

import android.app.Activity;
import android.os.SystemClock;

import com.mellevex.east2westsdk.Logger;

/**
 * Keeps the time played and the length of each pause, and logs them.
 */
public class WrapperStatistics {
    private static WrapperStatistics sInstance = new WrapperStatistics();
    private long mStartTime = SystemClock.elapsedRealtime();
    private long mPauseTime = 0;
    private long mPausedTotal = 0;

    public static WrapperStatistics Instance(Activity activity) {
        sInstance = new WrapperStatistics();
        Logger.LOGD("[WrapperStatistics]start " + activity.getPackageName());
        return sInstance;
    }

    /** Never null: onPause may come before Instance. */
    public static WrapperStatistics getInstance() {
        return sInstance;
    }

    public void onPause() {
        mPauseTime = SystemClock.elapsedRealtime();
        Logger.LOGD("[WrapperStatistics]played " + getPlayedTime() + " ms");
    }

    public void onResume() {
        if (mPauseTime > 0) {
            long pause = SystemClock.elapsedRealtime() - mPauseTime;
            mPausedTotal += pause;
            mPauseTime = 0;
            Logger.LOGD("[WrapperStatistics]paused " + pause + " ms");
        }
    }

    /** Time since the start, less the pauses. */
    public long getPlayedTime() {
        long now = mPauseTime > 0 ? mPauseTime : SystemClock.elapsedRealtime();
        return now - mStartTime - mPausedTotal;
    }
}
