/*
 * Turns per-record DB work for one PIM type into progress reports sent to a CallBackEvent, about
 * ten per run. The constructor takes the expected total from PimInfo.getNumberOfDBAccess and sets
 * a report step of a tenth of that total. Each setProgress call updates the running count, reports
 * a percentage when the count passes the next threshold, and returns an ErrorCode. setComplete
 * tops the reported progress up to 100 if the last report was lower.
 */
package com.lge.mobilemigration.model.pims.utils;

import android.content.Context;

import com.lge.mobilemigration.utils.CallBackEvent;
import com.lge.mobilemigration.utils.ErrorCode;
import com.lge.mobilemigration.utils.MMLog;

public class PimDBProgress {
    private static final int CALLBACK_COUNT = 10;
    private int mPimIndex;
    private int mTotalCount = 0;
    private final int mCallbackUnit;
    private int mAccumulCount = 0;
    private int mCurrentCount = 0;
    private int mCurrentUnit;
    private int mProgress = 0;
    private Context mContext;
    private CallBackEvent mResult;

    public PimDBProgress(Context context, int pimIndex, CallBackEvent result) {
        mContext = context;
        mPimIndex = pimIndex;
        mTotalCount = PimInfo.getNumberOfDBAccess(context, pimIndex);
        // For example, a total of 250 gives a step of 25, while a total under 10 gives 0, so every
        // call with a positive count reports.
        mCallbackUnit = mTotalCount >= CALLBACK_COUNT ? mTotalCount / CALLBACK_COUNT : 0;
        mCurrentUnit = mCallbackUnit;
        mResult = result;
    }

    /**
     * A step of 1 advances the count by one, while any other increment is added to the count held
     * before the latest step of 1. Three steps of 1 give counts 1, 2 and 3, and a following
     * increment of 5 then gives 2+5=7. Later checks override earlier ones, so the result order is
     * USER_CANCEL, then NO_SDCARD, then NO_DATA.
     */
    public ErrorCode setProgress(int increment) {
        ErrorCode errCode = ErrorCode.NO_ERROR;
        if (mTotalCount == 0) {
            errCode = ErrorCode.NO_DATA;
        }

        if (mResult.isUnMounted()) {
            MMLog.e("[setProgress]" + "mResult.isUnMounted()");
            errCode = ErrorCode.NO_SDCARD;
        }
        if (1 == increment) {
            mAccumulCount = mCurrentCount;
        }
        mCurrentCount = mAccumulCount + increment;
        // With a step of 25 out of 250, the first report comes at count 26 (26*100/250 = 10%), and
        // the threshold then moves to 50. A jump past several thresholds still yields one report
        // and moves the threshold by only one step.
        if (mTotalCount > 0 && mCurrentCount > mCurrentUnit) {
            mProgress = mCurrentCount * 100 / mTotalCount;            
            mCurrentUnit += mCallbackUnit;
            if (mResult.setProgress(mProgress)) {
                errCode = ErrorCode.USER_CANCEL;
            }
        }
        return errCode;
    }

    public void setComplete() {
        // mProgress changes only when a report is sent, so this also covers a run that never
        // reported, and the callback's return value is not checked here.
        if (mProgress < 100) {
            mResult.setProgress(100L);
            MMLog.d("setProgress:" + 100);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("mPimIndex:").append(mPimIndex);
        builder.append("mTotalCount:").append(mTotalCount);
        builder.append("mCallbackUnit:").append(mCallbackUnit);
        builder.append("mCurrentUnit:").append(mCurrentUnit);
        return builder.toString();
    }
}
