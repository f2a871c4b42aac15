/*
 * Holds the parsed entries of a link backup set: one BackupItem per stored data entry, a map from
 * category to index, and the list of files the set spans.
 */
package com.lge.bnr.lbf;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LinkBackupData extends LinkBackupInfo {
	public class BackupItem {
		public String dataFileName;
		public String category;
		/**
		 * Byte position of the item's data; LinkMultipleBackupData.adjustOffset rewrites it from a
		 * set-wide position to one inside lbf.
		 */
		public long offset = 0;
		public long totalSize = 0;
//		can be different
		public File lbf = null;
		public Map<String, String> attr2 = new Hashtable<String, String>();
	}
	
	public List<BackupItem> items = new LinkedList<BackupItem>();
	public Map<String, Integer> itemCategoryIdx = new LinkedHashMap<String, Integer>();
	
	public List<File> lbfs = new ArrayList<File>();
}
