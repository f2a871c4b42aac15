/*
 * Converts item counts for one sub-task into a whole-number percentage and passes it to an
 * IBaseExServiceListener. The constructor hands the listener the index and total. Each
 * sendSubProgress call adds to a running count and forwards the percentage only when it rises.
 */
package com.lge.bnr.utils;

import android.util.Log;

public class BNRSubProgress {

    private IBaseExServiceListener mServiceProgress = null;
    private long mTotalDataCount = 0;
    private long mElaspedDataCount = 0;
    private int mIndex = 0;
    private int mSubProgress = 0;
    private int mSubPrevProgress = 0;

    public BNRSubProgress(IBaseExServiceListener progress, long total, int index) {
        mServiceProgress = progress;
        mTotalDataCount = total;
        mIndex = index;
        if (progress != null)
            progress.setBaseForSubProgress(index, total, -1);
        Log.i("[CSH]", "BNRSubProgress Total " + total);
    }

    public BNRSubProgress(IBaseExServiceListener progress, long total, int base, int index) {
        mServiceProgress = progress;
        mTotalDataCount = total;
        mIndex = index;
        if (progress != null)
            progress.setBaseForSubProgress(index, total, base);
        Log.i("[CSH]", "BNRSubProgress Total " + total + " Count " + base);
    }

    public void sendSubProgress(int curCount) {
        mElaspedDataCount += curCount;
        // Multiplying first keeps small steps. With a total of 200 and counts of 3 then 1, the
        // results are 1 and then 2, where dividing first would give 0 both times.
        mSubProgress = (int) (mElaspedDataCount * 100 / mTotalDataCount);
        // Report only when the percentage has grown and is still within range
        if ((mSubPrevProgress < mSubProgress) && (mSubProgress <= 100)) {
            if (mServiceProgress != null) {
                mServiceProgress.setContinueProgress(mIndex, mSubProgress);
            }
            // Because the previous value starts at 0, a reading of 0 percent is never sent.
            mSubPrevProgress = mSubProgress;
        }
    }
}
