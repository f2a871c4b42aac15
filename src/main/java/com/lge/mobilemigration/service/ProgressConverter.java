/*
 * Turns the progress of each migration category into weighted percentages for three kinds of data,
 * PIMS, media and apps, and writes them into a shared ServiceStatus. Callers first register each
 * category's size through the add*ProgressData methods, then call start, which splits 100 points
 * across the three kinds by estimated time and then across the categories inside each kind. During
 * a transfer, beginCategory selects the current category, setProgressValue feeds a value, and
 * getServiceStatus turns it into per-kind percents and an overall percent. endCategory then adds
 * the category's share to the running total for its kind. In getServiceStatus and endCategory the
 * id picks the kind: above 700 is media, 500 is apps, and PIMS entries are looked up by index plus
 * state.
 */
package com.lge.mobilemigration.service;

import android.content.Context;
import android.util.SparseArray;

import com.lge.mobilemigration.model.pims.utils.PimInfo;
import com.lge.mobilemigration.service.interfaces.ServiceStatus;
import com.lge.mobilemigration.utils.MMConstants;
import com.lge.mobilemigration.utils.MMLog;

import java.util.ArrayList;

public class ProgressConverter {
    private Context mContext;
    private int mIndex = 0;
    /**
     * Added to mIndex to form the PIMS lookup key, so index and state together must equal a
     * category id that was registered.
     */
    private int mState = 0;

    /**
     * Sum of the progress deltas received for the current category; it is used only for media,
     * apps and PIMS categories 300 and 310.
     */
    private long mCategoryFileSize = 0;
    private long mProgress = 0;
    /**
     * Share of the 100 total points earned so far by the current category, not yet added to a kind
     * total.
     */
    private double mCategoryProgress = 0.0d;
    private int mOldProgress = 0;
    /**
     * Last overall and per-kind percents that were pushed, kept so that unchanged values are not
     * sent again.
     */
    private int mNewProgress = 0;
    private int mOldPimsProgress = 0;
    private int mNewPimsProgress = 0;
    private int mOldMediaProgress = 0;
    private int mNewMediaProgress = 0;
    private int mOldAppsProgress = 0;
    private int mNewAppsProgress = 0;

    /**
     * Share of the 100 points given to each kind; start replaces these defaults unless every
     * registered total is zero.
     */
    private double mPimsWeight = 10.0d;
    /**
     * Sum of record counts over all PIMS categories, with category 310 counted by its record
     * equivalent; it is the denominator for PIMS category weights.
     */
    private long mPimsTotalRecord = 0;
    private long mPimsRecSize = 0;
    private double mPimsTotalProgress = 0.0d;

    private double mMediaWeight = 1.0d;
    private long mMediaTotalSize = 0;
    private double mMediaTotalProgress = 0.0d;

    private double mAppsWeight = 1.0d;
    private long mAppsTotalSize = 0;
    private double mAppsTotalProgress = 0.0d;

    public static final long DEFATUL_TOTAL = 100;
    public static final int DEFATUL_TOTAL_INT = 100;
    public static final int DEFATUL_TOTAL_INT_99 = 99;
    public static final double TOTAL_WEIGHT = 100.0d;

    public static final int MAGIC_2 = 2;
    public static final double PIMS_BASE_WEIGHT = 10.0d;
    public static final double MEDIA_BASE_WEIGHT = 1.0d;
    public static final double APPS_BASE_WEIGHT = 1.0d;
    public static final double PIMS_BASE_RECORD = 2474.0d;

    public static final double PIMS_TIME = 12.197d;
    public static final double PIMS_DB_TIME = 11.158d;
    public static final double PIMS_LBF_TIME = 0.152d;
    public static final double PIMS_TAR_TIME = 0.887d;

    public static final double PIMS_REC_BASE_SIZE = 8912896.0d;
    public static final double PIMS_REC_TIME = 2.0d;
    public static final double PIMS_REC_DB_TIME = 0.2d;
    public static final double PIMS_REC_LBF_TIME = 0.5d;
    public static final double PIMS_REC_TAR_TIME = 0.5d;

    public static final double MEDIA_TIME = 3.901d;
    public static final double MEDIA_BASE_SIZE = 10485760.0d;

    public static final int TYPE_PIMS = 0;
    public static final int TYPE_MEDIA = 1;
    public static final int TYPE_APPS = 2;

    /**
     * PIMS and media entries are keyed by category id so that the current index can find them;
     * apps entries are kept only as a list.
     */
    private SparseArray<ProgressVO> mPimsList = null;
    private SparseArray<ProgressVO> mMediaList = null;
    private ArrayList<ProgressVO> mAppsList = null;

    private ServiceStatus mServiceStatus = null;

    public ProgressConverter(Context context) {
        mContext = context;
        mPimsList = new SparseArray<>();
        mMediaList = new SparseArray<>();
        mAppsList = new ArrayList<>();
    }

    public void setServiceStatus(ServiceStatus status) {
        mServiceStatus = status;
    }

    /**
     * Resets the registered data and running totals for a new run; the weights are recomputed only
     * by start.
     */
    public void clear() {
        mPimsList.clear();
        mMediaList.clear();
        mAppsList.clear();

        mIndex = 0;
        mState = 0;
        mProgress = 0;
        mCategoryProgress = 0.0f;

        mPimsTotalRecord = 0;
        mPimsTotalProgress = 0.0f;
        mPimsRecSize = 0;

        mMediaTotalSize = 0;
        mMediaTotalProgress = 0.0f;

        mAppsTotalSize = 0;
        mAppsTotalProgress = 0.0f;

        mOldProgress = 0;
        mNewProgress = 0;
    }

    /**
     * Pims add data size
     */
    public void addPimsProgressData(int categoryId, long total) {

        long record = 0;

        MMLog.d("values=" + total + ", ", MMConstants.class, "", categoryId);

        if (categoryId == 310) {
            long recSize = PimInfo.getVoiceRecorderTotalSize(mContext);
            // The stored size is twice the recorder size, and that doubled value becomes the
            // entry's total.
            mPimsRecSize = recSize * MAGIC_2;
            double recSizeImsi = recSize;
            // Express the recorder size as an equivalent number of records
            record = (long) (recSizeImsi * PIMS_BASE_RECORD * PIMS_REC_DB_TIME / (PIMS_REC_BASE_SIZE * PIMS_DB_TIME));
            MMLog.d("recSize=" + recSize + "    record=" + record);

            mPimsTotalRecord += record;

            // For a recorder size of 8912896 bytes the record is 8912896 * 2474 * 0.2 / (8912896 *
            // 11.158), about 44, and the entry's total is 17825792.
            mPimsList.put(categoryId, new ProgressVO(categoryId, record, mPimsRecSize));
        } else {
            record = total;

            mPimsTotalRecord += record;

            // Any other PIMS category counts its total directly as records; registering the same
            // id again replaces the entry but still adds to the record sum.
            mPimsList.put(categoryId, new ProgressVO(categoryId, total));
        }

    }

    /**
     * Media add data size
     */
    public void addMediaProgressData(int categoryId, long total) {
        // Media and apps are weighted by byte size, so total here is a size rather than a record
        // count.
        mMediaTotalSize += total;
        mMediaList.put(categoryId, new ProgressVO(categoryId, total));
    }



    /**
     * Apps add data size
     */
    public void addAppsProgressData(int categoryId, long total) {
        mAppsTotalSize += total;
        mAppsList.add(new ProgressVO(categoryId, total));
    }

    /**
     * Starts a category, clearing its accumulated size and progress so that a delta from the
     * previous category cannot carry over.
     */
    public void beginCategory(int index, int state) {
        this.mIndex = index;
        this.mState = state;
        this.mProgress = 0;
        mCategoryFileSize = 0;
        mCategoryProgress = 0.0f;
    }

    public void endCategory(int index) {
        // Id ranges mirror getServiceStatus, so the category share goes into the same kind total
        // that its percent was computed against.
        if (index > 700) {
            mMediaTotalProgress += mCategoryProgress;
            MMLog.d("mMediaTotalProgress=" + mMediaTotalProgress);
        } else if (index == 500) {
            mAppsTotalProgress += mCategoryProgress;
            MMLog.d("mAppsTotalProgress=" + mAppsTotalProgress);
        } else {
            // Forces a PIMS category to its full value and pushes a status once more before its
            // share is added to the PIMS total.
            if (mProgress < 100) {
                mProgress = 100;
                getServiceStatus();
            }
            mPimsTotalProgress += mCategoryProgress;
        }
    }

    /**
     * mServiceStatus must already be set through setServiceStatus, because it is used here without
     * a null check.
     */
    public void beginGroup(int groupIndex) {
        mServiceStatus.setGroupStatus(groupIndex, 11);
    }

    public void endGroup(int groupIndex) {
        mServiceStatus.setGroupStatus(groupIndex, 12);
    }



    /**
     * Replaces the total of a registered PIMS entry, keyed the same way as getServiceStatus (index
     * plus state); SparseArray.get returns null for a key that was never added.
     */
    public void setCategorySize(int index, int state, long total) {
        ProgressVO vo = mPimsList.get(index + state);
        vo.setTotal(total);
        mPimsList.put(index + state, vo);
    }

    /**
     * Weight by category size check
     */
    public void start() {
        MMLog.d("mPimsTotalRecord Value=" + mPimsTotalRecord);
        MMLog.d("mPimsRecFileSize Value=" + mPimsRecSize);
        MMLog.d("mMediaTotalSize Value=" + mMediaTotalSize);
        MMLog.d("mAppsTotalSize Value=" + mAppsTotalSize);

        // With nothing registered, the method returns before totalBase could be zero, and the
        // default weights stay in place.
        if (mPimsTotalRecord + mPimsRecSize + mMediaTotalSize + mAppsTotalSize == 0)
            return;

        double basePimsTotal = 0.0d;
        double mediaTotalBase = 0.0d;
        double appsTotalBase = 0.0d;

        boolean isRecorder = false;

        // Each kind is converted to an estimated time from its base rate: for example 2474 records
        // give 12.197 and 10485760 media bytes give 3.901.
        basePimsTotal = mPimsTotalRecord * PIMS_TIME / PIMS_BASE_RECORD;
        mediaTotalBase = mMediaTotalSize * MEDIA_TIME / MEDIA_BASE_SIZE;
        appsTotalBase = mAppsTotalSize * MEDIA_TIME / MEDIA_BASE_SIZE;
        if (mPimsRecSize != 0) {
            basePimsTotal += mPimsTotalRecord * PIMS_TIME / PIMS_BASE_RECORD + mPimsRecSize * PIMS_REC_TIME / PIMS_REC_BASE_SIZE;
            isRecorder = true;
        }

        double totalBase = basePimsTotal + mediaTotalBase + appsTotalBase;
        // Continuing that example with no apps, totalBase is 16.098, so PIMS gets about 75.77
        // points and apps 0.
        mPimsWeight = basePimsTotal * TOTAL_WEIGHT / totalBase;
        mAppsWeight = appsTotalBase * TOTAL_WEIGHT / totalBase;

        // When PIMS takes fewer than 10 points, media takes whatever remains so that the three
        // weights add up to 100; otherwise media gets its own share, 24.23 in the example.
        if (mPimsWeight < PIMS_BASE_WEIGHT) {
            mMediaWeight = TOTAL_WEIGHT - mPimsWeight - mAppsWeight;
        } else {
            mMediaWeight = mediaTotalBase * TOTAL_WEIGHT / totalBase;
        }

        MMLog.d("mPimsWeight=" + mPimsWeight);
        MMLog.d("MediaWeight=" + mMediaWeight);
        MMLog.d("mAppsWeight=" + mAppsWeight);
        categoryWeight(isRecorder);
    }

    /**
     * Splits the PIMS weight into database, archive and lbf parts, gives each PIMS category a
     * share of the database part, and gives each media category a share of the media weight.
     */
    private void categoryWeight(boolean isRecorder) {
        if (mPimsList.size() > 0) {
            double dbWeight = 0.0d;
            double tarWeight = 0.0d;
            double lbfWeight = 0.0d;

            if (isRecorder) {
                // With a recorder present, the archive and lbf parts each add a recorder-time term
                // to the base-time term.
                tarWeight = (mPimsWeight * PIMS_TAR_TIME / PIMS_TIME) + (mPimsWeight * PIMS_REC_TAR_TIME / PIMS_REC_TIME);
                lbfWeight = (mPimsWeight * PIMS_LBF_TIME / PIMS_TIME) + (mPimsWeight * PIMS_REC_LBF_TIME / PIMS_REC_TIME);
            } else {
                tarWeight = (mPimsWeight * PIMS_TAR_TIME / PIMS_TIME);
                lbfWeight = (mPimsWeight * PIMS_LBF_TIME / PIMS_TIME);
            }

            // Without a recorder and with a PIMS weight of 75.77, the archive part is about 5.51,
            // lbf about 0.94, and the database part about 69.32.
            dbWeight = mPimsWeight - tarWeight - lbfWeight;

            MMLog.d("dbWeight=" + dbWeight);
            MMLog.d("tarWeight=" + tarWeight);
            MMLog.d("lbfWeight=" + lbfWeight);

            int pimsListSize = mPimsList.size();

            ProgressVO vo = null;
            double per;

            for (int i = 0; i < pimsListSize; i++) {
                vo = mPimsList.valueAt(i);
                if (vo.getCategoryId() == 310) {
                    // Category 310 is weighted by its record equivalent, because its total holds a
                    // byte size.
                    per = (dbWeight * (double) vo.getRecord()) / (double) mPimsTotalRecord;
                } else {
                    per = (dbWeight * (double) vo.getTotal()) / (double) mPimsTotalRecord;
                }
                vo.setWeight(per);
                MMLog.d(vo.getCategoryId() + ", per=" + per);
                mPimsList.setValueAt(i, vo);
            }

            // Two synthetic entries, 391 and 392, carry the archive and lbf parts; each has a
            // total of 100 so that a percent value can drive them.
            vo = new ProgressVO(391, 100);
            vo.setWeight(tarWeight);
            mPimsList.append(391, vo);

            vo = new ProgressVO(392, 100);
            vo.setWeight(lbfWeight);
            mPimsList.append(392, vo);
        }

        if (mMediaList.size() > 0) {
            int mediaListSize = mMediaList.size();

            ProgressVO vo = null;
            double per;

            for (int i = 0; i < mediaListSize; i++) {
                vo = mMediaList.valueAt(i);
                // Each media category gets a share of the media weight in proportion to its bytes
                // over all media bytes.
                per = ((mMediaWeight * vo.getTotal()) / (double) mMediaTotalSize);
                vo.setWeight(per);
                mMediaList.setValueAt(i, vo);
            }
        }
    }

    /**
     * Media, apps and PIMS categories 300 and 310 treat this value as a delta that
     * getServiceStatus adds up; other PIMS categories treat it as a percent from 0 to 100.
     */
    public void setProgressValue(long progress) {
        this.mProgress = progress;
    }

    public ServiceStatus getServiceStatus() {

        boolean isChangedPimsValue = false;
        boolean isChangedMediaValue = false;
        boolean isChangedAppsValue = false;
        try {
            // Index 700 matches no branch, so the current category progress is left unchanged.
            if (mIndex > 700 && mMediaList.size() > 0) {

                ProgressVO vo = mMediaList.get(mIndex);
                double mediaWeight = vo.getWeight();

                mCategoryFileSize += mProgress;

                // For example, a media category weighted 24.23 with 10485760 bytes reaches 12.115
                // points after 5242880 bytes.
                mCategoryProgress = (mediaWeight * mCategoryFileSize) / vo.getTotal();

                // The kind percent is its earned points over its weight, so 12.115 of 24.23 gives
                // floor(50.0), which is 50.
                mNewMediaProgress = (int) Math.floor(((mCategoryProgress + mMediaTotalProgress) * TOTAL_WEIGHT) / mMediaWeight);
                // Kind percents of 99 or more are never pushed from here.
                if (mNewMediaProgress < DEFATUL_TOTAL_INT_99 && mOldMediaProgress != mNewMediaProgress) {
                    mServiceStatus.setMediaProgress(mNewMediaProgress);
                    isChangedMediaValue = true;
                    mOldMediaProgress = mNewMediaProgress;
                } else
                    isChangedMediaValue = false;
            } else if (mIndex == 500 && mAppsList.size() > 0) {
                double appsWeight = mAppsWeight;

                mCategoryFileSize += mProgress;

                // Apps share one weight and one total size, so all apps together form a single
                // pool.
                mCategoryProgress = (appsWeight * mCategoryFileSize) / mAppsTotalSize;

                mNewAppsProgress = (int) Math.floor(((mCategoryProgress + mAppsTotalProgress) * TOTAL_WEIGHT) / mAppsWeight);
                if (mNewAppsProgress < DEFATUL_TOTAL_INT_99 && mOldAppsProgress != mNewAppsProgress) {
                    mServiceStatus.setAppsProgress(mNewAppsProgress);
                    isChangedAppsValue = true;
                    mOldAppsProgress = mNewAppsProgress;
                } else
                    isChangedAppsValue = false;
            } else if (mIndex < 700 && mPimsList.size() > 0) {
                ProgressVO vo = mPimsList.get(mIndex + mState);
                double pimsWeight = vo.getWeight();
                if (mIndex == 310 || mIndex == 300) {
                    mCategoryFileSize += mProgress;
                    mCategoryProgress = (pimsWeight * (double) mCategoryFileSize) / (double) vo.getTotal();
                } else {
                    // With a weight of 5.51 and a progress of 40, the category earns 2.204 points.
                    mCategoryProgress = (pimsWeight * (double) mProgress) / DEFATUL_TOTAL;
                }

                mNewPimsProgress = (int) Math.floor((((mCategoryProgress + mPimsTotalProgress) * TOTAL_WEIGHT) / mPimsWeight));
                if (mNewPimsProgress < DEFATUL_TOTAL_INT_99 && mOldPimsProgress != mNewPimsProgress) {
                    mServiceStatus.setPimsProgress(mNewPimsProgress);
                    isChangedPimsValue = true;
                    mOldPimsProgress = mNewPimsProgress;
                } else
                    isChangedPimsValue = false;
            }

            // The overall percent is the truncated sum of all points earned, because the weights
            // total 100.
            mNewProgress = (int) ((mCategoryProgress + mPimsTotalProgress + mMediaTotalProgress + mAppsTotalProgress));

            // Below 99 a status is returned only when the overall value or a kind percent changed;
            // otherwise null tells the caller that there is nothing new.
            if (mNewProgress < DEFATUL_TOTAL_INT_99) {
                if (mOldProgress != mNewProgress || isChangedPimsValue
                        || isChangedMediaValue || isChangedAppsValue) {
                    mOldProgress = mNewProgress;
                    mServiceStatus.setTotalProgress(mNewProgress);
                    return mServiceStatus;
                } else
                    return null;
            } else if (mNewProgress > DEFATUL_TOTAL_INT_99) {
                return null;
            } else {
                mServiceStatus.setTotalProgress(DEFATUL_TOTAL_INT_99);
                return mServiceStatus;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        this.mIndex = index;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        this.mState = state;
    }

    public long getProgress() {
        return mProgress;
    }

    /**
     * Rounded to the nearest whole point, for example 75.77 becomes 76.
     */
    public int getPimsWeight() {
        return (int) Math.round(mPimsWeight);
    }

    public long getPimsTotalRecord() {
        return mPimsTotalRecord;
    }

    public long getMediaTotalSize() {
        return mMediaTotalSize;
    }

    public long getPimsRecSize() {
        return mPimsRecSize;
    }

    public void setPimsRecSize(long pimsRecSize) {
        this.mPimsRecSize = pimsRecSize;
    }

    /**
     * Holds one category's id, total (records or bytes), assigned weight and, for category 310,
     * its record equivalent.
     */
    public class ProgressVO {
        private long mTotal;
        private int mCategoryId;
        private double mWeight = 0.0f;
        private long mRecord = 0;

        public ProgressVO(int categoryId, long total) {
            this.mCategoryId = categoryId;
            this.mTotal = total;
        }

        /**
         * Used only for category 310, where the record count and the byte total differ.
         */
        public ProgressVO(int categoryId, long record, long total) {
            this.mCategoryId = categoryId;
            this.mTotal = total;
            this.mRecord = record;
        }

        public long getRecord() {
            return mRecord;
        }

        public void setRecord(long record) {
            this.mRecord = record;
        }

        public int getCategoryId() {
            return mCategoryId;
        }

        public void setCategoryId(int mCategoryId) {
            this.mCategoryId = mCategoryId;
        }

        public double getWeight() {
            return mWeight;
        }

        public void setWeight(double mWeight) {
            this.mWeight = mWeight;
        }

        public long getTotal() {
            return mTotal;
        }

        public void setTotal(long mTotal) {
            this.mTotal = mTotal;
        }

    }
}
