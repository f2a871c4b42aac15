/*
 * Zips the certificate files into the workspace as one archive. The constructor records the
 * mounted internal and SD card roots and the workspace path, then backup() fetches the file list,
 * sets the total count and passes the list and roots to Zip. Failures go through setResultCode, so
 * the first error code is the one returned.
 */
package com.lge.mobilemigration.model.pims.attach;

import android.content.Context;

import com.lge.mobilemigration.model.pims.IPimMigration;
import com.lge.mobilemigration.model.pims.utils.PimInfo;
import com.lge.mobilemigration.utils.CallBackEvent;
import com.lge.mobilemigration.utils.ErrorCode;
import com.lge.mobilemigration.utils.FileUtils;
import com.lge.mobilemigration.utils.MMException;
import com.lge.mobilemigration.utils.StorageType;
import com.lge.mobilemigration.utils.StorageVolumeListVO;
import com.lge.mobilemigration.utils.StorageVolumeVO;
import com.lge.mobilemigration.utils.Zip;

import java.io.File;
import java.util.ArrayList;

/**
 * Attachment files(certificate) 백업에 대한 클래스이다.
 */
public class CertificateAttachMigration extends AttachMigration implements IPimMigration {

    private String mBackupPath = null;
    private String mInternalPath = null;
    /**
     * Stays null when no mounted SD card is listed; compressToZip turns null into an empty string.
     */
    private String mExternalPath = null;
    private static final String ZIP_EXT = ".zip";
    private static final String CERTIFICATE_BACKUP_NAME = "certificate_attach";

    public CertificateAttachMigration(Context context, CallBackEvent event, StorageVolumeListVO storageVolumeList) {
        super(context, event);
        setStoragePath(storageVolumeList);
        mBackupPath = FileUtils.getDataBaseWorkSpace(mContext);
    }

    @Override
    public ErrorCode backup() {
        // Only a null list counts as no data; an empty list still goes to the zip step with a
        // total of 0.
        ArrayList<File> attachList = PimInfo.getCertificateFiles(mContext);
        if(attachList == null) {
            setResultCode(ErrorCode.DB_NO_DATA);   //목록이 없으면 백업의미없음.
        } else {
            mTotalCount = attachList.size();
            compressToZip(attachList);
        }
        return mResult;
    }

    /**
     * 마운트된 internal, external 경로를 확인하여 분리한다.
     * @param storageVolumeList 확인하고자하는 StorageVolumeListVO
     */
    private void setStoragePath(StorageVolumeListVO storageVolumeList) {
        // 내부저장소와, SDCard 경로를 분리해놓는다.
        if(storageVolumeList != null) {
            for(StorageVolumeVO volume : storageVolumeList.getVolumes()) {
                // If several mounted volumes share a type, the last one in the list wins.
                if(volume.isMounted() && volume.getType() == StorageType.INTERNAL_STORAGE) {
                    mInternalPath = volume.getPath();
                } else if(volume.isMounted() && volume.getType() == StorageType.SD_CARD) {
                    mExternalPath = volume.getPath();
                }
            }
        }
    }

    /**
     * 파일 리스트를 zip 파일로 저장한다.
     * @param attachList 압축할 파일 목록
     */
    private void compressToZip(ArrayList<File> attachList) {
        String tarFullPath = mBackupPath + CERTIFICATE_BACKUP_NAME + ZIP_EXT;  //zip 파일 확실하니까 suffix를 붙인다.
        // Roots go in the order internal, then SD card, with "" for a volume that is not mounted.
        String[] spec = {mInternalPath == null ? "" : mInternalPath, mExternalPath == null ? "" : mExternalPath};
        Zip zip = new Zip();
        try {
            zip.setEvt(mCallBackEvent);
            zip.runZip(tarFullPath, spec, attachList);
            // All or nothing: the count becomes the full list size only if runZip throws nothing,
            // otherwise it stays 0.
            mSuccessCount = attachList.size();
        } catch (MMException me) {
            me.printStackTrace();
            setResultCode(me.getErrorCode());
        }
    }
}
