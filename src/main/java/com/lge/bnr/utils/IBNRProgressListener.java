/*
 * Callback contract for reporting processed byte counts and sub-progress, and for polling whether
 * work should stop.
 */
package com.lge.bnr.utils;

public interface IBNRProgressListener {
    void getExecutedBytes(int bytes);

    boolean isCancel();

    void setSubProgress(int progress);
}
