/*
 * Holds one item's outcome: its group and item indexes, an error flag with a fail code, success
 * and fail counters, a size and a package name. It converts itself to and from a JSONObject.
 * getJsonData writes six keys and setJsonData reads the same six back, so size and package name
 * are not carried through JSON and keep whatever the reading object already held.
 */
package com.lge.mobilemigration.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultItemVO {
    private int mGroupIndex = 0;
    private int mIndex = 0;
    private boolean mError = false;
    private int mFailCode = 0;
    private int mSuccessCount = 0;
    private int mFailCount = 0;
    private long mSize = 0;
    private String mPackageName = null;

    public ResultItemVO() {
    }

    /**
     * Needs every key that getJsonData writes; if one is missing or has the wrong type,
     * setJsonData throws JSONException and no object is built.
     */
    public ResultItemVO(JSONObject json) throws JSONException {
        setJsonData(json);
    }

    public int getSuccessCount() {
        return mSuccessCount;
    }

    public void setSuccessCount(int successCount) {
        this.mSuccessCount = successCount;
    }

    /**
     * Adds one with no bound check, so the count wraps to a negative value past Integer.MAX_VALUE.
     */
    public void increaseSuccessCount() {
        mSuccessCount++;
    }

    public int getFailCount() {
        return mFailCount;
    }

    public void setFailCount(int failCount) {
        this.mFailCount = failCount;
    }

    public void increaseFailCount() {
        mFailCount++;
    }

    public int getGroupIndex() {
        return mGroupIndex;
    }

    public void setGroupIndex(int groupIndex) {
        this.mGroupIndex = groupIndex;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        this.mIndex = index;
    }

    public int getFailCode() {
        return mFailCode;
    }

    public void setFailCode(int failCode) {
        this.mFailCode = failCode;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long size) {
        this.mSize = size;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        this.mPackageName = packageName;
    }

    public boolean isError() {
        return mError;
    }

    public void setError(boolean error) {
        this.mError = error;
    }

    public JSONObject getJsonData() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("groupIndex", mGroupIndex);
        json.put("index", mIndex);
        json.put("error", mError);
        json.put("failCode", mFailCode);
        json.put("successCount", mSuccessCount);
        json.put("failCount", mFailCount);

        return json;
    }

    /**
     * Keys are read and assigned one at a time in this order. On an existing object, a missing
     * "failCode" throws only after groupIndex, index and error have already been overwritten.
     */
    public void setJsonData(JSONObject data) throws JSONException {
        mGroupIndex = data.getInt("groupIndex");
        mIndex = data.getInt("index");
        mError = data.getBoolean("error");
        mFailCode = data.getInt("failCode");
        mSuccessCount = data.getInt("successCount");
        mFailCount = data.getInt("failCount");
    }
}
