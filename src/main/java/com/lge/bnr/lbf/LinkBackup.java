/*
 * Assembles a backup archive: callers register categories and application items, each category's
 * data file is appended into one or more part files, and makeBackup writes two encrypted XML
 * headers that describe the result. Two item maps are kept side by side, one for the older header
 * layout and one for the newer. addCategoryDataFile copies common categories into the newer map,
 * and the add*New methods fill that map directly with offsets. Item offsets are absolute across
 * all parts: the summed length of closed parts plus the position in the current part. Categories
 * must exist before attributes or data files are added, and makeBackup must come last because it
 * finalizes the part files.
 */
package com.lge.bnr.lbf;

import com.lge.bnr.log.BNRLog;
import com.lge.bnr.utils.BNRSubProgress;
import com.lge.bnr.utils.BnRErrorCode;
import com.lge.bnr.utils.BnRException;
import com.lge.bnr.utils.Constants;
import com.lge.bnr.utils.Crypto;
import com.lge.bnr.utils.IBNRProgressListener;
import com.lge.bnr.utils.storage.StorageLocation;

import java.io.File;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LinkBackup extends LinkBackupInfo {

    /**
     * Used by the constructor when the given name is null or empty.
     */
    private static final String DEF_BAK_NAME = "Backup";
    /**
     * Modes for addAppBackupItemNew: only APP_PARENT_MODE may have a zero offset or size, and
     * APP_CHILD_MODE records its parent under the "Chlid_App" key.
     */
    public static final int APP_NORMAL_MODE = 0;
    public static final int APP_PARENT_MODE = 1;
    public static final int APP_CHILD_MODE = 2;

    private String backupPath = DEFAULT_BACKUP_PATH;
    /**
     * Older-layout items keyed by the upper-cased category; LinkedHashMap keeps insertion order,
     * which becomes the order of item elements in the older header.
     */
    private Map<String, BackupItem> backupItems = new LinkedHashMap<String, BackupItem>();
    /**
     * Newer-layout items keyed by the category exactly as given, with no case folding, so "Foo"
     * and "FOO" are distinct here.
     */
    private Map<String, BackupItem> backupItemsNew = new LinkedHashMap<String, BackupItem>();
    private boolean cancelBackup = false;
    /**
     * Common header values (Id, Version, Name) used by both headers; Version and Name are
     * rewritten each time a header is built.
     */
    private Map<String, String> lbfHeader = null;
    /**
     * Part file currently being appended to; stays null until data is first written or a blank
     * part is created.
     */
    private File lbf = null;
    /**
     * Part files in order; a part is added when a split closes it, and makeBackup adds the current
     * part if it is absent.
     */
    private List<File> lbfs = new ArrayList<File>();
    private byte[] password = null;
    private String pwdHint = null;
    private boolean lockAccess = false;
    /**
     * Summed length of the parts already closed by a split; adding the current part's length gives
     * an absolute offset.
     */
    private long mAccOffset;
    // maximum size of a single lbf part file (4 GiB)
    public static double sMaxFileSize = 4 * 1024 * 1024 * 1024.0;
    /**
     * Set only by setSaveLocation for SD card or USB storage; it lets isFullLBF split parts.
     */
    private boolean mLocation = false;
    /**
     * When true, isFullLBF splits parts wherever the backup is saved, not only on removable
     * storage.
     */
    private boolean mForce4Gpartition = false;

    public LinkBackup(String path) throws BnRException {
        this( path, null );
    }

    /**
     * The name is validated after defaulting, so a null or empty name becomes "Backup"; each
     * instance gets a fresh random UUID, which goes into the common header as "Id".
     */
    public LinkBackup(String path, String name) throws BnRException {
        backupPath = path;
        if (name == null || name.length() <= 0) name = DEF_BAK_NAME;
        if (!LBFileMgr.isValidFileName(name)) {
            throw new BnRException(BnRErrorCode.INVALID_BACKUP_NAME);
        }
        this.name = name;
        this.id = UUID.randomUUID().toString();

        if (this.name == null) {
            this.name = new SimpleDateFormat("yyyyMMddhhmmss").format(new Date(Calendar.getInstance().getTime().getTime()));
        }

        lbfHeader = new Hashtable<String, String>();
        lbfHeader.put("Id", id);
    }

    /**
     * The password array is cloned, so later changes to the caller's array do not reach the stored
     * copy; pwd must be non-null. The lock flag, password and hint go into both file metadata
     * records in makeBackup.
     */
    public void setLock( byte[] pwd, String pwdHint )
	{
		this.lockAccess = true;
		this.password = pwd.clone();
		this.pwdHint = pwdHint;
	}

    /**
     * Clears the lock so makeBackup builds unlocked metadata with no password or hint.
     */
    public void releaseLock()
    {
        this.lockAccess = false;
        this.password = null;
        this.pwdHint = null;
    }

    public void setBackupName(String name) throws BnRException {
        if (!LBFileMgr.isValidFileName(name)) {
            throw new BnRException(BnRErrorCode.INVALID_BACKUP_NAME);
        }
        this.name = name;
    }

    public void cancelBackup() { cancelBackup = true; }

    /**
     * Writes to both attribute maps, so the value appears in the older and the newer header; a
     * null or empty name or value throws before anything is stored.
     */
    public void setBackupAttribute(String name, String value) throws BnRException {
        BNRLog.hiddenPrivacyLog("setBackupAttribute " + name + " " + value);
        if (name == null || name.length() == 0 || value == null || value.length() == 0) {
            throw new BnRException(BnRErrorCode.INVALID_PARAM);
        }
        this.attrs.put(name, value);
        this.attrsOld.put(name, value);
    }

    /**
     * Stores the value only in the map used for the older header.
     */
    public void setBackupAttributeOld(String name, String value) throws BnRException {
        if (name == null || name.length() == 0 || value == null || value.length() == 0) {
            throw new BnRException(BnRErrorCode.INVALID_PARAM);
        }
        this.attrsOld.put(name, value);
    }

    /**
     * Stores the value only in the map used for the newer header.
     */
    public void setBackupAttributeNew(String name, String value) throws BnRException {
        if (name == null || name.length() == 0 || value == null || value.length() == 0) {
            throw new BnRException(BnRErrorCode.INVALID_PARAM);
        }
        BNRLog.hiddenPrivacyLog("setBackupAttributeNew " + name + " " + value);
        this.attrs.put(name, value);
    }

    /**
     * Removes only from the newer-header map; a value set through setBackupAttribute stays in the
     * older header.
     */
    public void removeBackupAttribute(String name) {
        if (name != null && attrs != null && this.attrs.containsKey(name)) {
            this.attrs.remove(name);
        }
    }

    /**
     * Only one resource is allowed per type, and a second add of the same type throws. Linked
     * resources go into the Common section of both headers and let makeBackup succeed with no
     * categories.
     */
    public void addLinkedResource(String type, String resrc) throws BnRException {
        if (type == null || type.length() == 0 || resrc == null || resrc.length() == 0) {
            throw new BnRException(BnRErrorCode.INVALID_PARAM);
        }
        if (linkedRes == null) linkedRes = new Hashtable<String, String>();
        if (linkedRes.containsKey(type)) {
            throw new BnRException(BnRErrorCode.INVALID_PARAM, String.format("Duplicate Resource type [%s]", type));
        }
        linkedRes.put(type, resrc);
    }

    /**
     * The map key is upper-cased with the default locale, so "Sms" and "SMS" collide as
     * duplicates. The method returns the argument as given, not the upper-cased key.
     */
    public String addBackupCategory(String category) throws BnRException {
        if (category == null || category.length() == 0) {
            throw new BnRException(BnRErrorCode.INVALID_PARAM);
        }

        String key = category.toUpperCase(Locale.getDefault());
        if (this.backupItems.containsKey(key)) {
            throw new BnRException(BnRErrorCode.INVALID_PARAM, String.format("Duplicate Category [%s]", category));
        }

        BackupItem item = new BackupItem();
        item.category = key;
        this.backupItems.put(key, item);

        return category;
    }

    /**
     * Case-sensitive counterpart for the newer map; a duplicate key throws, which
     * addCategoryDataFile and addBackupItemNew depend on to avoid registering a category twice.
     */
    public String addBackupCategoryNew(String category) throws BnRException {
        if (category == null || category.length() == 0) {
            throw new BnRException(BnRErrorCode.INVALID_PARAM);
        }

        if (this.backupItemsNew.containsKey(category)) {
            throw new BnRException(BnRErrorCode.INVALID_PARAM, String.format("Duplicate Category [%s]", category));
        }

        BackupItem item = new BackupItem();
        item.category = category;
        this.backupItemsNew.put(category, item);

        BNRLog.i("addBackupCategoryNew " + category + " added");

        return category;
    }

    /**
     * Decides which older-layout categories are also registered in the newer map: any name
     * containing "_CG_" or "APPLICATION", so every "APPLICATION%..." item, plus the exact names
     * listed.
     */
    private boolean checkCommonItemforNewandOldArchi(String category) {
        return category.contains("_CG_") || category.contains("APPLICATION")
                || category.equals("APPICON") || category.equals("MYROOM")
                || category.equals("MEDIA_DB") || category.equals("MEDIA_DB_SHM") || category.equals("MEDIA_DB_WAL");
    }

    /**
     * Upper-cases like addBackupCategory so the lookup matches the stored key; the newer map is
     * not touched.
     */
    public void removeBackupCategory(String category) {
        if (category != null) {
            category = category.toUpperCase(Locale.getDefault());
            if (this.backupItems.containsKey(category)) {
                this.backupItems.remove(category);
            }
        }
    }

    /**
     * validateItemCategory returns the upper-cased key or throws, so the attribute goes onto an
     * existing older-layout item.
     */
    public void setCategoryAttribute(String category, String name, String value) throws BnRException {
        addCategoryAttribute(validateItemCategory(category), name, value);
    }

    /**
     * A missing or invalid category is logged and ignored instead of thrown.
     */
    public void removeCategoryAttribute(String category, String name) {
        try {
            category = validateItemCategory(category);
            if (name != null) {
                this.backupItems.get(category).attr1.remove(name);
            }
        } catch (BnRException e) {
            BNRLog.i("No category found :" + category);
        }
    }

    public void addCategoryDataFile(String category, File dataFile, boolean allowEmpty) throws BnRException {
        addCategoryDataFile(category, dataFile, null, allowEmpty);
    }

    /**
     * Records the data file for a category and appends it to the current part. A split to a new
     * part may happen first when the part would exceed sMaxFileSize.
     */
    public void addCategoryDataFile(String category, File dataFile,
                                    BNRSubProgress progress, boolean allowEmpty) throws BnRException {
        category = validateItemCategory(category);
        BackupItem item = this.backupItems.get(category);
        // Each category holds a single data file; a second call for the same category throws.
        if (item.dataFile != null) {
            throw new BnRException(BnRErrorCode.INVALID_PARAM, "Category can have only one data file."); 
        }
        // A null file always throws; a missing file is accepted only with allowEmpty. In that case
        // File.length() is 0, so the recorded size is 0.
        if (dataFile == null || (!dataFile.exists() && !allowEmpty)) {
            throw new BnRException(BnRErrorCode.INVALID_PARAM, String.format("No datafile found. [%s]", dataFile != null ? dataFile.getAbsolutePath() : ""));
        }
        
        item.totalSize += dataFile.length(); 
        item.dataFile = dataFile;

        // The offset is taken before any split below. Example: one closed 4 GiB part (mAccOffset
        // 4294967296) and a current part of 1000 bytes give an offset of 4294968296.
        if (lbf != null) {
            // Set the offset with current lbf and inaccessible file size
            item.offset = lbf.length() + mAccOffset;
            BNRLog.i("item offset : " + item.offset + "\t lbf size : " + lbf.length());
        } else {
        	item.offset = 0;
        }
        BNRLog.i("backup item : " + category + " with data size : " + dataFile.length());
        // common items are also registered as new-architecture backup items
        if (checkCommonItemforNewandOldArchi(category)){
            addBackupItemNew(category, item.offset, item.totalSize, item.dataFile);
        }

        // Creates the backup directory if it does not exist, before any part file is written into
        // it.
        File owner = new File( backupPath );
        if( !owner.exists() ) owner.mkdirs();

        int fileIndex = 0;
        // On a split, the closed part's length is added to mAccOffset. On the first split, the
        // existing part is renamed with a trailing "0", so "X.lbf" becomes "X.lbf0", before it is
        // added to lbfs.
        if( isFullLBF( dataFile, mLocation ))
		{
            mAccOffset += lbf.length();
			if( lbfs.size() < 1 )
			{
                String newLbfFileName = lbf.getAbsolutePath() + lbfs.size();
                BNRLog.i("rename first lbf : " + newLbfFileName);
				File newLBF = new File( newLbfFileName );
				lbf.renameTo( newLBF );
				lbf = newLBF;
			}
			lbfs.add( lbf );
            BNRLog.i("add current lbf : " + lbf.getAbsolutePath());
		}
        // The index passed on is one past the number of closed parts, so with no split it is 1,
        // and after the first split it is 2.
        fileIndex = lbfs.size() + 1;

        // With allowEmpty, nothing is appended except for APPICON, and lbf keeps pointing at the
        // previous part; the offset and size are still recorded.
        if (!allowEmpty || "APPICON".equals(category)) {
            lbf = LBFileMgr.addDataFileToLBF(backupPath, name, dataFile, fileIndex, progress);
        }
    }

	/**
	 * Only SD card and USB storage set the flag; other locations leave it unchanged.
	 */
	public void setSaveLocation( StorageLocation location )
	{
		if( location == StorageLocation.SD_CARD || location == StorageLocation.USB_STORAGE )
		{
			mLocation = true;
		}
	}

	public boolean isSDLocation()
	{
		return mLocation;
	}

	/**
	 * Returns true only when splitting is enabled, a current part exists, and the current part
	 * plus the new data would exceed sMaxFileSize. Example: 4,000,000,000 + 300,000,000 >
	 * 4,294,967,296 gives true.
	 */
	public boolean isFullLBF( File dataFile, boolean isSdCard ) throws BnRException
	{
		if( !mForce4Gpartition && !isSdCard ) return false;

		if( lbf == null ) return false;

		if( lbf.length() + dataFile.length() > sMaxFileSize ) return true;

		return false;
	}

    /**
     * Rejects null, empty and the bare "APPLICATION" name, which must go through
     * addApplicationItem. It then upper-cases the category and requires it to be registered in the
     * older map. "APPLICATION%NAME" keys pass because they are not equal to the bare name.
     */
    private String validateItemCategory(String category) throws BnRException {
        if (category == null || category.length() == 0) {
            throw new BnRException(BnRErrorCode.INVALID_PARAM);
        }
        else if ("APPLICATION".equals(category)) {
            throw new BnRException(BnRErrorCode.INVALID_PARAM, "Call addApplicationItem");
        }

        category = category.toUpperCase(Locale.getDefault());
        if (!this.backupItems.containsKey(category)) {
            throw new BnRException(BnRErrorCode.INVALID_PARAM, "Invalid Category. Add Backup Category first.");
        }

        return category;
    }

    /**
     * The caller must pass an existing upper-cased key; null or empty names and values throw.
     */
    private void addCategoryAttribute(String category, String name, String value) throws BnRException {
        if (name == null || name.length() == 0 || value == null || value.length() == 0) {
            throw new BnRException(BnRErrorCode.INVALID_PARAM);
        }

        BackupItem item = this.backupItems.get(category);
        item.attr1.put(name, value);
    }

    /**
     * Creates the category if needed, maps the display name to the package name, then appends the
     * data file. The data file may be missing or zero-length only with allowEmpty.
     */
    public void addApplicationItem(String name, String pkgname, File dataFile, boolean allowEmpty) throws BnRException{
        if (name == null || name.length() == 0 || pkgname == null || pkgname.length() == 0) {
            throw new BnRException(BnRErrorCode.INVALID_PARAM);
        }

        if (!dataFile.exists() || dataFile.length() == 0) {
            if (!allowEmpty) throw new BnRException(BnRErrorCode.INVALID_PARAM);
        }

        // The key combines a prefix and the upper-cased name, so "Maps" becomes
        // "APPLICATION%MAPS". buildByteLBFHeader groups these keys under one APPLICATION element.
        String category = "APPLICATION%" + name.toUpperCase(Locale.getDefault());
        if (!backupItems.containsKey(category)) {
            category = addBackupCategory(category);
        }

        BackupItem item = this.backupItems.get(category);
        if (item == null) {
            BNRLog.i(String.format("failed to get category [%s]", category));
            throw new BnRException(BnRErrorCode.INVALID_PARAM, String.format("Application Item [%s] not found", name));    
        }
        item.attr1.put(name, pkgname);

        // Because the key contains "APPLICATION", this call also creates the matching newer-map
        // item, so the check below finds it.
        addCategoryDataFile(category, dataFile, allowEmpty);

        /* Mirror the attribute into the new-architecture item, if present */
        if (this.backupItemsNew.containsKey(category)) {
            // Copies the name-to-package attribute into the newer item so both headers carry the
            // package.
            item = this.backupItemsNew.get(category);
            if (item != null) {
                item.attr1.put(name, pkgname);
            }
        }
    }

    /**
     * Uses the same key format as addApplicationItem; only the older map is changed.
     */
    public void removeApplication(String name) {
        if (name != null) {
            String category = "APPLICATION%" + name.toUpperCase(Locale.getDefault());
            removeBackupCategory(category);
        }
    }

    /**
     * Fails if the application was not added; the key is built the same way as in
     * addApplicationItem.
     */
    public void setApplicationAttribute(String name, String attr, String value) throws BnRException
    {
        if (name == null || name.length() == 0)
        {
            throw new BnRException(BnRErrorCode.INVALID_PARAM);
        }

        String category = "APPLICATION%" + name.toUpperCase(Locale.getDefault());
        if (!this.backupItems.containsKey(category))
        {
            throw new BnRException(BnRErrorCode.INVALID_PARAM, String.format("Application Item [%s] not found", name));
        }

        addCategoryAttribute(category, attr, value);
    }

    /**
     * Missing applications throw here, while removeCategoryAttribute ignores them.
     */
    public void removeApplicationAttribute(String name, String attr) throws BnRException {
        if (name == null || name.length() == 0) {
            throw new BnRException(BnRErrorCode.INVALID_PARAM);
        }

        String category = "APPLICATION%" + name.toUpperCase(Locale.getDefault());
        if (!this.backupItems.containsKey(category)) {
            throw new BnRException(BnRErrorCode.INVALID_PARAM, String.format("Application Item [%s] not found", name));
        }

        removeCategoryAttribute(category, attr);
    }

    /**
     * Builds both headers, writes metadata into the parts and returns every part in order. A
     * cancel request is checked before and after finalizing; after finalizing, a cancel deletes
     * all parts and throws.
     */
    public File[] makeBackup() throws BnRException {
        BNRLog.i("makeBackup Enter");
        if (cancelBackup) throw new BnRException(BnRErrorCode.ETC_CANCEL_ALL, "Cancel requested");

        byte[] header;
        byte[] headerNew;

        boolean createNewEmptyFile = false;
        // With linked resources but no older-layout categories, an empty first part is made so
        // there is a file to finalize.
        if (this.linkedRes != null && this.linkedRes.size() > 0 && (this.backupItems == null || this.backupItems.size() == 0)) {
            if (lbf == null) lbf = LBFileMgr.addDataFileToLBF(backupPath, name, null, 1);
            createNewEmptyFile = true;
        }
        // Fails only when both item maps are empty and no empty part was made for linked
        // resources.
        if (((this.backupItemsNew == null || this.backupItemsNew.size() == 0) &&
             (this.backupItems == null || this.backupItems.size() == 0)) && !createNewEmptyFile) {
            throw new BnRException(BnRErrorCode.LINKBACKUP_FAIL_TO_BACKUP_NO_DATA, "No backup items.");
        }
        // The current part is appended if it is not already listed; "SubFileSize" then records the
        // part count in both headers.
        if (!this.lbfs.contains(lbf)) this.lbfs.add(lbf);
        this.setBackupAttribute("SubFileSize", "" + this.lbfs.size());

        try {
            // Older header first, then newer. Both calls rewrite Version in the shared lbfHeader,
            // so each header gets its own version.
            header = makeLBFHeaderOld();
            headerNew = makeLBFHeaderNew();

            BNRLog.i("makeBackup ");
            if (headerNew != null) {
                BNRLog.hiddenPrivacyLog(headerNew.toString());
            }

        } catch (ParserConfigurationException e) {
            BNRLog.w("Failed to make LBF header : " + e.getMessage());
            throw new BnRException(BnRErrorCode.LINKBACKUP_FAIL_TO_BACKUP_GEN_HDR, e);
        } catch (TransformerException e) {
            BNRLog.w("Failed to make LBF header : " + e);
            throw new BnRException(BnRErrorCode.LINKBACKUP_FAIL_TO_BACKUP_GEN_HDR, e);
        }

        // Both records share the name, lock and password and differ only in the encrypted header
        // bytes.
        LBMetaData.FileMetaData fileMeta = LBMetaData.newFileMetaData(this.name, lockAccess, header, password, pwdHint);
        LBMetaData.FileMetaData fileMetaNew = LBMetaData.newFileMetaData(this.name, lockAccess, headerNew, password, pwdHint);

        BNRLog.hiddenPrivacyLog(fileMeta.header.toString());
        BNRLog.hiddenPrivacyLog(fileMetaNew.header.toString());

        if (!cancelBackup) {
            // Add Metadata and finalize lbf(s)
            LBFileMgr.finalizeLBFNew(lbfs.get(0), fileMetaNew);
            // The newer metadata goes to the first part and the older to the last; with a single
            // part, both are written to the same file.
            LBFileMgr.finalizeLBF(lbfs.get(lbfs.size() - 1), fileMeta);
        }

        // On cancel, every listed part is deleted and an exception is thrown instead of returning
        // files.
        if (cancelBackup) {
            if (lbfs.size() > 0) {
                for (File file : lbfs) {
                    file.delete();
                }
                BNRLog.i("Cancel requested. Delete all backup files.");
            }
            throw new BnRException(BnRErrorCode.ETC_CANCEL_ALL, "Cancel requested");
        }

        return lbfs.toArray(new File[lbfs.size()]);
    }

    /**
     * Older layout: the older-header attributes with the upper-cased item map, using the
     * backward-compatible version.
     */
    private byte[] makeLBFHeaderOld() throws ParserConfigurationException, TransformerException, BnRException{
        return buildByteLBFHeader(this.attrsOld, this.backupItems, 0);
    }

    /**
     * Newer layout: the newer-header attributes with the newer item map, using the current
     * version.
     */
    private byte[] makeLBFHeaderNew() throws ParserConfigurationException, TransformerException, BnRException {
        return buildByteLBFHeader(this.attrs, this.backupItemsNew, 1);
    }

    /**
     * Builds a "BackUp" root holding a "Common" element and the item elements, serializes it, and
     * returns the encrypted bytes. Application items share one "BackupItem" element with Category
     * "APPLICATION".
     */
    private byte[] buildByteLBFHeader(Map<String, String> attrs, Map<String, BackupItem> backupItems, int archOption)
            throws ParserConfigurationException, TransformerException, BnRException {
        // Create document
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = docBuilderFactory.newDocumentBuilder(); 
        Document outputXml = builder.newDocument();
        Element root = outputXml.createElement("BackUp");
        outputXml.appendChild(root);

        // Set Header Common Items 
        Element common = createHeaderCommon(outputXml, attrs, archOption);
        root.appendChild(common);

        // Set Backup Items
        if (backupItems != null) {
            Element items = null;
            for (Entry<String, BackupItem> entry : backupItems.entrySet()) {
                BackupItem item = entry.getValue();
                BNRLog.i("buildByteLBFHeader : " + item.category);
                if (item.category.contains("APPLICATION%")) {
                    // The shared application element is made when the first application item is
                    // reached, so its position among the other categories follows map order.
                    if (items == null) {
                        items = outputXml.createElement("BackupItem"); 
                        items.setAttribute("Category", "APPLICATION");
                        root.appendChild(items);
                    }
                    appendHeaderApplication(outputXml, items, item);
                }
                else {
                    appendHeaderCategory(outputXml, root, item);
                }
            }
        }

        String lbfHeaderXml = getXmlString(outputXml);
        BNRLog.hiddenPrivacyLog("header XML ==> \n" + lbfHeaderXml);
        // getBytes() uses the platform default charset, so non-ASCII values depend on it.
        return Crypto.getInstance().encrypt(lbfHeaderXml.getBytes());
    }

    /**
     * Serializes the DOM with indentation into a string using a default Transformer.
     */
    private String getXmlString(Document outputXml) throws TransformerFactoryConfigurationError,
    													   TransformerConfigurationException,
    													   TransformerException {
        TransformerFactory transFactory = TransformerFactory.newInstance();
        final StringWriter sw = new StringWriter();
        Properties outFormat = new Properties();
        outFormat.setProperty(OutputKeys.INDENT, "yes");
        Transformer former = transFactory.newTransformer();
        former.setOutputProperties(outFormat);
        former.transform(new DOMSource(outputXml), new StreamResult(sw));
        return sw.getBuffer().toString();
    }

    /**
     * Writes Id, Version, Name, every attribute as an Attr element, and each linked resource with
     * its type. lbfHeader is a Hashtable, so the child order is not guaranteed to follow insertion
     * order.
     */
    private Element createHeaderCommon(Document doc, Map<String, String> attrs, int archOption) {

        Element commom = doc.createElement("Common");

        // archOption 0 selects the backward-compatible version, and any other value selects the
        // current one.
        if (archOption == 0) lbfHeader.put("Version", BackwardCompVersion);
        else lbfHeader.put("Version", version);
        lbfHeader.put("Name", name);

        for (Entry<String, String> entry : lbfHeader.entrySet()) {
            Element child = doc.createElement(entry.getKey());
            child.appendChild(doc.createTextNode(entry.getValue()));
            commom.appendChild(child);
        }

        for (Entry<String, String> entry : attrs.entrySet()) {
            Element att = createAttrbuteElementWithValue(doc, entry.getKey(), entry.getValue());
            commom.appendChild(att);
        }

        if (linkedRes != null && linkedRes.size() > 0) {
            for (Entry<String, String> entry : linkedRes.entrySet()) {
                Element handle = doc.createElement("LinkedResource");
                handle.setAttribute("Type", entry.getKey());
                handle.appendChild(doc.createTextNode(entry.getValue()));
                commom.appendChild(handle);
            }
        }

        return commom;
    }

    private void appendHeaderApplication(Document doc, Element element, BackupItem item){

        Set<Entry<String, String>> attrs = item.attr1.entrySet();
        // Applications with no attributes are left out of the header completely.
        if (attrs == null || attrs.size() <= 0) return;

        Element app = doc.createElement("APPLICATION");
        for (Entry<String,String> entry : attrs) {
            // Parent_App and Chlid_App entries are never used as the application name. The first
            // other entry supplies the name, offset, size, file name and package; DOM getAttribute
            // returns "" when unset, so later entries do not overwrite it.
            if (!entry.getKey().equals("Parent_App") &&
                    !entry.getKey().equals("Chlid_App")) {
                if (app.getAttribute("Name") == null ||
                        app.getAttribute("Name").length() == 0) {
                    app.setAttribute("Name", entry.getKey());
                    app.setAttribute("StartOffset", String.valueOf(item.offset));
                    app.setAttribute("DataSize", String.valueOf(item.totalSize));
                    if (item.dataFile != null) app.setAttribute("FileName", item.dataFile.getName());
                    app.setAttribute("Package", entry.getValue());
                }
            }

            // Every entry, including the parent and child links, is also written as an Attr child.
            Element att = createAttrbuteElementWithValue(doc, entry.getKey(), entry.getValue());
            app.appendChild(att);
        }

        element.appendChild(app);
    }

    /**
     * Non-application items each get their own BackupItem element under the root, with offset,
     * size and an optional file name.
     */
    private void appendHeaderCategory(Document doc, Element element, BackupItem item) {

        Element category = doc.createElement("BackupItem");
        category.setAttribute("Category", item.category);
        category.setAttribute("StartOffset", String.valueOf(item.offset));
        category.setAttribute("DataSize", String.valueOf(item.totalSize));
        if (item.dataFile != null) category.setAttribute("FileName", item.dataFile.getName());

        for (Entry<String, String> entry : item.attr1.entrySet()) {
            Element att = createAttrbuteElementWithValue(doc, entry.getKey(), entry.getValue());
            category.appendChild(att);
        }

        element.appendChild(category);
    }

    /**
     * Shared helper: an "Attr" element with a Name attribute and the value as text.
     */
    private Element createAttrbuteElementWithValue(Document doc, String name, String value) {
        Element att = doc.createElement("Attr");
        att.setAttribute("Name", name);
        att.appendChild(doc.createTextNode(value));
        return att;
    }

    public String getBackupPath() {
        BNRLog.i("getBackupPath:  " + backupPath);
        return backupPath;
    }

    public String getBackupName() {
        BNRLog.i("getBackupName:  " + name);
        return name;
    }

    /**
     * Pre-creates the next part with a reserved size of alignSize KiB + 50 KiB + interAlignSize ×
     * 512 bytes. Example: alignSize 10 and interAlignSize 4 give 10240 + 51200 + 2048 = 63488
     * bytes.
     */
    public void createblankLBFile(int alignSize, long interAlignSize) throws BnRException {
        lbf = LBFileMgr.createblankLBF(backupPath,
                this.name,
                lbfs.size() + 1,
                alignSize * 1024 + 50 * 1024L + interAlignSize * 512);
        /* after this point, we shall have valid lbf file
            which can have lbf file and category or application for reference */

        // QUICKMOVE TRANSFER - if there are any 'qmove_saved_file' files lets delete them
        // these files are target archive container files for temporarly collecting received
        // data from a source device situation
        if (Constants.sQMOVE_TRANSFER_SAVED_FILE_FULLNAME.equals( this.name )) {
            // For the quick-move container name, older files matching the base name are deleted,
            // and the part just created is skipped by name.
            ArrayList<File> saved_files = LinkBackup.getSubfileList(this.backupPath ,this.name);
            if( saved_files != null ) {
                for (File each_file: saved_files){
                    String filename = each_file.getName();
                    if (filename.equals(lbf.getName())) continue;
                    if (each_file.exists() && each_file.delete()) {
                        BNRLog.i("delete previous sub files : " + filename);
                    }
                }
            }
        }
        BNRLog.i("createblankLBFile:  " + lbf.getName() + " " + lbf.length());
    }

    /**
     * These lbf getters return null, or 0 for the size, until a part exists.
     */
    public String getLBFileName() {
        String retValue = null;
        if ( lbf != null ) retValue = lbf.getName();
        return retValue;
    }

    public String getLBFParent() {
        String retValue = null;
        if ( lbf != null) retValue = lbf.getParent();
        return retValue;
    }

    public String getLBFPath() {
        String retValue = null;
        if ( lbf != null ) retValue = lbf.getPath();
        return retValue;
    }

    public String getLBFAbsolutePath() {
        String retValue = null;
        if ( lbf != null ) retValue = lbf.getAbsolutePath();
        return retValue;
    }

    public long getLBFileSize() {
        long retValue = 0;
        if ( lbf != null ) retValue = lbf.length();
        return retValue;
    }

    /**
     * Registers a newer-layout item with a given offset and size; a duplicate category throws from
     * addBackupCategoryNew.
     */
    public void addBackupItemNew(String category, long addr,
                                 long size) throws BnRException {
        String validItem;
        validItem = addBackupCategoryNew(category);
        BackupItem item = this.backupItemsNew.get(validItem);
        item.offset = addr;
        item.totalSize = size;
    }

    /**
     * Same as above, but also records the data file so its name appears in the header.
     */
    public void addBackupItemNew(String category, long addr,
                                 long size, File data) throws BnRException {
        String validItem;
        validItem = addBackupCategoryNew(category);
        BackupItem item = this.backupItemsNew.get(validItem);
        item.offset = addr;
        item.totalSize = size;
        item.dataFile = data;
    }

    /**
     * Adds or updates a newer-layout application item. Parent mode may carry zero offset and size,
     * while normal and child modes need both non-zero.
     */
    public void addAppBackupItemNew(String name, long addr, long size, int mode,
                                    String parent) throws BnRException {
        if (name == null || name.length() == 0) {
            throw new BnRException(BnRErrorCode.INVALID_PARAM);
        }
        // check size and addr in case of normal or child app
        if (mode != APP_PARENT_MODE) {
            if (addr == 0 || size == 0) {
                throw new BnRException(BnRErrorCode.INVALID_PARAM);
            }
        }

        // An existing key is reused rather than rejected, so repeated calls update the same item's
        // offset and size.
        String category = "APPLICATION%" + name.toUpperCase(Locale.getDefault());
        if (!this.backupItemsNew.containsKey(category)) {
            category = addBackupCategoryNew(category);
        }

        BackupItem item = this.backupItemsNew.get(category);
        if (item == null) {
            BNRLog.i(String.format("failed to get category [%s]", category));
            throw new BnRException(BnRErrorCode.INVALID_PARAM, String.format("Application Item [%s] not found", name));
        }
        // The name maps to itself, so appendHeaderApplication uses it for both Name and Package.
        item.attr1.put(name, name);
        item.offset = addr;
        item.totalSize = size;

        // The parent link is stored under a key that appendHeaderApplication never uses as the
        // name.
        if (mode == APP_PARENT_MODE)
            item.attr1.put("Parent_App", parent);
        else if (mode == APP_CHILD_MODE)
            item.attr1.put("Chlid_App", parent);
    }

    /**
     * Case-sensitive lookup in the newer map; returns null when the category is absent.
     */
    public BackupItem getHomeBackupItemNew(String category)throws BnRException {
        if (category == null || category.length() == 0) {
            throw new BnRException(BnRErrorCode.INVALID_PARAM);
        }

        return backupItemsNew.get(category);
    }

    /**
     * Summed length of closed parts, not including the current part.
     */
    public long getCurLBFOffset() {
        return mAccOffset;
    }

    /**
     * Delegates to a static LBFileMgr method, not to state held by this instance.
     */
    public void setProgressListener(IBNRProgressListener progressListener ) {
        LBFileMgr.setProgressListener(progressListener);
    }

    /**
     * Collects the files in the directory whose names contain baseName and sorts them with
     * LinkMultipleBackupData's comparator. It returns null if the path is not a directory or
     * listing fails.
     */
    static public ArrayList<File> getSubfileList(String path, String baseName) {
        ArrayList<File> files = new ArrayList<File>();
        try {
            File dir = new File(path);
            if(!dir.isDirectory()) return null;

            File[] filelist = dir.listFiles();
            for (File file : filelist) {
                // name rules is
                // 0 : some.lbf
                // 1 : some.lbf1
                // etc ...
                if (file.getName().contains(baseName)) {
                    files.add(file);
                }
            }
        } catch (Exception e) {
            return null;
        }
        Collections.sort( files, LinkMultipleBackupData.fc );
        return files;
    }

    /**
     * One archive entry: its category key, absolute offset, data size, optional source file and
     * attributes; offset and size default to 0.
     */
    public class BackupItem {
        public String category;
        public long offset = 0;
        public long totalSize = 0;
        public File dataFile = null;
        /**
         * Package-private attribute map; a Hashtable, so null keys or values would throw, which
         * the add methods prevent by rejecting null and empty values.
         */
        Map<String, String> attr1 = new Hashtable<String, String>();
    }

    /**
     * Enables splitting in isFullLBF regardless of the save location.
     */
    public void setForce4GPartition( boolean b )
	{

		BNRLog.i( " " + b );
		mForce4Gpartition = b;
	}
}
