/*
 * A named ArrayList type for StorageVolumeVO items, adding no behavior.
 */
package com.lge.mobilemigration.utils;

import java.util.ArrayList;

/**
 * StorageVolume List Class <br>
 */

public class VolumeVoList extends ArrayList<StorageVolumeVO> {

	private static final long serialVersionUID = 3467543599187250209L;

}
