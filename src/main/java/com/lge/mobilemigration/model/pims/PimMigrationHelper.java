/*
 * Runs each migration in a type's spec list and totals their item counts into one ResultItemVO.
 * Each private overload stores its spec's counts in mTotalCount and mTotalSuccessCount, which the
 * public method reads right after the call and adds up. Cancellation, missing storage and full
 * storage are thrown as MMException. Other failures come back as error codes, and the last code
 * other than NO_ERROR becomes the result's fail code.
 */
package com.lge.mobilemigration.model.pims;

import android.database.SQLException;
import android.database.sqlite.SQLiteFullException;

import com.lge.mobilemigration.model.pims.attach.AttachMigration;
import com.lge.mobilemigration.model.pims.db.DBMigration;
import com.lge.mobilemigration.utils.ErrorCode;
import com.lge.mobilemigration.utils.MMException;
import com.lge.mobilemigration.utils.MMLog;
import com.lge.mobilemigration.utils.ResultItemVO;

import java.util.List;

public class PimMigrationHelper {

	/**
	 * total count of pim item backuped
	 */
	public int mTotalCount;
	/**
	 * Both counters are overwritten by each overload call, so after backup returns they hold the
	 * last spec's counts, not the totals.
	 */
	public int mTotalSuccessCount;

	/**
	 * Returns false without touching resultVo when the list is null or empty. Example: specs
	 * reporting 10 total with 8 successes and 5 total with 0 successes give success 8 and fail 7,
	 * and the method returns true because 8 > 0.
	 */
	public boolean backup(List<IPimMigration> pimList, ResultItemVO resultVo) throws MMException {
		boolean returnResult = false;
		if(pimList==null || pimList.isEmpty()){
			MMLog.e("pimList empty!!");
			return false;
		}
		mTotalCount = 0;
		mTotalSuccessCount = 0;
		
		int newTotalCount = 0;
		int newSuccessCount = 0;
		
		ErrorCode errCode = ErrorCode.NO_ERROR;
		ErrorCode returnErrCode = ErrorCode.NO_ERROR;
		
		for(IPimMigration spec : pimList){
			if(spec instanceof DBMigration){
				DBMigration dbSpec = (DBMigration) spec;
				errCode = backup(dbSpec);
				if(errCode != ErrorCode.NO_ERROR){
					returnErrCode = errCode;
				}
				newTotalCount += mTotalCount;
				newSuccessCount += mTotalSuccessCount;
			}
			else if(spec instanceof AttachMigration){
				AttachMigration attachSpec = (AttachMigration) spec;
	    		errCode = backup(attachSpec);
	    		if(errCode != ErrorCode.NO_ERROR){
	    			returnErrCode = errCode;
				}
	    		newTotalCount += mTotalCount;
				newSuccessCount += mTotalSuccessCount;
			}
			else{
				continue;
			}
		}
		MMLog.d("total = " + newTotalCount + ", success =" + newSuccessCount);

		resultVo.setSuccessCount(newSuccessCount);
		resultVo.setFailCount(newTotalCount - newSuccessCount);
		resultVo.setFailCode(returnErrCode.value());

		// This reads the summed success count over all specs.
		if (newSuccessCount > 0) {
			returnResult = true;
		}

		return returnResult;
	}
	
	/**
	 * SQLiteFullException must be caught before its superclass SQLException; otherwise a full disk
	 * would be returned as DB_TRANSACTION_ERR instead of thrown as MEMORY_FULL. USER_CANCEL and
	 * NO_SDCARD are thrown before setTransactionSuccessful, so that transaction is not marked
	 * successful. Once open succeeds, the finally block ends the transaction and closes the spec
	 * on every path.
	 */
	private ErrorCode backup(DBMigration spec) throws MMException {
		ErrorCode succes = ErrorCode.NO_ERROR;
		ErrorCode errCode = ErrorCode.NO_ERROR;

		// open
		try {
    		spec.open();
        } catch (SQLException e) {
        	e.printStackTrace();
    		return ErrorCode.DB_ACCESS_ERR;
    	}
		
		// run specific database backup
		try {
			spec.beginTransaction();
			errCode = spec.backup();
			mTotalCount = spec.getTotalCount();
			mTotalSuccessCount = spec.getTotalSuccessCount();
			
			MMLog.d("backupDatabase result("+errCode +"), total("+mTotalCount +"), success("+mTotalSuccessCount+")");
			
			if (errCode == ErrorCode.USER_CANCEL) {
				MMLog.e("############### throw ErrorCode.USER_CANCEL");
				throw new MMException(ErrorCode.USER_CANCEL);
			}
			else if(errCode == ErrorCode.NO_SDCARD){
				MMLog.e("############### throw ErrorCode.NO_SDCARD");
				throw new MMException(ErrorCode.NO_SDCARD);
			}
			
			spec.setTransactionSuccessful();
		} catch (SQLiteFullException e) {
			MMLog.e("throw ErrorCode.MEMORY_FULL");
			throw new MMException(ErrorCode.MEMORY_FULL);
		} catch (SQLException e) {
			MMLog.e("ErrorCode.DB_TRANSACTION_ERR");
			return ErrorCode.DB_TRANSACTION_ERR;
		} catch (MMException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			MMLog.e(e.getMessage());
			throw new MMException(ErrorCode.UNKNOWN);
		} finally {
			spec.endTransaction();
			spec.close();
		}

		return errCode;
	}
	
	/**
	 * Attachments run without a transaction. Codes other than the three thrown ones are returned
	 * for the caller to record.
	 */
	private ErrorCode backup(AttachMigration spec) throws MMException {
		ErrorCode succes = ErrorCode.NO_ERROR;
		ErrorCode errCode = ErrorCode.NO_ERROR;

		// run specific attachment backup
		errCode = spec.backup();
		mTotalCount = spec.getTotalCount();
		mTotalSuccessCount = spec.getTotalSuccessCount();
		MMLog.d("backupAttach result("+errCode +")");
		
		if(errCode == ErrorCode.NO_SDCARD){
			throw new MMException(ErrorCode.NO_SDCARD);
		}
		else if (errCode == ErrorCode.USER_CANCEL) {
			throw new MMException(ErrorCode.USER_CANCEL);
		} else if (errCode == ErrorCode.FILE_NOT_FOUND){
			// FILE_NOT_FOUND is reported as MEMORY_FULL
			throw new MMException(ErrorCode.MEMORY_FULL);
		}
		
		return errCode;
	}
	
}
