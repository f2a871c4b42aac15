/*
 * Tracks a backup set split across several files. It gathers the parts that sit beside a chosen
 * file, orders them, and maps set-wide item offsets onto a position inside one part. loadBackupset
 * or sortLists fill lbfs with the sorted data parts followed by the header file, and adjustOffset
 * depends on that order, so it must run after one of them.
 */
package com.lge.bnr.lbf;

import com.lge.bnr.log.BNRLog;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;

public class LinkMultipleBackupData extends LinkBackupData
{
	private File mHeader;
	private File mLBF;
	/** Orders files by name length first, then by name. */
	public static final Comparator<File> fc = new Comparator<File>() {
		@Override
		public int compare(File file1, File file2) {
			String file1name = file1.getName();
			String file2name = file2.getName();
			int len1 = file1name.length();
			int len2 = file2name.length();
			
			if (len1 != len2) {
				Integer file1Len = len1;
				return file1Len.compareTo(len2);
			}
			return file1name.compareTo(file2name);
		}
	};
	
	/**
	 * getRealOffset sets mLBF as a side effect, so it must run before that value is copied into
	 * item.lbf.
	 */
	public synchronized void adjustOffset() {
		for (BackupItem item : items) {
			item.offset = getRealOffset(item.offset);
			item.lbf = mLBF;
		}
	}
	
	/**
	 * Subtracts each file's length in list order until a file longer than the remainder is found.
	 * For example, sizes 100 and 50 with offset 120 give 20 in the second file. If the offset lies
	 * past every file, mLBF keeps its old value.
	 */
	private long getRealOffset( long offset ) {
		long remain = offset;
		File cFile;

//		offset is global file position based offset.
		for (int i = 0; i < lbfs.size(); i++) {
			cFile = lbfs.get(i);
			long size = cFile.length();
			if (size > remain) {
				mLBF = cFile;
				break;
			}
			remain -= size;
		}
		
		return remain;
	}
	
	public File getCurrentLBF() {
		return mLBF;
	}
	
	public File getHeader() {
		return mHeader;
	}
	
	public void setHeader(File header) {
		mHeader = header;
	}
	
	public void loadBackupset( File file ) {
		File headerFile = null;
		String preContentName;
		String tmpFileName;
		
		File parent = file.getParentFile();
		int byteToBeRemove;
		if (parent.isDirectory() == false) {
			BNRLog.d("fail to load directory");
			return;
		}
		
		File[] childs = parent.listFiles();
		tmpFileName = file.getName();
		byteToBeRemove = tmpFileName.length();
		// Drops the last character to get the shared prefix; "set1" gives "set", so "set" is the
		// header and other names starting with "set" are parts.
		preContentName = tmpFileName.substring(0, byteToBeRemove - 1);
		
		if (childs == null) return;
		for (int i = 0; i < childs.length; i++) {
			tmpFileName = childs[i].getName();

			if (tmpFileName.equals(preContentName)) {
				headerFile = childs[i];
				continue;
			}
			
			if (tmpFileName.startsWith(preContentName)) {
				lbfs.add(childs[i]);
			}
		}
		Collections.sort(lbfs, fc);
		lbfs.add(headerFile);
		mHeader = headerFile;	
	}
	
	public File sortLists() {
		if (lbfs.isEmpty()) {
			return null;
		}
		
		// The loop breaks right after the removal, because changing the list while iterating over
		// it would throw.
		for (File f : lbfs) {
			if (isLBFExt(f)) {
				mHeader = f;
				lbfs.remove(f);
				break;
			}
		}
		
		Collections.sort(lbfs, fc);
		lbfs.add(mHeader);
		
		for (File f : lbfs) {
			BNRLog.d("sorted file : " + f.getAbsolutePath());
		}
		
		return mHeader;
	}
	
	public boolean isLBFExt( File file ) {
		return file.getName().endsWith(".lbf");
	}
}
