package com.lge.mobilemigration.model.pims.attach;

import android.content.ContentResolver;
import android.content.Context;

import com.lge.mobilemigration.model.pims.IPimMigration;
import com.lge.mobilemigration.utils.CallBackEvent;
import com.lge.mobilemigration.utils.ErrorCode;

/**
 * Attachment files 백업에 대한 클래스이다.
 */
public class AttachMigration implements IPimMigration {

    protected Context mContext;
    protected CallBackEvent mCallBackEvent;
    /**
     * Static, so each new instance replaces the resolver for every instance. The context of the
     * most recently constructed migration is used by all of them.
     */
    protected static ContentResolver sContentResolver;
    protected ErrorCode mResult = ErrorCode.NO_ERROR;
    protected int mTotalCount = 0;
    protected int mSuccessCount = 0;

    public AttachMigration(Context context, CallBackEvent event) {
        mContext = context;
        sContentResolver = mContext.getContentResolver();
        mCallBackEvent = event;
    }

    @Override
    public ErrorCode backup() {
        // The base type backs up nothing and reports success.
        return ErrorCode.NO_ERROR;
    }

    /**
     * 흘러 들어온 백업 결과를 따라서 최종 결과를 세팅한다.
     * mResult가 아직 ErrorCode.NO_ERROR 이면 들어온 코드를 그대로 세팅하고,
     * 이미 실패 코드가 있으면 그 실패 코드를 유지한다.
     * 단, 유저 취소, 메모리 풀, 파일 없음 코드는 항상 덮어쓴다.
     * @param resultCode 세팅할 결과 코드
     */
    public void setResultCode(ErrorCode resultCode) {
        // Example: after DB_NO_DATA, a later FILE_IO_ERROR is dropped, but a later USER_CANCEL
        // replaces it. Passing NO_ERROR never clears a failure.
        if (mResult == ErrorCode.NO_ERROR)
            mResult = resultCode;
        if (resultCode == ErrorCode.USER_CANCEL || resultCode == ErrorCode.MEMORY_FULL || resultCode == ErrorCode.FILE_NOT_FOUND)
            mResult = resultCode;
    }

    /**
     * 백업 대상 전체 개수를 리턴한다.
     */
    public int getTotalCount() {
        return mTotalCount;
    }

    /**
     * 백업에 성공한 개수를 리턴한다.
     * @return 성공 개수
     */
    public int getTotalSuccessCount() {
        return mSuccessCount;
    }

}
