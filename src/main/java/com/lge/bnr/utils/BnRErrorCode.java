/*
 * Lists every error code the backup and restore code can report. Each constant holds a fixed
 * integer passed to the constructor and returns its own message text from an overriding
 * getMessage(). value() exposes the integer, and the static getMessage(int) turns a bare integer
 * back into text by scanning all constants, so code holding only a number, such as
 * BnRException.EXC, can still show a message. The integers fall into ranges with gaps, so they do
 * not match ordinal().
 */
package com.lge.bnr.utils;

/**
 * <p> This is a enum defining error code which may occur during application running. </p>
 * @see com.lge.bnr.utils.BnRException
 */
public enum BnRErrorCode {

    /**
     * No error is occurred
     */
    NO_ERROR(0) {
        // NO_ERROR gives the empty string, which is also what the static getMessage(int) returns
        // for a code it does not know, so an empty message alone cannot tell the two apart.
        @Override
        public String getMessage() {
            return "";
        }},

    /**
     * Some parameters are missing or its values are not valid.
     */
    INVALID_PARAM(1){
        @Override
        public String getMessage() {
            return "Invalid Parameter. Some values are missing or not valid";
        }},

    /**
     * Error occurred during encryption / decryption
     */
    CRYPTO_ERROR(2){
        @Override
        public String getMessage() {
            return "Failed to encrypt / decrypt";
        }},
    /**
     * Error occurred during executing a system command
     */
    SYSTEMSERVICE_EXEC_ERR(3){
        @Override
        public String getMessage() {
            return "Failed to execute system command";
        }},

    /**
     * No data to add
     */
    NO_DATA(4){
        @Override
        public String getMessage() {
            return "No data to Add";
        }},

    /**
     * the name of the backup is invalid
     */
    INVALID_BACKUP_NAME(10){
        // Values jump from 4 to 10 here, and numbers between ranges are unused. Any new constant
        // needs a value no other constant has, since the integer lookup returns the first match in
        // declaration order.
        @Override
        public String getMessage() {
            return "Invalid Backup Name";
        }},

    /**
     * Fail to make a new LinkBackupFile
     */
    LBFILEMGR_FAIL_TO_WRITE(11){
        // LBFILEMGR codes 11 to 14 cover writing, reading, a password mismatch and a missing file.
        @Override
        public String getMessage() {
            return "Failed to create a new LinkBackupFile";
        }},


    /**
     * Fail to read a LinkBackupFile
     */
    LBFILEMGR_FAIL_TO_READ(12){
        @Override
        public String getMessage() {
            return "Failed to read a LinkBackupFile";
        }},

    /**
     * The password does not match
     */
    LBFILEMGR_ACCESS_DENIED(13){
        @Override
        public String getMessage() {
            return "Password does not match";
        }},

    /**
     * Target file is not found.
     */
    LBFILEMGR_FILE_NOT_FOUND(14){
        @Override
        public String getMessage() {
            return "File not found";
        }},

    /**
     * Fail to backup
     */
    LINKBACKUP_FAIL_TO_BACKUP(20) {
        // Backup failures use 20 to 22; 23 to 30 are unused, and the next group starts at 31.
        @Override
        public String getMessage() {
            return "Failed to make a new Backup";
        }},

    /**
     * Fail to backup : no data
     */
    LINKBACKUP_FAIL_TO_BACKUP_NO_DATA(21) {
        @Override
        public String getMessage() {
            return "No data to backup";
        }},

    /**
     * Fail to backup : header generation
     */
    LINKBACKUP_FAIL_TO_BACKUP_GEN_HDR(22) {
        @Override
        public String getMessage() {
            return "Failed to generate LBF header";
        }},

    /**
     * Fail to parsing header in LinkBackupFile
     */
    LINKBACKUPMNGR_FAIL_TO_PARSE_HDR(31){
        @Override
        public String getMessage() {
            return "Failed to parse header in LinkBackupFile";
        }},

    /**
     * Fail to create data file from LinkBackupFile
     */
    LINKBACKUPMNGR_FAIL_TO_CREATE_DATAFILE(32){
        @Override
        public String getMessage() {
            return "Failed to create a data file from LinkBackupFile";
        }},


    /**
     * Fail to rename backup file
     */
    LINKBACKUPMGR_FAIL_TO_RENAME(33){
        @Override
        public String getMessage() {
            return "Failed to rename backup file";
        }},

    /**
     * Fail to lock backup
     */
    LINKBACKUPMNGR_FAIL_TO_LOCK(34){
        @Override
        public String getMessage() {
            return "Failed to lock backup";
        }},

    /**
     * Fail to unlock backup
     */
    LINKBACKUPMNGR_FAIL_TO_UNLOCK(35){
        @Override
        public String getMessage() {
            return "Failed to unlock backup";
        }},

    /**
     * Its value 36 continues the 31 to 35 run of LINKBACKUPMNGR codes rather than the 10 to 14 run
     * of the other LBFILEMGR constants, so the name prefix does not show its range.
     */
    LBFILEMGR_INVALID_PASSWORD(36){
        @Override
        public String getMessage() {
            return "Invalid password";
        }},

    /**
     * 40 is the only value declared between 36 and 50.
     */
    LINKBACKUPMNGR_VERSION_NOT_SUPPORT(40){
        @Override
        public String getMessage() {
            return "Invalid LBF Version";
        }},

    /**
     * Fail to access db
     */
    DB_ACCESS_ERR(50) {
        // Database errors take 50 and 51; 52 to 59 are unused.
        @Override
        public String getMessage() {
            return "Failed to access db";
        }},


    /**
     * Fail in db transaction
     */
    DB_TRANSACTION_ERR(51) {
        @Override
        public String getMessage() {
            return "Failed to DB transaction";
        }},

    /**
     * The SBF constants fill 60 through 68 with no gaps, one per value, in declaration order.
     */
    SBF_IO_ERR(60) {
        @Override
        public String getMessage() {
            return "SBF I/O Error";
        }},

    SBF_IMAGEFILE_FORMAT_ERR(61) {
        @Override
        public String getMessage() {
            return "SBF Image File Format Error";
        }},

    SBF_NO_ENTRY(62) {
        @Override
        public String getMessage() {
            return "SBF image file does not contain such entry";
        }},

    SBF_NO_ELEMENT(63) {
        @Override
        public String getMessage() {
            return "SBF image file does not contain such element";
        }},

    SBF_DB_TRANS_ERR(64) {
        @Override
        public String getMessage() {
            return "SBF DB transaction err";
        }},

    SBF_NO_PKGINFO(65) {
        @Override
        public String getMessage() {
            return "SBF package not exist";
        }},

    SBF_SECURITY_ERR(66) {
        @Override
        public String getMessage() {
            return "SBF security exception";
        }},

    SBF_SETTING_ERR(67) {
        @Override
        public String getMessage() {
            return "SBF setting not found";
        }},

    SBF_SERVICE_ERR(68) {
        @Override
        public String getMessage() {
            return "SBF ExecuteService occur exception";
        }},

    /**
     * 70 is the only value declared between 68 and 90.
     */
    APP_VERSION_PROBLEM(70) {
        @Override
        public String getMessage() {
            return "Restore App version is not compatible";
        }},


    /**
     * The ETC codes run from 90 to 94, followed by INVALID_OPERATION at 95 and UNDEFINED_ERROR at
     * 99; ETC_NO_SPACE, though named alike, sits at 100 with the later group.
     */
    ETC_MEMORY_FULL(90) {
        @Override
        public String getMessage() {
            return "memory full";
        }},

    ETC_CANCEL_ALL(91) {
        @Override
        public String getMessage() {
            return "backup canceled";
        }},

    ETC_NO_SDCARD(92) {
        @Override
        public String getMessage() {
            return "no sdcard";
        }},

    ETC_UNKNOWN(93) {
        @Override
        public String getMessage() {
            return "unknown";
        }},

    ETC_NO_STORAGE_PERMISSION(94) {
        @Override
        public String getMessage() {
            return "No permission to write to storage";
        }},
    /**
     * Invalid Operation
     */
    INVALID_OPERATION(95) {
        @Override
        public String getMessage() {
            return "Invalid operation.";
        }},
    /**
     * Undefined Error
     */
    UNDEFINED_ERROR(99) {
        // BnRException starts with this code in its error field and keeps it when built from a
        // String alone, so it is what those exceptions report in place of a specific code.
        @Override
        public String getMessage() {
            return "Undefined Error";
        }},




    /**
     * Not enough space to restore
     */

    ETC_NO_SPACE(100) {
        // Values from 100 up follow in rising order but skip 103 to 110 and 119.
        @Override
        public String getMessage() {
            return "No space to restore";
        }},

    /**
     * BaseList is invalid
     */

    INVALID_BASELIST(101) {
        @Override
        public String getMessage() {
            return "Invalid BaseList";
        }},

    FAIL_GET_ICON(102) {
        @Override
        public String getMessage() {
            return "Fail get icon";
        }},

    ALREADY_RUNNING_SERVICE(111) {
        @Override
        public String getMessage() {
            return "Currently already running BNRExecuteService";
        }},

    NOT_MOUNTED_INTERNAL(112) {
        @Override
        public String getMessage() {
            return "Intenal memory is not mounted";
        }},

    NOT_MOUNTED_SDCARD(113) {
        @Override
        public String getMessage() {
            return "External memory is not mounted";
        }},

    /**
     * NOT_ENOUGH_MEMORY at 114 and NOT_ENOUGH_LIMITED_MEMORY at 116 are separate codes with
     * separate texts, distinct from ETC_MEMORY_FULL at 90 and ETC_NO_SPACE at 100.
     */
    NOT_ENOUGH_MEMORY(114){
        @Override
        public String getMessage(){
            return "not enough memory";
        }},

    ADD_GOOGLE_ACCOUNT(115){
        @Override
        public String getMessage(){
            return "Add google account";
        }},

    NOT_ENOUGH_LIMITED_MEMORY(116){
        @Override
        public String getMessage(){
            return "Internal menory is too low";
        }},

    DONT_KNOW_BATTERY(117){
        @Override
        public String getMessage(){
            return "Can not check the battery";
        }},

    /**
     * Distinct from LOW_BATTERY_ON_RECEIVER and LOW_BATTERY_ON_SENDER, which carry their own
     * values in the 10070 range.
     */
    LOW_BATTERY(118){
        @Override
        public String getMessage(){
            return "Battery is too low";
        }},

    NOT_RUNNING_SERVICE(120) {
        @Override
        public String getMessage() {
            return "Not Running Service";
        }},


    /**
     * Codes 121 through 124 each name a different item that could not be obtained for ex restore.
     */
    FAIL_TO_GET_TEMP_PATH(121) {
        @Override
        public String getMessage() {
            return "Failed to get temp path for ex restore";
        }},

    FAIL_TO_GET_CATEGORY_LIST_FROM_HEADER(122) {
        @Override
        public String getMessage() {
            return "Failed to get category list from header for ex restore";
        }},

    FAIL_TO_GET_STEP(123) {
        @Override
        public String getMessage() {
            return "Failed to get value of step for ex restore";
        }},

    FAIL_TO_GET_CATEGORY_LIST_FROM_CHECK(124) {
        @Override
        public String getMessage() {
            return "Failed to get category list from intent including selected category for ex restore";
        }},

    CHECK_UNABLE_CATEGORY(125) {
        @Override
        public String getMessage() {
            return "Unvaild category list. Checked unable category.";
        }},

    REQUIRE_SELF_UPDATE(126) {
        @Override
        public String getMessage() {
            return "Use after self update.";
        }},


    NOT_MOUNTED_ALL_STORAGES(127) {
        @Override
        public String getMessage() {
            return "All storages are not mounted.";
        }},

    FAIL_TO_GET_FILENAME(128) {
        @Override
        public String getMessage() {
            return "Cannot get file name.";
        }},

    FAIL_TO_OPEN_FILE(129) {
        @Override
        public String getMessage() {
            return "Cannot open file.";
        }},

    /**
     * Sharing Error : Receiver Error (Memory Full / low battery / cancel / no sdcard)
     */
    MEMORY_FULL_ON_RECEIVER(10070) {
        // Receiver codes 10070 to 10073 and sender codes 10074 to 10077 list the same four
        // conditions in the same order (storage full, low battery, cancel, no sdcard). Adding 4 to
        // a receiver code gives the matching sender code: 10071 + 4 = 10075, the low battery pair.
        @Override
        public String getMessage() {
            return "Storage full on receiver";
        }},

    LOW_BATTERY_ON_RECEIVER(10071) {
        @Override
        public String getMessage() {
            return "Battery on receiver too low";
        }},

    USER_CANCEL_ON_RECEIVER(10072) {
        @Override
        public String getMessage() {
            return "Canceled on receiver";
        }},

    NO_SDCARD_ON_RECEIVER(10073) {
        @Override
        public String getMessage() {
            return "No sdcard on receiver";
        }},

    /**
     * Sharing Error : Sender Error (Memory Full / low battery / cancel / no sdcard)
     */
    MEMORY_FULL_ON_SENDER(10074) {
        @Override
        public String getMessage() {
            return "Storage full on sender";
        }},

    LOW_BATTERY_ON_SENDER(10075) {
        @Override
        public String getMessage() {
            return "Battery on sender too low";
        }},

    USER_CANCEL_ON_SENDER(10076) {
        @Override
        public String getMessage() {
            return "Canceled on sender";
        }},

    NO_SDCARD_ON_SENDER(10077) {
        @Override
        public String getMessage() {
            return "No sdcard on sender";
        }},

    /**
     * 10078 to 10080 add more sender-side outcomes, and 10081 adds a receiver-side restore
     * failure, continuing the numbering without a gap.
     */
    BACKUP_NO_DATA_ON_SENDER(10078) {
        @Override
        public String getMessage() {
            return "No sdcard on sender";
        }},

    BACKUP_PARTIALLY_FAILED_ON_SENDER(10079) {
        @Override
        public String getMessage() {
            return "No sdcard on sender";
        }},

    BACKUP_FAILED_ON_SENDER(10080) {
        @Override
        public String getMessage() {
            return "No sdcard on sender";
        }},

    RESTORE_FAILED_ON_RECIEVER(10081) {
        @Override
        public String getMessage() {
            return "Restore Fail on receiver";
        }},

     /**
      * Wifi transfer codes occupy 10090 through 10098, with 10082 to 10089 unused between them and
      * the sharing codes.
      */
     WIFI_NETWORK_EXCEPTION(10090) {
        @Override
        public String getMessage() {
            return "Network Exception";
        }},

    WIFI_ADD_NETWORK_FAILED(10091) {
        @Override
        public String getMessage() {
            return "Empty Prefered Network List";
        }},


    WIFI_SEND_DATA_FAILED(10092) {
        @Override
        public String getMessage() {
            return "Failed To Send Data ";
        }},


    WIFI_NOT_FOUND_FILE(10093) {
        @Override
        public String getMessage() {
            return "Not Found Sent File ";
        }},

    WIFI_ALREADY_CONNECTED_DEVICE(10094) {
        @Override
        public String getMessage() {
            return "Already Another Device Associated";
        }},

    WIFI_DISABLED(10095) {
        @Override
        public String getMessage() {
            return "Disabled LGBackup Wifi";
        }},

    WIFI_DISCONNECT_INTERNAL_REASSOCIATE(10096) {
        @Override
        public String getMessage() {
            return "Disconnected but internally being re-associated";
        }},

    WIFI_RECV_DATA_FAILED(10097) {
        @Override
        public String getMessage() {
            return "Failed To Receive Data ";
        }},

    WIFI_AP_DISABLED(10098) {
        @Override
        public String getMessage() {
            return "Disabled LGBackup Hotspot AP";
        }},

    /**
     * Warning : different account info on backup and recovery
     */
    DIFFERENT_ACCOUNT_PROBLEM (20001){
        // DIFFERENT_ACCOUNT_PROBLEM has the highest value, 20001, and its semicolon ends the
        // constant list, so a constant added after it needs the semicolon moved.
        @Override
        public String getMessage() {
            return "different restore account";
        }};

    /**
     * Final and set once per constant, this is the number callers store and compare. It is
     * independent of ordinal(), which changes if constants are reordered.
     */
    private final int value;
    /**
     * Runs once for each constant while the enum class initializes; enum constructors are private,
     * so no other code can create codes.
     */
    private BnRErrorCode(int value){
        this.value = value;
    }

    /**
     * get Error Code value
     */
    public int value(){
        // Returns the declared number, not the position: INVALID_BACKUP_NAME is the sixth
        // constant, so its ordinal() is 5, but value() gives 10.
        return value;
    }

    /**
     * get error message from error code value
     */
    public static String getMessage(int errorValue) {
        // Linear search over values(), which copies the constant array on each call, so the cost
        // grows with the number of codes. Example: 13 matches LBFILEMGR_ACCESS_DENIED and returns
        // "Password does not match", while 5 matches nothing.
        for (BnRErrorCode v : values())
            if (errorValue == v.value()){
                // Dispatches to the overriding getMessage() of the constant that matched.
                return v.getMessage();
            }
        // Reached for any unknown value, including negatives and the gaps between ranges.
        return "";
    }

    /**
     * get error message from error code enum
     */
    public abstract String getMessage();

}
