package com.lge.mobilemigration.utils;

import android.os.Build;

public class DeviceInfoUtils {

	/**
	 * Method for checking whether Multiple Transfer feature is supported.
	 *
	 * @return true if multiple transfer feature is supported
	 */
	public static boolean supportMultiTransfer() {
		// Samsung devices need API 19 (KitKat) or later; LGE devices qualify at any API level.
		return (("samsung".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		|| ("LGE".equalsIgnoreCase(Build.MANUFACTURER)));
	}

	/**
	 * Method for initializing BNRMediator.
	 */
	public static void initializeMediator() {
		// Resets all multi-transfer state on the shared BNRMediator, clearing both lists and
		// setting storage mode 0.
		BNRMediator.getInstance().setMultiTransfer(false);
		BNRMediator.getInstance().setMultiTransferOnReceiver(false);
		BNRMediator.getInstance().setMultiTransferAppList(null);
		BNRMediator.getInstance().setMediaBackupIDList(null);
		BNRMediator.getInstance().setRestoreChangeStorageMode(0);
	}
}
