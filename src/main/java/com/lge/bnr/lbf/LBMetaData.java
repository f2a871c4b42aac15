package com.lge.bnr.lbf;

import android.util.Log;

import com.lge.bnr.utils.BnRErrorCode;
import com.lge.bnr.utils.BnRException;

/**
 * 
 *	This class is used to define Meta data of each file of link backup set.
 *	Invalid parameter and fail to write to header errors
 *	might be thrown by this class.
 */
public final class LBMetaData {
	
	/**
	 * When locked, FileMetaData accepts only a password hash of exactly this many bytes.
	 */
	public static final int ACCESS_PWD_LENGTH = 20; 
	public static final int MAX_HINT_SIZE = 100; 
	
	
	/**
	 * This class represents meta data of a backup set.
	 *
	 */
	public static class BackupMetaData {
		public String id = null;
		public boolean locked = false;
		public byte[] password = null;		/* encoded hash data */
		public String hint = null;			/* password hint */

		/**
		 * A locked set needs a non-empty hint; unlike FileMetaData, the hash length is not checked
		 * here.
		 */
		public BackupMetaData( String id, boolean locked, byte[] pwd_hash, String hint ) throws BnRException {
			if( locked == true && 
				( hint == null || hint.length() == 0 ) )
				throw new BnRException( BnRErrorCode.INVALID_PARAM, "Missing password hint" );
			
			this.id = id;
			this.locked = locked;			
			// Copied so that later changes to the caller's array do not reach this object.
			this.password = ( pwd_hash == null ) ? null : pwd_hash.clone();
			this.hint = hint;
		}
	}
	
	/* file meta data constants */

	public static final int MAX_BACKUPNAME_LENGTH = 100;	
	/**
	 * 10 * 1024 * 1024 bytes; a header of exactly this length is still accepted.
	 */
	public static final int MAX_HDR_LENGTH = 10485760; /* 10MB */
	
	
	/**
	 * This class represents meta data of a file of backup set.
	 *
	 */
	public static class FileMetaData {
		public boolean locked = false;
		public String backupName = null;
		public byte[] header = null;
		/** encoded hash data of the backup set file */
		public byte[] password = null;
		/** password hint */
		public String hint = null;
		
		public FileMetaData( String name, boolean locked, byte[] header, byte[] pwd_hash, String hint ) throws BnRException {
			// Logs the array's type and identity hash, not its bytes.
			if( header != null )
				Log.i( "FileMetaData", header.toString() );
			// The name must be 1 to MAX_BACKUPNAME_LENGTH characters; only this check reports
			// INVALID_PARAM.
			if( name == null || name.length() == 0 ||
				name.length() > MAX_BACKUPNAME_LENGTH )
				throw new BnRException( BnRErrorCode.INVALID_PARAM, "Invalid backup name" );
			
			if( locked == true && 
				( pwd_hash == null || pwd_hash.length != ACCESS_PWD_LENGTH ) )
				throw new BnRException( BnRErrorCode.LBFILEMGR_FAIL_TO_WRITE, "Invalid LBF header. Length of password must be " + ACCESS_PWD_LENGTH );
			
			if( locked == true && 
				( hint == null || hint.length() == 0 ) )
				throw new BnRException( BnRErrorCode.LBFILEMGR_FAIL_TO_WRITE, "Missing password hint" );
			
			// This runs before the clone below, so a null header is reported as this exception.
			if( header == null || header.length > MAX_HDR_LENGTH )
				throw new BnRException( BnRErrorCode.LBFILEMGR_FAIL_TO_WRITE, "Header length of LinkBackupFile cannot be null or exceed " + MAX_HDR_LENGTH + " bytes." );
			
			this.backupName = name;
			this.locked = locked;			
			this.header = header.clone();
			Log.i( "FileMetaData", this.header.toString() );
			// An unlocked file keeps password and hint null even when they were passed in.
			if ( locked == true ) {
				this.password = pwd_hash.clone();
				this.hint = hint;
			}
		}
	}
	
	/**
	 * Holds either a BackupMetaData or a FileMetaData, depending on which private constructor ran.
	 * The static factories cast it back to that type.
	 */
	private Object mMetaData = null; 

	/* private constructors */
	
	/**
	 * @param id
	 * @param locked
	 * @param pwd_hash
	 * @param hint
	 * @throws BnRException
	 */
	private LBMetaData( String id, boolean locked, byte[] pwd_hash, String hint ) throws BnRException {
		mMetaData = new BackupMetaData( id, locked, pwd_hash, hint );
	}
			 
	/**
	 * @param name
	 * @param locked
	 * @param header
	 * @param pwd_hash
	 * @param hint
	 * @throws BnRException
	 */
	private LBMetaData( String name, boolean locked, byte[] header, byte[] pwd_hash, String hint ) throws BnRException {
		mMetaData = new FileMetaData( name, locked, header, pwd_hash, hint );
	}

	
	/* public static methods */

	/**
	 * @param id
	 * @param locked
	 * @param pwd_hash
	 * @param hint
	 * @return new BackupMetaData
	 * @throws BnRException
	 */
	public static BackupMetaData newBackupMetaData( String id, boolean locked, byte[] pwd_hash, String hint ) throws BnRException {		
		LBMetaData metaData = new LBMetaData( id, locked, pwd_hash, hint );
		return (BackupMetaData)metaData.mMetaData;		
	}

	/**
	 * @param name
	 * @param locked
	 * @param header
	 * @param pwd_hash
	 * @param hint
	 */
	public static FileMetaData newFileMetaData( String name, boolean locked, byte[] header, byte[] pwd_hash, String hint ) throws BnRException {
		LBMetaData metaData = new LBMetaData( name, locked, header, pwd_hash, hint );
		return (FileMetaData)metaData.mMetaData;		
	}
}
