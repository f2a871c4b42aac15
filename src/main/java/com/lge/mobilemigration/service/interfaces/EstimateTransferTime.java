/*
 * Estimates a backup's duration in seconds. Measured baseline times are scaled to the added record
 * counts and byte sizes, and then the time to move an estimated total size at the current speed is
 * added. Callers reset the data, add inputs, and then call estimate.
 */
package com.lge.mobilemigration.service.interfaces;

import android.content.Context;

import com.lge.mobilemigration.utils.MMLog;

public class EstimateTransferTime {

    private final static long PIMREC_BASE_BACKUP_SIZE = 51380224;    // Bytes
    private final static long MEDIA_BASE_BACKUP_SIZE = 425721856;    // Bytes
    private final static double PIMREC_BASE_BACKUP_TIME = 20.785;    // Seconds
    private final static long PIM_BASE_BACKUP_RECORDS = 511;    // contacts
    private final static double PIM_BASE_BACKUP_TIME = 0.574;    // Seconds
    private final static double MEDIA_BASE_BACKUP_TIME = 27.019;    // Seconds
    private final static long PIM_MIN_REOCRDS = 100;
    private final static long PIM_MIN_DB_SIZE = 28672; // Bytes => 28KB
    private final static long PIM_MIN_ESTIMATE_TIME = 5; // Seconds => 5 sec.

    private long mPimsTotalRecord = 0;
    private long mPimsDBSize = 0;
    private long mPimsRecSize = 0;
    private long mMediaTotalSize = 0;
    private long mAppsTotalSize = 0;
    private long mLbfTotalSize = 0;

    private long mEstimatedTime = 0;
    /**
     * Speed for the transfer term, in megabits per second, because estimate turns bytes into bits
     * and divides by 1024 twice; 10 until it is set.
     */
    private float mCurrentEstimatedSpeed = 10f;
    private Context mContext;

    public EstimateTransferTime(Context context){
        mContext = context;
    }

    public void setCurrentEstimatedSpeed(float estimatedSpeed){
        mCurrentEstimatedSpeed = estimatedSpeed;
    }

    /**
     * mPimsDBSize and mLbfTotalSize are not cleared here, but estimate recomputes both.
     */
    public void  resetData(){
        mPimsTotalRecord = 0;
        mPimsRecSize = 0;
        mMediaTotalSize = 0;
        mAppsTotalSize = 0;
    }

    /**
     * Type 310 replaces the record-size input and ignores records; every other type adds its
     * records and ignores size.
     */
    public void addPimsRecordData(int type, long size, long records) {
        if(type == 310) {
            mPimsRecSize = size;
        } else {
            mPimsTotalRecord += records;
        }
    }

    public void addMediaSizeData(int type, long size){
        mMediaTotalSize += size;
    }

    public void addAppsSizeData(long size) {
        mAppsTotalSize += size;
    }

    /**
     * Returns 0 when nothing was added, before the 5 second minimum can apply. Example at speed 10
     * with 1022 records and 425721856 media bytes: the baselines give 1.148 + 27.019, truncated to
     * 28. The PIM size is 28672*1022/100 = 293027, so the total is 426014883 bytes, or 3408119064
     * bits. Two integer divisions by 1024 give 3250, which at speed 10 is 325 seconds, so the
     * estimate is 353.
     */
    public long estimate(){
        if(mPimsTotalRecord == 0 && mPimsRecSize == 0 && mMediaTotalSize == 0 && mAppsTotalSize == 0){
            return 0;
        }
        /*********************************************************************************************************/
        /*	T(est elapsed) = pim_basee_bk_time(test sample) * (pim_records/pim-base_records) +
         * 					pim_rec_basee_bk_time(test sample) * (pim_rec_size(include calllog)/pim-rec_base_size) +
		 * 					media_basee_bk_time(test sample) * (media_total_size/media_base_size) +
		 * 					media_basee_bk_time(test sample) * (apps_total_size/media_base_size)
		 */
        /*********************************************************************************************************/
        mEstimatedTime = (long)(((double)mPimsTotalRecord * PIM_BASE_BACKUP_TIME / (double)PIM_BASE_BACKUP_RECORDS) +
                ((double)mPimsRecSize * PIMREC_BASE_BACKUP_TIME / (double)PIMREC_BASE_BACKUP_SIZE) +
                ((double)mMediaTotalSize * MEDIA_BASE_BACKUP_TIME / (double)MEDIA_BASE_BACKUP_SIZE) +
                ((double)mAppsTotalSize * MEDIA_BASE_BACKUP_TIME / (double)MEDIA_BASE_BACKUP_SIZE)
        );
        if(mPimsTotalRecord == 0){
            mPimsDBSize = 0;
        }else if(mPimsTotalRecord < PIM_MIN_REOCRDS){
            // under 100 contacts
            mPimsDBSize = PIM_MIN_DB_SIZE;
        }else{
            // over 100 contacts
            mPimsDBSize = PIM_MIN_DB_SIZE * mPimsTotalRecord / PIM_MIN_REOCRDS;
        }
        mLbfTotalSize = mPimsDBSize + mPimsRecSize + mMediaTotalSize + mAppsTotalSize;
        // A zero or negative speed skips the transfer term and leaves only the baseline time.
        if(mCurrentEstimatedSpeed > 0){
            mEstimatedTime = mEstimatedTime + (long)(mLbfTotalSize * 8/1024/1024/mCurrentEstimatedSpeed);
        }

        // So any nonzero input yields at least 5 seconds.
        if(mEstimatedTime < PIM_MIN_ESTIMATE_TIME){
            mEstimatedTime = PIM_MIN_ESTIMATE_TIME;
        }
        MMLog.i("mEstimatedTime : " + mEstimatedTime);
        return mEstimatedTime;
    }
}
