package com.lge.mobilemigration.model.pims.attach;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.lge.mobilemigration.extlibs.Tar;
import com.lge.mobilemigration.model.pims.IPimMigration;
import com.lge.mobilemigration.model.pims.utils.PimConfig;
import com.lge.mobilemigration.utils.CallBackEvent;
import com.lge.mobilemigration.utils.ErrorCode;
import com.lge.mobilemigration.utils.FileUtils;
import com.lge.mobilemigration.utils.MMException;
import com.lge.mobilemigration.utils.MMLog;
import com.lge.mobilemigration.utils.StorageType;
import com.lge.mobilemigration.utils.StorageVolumeListVO;
import com.lge.mobilemigration.utils.StorageVolumeVO;
import com.lge.mobilemigration.utils.Zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * Attachment files(voice memo) 백업에 대한 클래스이다.
 */
public class VoiceMemoAttachMigration extends AttachMigration implements IPimMigration {

    private String mBackupPath = null;
    private String mInternalPath = null;
    private String mExternalPath = null;
    private String mBackupInternalPath = null;
    private String mBackupExternalPath = null;
    /**
     * Evaluated once at construction from PimConfig. It decides whether files under
     * VOICE_RECORDER_FOLDER are zipped in place instead of being copied first.
     */
    private boolean mIsLGEVoiceMemo = isLGEVoiceMemo();
    private ArrayList<File> copyLGFileList = new ArrayList<File>();

    private static final String ZIP_EXT = ".zip";
    private static final String TAR_EXT = ".tar";
    private static final String AMR_EXT = ".amr";
    private static final String THREEGP_EXT = ".3gp";
    private static final String M4A_EXT = ".m4a";
    private static final String VOICE_BACKUP_NAME = "voice_recorder";
    private static final String SETTING = "_setting";
    private static final String ATTACH = "_attach";
    private static final String VOICE_BACKUP_FOLDER = "VoiceRecorder/my_sounds";
    /**
     * Same value as VOICE_BACKUP_FOLDER. The in-place test matches this substring anywhere in the
     * path.
     */
    private static final String VOICE_RECORDER_FOLDER = "VoiceRecorder/my_sounds";
    private static final String HD_AUDIO_RECORDER_FOLDER = "HDAudioRecorder/my_sounds";
    private static final String AUDIO_RECORDER_FOLDER = "AudioRecorder/my_sounds";

    public VoiceMemoAttachMigration(Context context, CallBackEvent event, StorageVolumeListVO storageVolumeList) {
        super(context, event);
        setStoragePath(storageVolumeList);
        mBackupPath = FileUtils.getDataBaseWorkSpace(mContext);
        copyLGFileList.clear();
    }

    @Override
    public ErrorCode backup() {
        // 설정값을 먼저 백업하고, 성공한 경우에만 녹음 파일을 백업한다.
        backupSetting();
        // Recordings are backed up only if the setting step left the result at NO_ERROR.
        if( mResult == ErrorCode.NO_ERROR)
            backupAttach();

        return mResult;
    }

    /**
     * 설정값을 백업한다.
     */
    private void backupSetting() {
        FileUtils.makeDir(mBackupPath);
        // An empty marker file, with no extension, that is packed into the _setting tar. The tar
        // shows that the setting step ran even though no settings are stored.
        File settingFile = new File(mBackupPath + VOICE_BACKUP_NAME);
        // 실제 설정값 백업을 수행하지 않더라도, 백업 수행여부 확인용 파일을 만든다.
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(settingFile);
            os.write("".getBytes());  //빈 파일로 생성
            os.flush();
        } catch (IOException ex) {
            setResultCode(ErrorCode.FILE_IO_ERROR);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                    setResultCode(ErrorCode.FILE_IO_ERROR);
                }
            }
        }
        // settingTar 만들자. tar링만 있으면 되니까 Tar클래스로 해결한다.
        // 설정값은 백업을 수행하지 않더라도 이 tar링은 생성해놓는다. 수행여부 체크용도
        if (mResult != ErrorCode.NO_ERROR) return;

        Tar tar = new Tar();
        ArrayList<File> settingList = new ArrayList<File>();
        settingList.add(settingFile);

        try {
            String settingTar = mBackupPath + VOICE_BACKUP_NAME + SETTING + TAR_EXT;
            tar.runTar(settingTar, settingList);
            MMLog.d("VoiceRec Setting TAR file : " + settingTar);
        } catch (MMException mme) {
            setResultCode(mme.getErrorCode());
        }
    }

    /**
     * voice memo 의 실제 녹음파일들을 백업한다.
     */
    private void backupAttach() {
        ArrayList<File> attachList = getAttachFiles();
        ArrayList<File> copyFileList = convertAttachFiles(attachList);

        // Errors set while listing or copying, such as DB_NO_DATA, DB_SQL_EXCEPTION, NO_SDCARD or
        // USER_CANCEL, skip the zip step.
        if(mResult == ErrorCode.NO_ERROR)
            compressToZip(copyFileList);
    }

    /**
     * voice memo 의 백업대상 파일을 가져온다.
     * @return 음성 파일 ArrayList<File> attachList
     */
    private ArrayList<File> getAttachFiles() {
        // 음성 파일 리스트만을 가져오는 조건이필요하므로 여기서 처리
        ArrayList<File> attachList = new ArrayList<File>();
        Cursor cursor = null;
        try {
            cursor = sContentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Files.FileColumns.DATA },
                    getVoiceRecSelection(),
                    null,
                    null);

            // The total is the number of matching rows, counted before any file is opened. Files
            // that later fail to copy stay in the total but not in the success count.
            if( cursor != null && cursor.getCount() > 0) {
                mTotalCount = cursor.getCount();
                while (cursor.moveToNext()) {
                    attachList.add(new File(cursor.getString(0)));
                }
            } else {
                setResultCode(ErrorCode.DB_NO_DATA);   //attach 총갯수가 0 이면 백업의미없음.
            }
        } catch (Exception e) {
            // Any failure, including one while building the selection, is reported as
            // DB_SQL_EXCEPTION. Rows read before the failure are still returned.
            setResultCode(ErrorCode.DB_SQL_EXCEPTION);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return attachList;
    }

    /**
     * 모든 스토리지에서 백업하고자 하는 위치만 불러오기 위한 쿼리문을 만든다.
     * OR, % 를 이용한 LIKE 조건
     * @return voice rec 쿼리
     */
    private String getVoiceRecSelection() {
        //for make query
        StringBuilder sb = new StringBuilder();
        ArrayList<String> tempList = PimConfig.getVoicememoPathList();
        ArrayList<String> extList = PimConfig.getVoicememoExtList();
        ArrayList<String> storageList = new ArrayList<String>();
        ArrayList<String> pathList = new ArrayList<String>();
        //make storage list
        if (mInternalPath != null) storageList.add(mInternalPath);
        if (mExternalPath != null) storageList.add(mExternalPath);
        int i = 0;
        for (String storage : storageList) {
            // Example: with internal "/a", external "/b", one path "/X/" and one extension ".m4a",
            // the result is ((_data LIKE '/a/X/%') AND (_data LIKE '%.m4a')) OR ((_data LIKE
            // '/b/X/%') AND (_data LIKE '%.m4a')). With no mounted storage the selection is empty.
            if (i != 0) sb.append(" OR ");
            //make whole path list
            for (String temp : tempList) {
                pathList.add(storage + temp);
            }
            //for path make query
            sb.append("((");
            sb.append(getFileQuery(MediaStore.Files.FileColumns.DATA, pathList, true));
            sb.append(") AND (");
            //for extension make query
            sb.append(getFileQuery(MediaStore.Files.FileColumns.DATA, extList, false));
            sb.append("))");

            // pathList is reused for each storage. Clearing it keeps earlier storage prefixes out
            // of the next clause.
            pathList.clear();
            i++;
        }
        MMLog.d(sb.toString());
        return sb.toString();
    }

    /**
     * 목록의 값들을 OR 로 묶은 LIKE 조건문을 만든다.
     * @param column Files.FileColumns.DATA
     * @param list arraylist
     * @param isPattern true 면 앞부분 일치(값%), false 면 뒷부분 일치(%값)
     * @return query string
     */
    private String getFileQuery(String column, ArrayList<String> list, Boolean isPattern) {
        // An empty list returns "", which leaves an empty parenthesised clause in the selection.
        String query = "";
        String temp = "";
        boolean isFirst = true;

        for (String s : list) {
            if (isFirst) {
                isFirst = false;
                temp = query;
            } else {
                temp = query + " OR ";
            }
            // Values are inserted as is, so any % or _ inside them also acts as a LIKE wildcard.
            if (isPattern) {
                query = temp + column + " LIKE '" + s + "%'";
            } else {
                query = temp + column + " LIKE '%" + s + "'";
            }
        }
        return query;
    }
    /**
     * 실제 파일을 백업 폴더에 복사한다.
     * @param attachList 음성 파일 목록
     * @return 백업 폴더 음성파일 목록
     */
    private ArrayList<File> convertAttachFiles(ArrayList<File> attachList) {
        //copy file
        ArrayList<File> copyAttachList = new ArrayList<File>();
        makeBackupFolder();

        for (File attachFile : attachList) {
            String destPath = null;
            FileChannel inChannel = null;
            FileChannel outChannel = null;
            FileInputStream inStream = null;
            FileOutputStream outStream = null;
            int fileLength = 0;

            // NO_SDCARD is not one of the codes that always overwrite, so it is recorded only if
            // no earlier failure is set.
            if(mCallBackEvent.isUnMounted())
                setResultCode(ErrorCode.NO_SDCARD);
            //if memorycard already un mounted or user cancel, copied files deleted.
            if (mResult == ErrorCode.NO_SDCARD || mResult == ErrorCode.USER_CANCEL) {
                if (!mIsLGEVoiceMemo) {
                    for (File copiedFile : copyAttachList) {
                        copiedFile.delete();
                    }
                } else {
                    for (File copiedFile : copyLGFileList) {
                        copiedFile.delete();
                    }
                }
                break;
            }

            if (!mIsLGEVoiceMemo) {
                // 목적지 파일 경로
                destPath = getBackupFilePath(attachFile, copyAttachList);
            } else {
                // The source path is used as the destination, so the file is zipped from its
                // original location and is never deleted.
                if (attachFile.getPath().contains(VOICE_RECORDER_FOLDER)) {
                    // LG 보이스 녹음은 복사를 하지 않는다.
                    destPath = attachFile.getPath();
                } else {
                    // 목적지 파일 경로
                    destPath = getBackupFilePath(attachFile, copyAttachList);
                    // 압축 후 복사본을 삭제할 수 있도록 리스트에 추가한다.
                    copyLGFileList.add(new File(destPath));
                }
            }

            MMLog.d("source path : " + attachFile.getPath() + ", target path : " + destPath);
            // Null only when no storage is mounted. Such files are neither copied nor counted.
            if(destPath == null)
                continue;

            if (!mIsLGEVoiceMemo || !attachFile.getPath().contains(VOICE_RECORDER_FOLDER) ) {
                try {
                    inStream = new FileInputStream(attachFile);
                    outStream = new FileOutputStream(destPath);
                    inChannel = inStream.getChannel();
                    outChannel = outStream.getChannel();

                    // The size is cast to int for setProgress, so files over Integer.MAX_VALUE
                    // bytes wrap around.
                    fileLength = (int)inChannel.size();
                    inChannel.transferTo(0, inChannel.size(), outChannel);
                    // A true result means the user cancelled. The file just copied still counts as
                    // a success, and the loop stops at the next iteration's check.
                    if(true == mCallBackEvent.setProgress(fileLength))
                        setResultCode(ErrorCode.USER_CANCEL);

                    mSuccessCount++;

                } catch (FileNotFoundException e) {
                    MMLog.e("FileNotFoundException!");
                    // 복사하지 못한 파일은 목록에 넣지 않는다.
                    continue;
                } catch (Exception e) {
                    // Other copy errors do not change mResult, and the file still falls through to
                    // the list, possibly only partially copied.
                    e.printStackTrace();
                } finally {
                    if (outChannel != null) {
                        try {
                            outChannel.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (inChannel != null) {
                        try {
                            inChannel.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (outStream != null) {
                        try {
                            outStream.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (inStream != null) {
                        try {
                            inStream.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } else {
                // LG 보이스 녹음은복사를 하지 않으므로 파일 크기만을 더해 진행율 처리를 할 수 있도록 한다.
                fileLength = (int)attachFile.length();
                if(true == mCallBackEvent.setProgress(fileLength))
                    setResultCode(ErrorCode.USER_CANCEL);

                mSuccessCount++;
            }
            // Reached only for files that were not skipped. This list also feeds the
            // duplicate-name check in getBackupFilePath.
            copyAttachList.add(new File(destPath));
        }
        return copyAttachList;
    }

    /**
     * 백업파일의 제대로된 복사대상 폴더명을 리턴한다.
     * @param attachFile 원본 파일
     * @param copyAttachList 이미 복사 대상이 된 파일 목록
     * @return backupFullPath 백업파일의 제대로된 폴더명
     */
    private String getBackupFilePath(File attachFile, ArrayList<File> copyAttachList) {
        // amr, 3gp, m4a 이외의 확장자는 모두 3gp 로 바꾼다.
        int i = 1;
        String backupFullPath = null;
        String fileName = attachFile.getName();
        // The name must contain a dot, otherwise substring(-1) throws. The extension check is case
        // sensitive: "a.wav" and "a.M4A" both become "a.3gp".
        String fileExt = attachFile.getName().substring(attachFile.getName().lastIndexOf("."));

        if (!AMR_EXT.equals(fileExt) && !THREEGP_EXT.equals(fileExt) && !M4A_EXT.equals(fileExt)) {
            fileName = attachFile.getName().substring(0, attachFile.getName().lastIndexOf(".")) + THREEGP_EXT;
        }

        // 동일 이름이 복사 대상 리스트에 있으면 (n) 을 붙여 이름을 변경하도록 하는 작업
        String tempFileName = fileName;
        boolean isChanged = false;
        // Names are checked against this list, then against files on disk. Example: with
        // "rec.3gp" and "rec(1).3gp" already listed, the result is "rec(2).3gp".
        do {
            for(File temp : copyAttachList) {
                if(temp.getName().equals(tempFileName)) {
                    tempFileName = fileName.substring(0, fileName.lastIndexOf("."))
                            + "(" + i + ")" + fileName.substring(fileName.lastIndexOf("."));
                    isChanged = true;
                    i++;
                    break;
                }
                isChanged = false;
            }
        } while(isChanged);

        fileName = tempFileName;

        // 내부 저장소가 있으면 내부에, 없으면 SD 카드에 저장할 경로 설정
        if (mInternalPath != null) {
            backupFullPath = mBackupInternalPath + "/" + fileName;
        } else if (mExternalPath != null) {
            backupFullPath = mBackupExternalPath + "/" + fileName;
        }

        // A file already in the backup folder, such as a user's own recording, is never written
        // over: the name taken is treated as listed and the next free one is tried.
        if (backupFullPath != null && new File(backupFullPath).exists()) {
            ArrayList<File> usedList = new ArrayList<File>(copyAttachList);
            usedList.add(new File(backupFullPath));
            return getBackupFilePath(attachFile, usedList);
        }

        return backupFullPath;
    }

    /**
     * 백업을 진행하고자 하는 폴더를 만든다.
     */
    private void makeBackupFolder() {
        if (mInternalPath != null) {
            // The copies live in VOICE_BACKUP_FOLDER under each mounted storage, which is inside
            // the roots passed to Zip as spec.
            mBackupInternalPath = mInternalPath + "/" + VOICE_BACKUP_FOLDER;
            FileUtils.makeDir(mBackupInternalPath);
        }
        if (mExternalPath != null) {
            mBackupExternalPath = mExternalPath + "/" + VOICE_BACKUP_FOLDER;
            FileUtils.makeDir(mBackupExternalPath);
        }
    }

    /**
     * 파일 리스트를 zip 파일로 압축하는 작업 수행
     * @param copyAttachList 압축할 파일 목록
     */
    private void compressToZip(ArrayList<File> copyAttachList) {
        String tarFullPath = mBackupPath + VOICE_BACKUP_NAME + ATTACH + ZIP_EXT;  //zip 파일 확실하니까 suffix를 붙인다.
        String[] spec = {mInternalPath == null ? "" : mInternalPath, mExternalPath == null ? "" : mExternalPath};
        Zip zip = new Zip();
        try {
            zip.setEvt(mCallBackEvent);
            // Unlike the certificate backup, the success count is not set here. It was counted per
            // file while copying.
            zip.runZip(tarFullPath, spec, copyAttachList);
        } catch (MMException me) {
            me.printStackTrace();
            setResultCode(me.getErrorCode());
        } finally {
            // 복사한 임시 음성파일을 모두 삭제하도록 한다.
            if (!mIsLGEVoiceMemo) {
                for (File copiedFile : copyAttachList) {
                    copiedFile.delete();
                }
            } else {
                for(File copiedFile : copyLGFileList) {
                    copiedFile.delete();
                }
            }
        }
    }

    /**
     * 마운트된 internal, external 경로를 확인하여 분리한다.
     * @param storageVolumeList 확인하고자하는 StorageVolumeListVO
     */
    private void setStoragePath(StorageVolumeListVO storageVolumeList) {
        // 내부저장소와, SDCard 경로를 분리해놓는다.
        if(storageVolumeList != null) {
            for(StorageVolumeVO volume : storageVolumeList.getVolumes()) {
                if(volume.isMounted() && volume.getType() == StorageType.INTERNAL_STORAGE) {
                    mInternalPath = volume.getPath();
                } else if(volume.isMounted() && volume.getType() == StorageType.SD_CARD) {
                    mExternalPath = volume.getPath();
                }
            }
        }
    }

    private boolean isLGEVoiceMemo() {
        ArrayList<String> pathList = PimConfig.getVoicememoPathList();
        for (String path : pathList) {
            // True if any configured path names one of the three recorder folders. Only
            // VOICE_RECORDER_FOLDER is used later for the in-place test.
            if (path.contains(VOICE_RECORDER_FOLDER) || path.contains(HD_AUDIO_RECORDER_FOLDER)
                    || path.contains(AUDIO_RECORDER_FOLDER)) {
                return true;
            }
        }
        return false;
    }
}
