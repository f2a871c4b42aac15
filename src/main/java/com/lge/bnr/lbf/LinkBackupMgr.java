/*
 * Keeps an in-memory catalogue of backups stored as ".lbf" files in a directory and serves their
 * metadata, item lists and extracted item data. The state is static and shared by every instance:
 * backupList maps a directory to backup names and their lock metadata, linkBackups maps a backup
 * id to its parsed header data, and ignoredFiles collects files that could not be read. Name-level
 * metadata comes first, from initBackupList or getBackupListNew, which record only lock state,
 * password and hint. Full data comes later and on demand: getBackupWithName calls parseLBF, which
 * decrypts and parses the XML header, fills in the id and builds the item index. Lock, rename and
 * delete operations change the files through LBFileMgr and then update both maps so later lookups
 * match the disk.
 */
package com.lge.bnr.lbf;

import com.lge.bnr.log.BNRLog;
import com.lge.bnr.utils.BNRSubProgress;
import com.lge.bnr.utils.BnRErrorCode;
import com.lge.bnr.utils.BnRException;
import com.lge.bnr.utils.Crypto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * LinkBackup files manager
 */
public final class LinkBackupMgr {

  /**
   * Header Version values accepted by setBackupInfo; a header with any other version fails with
   * LINKBACKUPMNGR_VERSION_NOT_SUPPORT and its file is ignored.
   */
  private static final Set<String> LBK_FORMAT_VER = new HashSet<String>(Arrays.asList("1.00", "0.93"));
  
  /**
   * Parsed backups keyed by the header Id, or by a random UUID when that Id is already taken; it
   * is shared by all instances and all directories.
   */
  private static Map<String, LinkBackupData> linkBackups = new Hashtable<String, LinkBackupData>();
  /**
   * Files whose metadata or header could not be read; initBackupList and getBackupListNew empty
   * it, and getBackupWithName adds to it.
   */
  private static List<File> ignoredFiles = new ArrayList<File>();

  /**
   * Directory path mapped to backup name mapped to lock metadata; the metadata id stays null until
   * parseLBF has read that backup's header.
   */
  private static Map<String, HashMap<String, LBMetaData.BackupMetaData>> backupList = new Hashtable<String, HashMap<String, LBMetaData.BackupMetaData>>();

  /**
   * Creates the per-directory map on first use, then inserts or replaces the entry for the name;
   * locking on backupList keeps the create-then-put pair together.
   */
  private static void setBackupListItem(String dirPath, String backupId, LBMetaData.BackupMetaData backupMetaData) {
    synchronized(backupList) {
      if(!backupList.containsKey(dirPath)) {
        backupList.put(dirPath, new HashMap<String, LBMetaData.BackupMetaData>());
      }

      HashMap<String, LBMetaData.BackupMetaData> backupMap = backupList.get(dirPath);
      backupMap.put(backupId, backupMetaData);

      BNRLog.i(String.format("backup [%s/%s : id=%s, locked=%s, hint=%s] added to backup List or replaced", 
          dirPath, backupId, backupMetaData.id, backupMetaData.locked, backupMetaData.hint));
    }
  }

  
  /**
   * Returns null rather than throwing when the directory or the name is unknown, so each caller
   * supplies its own default.
   */
  private static LBMetaData.BackupMetaData getBackupItemMetaData(String dirPath, String backupId) {
    LBMetaData.BackupMetaData backupMetaData = null;
    if (backupList != null && backupList.containsKey(dirPath) && backupList.get(dirPath) != null 
        && backupList.get(dirPath).containsKey(backupId)) {
      backupMetaData = backupList.get(dirPath).get(backupId);
    }
    return backupMetaData;
  }

  /**
   * The second argument is a backup name, the key of the inner map; the result is the header id,
   * or null if the header has not been parsed yet.
   */
  private static String getBackupItemBackupId(String dirPath, String backupName) {
    String backupId = null;
    LBMetaData.BackupMetaData backupMetaData = getBackupItemMetaData(dirPath, backupName);
    if(backupMetaData != null) {
      backupId = backupMetaData.id;
    }
    return backupId;
  }

  /**
   * An unknown backup reads as unlocked.
   */
  private static boolean getBackupItemIsLocked(String dirPath, String backupName) {
    boolean locked = false;
    LBMetaData.BackupMetaData backupMetaData = getBackupItemMetaData(dirPath, backupName);
    if(backupMetaData != null) {
      locked = backupMetaData.locked;
    }
    return locked;
  }

  private static String getBackupItemPasswdHint(String dirPath, String backupName) {
    String hint = null;
    LBMetaData.BackupMetaData backupMetaData = getBackupItemMetaData(dirPath, backupName);
    if(backupMetaData != null) {
      hint = backupMetaData.hint;
    }
    return hint;
  }

  /**
   * Null both for an unknown backup and for an unlocked one, because releaseLock clears the stored
   * password.
   */
  private static byte[] getBackupItemPassword(String dirPath, String backupName) {
    byte[] password = null;
    LBMetaData.BackupMetaData backupMetaData = getBackupItemMetaData(dirPath, backupName);
    if(backupMetaData != null) {
      password = backupMetaData.password;
    }
    return password;
  }

  
  /**
   * Directory scanned for ".lbf" files; every lookup in this instance uses it as the key into
   * backupList.
   */
  private String backupPath;

  /**
   * Leaves backupPath null, so setPath must be called before any method that lists or looks up
   * backups.
   */
  public LinkBackupMgr() {

  }
    public void setPath(final String path) throws BnRException { 
        // Same rule as the path constructor: null or empty is rejected, and the directory itself
        // is only checked later by listLinkBackupFiles.
        if (path == null || path.length() <= 0) {
          throw new BnRException(BnRErrorCode.INVALID_PARAM,
              "backup path not found");
        }
    
        this.backupPath = path;
    }

  /** Create instance 
   * 
   * @param path backup path
   * @throws BnRException
   */
    public LinkBackupMgr(String path) throws BnRException {
    if (path == null || path.length() <= 0) {
      throw new BnRException(BnRErrorCode.INVALID_PARAM,
                             "backup path not found");
    }

    this.backupPath = path;
  }

  /** Get backup list
   * 
   * @return backup name array
   * @throws BnRException
   */
  public String[] getBackupList() throws BnRException {
    // Always rebuilds the list for this directory, which also drops parsed data already cached for
    // it, so names removed from disk disappear.
    initBackupList(backupPath);
    if (backupList != null && backupList.get(backupPath) != null) {
      Set<String> names = backupList.get(backupPath).keySet();
      if (names != null && names.size() > 0) {
        // Order follows the HashMap and is not sorted; an empty directory gives null, not an empty
        // array.
        return names.toArray(new String[names.size()]);
      }
    }
    return null;
  }
  
  public String[] getIgnoredFiles() {
    String[] files = null;
    // Null when no file was ignored, so callers must check for null rather than for a zero length.
    if (ignoredFiles.size() > 0) {
      files = new String[ignoredFiles.size()];
      files = ignoredFiles.toArray(files);
    }
    return files;
  }

  public List<File> getDamageFileList() {
    // Hands out the shared static list itself, which later scans clear and refill.
    return ignoredFiles; 
  }
  
  
  /** Get backup access information
   * <br>. metadata for a backup such as lock, password, hint<br>
   * 
   * @param backupName backup name
   * @return metadata of a backup
   * @throws BnRException
   */
  public LBMetaData.BackupMetaData getBackupAccessInfo(String backupName)
      throws BnRException {
    // Rescans the directory only when the name is not yet known, so metadata that setLock or
    // releaseLock changed in memory is kept.
    if (backupList == null || 
        !backupList.containsKey(backupPath) ||
        backupList.get(backupPath) == null ||
        !backupList.get(backupPath).containsKey(backupName)) {
      initBackupList(backupPath);
    }
    
    return getBackupItemMetaData(backupPath, backupName);
  }
  
  /** Get backup is locked
   * <br> lock information for a backup <br>
   * 
   * @param backupName backup name
   * @return whether backup is locked
   * @throws BnRException
   */
  public boolean getBackupIsLocked(String backupName) throws BnRException {
    // A name still missing after the rescan gives false, not an error.
    if (backupList == null || 
        !backupList.containsKey(backupPath) ||
        backupList.get(backupPath) == null ||
        !backupList.get(backupPath).containsKey(backupName)) {
      initBackupList(backupPath);
    }
    return getBackupItemIsLocked(backupPath, backupName);
  }
  
  /** Get backup lock hint
   * <br>. lock hint for a backup <br>
   * 
   * @param backupName backup name
   * @return backup hint
   * @throws BnRException
   */
  public String getBackupPasswordHint(String backupName) throws BnRException {
    if (backupList == null || 
        !backupList.containsKey(backupPath) ||
        backupList.get(backupPath) == null ||
        !backupList.get(backupPath).containsKey(backupName)) {
      initBackupList(backupPath);
    }
    return getBackupItemPasswdHint(backupPath, backupName);
  }
  
  /** Get backup password
   * <br> password for a backup if locked <br>
   * 
   * @param backupName backup name
   * @return backup password
   * @throws BnRException
   */
  public byte[] getBackupPassword(String backupName) throws BnRException {
    if (backupList == null || 
        !backupList.containsKey(backupPath) ||
        backupList.get(backupPath) == null ||
        !backupList.get(backupPath).containsKey(backupName)) {
      initBackupList(backupPath);
    }
    return getBackupItemPassword(backupPath, backupName);
  }
  
  public LinkBackupInfo getBackupInfo(String backupName) throws BnRException {
    // A null name is rejected here because getBackupWithName treats null as "any name" and would
    // parse every file in the directory.
    if (backupName == null || backupName.length() == 0) {
      throw new BnRException(BnRErrorCode.INVALID_PARAM, String.format("Backup name can't be null."));
    }
    return getBackupWithName(backupPath, backupName);
  }
  
  public LinkBackupData getBackupInfoforIntent(String backupName) throws BnRException{
    if (backupName == null || backupName.length() == 0) {
      throw new BnRException(BnRErrorCode.INVALID_PARAM, String.format("Backup name can't be null."));
    }
    return getBackupWithName(backupPath, backupName);    
  }
  
  public String[] getBackupCategory(String backupName) throws BnRException {
    return getBackupCategory(backupName, null);
  }
  
  public String[] getBackupCategoryApplication(String backupName) throws BnRException {
    return getBackupCategory(backupName, "APPLICATION");
  }
  
  /**
   * With a null category every index key is returned, otherwise only keys that start with it; for
   * example "APPLICATION" matches "APPLICATION%Mail". Null means no match.
   */
  public String[] getBackupCategory(String backupName, String category) throws BnRException {
    LinkBackupData backup = getBackupWithName(backupPath, backupName);
    if (backup.itemCategoryIdx != null && backup.itemCategoryIdx.size() > 0) {
      List<String> keys = new ArrayList<String>();
      for (String key : backup.itemCategoryIdx.keySet()) {
        if (category != null) {
          if (key.startsWith(category)) {
            keys.add(key);
          }
        } else {
          keys.add(key);
        }
      }
      if (keys.size() > 0) {
        String[] categories = new String[keys.size()];
        categories = keys.toArray(categories);
        return categories;
      }
    }
    return null;
  }
  
  /**
   * The first argument is looked up as a backup name, not as an id; the result is the item's own
   * Attr map.
   */
  public Map<String, String> getCategoryAttrs(String backupId, String category) throws BnRException {
    LinkBackupData backup = getBackupWithName(backupPath, backupId);
    LinkBackupData.BackupItem item = getBackupCategoryItem(backup, category);
    return item.attr2;
  }
  
  public File getBackupItemData(String backupName, String category, byte[] password) throws BnRException {
    LinkBackupData backup = getBackupWithName(backupPath, backupName);
    LinkBackupData.BackupItem categoryItem = getBackupCategoryItem(backup, category);    
    // The folder name is the LBF file name with ".lbf" and "LBF" removed, so "Family.lbf" under
    // "/sd/bk" extracts into "/sd/bk/tmp/Family".
    String dirPath = String.format("%s/%s", backupPath + "/tmp",
            categoryItem.lbf.getName().replace(".lbf","").replace("LBF",""));
    new File(dirPath).mkdirs();

    String dataPath = String.format("%s/%s", dirPath, categoryItem.dataFileName);
    BNRLog.i("Get Data file : " + dataPath);
    // The check runs before extraction so that a FileName attribute from the header cannot place
    // the output outside the folder created above.
    checkDataPath(dirPath, dataPath);

    return LBFileMgr.getData(categoryItem.lbf, categoryItem.offset, categoryItem.totalSize,
        dataPath, password, 1, null);
  }

  /**
   * Compares canonical paths, so ".." parts and symbolic links are resolved first; a data file
   * name of "../x" resolves outside dirPath and is rejected with INVALID_PARAM.
   */
  private static void checkDataPath(String dirPath, String dataPath) throws BnRException {
    try {
      String base = new File(dirPath).getCanonicalPath();
      String target = new File(dataPath).getCanonicalPath();
      // The trailing separator stops a sibling folder from passing the test: with base "/a/Fam",
      // the target "/a/Family/x" starts with "/a/Fam" but not with "/a/Fam/".
      String prefix = base.endsWith(File.separator) ? base : base + File.separator;
      if (!target.equals(base) && !target.startsWith(prefix)) {
        throw new BnRException(BnRErrorCode.INVALID_PARAM,
            String.format("Data file [%s] is not inside [%s]", dataPath, dirPath));
      }
    } catch (IOException e) {
      throw new BnRException(BnRErrorCode.INVALID_PARAM, e);
    }
  }
  
  public File getBackupItemDataToCache(String backupName, String category, byte[] password)
      throws BnRException {
    LinkBackupData backup = getBackupWithName(backupPath, backupName);
    LinkBackupData.BackupItem categoryItem = getBackupCategoryItem(backup, category);
    // Same extraction as getBackupItemData, but into a fixed application-private folder instead of
    // a folder under the backup path.
    final String CACHE_DIR = "/data/data/com.lge.bnr/temp/tmp";
    String dirPath = String.format("%s/%s", CACHE_DIR, categoryItem.lbf.getName().replace(".lbf","").replace("LBF",""));
    new File(dirPath).mkdirs();

    String dataPath = String.format("%s/%s", dirPath, categoryItem.dataFileName);
    BNRLog.i("Get Data file : " + dataPath);
    checkDataPath(dirPath, dataPath);

    return LBFileMgr.getData(categoryItem.lbf, categoryItem.offset, categoryItem.totalSize,
        dataPath, password, 1, null);
  }

  public LinkBackupData.BackupItem getBackupItemInfo(String backupName, String category) throws BnRException {
	BNRLog.i("getBackupItemInfo  backupName " + backupName + " category "+ category);
    LinkBackupData backup = getBackupWithName(backupPath, backupName);
    BNRLog.hiddenPrivacyLog("getBackupItemInfo  attr " + backup.attrs.toString());
    BNRLog.i("getBackupItemInfo  itemCategoryIdx "+backup.itemCategoryIdx.toString());

    return getBackupCategoryItem(backup, category);
  }

  public File getBackupDataFile(String backupName) throws BnRException {
	  LinkBackupData data = getBackupWithName(backupPath, backupName);
	  // The first file of the backup; for a split backup that is the first file in the list as
	  // loaded by LinkMultipleBackupData.
	  return (data.lbfs != null) ? data.lbfs.get(0) : null;
  }
  
  public String getBackupVersion(String backupName) throws BnRException {
    LinkBackupData data = getBackupWithName(backupPath, backupName);
    return (data != null) ? data.version : null;
  }
  
  public long getBackupItemDataSize(String backupName, String category) throws BnRException {
    LinkBackupData backup = getBackupWithName(backupPath, backupName);
    LinkBackupData.BackupItem categoryItem = getBackupCategoryItem(backup, category);
    return categoryItem.totalSize;
  }
  
  public File getApplicationData(String backupName, String applName, byte[] password) throws BnRException {
    // "%%" is a literal percent sign, so the application "Mail" becomes the key
    // "APPLICATION%Mail", matching the key addCategoryAppl builds.
    String category = String.format("%s%%%s", "APPLICATION", applName);
    return getBackupItemData(backupName, category, password);    
  }
  
  public File getApplicationDataToCache(String backupName, String applName, byte[] password) throws BnRException {
    String category = String.format("%s%%%s", "APPLICATION", applName);
    return getBackupItemDataToCache(backupName, category, password);    
  }
  
  public long getApplicationDataSize(String backupName, String applName) throws BnRException {
    String category = String.format("%s%%%s", "APPLICATION", applName);
    return getBackupItemDataSize(backupName, category);    
  }
  
  /**
   * Extracts each application item in index order; an extraction failure stops the loop and
   * propagates, and a backup with no application items gives null.
   */
  public File[] getAllApplicationData(String backupName, byte[] password) throws BnRException {
    File[] files = null;
    String[] categories = getBackupCategoryApplication(backupName);
    if (categories != null && categories.length > 0) {
      int fileCount = 0;
      files = new File[categories.length];
      for (String category : categories) {
        files[fileCount++] = getBackupItemData(backupName, category, password);
      }
    }
    return files;
    
  }
  
  /** Delete backup <br>
   * 
   * @param backupName backup name
   * @throws BnRException
   */
  public void deleteBackup(String backupName) throws BnRException {
    // getBackupWithName throws for an unknown name, so the null test only covers a backup that was
    // found but has no file list.
    LinkBackupData backup = getBackupWithName(backupPath, backupName);
    
    if (backup == null || backup.lbfs == null) {
      throw new BnRException(BnRErrorCode.UNDEFINED_ERROR, String.format("Corrupted data"));
    }
    
    synchronized (backup.lbfs) 
    {
      // Iterates over a copy because files are removed from backup.lbfs inside the loop.
      File[] lbfs = new File[backup.lbfs.size()];
      lbfs = backup.lbfs.toArray(lbfs);

      for (File lbf : lbfs) {
        if (lbf.exists()) {
          if (lbf.delete()) {
	        backup.lbfs.remove(lbf);
          }
        }
      }
      // Clears the list even when some deletes failed, so those files are no longer tracked by
      // this backup object.
      backup.lbfs.clear();
    }
    
    // true also drops the parsed data from linkBackups, so a later lookup of the name throws
    // unless the files are still on disk.
    removeLinkBackup(backupPath, backupName, true);
    
    BNRLog.i(backupName + " removed");
  }
  
  /** Rename backup <br>
   * 
   * @param backupName backup name
   * @param newName new backup name
   * @throws BnRException
   */
  public File renameBackup(String backupName, String newName) throws BnRException {
    if (newName == null || newName.length() == 0) {
      throw new BnRException(BnRErrorCode.INVALID_PARAM, String.format("New backup name required"));
    }

    // The duplicate test runs before any file is touched, so a clash leaves the backup unchanged.
    if (isDuplicateBackupName(newName)) {
      throw new BnRException(BnRErrorCode.INVALID_PARAM, String.format("Duplicate backup name"));
    }

    File newLbfFile = null;
    LinkBackupData backup = getBackupWithName(backupPath, backupName);
    
    if (backup.lbfs == null) {
      throw new BnRException(BnRErrorCode.UNDEFINED_ERROR, String.format("Corrupted data. " +
                                                                         "No related physical file exists"));
    }
    
    // Backups with indexed items rename through each item's own file; media backups without items
    // rename the listed files directly.
    if (backup.items != null && backup.items.size() > 0) {
      newLbfFile = renameBackup(newName, backup);
    } else {
      renameMediaBackup(newName, backup);
    }
    
    LBMetaData.BackupMetaData backupMetaData = null;
    // Runs after the files are renamed, so failing here leaves the files under the new name while
    // the list still holds the old one.
    if(backupList == null || !backupList.containsKey(backupPath) || backupList.get(backupPath) == null||
        !backupList.get(backupPath).containsKey(backupName)) {
      throw new BnRException(BnRErrorCode.UNDEFINED_ERROR, "Fail to get metaInfo Data");
    }

    backupMetaData = backupList.get(backupPath).get(backupName);
    // false keeps the parsed data in linkBackups, since the same object was renamed in place; only
    // the metadata moves from the old key to the new one.
    removeLinkBackup(backupPath, backupName, false);
    setBackupListItem(backupPath, newName, backupMetaData);
    
    return newLbfFile;
  }
  
  /**
   * Keeps only the renamed files that exist afterwards and throws LINKBACKUPMGR_FAIL_TO_RENAME
   * only when none does.
   */
  private void renameMediaBackup(String newName, LinkBackupData backup) throws BnRException {
    
    BNRLog.i("newname = " + newName + ", org Name = " + backup.name);
    List<File> tempFiles = new ArrayList<File>();

    for (File lbf : backup.lbfs) {
      File temp = LBFileMgr.renameTo(lbf, newName);
      if (temp.exists()) {
        tempFiles.add(temp);
      }
    }
    
    if (tempFiles.size() > 0) {
      backup.lbfs.clear();
      
      backup.name = newName;
      backup.lbfs.addAll(tempFiles);

      // The new names can change the order the multiple-file backup relies on, so its lists are
      // sorted again.
      if (backup instanceof LinkMultipleBackupData) {
        ((LinkMultipleBackupData)backup).sortLists();
      }

    } else {
      BNRLog.w("No backups renamed");
      throw new BnRException(BnRErrorCode.LINKBACKUPMGR_FAIL_TO_RENAME);
    }
  }

  /**
   * Several items can share one LBF file, so the map keyed by the old absolute path makes sure
   * each file is renamed once and the later items reuse the new File.
   */
  private File renameBackup(String newName, LinkBackupData backup) throws BnRException {
	  File newLbfFile = null;
	  backup.lbfs.clear();
	  Map<String, File> renamed = new Hashtable<String, File>();
	  for (LinkBackupData.BackupItem item : backup.items) {
		  String org = item.lbf.getAbsolutePath();

		  // File rename is done here. 
		  if (!renamed.containsKey(org)) {
			  File renamedFile = LBFileMgr.renameTo(item.lbf, newName);
			  if (renamedFile.exists()) {
				  newLbfFile = renamedFile;
				  renamed.put(org, renamedFile);
				  // backup.lbfs was emptied above and is rebuilt here with one entry per distinct
				  // renamed file.
				  backup.lbfs.add(renamedFile);
			  }
		  }
		  // LBF file rename error.
		  if (!renamed.containsKey(org)) {
			  BNRLog.i("Can't find renamed file of " + org);
			  throw new BnRException(BnRErrorCode.LINKBACKUPMGR_FAIL_TO_RENAME);
		  }
		  // update new LBF name.
		  item.lbf = renamed.get(org);
		  backup.name = newName;
	  }

	  if (backup instanceof LinkMultipleBackupData) {
		  // For a multiple-file backup the returned file comes from sortLists instead of the last
		  // file renamed in the loop.
		  newLbfFile = ((LinkMultipleBackupData) backup).sortLists();
	  }
	  return newLbfFile;
  }


  /** Get backup size <br>
   * 
   * @param backupName backup name
   * @return backup size
   */
  public long getBackupSize(String backupName) {
    
    LinkBackupData backup = null;
    try {
      // An unknown name is logged and gives size 0 instead of an exception.
      backup = getBackupWithName(backupPath, backupName);
    } catch (BnRException e) {
      backup = null;
      BNRLog.i("No backup exists : " + backupName); 
    }
    
    long size = 0;
    if (backup != null && backup.lbfs != null) {
      synchronized(backup) {
        for (File backupFile : backup.lbfs) {
          if (backupFile != null && backupFile.exists()) {
            // Files already deleted from disk are skipped, so the result is the sum of the lengths
            // of the files still present.
            size += backupFile.length();
          }
        }        
      }
    }
    
    return size;
  }

  /** Set Lock <br>
   *  set lock for a backup <br>
   * 
   * @param backupName backup name
   * @param password password
   * @param passwordHint password hint
   * @throws BnRException
   */
  public File setLock(String backupName, byte[] password, String passwordHint)
      throws BnRException {
	  // An empty hint becomes a single space, so only a null hint fails the parameter check below.
	  if("".equals(passwordHint)) passwordHint = " ";
    // The lock state is checked before the parameters, so an already locked backup reports
    // INVALID_OPERATION even when the parameters are also wrong.
    if (getBackupIsLocked(backupName)) {
      throw new BnRException(BnRErrorCode.INVALID_OPERATION, "Already locked");
    }

    if (passwordHint == null || passwordHint.length() == 0) {
      throw new BnRException(BnRErrorCode.INVALID_PARAM, "Missing parameter - password hint");
    }

    // The password must be exactly 20 bytes; any other length, shorter or longer, is rejected.
    if (password == null || password.length != 20) {
      throw new BnRException(BnRErrorCode.INVALID_PARAM, String.format("Invalid password - can't be null or exceeds %d bytes", Integer.valueOf(20)));
    }

    LinkBackupData backup = getBackupWithName(backupPath, backupName);
    if (backup.lbfs == null) {
      throw new BnRException(BnRErrorCode.UNDEFINED_ERROR, String.format("Corrupted data. " +
                                                                         "No related physical file exists"));
    }

    File lockedBackup = null;
    for (File file : backup.lbfs) {
      // In a multiple-file backup only the files LinkMultipleBackupData accepts as LBF are locked;
      // the others are skipped.
      if (backup instanceof LinkMultipleBackupData && !((LinkMultipleBackupData)backup).isLBFExt(file)) {
        continue;
      }
      LBFileMgr.lock(file, password, passwordHint);
      lockedBackup = file;
    }

    LBMetaData.BackupMetaData backupMetaData = getBackupAccessInfo(backupName);
    if(backupMetaData != null) {
      backupMetaData.locked = true;
      backupMetaData.hint = passwordHint;
      // A copy is stored, so later changes to the caller's array do not alter the cached password.
      backupMetaData.password = password.clone();

      setBackupListItem(backupPath, backupName, backupMetaData);
    }
    
    return lockedBackup ;
  }

  /** Release lock <br>
   *  release locked backup <br>
   * 
   * @param backupName backup name
   * @param password password
   * @throws BnRException
   */
  public void releaseLock(String backupName, byte[] password) throws BnRException {
    // Refuses to unlock a backup the cached metadata already shows as unlocked, before the
    // password is checked.
    if (!getBackupIsLocked(backupName)) {
      throw new BnRException(BnRErrorCode.INVALID_OPERATION, "No need to unlock");
    }

    if (password == null || password.length != 20) {
      throw new BnRException(BnRErrorCode.INVALID_PARAM, String.format("Invalid password - can't be null or exceeds %d bytes", Integer.valueOf(20)));
    }

    LinkBackupData backup = getBackupWithName(backupPath, backupName);
    if(backup.lbfs == null) {
      throw new BnRException(BnRErrorCode.UNDEFINED_ERROR, String.format("Corrupted data. " +
                                                                         "No related physical file exists"));
    }

    for(File file : backup.lbfs) {
      if (backup instanceof LinkMultipleBackupData && !((LinkMultipleBackupData)backup).isLBFExt(file)) {
        continue;
      }
      LBFileMgr.unlock(file, password);
    }
    
    LBMetaData.BackupMetaData backupMetaData = getBackupAccessInfo(backupName);
    if(backupMetaData != null) {
      // Clearing the hint and password in memory keeps getBackupPasswordHint and getBackupPassword
      // returning null for the unlocked backup.
      backupMetaData.locked = false;
      backupMetaData.hint = null;
      backupMetaData.password = null;
      
      setBackupListItem(backupPath, backupName, backupMetaData);
    }
    
    return;
  }

  /** Check backup name <br>
   *  Check if its a valid backup name <br>
   * 
   * @param backupName backup name
   * @return whether backup name is valid
   */
  public static boolean isValidBackupName(String backupName) {
    return LBFileMgr.isValidFileName(backupName);
  }

  /** Check duplicate backup <br>
   * Check if backup name is dusplicated <br>
   * 
   * @param backupName backup name
   * @return backup name is duplicated
   */
  public boolean isDuplicateBackupName(String backupName) {
    // The directory is scanned only when it has no list yet; if the scan fails, the name is
    // reported as not duplicated.
    if (backupList == null || !backupList.containsKey(backupPath)) {
      try {
        initBackupList(backupPath);
      } catch (BnRException e) {
        BNRLog.w("failed to get backup list ==> " + e.getMessage());
      }
    }
    
      return (backupList != null && backupList.get(backupPath) != null && backupList.get(backupPath).containsKey(backupName));
  }
  
  /**
   * Looks up the category in itemCategoryIdx to get a position in items; an unknown category
   * throws INVALID_PARAM, so the method never returns null.
   */
  private static LinkBackupData.BackupItem getBackupCategoryItem(LinkBackupData backup, String category) throws BnRException
  {
    LinkBackupData.BackupItem categoryItem = null;
    if (!backup.itemCategoryIdx.containsKey(category)) {
      BNRLog.w(category + " not found in backup - " + backup.id);
      throw new BnRException(BnRErrorCode.INVALID_PARAM, String.format("Category [%s] not found in Backup [%s]", category, backup.id));
    } else {
      int index = Integer.valueOf(backup.itemCategoryIdx.get(category));
      categoryItem = backup.items.get(index);
    }
    return categoryItem;
  }

  /**
   * Resolves a name to parsed data in two steps: name to id through backupList, then id to data
   * through linkBackups. Only when either step misses are the ".lbf" files of the directory read
   * again.
   */
  private static LinkBackupData getBackupWithName(String dirPath, String backupName) throws BnRException {
    String backupId = null;
    
    if(backupList != null && backupList.containsKey(dirPath) && backupList.get(dirPath) != null
        && backupList.get(dirPath).containsKey(backupName)) {
      backupId = getBackupItemBackupId(dirPath, backupName);
    }
    
    if (linkBackups == null || backupId == null || !linkBackups.containsKey(backupId)) {
      File[] lbfs = listLinkBackupFiles(dirPath);
      if (lbfs != null && lbfs.length > 0) {
        for (File lbf : lbfs) {
          String name = getBackupNameFromLBF(lbf);
          // A null name matches every file; several files can give the same name, and backupId
          // keeps the id from the last one parsed without error.
          if (backupName == null || backupName.equals(name)) {
            try {
              backupId = parseLBF(dirPath, lbf, name);
            } catch (BnRException e) {
              // A file that fails to parse is recorded and skipped, so one damaged file does not
              // stop the others from loading.
              ignoredFiles.add(lbf);
              if(linkBackups != null && linkBackups.containsKey(name)) {
                linkBackups.remove(name);
              }
              BNRLog.w(String.format("%s will be ignored. [%s]", lbf.getName(), e.getMessage()));
              continue;
            }
          }
        }
      }
    }

    if (backupId != null && linkBackups != null) {
      return linkBackups.get(backupId);
    }

    // Reached when no file with this name could be parsed, or the directory holds no ".lbf" file
    // at all.
    throw new BnRException(BnRErrorCode.INVALID_PARAM, String.format("Backup name [%s] not found", backupName));
  }
  
  /**
   * Only names ending in ".lbf" are returned, so split parts named like "X.lbf0" are not listed
   * here and are found later by getRootFile.
   */
  private static File[] listLinkBackupFiles(String dirPath) throws BnRException {
    File checkDirectory =  new File(dirPath);
    if (!checkDirectory.exists() || !checkDirectory.isDirectory()) {
      throw new BnRException(BnRErrorCode.INVALID_PARAM, String.format("Backup path [%s] doesn't exists or is not a directory", dirPath));
    } else {
      LBFileNameFilter filter = new LBFileNameFilter();
      File[] lbfs = checkDirectory.listFiles(filter);
      return lbfs;
    }
  }
  
  /**
   * Rebuilds the name-level metadata from the given files instead of from a directory scan; each
   * file is recorded under its own parent folder, and all cached data for every directory is
   * dropped first.
   */
  public void getBackupListNew(ArrayList<File> refreshedList) throws BnRException {

    if (linkBackups != null) {
      linkBackups.clear();
    }
    
    if (backupList != null) {
      backupList.clear();
    }
    
    if (ignoredFiles != null) {
      ignoredFiles.clear();
    }

        for (File lbf : refreshedList) {
            
            String backupName = getBackupNameFromLBF(lbf);
            
              try {
                  synchronized(linkBackups) {
                      // After the clear above, metadata already exists only when an earlier file
                      // in the list gave the same name and folder, so the first such file wins.
                      LBMetaData.BackupMetaData backupMetaData = getBackupItemMetaData(lbf.getParent(), backupName);
                      if(backupMetaData == null) {
                          backupMetaData = LBMetaData.newBackupMetaData(null, LBFileMgr.isLocked(lbf),
                              LBFileMgr.getAccessPassword(lbf), LBFileMgr.getPasswordHint(lbf));
                          setBackupListItem(lbf.getParent(), backupName, backupMetaData);
                      }
                  }
              } catch (BnRException e) {
                  if (ignoredFiles != null) {
                      ignoredFiles.add(lbf);
                      BNRLog.w(
                          String.format("%s will be ignored. [%s]", lbf.getName(), e.getMessage()));
                  }
                  continue;
              }
            
        }
  }
  
  /**
   * Drops both the metadata and the parsed data cached for this directory, then records lock
   * state, password and hint for each file name with a null id; headers are not parsed here.
   */
  private static void initBackupList(String dirPath) throws BnRException {
    if (backupList != null && backupList.containsKey(dirPath)) {
      clearLinkBackups(dirPath);
    }

    File[] lbfs = listLinkBackupFiles(dirPath);
    LBMetaData.BackupMetaData backupMetaData = null;

    // The ignored list is cleared for every scan, even though it also holds files from other
    // directories.
    ignoredFiles.clear();
    if (lbfs != null && lbfs.length > 0) {
      for (File lbf : lbfs) {
        String backupName = getBackupNameFromLBF(lbf);
          try {
            // read lock state, password and hint of password protected backups
            synchronized(linkBackups) {
              // As clearLinkBackups removed this directory's map, an entry exists only when an
              // earlier file in this loop gave the same name.
              LBMetaData.BackupMetaData tempMetaData = getBackupItemMetaData(dirPath, backupName);
              if(tempMetaData == null) {
                backupMetaData = LBMetaData.newBackupMetaData(null, LBFileMgr.isLocked(lbf), 
                    LBFileMgr.getAccessPassword(lbf), LBFileMgr.getPasswordHint(lbf));
                setBackupListItem(dirPath, backupName, backupMetaData);
              }
            }
          } catch (BnRException e) {
            ignoredFiles.add(lbf);
            BNRLog.w(String.format("%s will be ignored. [%s]", lbf.getName(), e.getMessage()));
            continue;
          }
      }
      }
    }
  

  /**
   * Finds the first part of a split backup among the files in the same folder and checks that all
   * parts are present. For subFileSize 3 the check value starts at (3-1)*3/2 = 3; "X.lbf0" and
   * "X.lbf1" subtract 0+1 and 1+1, which leaves 0. The root is "X.lbf0".
   */
  private static File getRootFile(File rootEndFile, int subFileSize) throws BnRException{
    File rootFile = null;
    File dirPath = rootEndFile.getParentFile();
    
    if(!dirPath.isDirectory()) {
      BNRLog.i("fail to load directory");
      throw new BnRException(BnRErrorCode.LBFILEMGR_FILE_NOT_FOUND, String.format("fail to load directory"));
    }
    
    File[] filesInSameDir = dirPath.listFiles();
    String rootEndName = rootEndFile.getName();
    int rootEndNameLength = rootEndName.length();
    // sum of the sub file indexes 0..subFileSize-1
    int checkSum = (subFileSize-1)*subFileSize/2;
    if(filesInSameDir == null) {
      throw new BnRException(BnRErrorCode.LBFILEMGR_FILE_NOT_FOUND, String.format("fail to load directory files"));
    }
    BNRLog.d(String.format("LBF Name : %s, LBFSize : %d, real LBF List size : %d", 
        rootEndName, subFileSize, filesInSameDir.length));
    
    for(File file : filesInSameDir) {
      String name = file.getName();
      int nameLength = name.length();
      // Only other files whose names begin with the given file's full name count as parts.
      if(!rootEndName.equals(name) && name.lastIndexOf(rootEndName) == 0) {
        // The part index is the text after the last ".lbf"; adding 1 makes the missing index 0
        // still change the sum.
        checkSum -= Integer.parseInt(name.substring(name.lastIndexOf(".lbf")+4)+"")+1;
        // The root part is the name followed by exactly one character, "0".
        if(name.startsWith(rootEndName) && name.endsWith("0") 
            && (nameLength == rootEndNameLength+1)) {
          BNRLog.i("root file : " + file.getName());
          rootFile = file;
        }
      } else {
        BNRLog.d("index : " + rootEndName.lastIndexOf(name));
        BNRLog.d("current name : " + name);
      }
    }
    
    // Fails when there is no part 0, or when missing or extra parts leave a non-zero sum.
    if(rootFile == null || checkSum != 0) {
      throw new BnRException(BnRErrorCode.LBFILEMGR_FILE_NOT_FOUND, 
          String.format("Backup file [%s] for root header doesn't exists", rootEndName));
    }
    
    
    return rootFile;
  }
  
  /**
   * Reads a file's encrypted header, switches to the root part for split backups, creates and
   * registers a LinkBackupData under its id, and then indexes its items. It returns the id under
   * which the data was stored.
   */
  private static String parseLBF(String linkBackupPath, File lbf, String backupName) throws BnRException {
    org.w3c.dom.Element element = readHeader(lbf);
    org.w3c.dom.Element commonElement = getFirstChildElement(element, "Common");

    if(commonElement == null) {
      throw new BnRException(BnRErrorCode.LINKBACKUPMNGR_FAIL_TO_PARSE_HDR, "Common header not found");
    }

    // getElementText returns "" for a missing element, so the comparison below works without a
    // null check.
    String isNew = getElementText(getFirstChildElement(commonElement,"IsNew"));
    int subFileSize = getSubFileSize(commonElement);
    // For split backups all later reading uses the root part instead of the file that was listed.
    if(subFileSize > 1 ) {
      File rootFile = getRootFile(lbf, subFileSize);
      lbf = rootFile;
    }
    
    // A "True" IsNew flag means the header is read again through the isNew form of
    // LBFileMgr.getHeader, and the Common element comes from that new header.
    if(isNew.compareTo("True")==0) {
      element = readHeader(lbf, true);
      commonElement = getFirstChildElement(element, "Common");
    }
    
    if (commonElement == null) {
      throw new BnRException(BnRErrorCode.LINKBACKUPMNGR_FAIL_TO_PARSE_HDR, "Common header not found");
    }

    org.w3c.dom.Element idElement = getFirstChildElement(commonElement, "Id");
    if (idElement == null) {
      throw new BnRException(BnRErrorCode.LINKBACKUPMNGR_FAIL_TO_PARSE_HDR, "Invalid LBF header");
    } else {

      //backup Id -> for key PathName
      String backupId = getElementText(idElement);
      
      // An id already present, for example from another part or from a copied backup, is replaced
      // by a random UUID, and the parsed header is updated to match so the two entries stay apart.
      synchronized (linkBackups) {
        if(linkBackups != null && linkBackups.containsKey(backupId)) {
          BNRLog.w("backupId is origina " + backupId);
          backupId = UUID.randomUUID().toString();
          BNRLog.w("backupId is changed " + backupId);
          idElement.setTextContent(backupId);
        }
      }
      
      LinkBackupData backupData = null;
      synchronized(linkBackups) {

        if(linkBackups != null && linkBackups.containsKey(backupId)) {
          backupData = linkBackups.get(backupId);
        } else {
          // Any positive SubFileSize gives the multiple-file type, but only a value above 1 loads
          // a backup set in organizeItems.
          if(subFileSize > 0) {
            backupData = new LinkMultipleBackupData();
          } else {
            backupData = new LinkBackupData();
          }

          // setBackupInfo can throw for an unsupported version before anything is stored in
          // linkBackups.
          setBackupInfo(backupData, commonElement);
          backupData.name = backupName;

          if(linkBackups != null) {
            linkBackups.put(backupData.id, backupData);
          }
          
          // Metadata from initBackupList only receives the id; otherwise it is read from the file
          // now, so a header can be parsed without a prior scan.
          LBMetaData.BackupMetaData backupMetaData = getBackupItemMetaData(linkBackupPath, backupName);
          if(backupMetaData != null) {
            backupMetaData.id = backupId;
          } else {
            backupMetaData = LBMetaData.newBackupMetaData(backupId, 
                LBFileMgr.isLocked(lbf), LBFileMgr.getAccessPassword(lbf), LBFileMgr.getPasswordHint(lbf));
          }
          setBackupListItem(linkBackupPath, backupName, backupMetaData);
          BNRLog.i("Backup <" + backupName + ", " + backupId + "> added");
        }
      }
        
      // Runs for both new and existing entries, so items are added to whichever data object was
      // chosen above.
      organizeItems(lbf, element, subFileSize, backupData);
      return backupId;
    }
  }
  
  private static void organizeItems(File lbf, org.w3c.dom.Element element, int subFileSize, 
      LinkBackupData backupData) throws BnRException {
    
    // A split backup loads its whole set from the root part; a single-file backup just records its
    // one file.
    if (backupData.lbfs == null) {
      backupData.lbfs = new ArrayList<File>();
    }
    
    if(subFileSize>1) {
      LinkMultipleBackupData lmbd = (LinkMultipleBackupData) backupData;
      lmbd.loadBackupset(lbf);
    } else {
      backupData.lbfs.add(lbf);
    }
    
    org.w3c.dom.NodeList categories =
      element.getElementsByTagName("BackupItem");
    
    if (categories != null) {
      if (categories.getLength() > 0) {
        addCategoryItems(backupData, categories, lbf);
      }
    }
  }
  
  /**
   * Reads the SubFileSize Attr of the Common element; a missing or non-numeric value gives 0,
   * which means a single-file backup.
   */
  private static int getSubFileSize(org.w3c.dom.Element commonElement) {
    String fileSizeStr = getItemAttributes(commonElement).get("SubFileSize");
    int subFileSize = 0;
    if(fileSizeStr != null) {
      fileSizeStr = fileSizeStr.trim();
      try {
        subFileSize = Integer.parseInt(fileSizeStr);
      } catch(NumberFormatException e) {
        BNRLog.d("cannot file size");
      }
    }
    BNRLog.d("file size : " + subFileSize);
    
    return subFileSize;
  }
  
  /**
   * Cuts the name at the first ".lbf", so "Family.lbf" and "Family.lbf2" both give "Family"; a
   * name without ".lbf" gives "".
   */
  public static String getBackupNameFromLBF(File lbf) {
    String backupName = lbf.getName();

    int idx = backupName.indexOf(".lbf");
    if (idx < 0) {
      idx = 0;
    }
    backupName = backupName.substring(0, idx);
    return backupName;
  }

  /**
   * With the flag false only the name entry goes, so parsed data stays in linkBackups for a
   * renamed backup; with it true the parsed data is dropped as well.
   */
  private static void removeLinkBackup(String dirPath, String backupName, boolean clearLinkBackupData) {

    if(backupList != null && backupList.containsKey(dirPath) && backupList.get(dirPath) != null) {

      String backupId = getBackupItemBackupId(dirPath, backupName);
      if(clearLinkBackupData && backupId != null) {
        if(linkBackups != null && linkBackups.containsKey(backupId)) {
          linkBackups.remove(backupId);
        }
      }
      
      backupList.get(dirPath).remove(backupName);
    }
  }
  
  /**
   * Removes parsed data for every name cached under the directory, then the directory entry
   * itself, so the next lookup rereads everything.
   */
  private static void clearLinkBackups(String dirPath) {
    if(backupList != null && backupList.containsKey(dirPath) && backupList.get(dirPath) != null) {
      Set<String> names = backupList.get(dirPath).keySet();
      if (names != null && names.size() > 0) {
      BNRLog.i(names.size() + " backups in " + dirPath);
        for (String name : names) {
          String backupId = getBackupItemBackupId(dirPath, name);
          if (backupId != null) {
            if (linkBackups != null && linkBackups.containsKey(backupId)) {
              linkBackups.remove(backupId);
            }
          }
        }
      }

      backupList.remove(dirPath);
    }
  }
  
  /**
   * Reads the header the standard way; the isNew form is used only inside this class.
   */
  public static org.w3c.dom.Element readHeader(File lbf) throws BnRException {
    return readHeader(lbf,false);
  }
  
  private static org.w3c.dom.Element readHeader(File lbf, Boolean isNew) throws BnRException {
    try {
      byte[] header = LBFileMgr.getHeader(lbf, isNew);
      // The stored header is encrypted, so it is decrypted before parsing; any failure, in
      // reading, decrypting or parsing, becomes LINKBACKUPMNGR_FAIL_TO_PARSE_HDR.
      byte[] pt = Crypto.getInstance().decrypt(header);
      
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // the header comes from a backup file; don't resolve external entities
      try {
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      } catch (ParserConfigurationException e) {
        // parser doesn't support these features
      }
      javax.xml.parsers.DocumentBuilder dBuilder = dbf.newDocumentBuilder();
      ByteArrayInputStream bis = new ByteArrayInputStream(pt);

      Document doc = dBuilder.parse(bis);
      BNRLog.i("readHeader LBF Name " + lbf.getName());

      return doc.getDocumentElement();

    } catch (ParserConfigurationException e) {
      BNRLog.w("Failed to parse header : " + e.getMessage());
      throw new BnRException(BnRErrorCode.LINKBACKUPMNGR_FAIL_TO_PARSE_HDR, e);
    } catch (SAXException e) {
      BNRLog.w("Failed to parse header : " + e.getMessage());
      throw new BnRException(BnRErrorCode.LINKBACKUPMNGR_FAIL_TO_PARSE_HDR, e);
    } catch (IOException e) {
      BNRLog.w("Failed to parse header : " + e.getMessage());
      throw new BnRException(BnRErrorCode.LINKBACKUPMNGR_FAIL_TO_PARSE_HDR, e);
    } catch (Exception e) {
      BNRLog.w("Failed to parse header : " + e.getMessage());
      throw new BnRException(BnRErrorCode.LINKBACKUPMNGR_FAIL_TO_PARSE_HDR, e);
    }
  }

  /**
   * Appends items in header order and maps each category to its position in items; a category seen
   * again points to its newest item. APPLICATION elements expand into one item per application.
   */
  private static void addCategoryItems(LinkBackupData backupData,
      org.w3c.dom.NodeList categories, File lbf) throws BnRException {
    if (backupData.items == null) {
      backupData.items = new LinkedList<LinkBackupData.BackupItem>();
    }

    if (backupData.itemCategoryIdx == null) {
      backupData.itemCategoryIdx = new LinkedHashMap<String, Integer>();
    }

    for (int i = 0; i < categories.getLength(); i++) {
      org.w3c.dom.Element e = (org.w3c.dom.Element) categories.item(i);
      String category = e.getAttribute("Category");
      
      if (!category.equals("APPLICATION")) {
        LinkBackupData.BackupItem item = backupData.new BackupItem();
        setBackupItem(item, e, lbf, category);
        backupData.items.add(item);
        // -- add category index 
        backupData.itemCategoryIdx.put(item.category, backupData.items.size() - 1);         
      } else {
        addCategoryAppl(backupData, e, lbf);
      }    
  }
    // Runs once, after every item of this header has been added.
    if (backupData instanceof LinkMultipleBackupData) {
      ((LinkMultipleBackupData)backupData).adjustOffset();
    }
  }
  
  /**
   * Each nested APPLICATION element becomes its own item with the key "APPLICATION%Name", and the
   * Name-to-Package pair is stored in the item's attributes.
   */
  private static void addCategoryAppl(LinkBackupData backupData, org.w3c.dom.Element linkappl, File lbf) throws BnRException {
    org.w3c.dom.NodeList applItems = linkappl.getElementsByTagName("APPLICATION");
    if (applItems != null && applItems.getLength() > 0) {
      org.w3c.dom.Element element;
      String name;
      String validator;
      
      for (int i = 0; i < applItems.getLength(); i++) {
        element = (org.w3c.dom.Element) applItems.item(i);
        LinkBackupData.BackupItem item = backupData.new BackupItem();
        setBackupItem(item, element, lbf, "APPLICATION");
        
        name = element.getAttribute("Name");
        validator = element.getAttribute("Package");
        item.attr2.put(name, validator);
        backupData.items.add(item);
        backupData.itemCategoryIdx.put("APPLICATION" + "%" + name, backupData.items.size() - 1);
        BNRLog.d("get category index : " + backupData.itemCategoryIdx.get("APPLICATION" + "%" + name));
      }
    }
  }

  /**
   * Reads StartOffset and DataSize as decimal longs; these give the item's byte range inside its
   * LBF file, which getData reads.
   */
  private static void setBackupItem(LinkBackupData.BackupItem item, org.w3c.dom.Element e,
      File lbf, String category) {
    item.category = category;
    item.offset = Long.parseLong(e.getAttribute("StartOffset"));
    item.totalSize = Long.parseLong(e.getAttribute("DataSize"));
    item.dataFileName = e.getAttribute("FileName");
    item.lbf = lbf;
    item.attr2.putAll(getItemAttributes(e));         
  }

  /**
   * Copies Id, Version, IsNew, the direct Attr values and the LinkedResource entries of the Common
   * element into the backup, after checking the version.
   */
  private static void setBackupInfo(LinkBackupData backupData,
      org.w3c.dom.Element e) throws BnRException {
    backupData.id = getElementText(getFirstChildElement(e, "Id"));
    backupData.version = getElementText(getFirstChildElement(e, "Version"));
    // A version outside LBK_FORMAT_VER stops the parse before IsNew or any attribute is copied.
    if (!LBK_FORMAT_VER.contains(backupData.version)) {
      BNRLog.d(" format Ver  " + backupData.version);
      throw new BnRException(BnRErrorCode.LINKBACKUPMNGR_VERSION_NOT_SUPPORT);
    }
    
    backupData.isNew = getElementText(getFirstChildElement(e, "IsNew"));
    backupData.attrs.putAll(getItemAttributes(e));
    org.w3c.dom.NodeList linkedResources =
      e.getElementsByTagName("LinkedResource");
    
    if (linkedResources != null) {
      if (backupData.linkedRes == null) {
        backupData.linkedRes = new Hashtable<String, String>();
      }
      
      String resourceType;
      String resourceName;
      
      org.w3c.dom.Element resource;
      for (int i = 0; i < linkedResources.getLength(); i++) {
        resource = (org.w3c.dom.Element) linkedResources.item(i);
        resourceType = resource.getAttribute("Type");
        resourceName = getElementText(resource);
        // Keyed by the Type attribute, so a later resource of the same type replaces an earlier
        // one.
        backupData.linkedRes.put(resourceType, resourceName);
      }
    }
  }

  /**
   * Collects the "Attr" elements that are direct children of the given element.
   */
  private static Map<String, String> getItemAttributes(org.w3c.dom.Element e) {
    // getElementsByTagName also returns nested descendants, which is why the parent test below is
    // needed; a later Attr with the same Name replaces an earlier one.
    org.w3c.dom.NodeList itemAttrs = e.getElementsByTagName("Attr");
    Map<String, String> attrs = new Hashtable<String, String>(); 
    
    if (itemAttrs != null) {
      if (itemAttrs.getLength() > 0) {
        org.w3c.dom.Element child;
        for (int i = 0; i < itemAttrs.getLength(); i++) {
          child = (org.w3c.dom.Element) itemAttrs.item(i);
            if(child.getParentNode().equals(e)) {
              attrs.put(child.getAttribute("Name"), getElementText(child));
            }
        }
      }
    }
    return attrs;
  }

  /**
   * Looks only at direct children and returns the first element with a matching name, or null.
   */
  private static org.w3c.dom.Element getFirstChildElement(org.w3c.dom.Node e, String elementName){
    org.w3c.dom.Element result = null;
    org.w3c.dom.Node child = e.getFirstChild();
    while (child != null) {
      if (child.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE && child.getNodeName().equals(elementName)) {
        result = (org.w3c.dom.Element) child;
        break;
      }
      child = child.getNextSibling();
    }
   
    return result;
  }
  
  /**
   * Joins only the direct text and CDATA children, so text inside nested elements is left out; a
   * null element gives "".
   */
  private static String getElementText(org.w3c.dom.Element e) {
    StringBuffer finalText = new StringBuffer();
    
    if (e != null) {
      org.w3c.dom.Node text = e.getFirstChild();
      while (text != null) {
        if (text.getNodeType() == org.w3c.dom.Node.TEXT_NODE
            || text.getNodeType() == org.w3c.dom.Node.CDATA_SECTION_NODE) {
          finalText.append(text.getNodeValue());
        }
        text = text.getNextSibling();
      }      
    }
    return finalText.toString();
  }
  
  /** Get the total size of the backup items of a backup
   *
   * @param category   one entry per item; items are looked up as count_CG_index
   * @param backupName backup name
   * @param count      prefix of the item categories
   * @return total size of the items, as far as they were found
   */
  public long getBackupItemTotalSize(String[] category, String backupName, int count) {
      long totalsize = 0L;
      LinkBackupData.BackupItem backupItem = null;
      try {
          int categoryCount = 0;
          for (String id : category) {
              // The array's own values are replaced; only its length matters, so with count 2 and
              // three entries the items "2_CG_0", "2_CG_1" and "2_CG_2" are summed.
              id = count + "_CG_" + categoryCount;
              LinkBackupData backup = getBackupWithName(backupPath, backupName);
              backupItem = getBackupCategoryItem(backup, id);
              totalsize = totalsize + backupItem.totalSize;
              categoryCount = categoryCount + 1;
          }
      } catch (BnRException e) {
          BNRLog.d("LinkBackupMgr -> getBackupItemTotalSize(), Error MSG = " + e.getMessage());
      }
      return totalsize;
  }

    /**
     * Extracts one item into a caller-chosen folder with progress reporting, and returns a file
     * already present at the target instead of extracting it again.
     */
    public File getBackupItemData(String backupName, String category, byte[] password, String targetDir, String targetFilename, BNRSubProgress subprogress)
      throws BnRException
  {
      LinkBackupData backupdata = getBackupWithName(backupPath, backupName);
      LinkBackupData.BackupItem backupItem = getBackupCategoryItem(backupdata, category);

      if (backupItem == null) {
          BNRLog.d("No item data : " + category);
          return null;
      }
      // String concatenation turns a null targetDir into the text "null" instead of throwing.
      targetDir = "" + targetDir;

      new File(targetDir).mkdirs();

      String dataPath;
      // An item without a FileName attribute is written under its category name.
      if (backupItem.dataFileName.length() > 0) {
          dataPath = String.format("%s/%s", targetDir, backupItem.dataFileName);
      } else {
          dataPath = String.format("%s/%s", targetDir, category);
      }
      BNRLog.i("Get Data file : " + dataPath);
      BNRLog.i("lbf path : " + backupItem.lbf + " with offset : " + backupItem.offset);
      checkDataPath(targetDir, dataPath);

      File data = new File(dataPath);
      if (data.exists()) {
          // already extracted: report the size of large files as progress in chunks
          if (subprogress != null && data.length() > 1000000000L) {
              long remaining = data.length();
              while (true) {
                  long next = remaining - 524288;
                  if (next <= 0L) {
                      // The last step is never above 524288, so the cast to int cannot overflow.
                      subprogress.sendSubProgress((int) remaining);
                      return data;
                  }
                  subprogress.sendSubProgress(524288);
                  remaining = next;
              }
          }
          return data;
      }

      return LBFileMgr.getData(backupItem.lbf, backupItem.offset, backupItem.totalSize, dataPath, password, 1, subprogress);
  }

  
  /**
   * Serializes a DOM document into an indented XML string.
   */
  private static String getXmlString(Document document) throws TransformerFactoryConfigurationError, TransformerConfigurationException, TransformerException {
    javax.xml.transform.TransformerFactory tf = javax.xml.transform.TransformerFactory.newInstance();
    java.io.StringWriter strWriter = new java.io.StringWriter();
    java.util.Properties props = new java.util.Properties();
    props.setProperty(javax.xml.transform.OutputKeys.INDENT, "yes");

    javax.xml.transform.Transformer transformer = tf.newTransformer();
    transformer.setOutputProperties(props);
    transformer.transform(new javax.xml.transform.dom.DOMSource(document),
        new javax.xml.transform.stream.StreamResult(strWriter));
    return strWriter.getBuffer().toString();
  }
  
  /**
   * Logs category, total size and offset of each item in index order.
   */
  private static void printLBFHeader(LinkBackupData backupData)
  {
    LinkBackupData.BackupItem curItem;
    for (int i = 0; i < backupData.items.size(); i++) {
      curItem = backupData.items.get(i);
      BNRLog.i("Category " + curItem.category + " " + curItem.totalSize + " "
          + curItem.offset);      
    }
  }

  static final class LBFileNameFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {
      // Matches only names that end in ".lbf", so split parts with an index suffix are not listed.
      return name.endsWith(".lbf");
    }
  }
}
