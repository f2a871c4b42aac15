/*
 * Names six storage locations as fixed enum constants.
 */
package com.lge.bnr.utils.storage;

public enum StorageLocation {
    SD_CARD,

    INTERNAL_STORAGE,
    PC,

    Cloud,
    NAS,
    USB_STORAGE,
}
