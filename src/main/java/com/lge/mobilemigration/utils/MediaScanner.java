/*
 * Hands a list of file paths to the platform media scanner and reports each finished path to a
 * listener. runMediaScan opens the connection. Once it connects, every path is queued with a null
 * MIME type, and each completion raises a counter; the connection is closed when the counter
 * reaches the list size.
 */
package com.lge.mobilemigration.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.util.ArrayList;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

	protected MediaScannerConnection mMediaScan;
	
	protected ArrayList<String> mMediaScanFileList = new ArrayList<String>();
	protected int mMediaScanCount = 0;
	
	protected Context mMediaScannerContext ;
	private ScanCompletedListener mListener;
	
	public MediaScanner(Context context, ArrayList<String> scanFileList, ScanCompletedListener listener) {
		mMediaScannerContext = context;
		mMediaScanFileList = scanFileList;
		
		mListener = listener;
		
	}
	
	
	public void runMediaScan()
	{
		mMediaScan = new MediaScannerConnection(mMediaScannerContext, this);
		mMediaScan.connect();	
		
	}
	
	
	
	@Override
	public void onMediaScannerConnected() {
		
		for (String filePath : mMediaScanFileList) {
			
			mMediaScan.scanFile(filePath,null);
			
		}
		
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		
		mMediaScanCount += 1;
		
		// An empty list produces no callbacks, so the connection is never closed. The list is the
		// caller's own object, so resizing it during a scan changes this check.
		if ( mMediaScanCount ==  mMediaScanFileList.size() )
		{
		
			mMediaScan.disconnect();	
		}
		
		if (mListener != null) {
			mListener.onScanCompleted2(path);
		}
		
	}
	
	public interface ScanCompletedListener {
		public void onScanCompleted2(String msg);
	}
	
}
