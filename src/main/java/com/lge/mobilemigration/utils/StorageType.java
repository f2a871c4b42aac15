/*
 * Lists volume kinds with numeric values: eight USB slots from 0 to 7, then SD card, internal
 * storage and an undefined marker.
 */
package com.lge.mobilemigration.utils;

public enum StorageType {
    USB_STORAGE_0(0),
    USB_STORAGE_1(1),
    USB_STORAGE_2(2),
    USB_STORAGE_3(3),
    USB_STORAGE_4(4),
    USB_STORAGE_5(5),
    USB_STORAGE_6(6),
    USB_STORAGE_7(7),
    SD_CARD(8),
    INTERNAL_STORAGE(9),
    UNDEFINED(11);

    private final int mValue;

    private StorageType(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }

    /**
     * Linear search over all constants; a key with no match, such as 10 or -1, returns UNDEFINED.
     */
    public static StorageType getType(int key) {
        StorageType returnType = UNDEFINED;
        for (StorageType it : StorageType.values()) {
            if (it.value() == key) {
                returnType = it;
                break;
            }

        }
        return returnType;
    }
}
