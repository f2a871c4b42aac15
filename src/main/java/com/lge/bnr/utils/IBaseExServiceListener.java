package com.lge.bnr.utils;

/**
 * Receives the sub progress that BNRSubProgress reports.
 */
public interface IBaseExServiceListener {
    public void setBaseForSubProgress(int index, long total, int base);
    public void setContinueProgress(int index, int percent);
}
