/*
 * Holds the progress and result state of one migration service run: a completion flag, progress
 * counters, an overall status and fail code, a status code per group and a result item per job.
 * Callers update it through setters while work proceeds and read it back through getters. The
 * group and job maps are concurrent maps, and reads and writes also run inside synchronized
 * blocks. getJsonData and setJsonData convert part of the state to and from a JSONObject, and the
 * String constructor parses text through setJsonData, so a snapshot can travel as JSON and be
 * rebuilt. The per-category progress values and the current group are not written to JSON.
 */
package com.lge.mobilemigration.service.interfaces;

import com.lge.mobilemigration.utils.ResultItemVO;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceStatus {
    public static final int STATUS_PIMS_DB      = 0;
    public static final int STATUS_PIMS_TAR     = 91;
    public static final int STATUS_PIMS_LBF     = 92;
    public static final int STATUS_MEDIA_LBF    = 93;
    public static final int STATUS_APPS_LBF     = 94;

    /**
     * Status codes for a single item; STATUS_QUEUED shares the value 0 with STATUS_PIMS_DB, so the
     * two constant sets are separate code spaces and must not be compared with each other.
     */
    public static final int STATUS_QUEUED       = 0;
    public static final int STATUS_BACKING_UP   = 1;
    public static final int STATUS_SUCCESSFUL   = 2;
    public static final int STATUS_FAIL         = 3;
    public static final int STATUS_CANCEL       = 4;
    public static final int STATUS_SOME_FAIL    = 5;

    /**
     * Group-level codes stored as values in mGroupStatus, numbered apart from the item codes
     * above.
     */
    public static final int GROUP_STATUS_QUEUED         = 10;
    public static final int GROUP_STATUS_BACKING_UP     = 11;
    public static final int GROUP_STATUS_SUCCESSFUL     = 12;
    public static final int GROUP_STATUS_FAIL           = 13;
    public static final int GROUP_STATUS_SOME_FAIL      = 14;

    /**
     * Job-level codes are never stored; getJobStatus computes them from a ResultItemVO on each
     * call.
     */
    public static final int JOB_STATUS_SUCCESSFUL       = 15;
    public static final int JOB_STATUS_FAIL             = 16;
    public static final int JOB_STATUS_SOME_FAIL        = 17;

    private boolean mIsComplete         = false;
    private int     mTotalProgress      = 0;
    private int     mPimsProgress       = 0;
    private int     mMediaProgress      = 0;
    private int     mAppsProgress       = 0;
    private int     mTotalStatus        = 0;
    private int     mFailCode           = 0;
    private int     mCurrentGroup       = 0;
    /**
     * Maps a group number to its latest status code.
     */
    private Map<Integer, Integer> mGroupStatus = new ConcurrentHashMap<Integer, Integer>();
    /**
     * Maps a job index to its ResultItemVO, which holds error, success and fail counts.
     */
    private Map<Integer, ResultItemVO> mJobStatus = new ConcurrentHashMap<Integer, ResultItemVO>();

    public ServiceStatus() {

    }

    public ServiceStatus(String jsonData) throws JSONException {
        setJsonData(new JSONObject(jsonData));
    }

    public void clear()
    {
        mGroupStatus.clear();
        mJobStatus.clear();
        mIsComplete = false;
        mTotalProgress = 0;
        mPimsProgress = 0;
        mMediaProgress = 0;
        mTotalStatus  = 0;
        mFailCode = 0;
        mCurrentGroup = 0;   
    }

    public void setComplete(boolean isComplete)
    {
        this.mIsComplete = isComplete;
    }

    public boolean getComplete()
    {
        return this.mIsComplete;
    }

    public void setTotalProgress(int totalProgress)
    {
        this.mTotalProgress = totalProgress;
    }

    public int getTotalProgress()
    {
        return this.mTotalProgress;
    }

    public void setPimsProgress(int pimsProgress)
    {
        this.mPimsProgress = pimsProgress;
    }

    public int getPimsProgress()
    {
        return this.mPimsProgress;
    }

    public void setMediaProgress(int mediaProgress)
    {
        this.mMediaProgress = mediaProgress;
    }

    public int getMediaProgress()
    {
        return this.mMediaProgress;
    }

    public void setAppsProgress(int appsProgress)
    {
        this.mAppsProgress = appsProgress;
    }

    public int getAppsProgress()
    {
        return this.mAppsProgress;
    }

    public void setTotalStatus(int totalStatus)
    {
        this.mTotalStatus = totalStatus;
    }

    public int getTotalStatus()
    {
        return this.mTotalStatus;
    }

    public void setFailCode(int failCode)
    {
        this.mFailCode = failCode;
    }

    public int getFailCode()
    {
        return this.mFailCode;
    }

    public void setGroupStatus(int group, int status)
    {
        // The current group becomes whichever group was set last, whatever its status. For
        // example, after setGroupStatus(3, GROUP_STATUS_SUCCESSFUL), getCurrentGroup returns 3.
        this.mCurrentGroup = group;

        synchronized (mGroupStatus) {
            mGroupStatus.put(group, status);
        }
    }

    public int getGroupStatus(int group)
    {
        synchronized (mGroupStatus) {
            return mGroupStatus.get(group);
        }
    }

    public int getCurrentGroup()
    {
        return this.mCurrentGroup;
    }

    public void setJobStatus(Map<Integer, ResultItemVO> status)
    {
        synchronized (mJobStatus) {
            // Replaces the whole map with the caller's map object instead of copying its entries,
            // so later putJobStatus calls write into that object.
            mJobStatus = status;
        }
    }

    public void putJobStatus(int job, ResultItemVO status)
    {
        synchronized (mJobStatus) {
            mJobStatus.put(job, status);
        }
    }

    public int getJobStatus(int job)
    {
        synchronized (mJobStatus) {
            ResultItemVO resultItem = mJobStatus.get(job);
            // The error flag wins over the counts. With success 4 and fail 0 the result is
            // SUCCESSFUL; with 4 and 1 it is SOME_FAIL. With zero successes the result is FAIL,
            // even when the fail count is also 0.
            if (resultItem.isError()) {
                return JOB_STATUS_FAIL;
            }
            else if (resultItem.getSuccessCount() > 0 && resultItem.getFailCount() == 0) {
                return JOB_STATUS_SUCCESSFUL;
            }
            else if (resultItem.getSuccessCount() > 0 && resultItem.getFailCount() > 0) {
                return JOB_STATUS_SOME_FAIL;
            }
            else {
                return JOB_STATUS_FAIL;
            }
        }
    }

    public ResultItemVO getResultItem(int job)
    {
        synchronized (mJobStatus) {
            return mJobStatus.get(job);
        }
    }

    public Set<Integer> getJobIndexList()
    {
        synchronized (mJobStatus) {
            // Returns the map's own key set; this method makes no copy.
            return mJobStatus.keySet();
        }
    }

    public JSONObject getJsonData() throws JSONException
    {
        JSONObject jsonData = new JSONObject();

        // Only these four scalars go into the JSON, so the pims, media and apps progress values
        // are lost on a round trip.
        jsonData.put("mIsComplete",     mIsComplete);
        jsonData.put("mTotalProgress",  mTotalProgress);
        jsonData.put("mTotalStatus",    mTotalStatus);
        jsonData.put("mFailCode",       mFailCode);

        JSONObject groupData = new JSONObject();
        for ( int key : mGroupStatus.keySet() ) {
            // JSON object keys are strings, so group numbers are written as text and setJsonData
            // turns them back with Integer.parseInt.
            groupData.put(String.valueOf(key), mGroupStatus.get(key));
        }
        jsonData.put("mGroupStatus", groupData);

        JSONObject jobData = new JSONObject();
        for ( int key : mJobStatus.keySet() ) {
            // Each job is nested under its index as the object built by ResultItemVO.getJsonData.
            jobData.put(String.valueOf(key), mJobStatus.get(key).getJsonData());
        }
        jsonData.put("mJobStatus", jobData);

        return jsonData;
    }

    public void setJsonData(JSONObject jsonData) throws JSONException
    {
        // The org.json getters throw JSONException when a key is missing or has the wrong type.
        // Fields assigned before the throw keep their new values.
        mIsComplete     = jsonData.getBoolean("mIsComplete");
        mTotalProgress  = jsonData.getInt("mTotalProgress");
        mTotalStatus    = jsonData.getInt("mTotalStatus");
        mFailCode       = jsonData.getInt("mFailCode");

        JSONObject groupData = jsonData.getJSONObject("mGroupStatus");
        // The map is cleared before refilling, so groups missing from the JSON do not remain from
        // earlier state.
        mGroupStatus.clear();
        Iterator<String> groupIterator = groupData.keys();
        while(groupIterator.hasNext()) {
            String key = groupIterator.next();
            mGroupStatus.put(Integer.parseInt(key), groupData.getInt(key));
        }

        JSONObject jobData = jsonData.getJSONObject("mJobStatus");
        mJobStatus.clear();
        Iterator<String> jobIterator = jobData.keys();
        while (jobIterator.hasNext()) {
            String key = jobIterator.next();
            // Each job entry is rebuilt through the ResultItemVO JSONObject constructor, the
            // reverse of the nesting in getJsonData.
            mJobStatus.put(Integer.parseInt(key), new ResultItemVO(jobData.getJSONObject(key)));
        }
    }
}
