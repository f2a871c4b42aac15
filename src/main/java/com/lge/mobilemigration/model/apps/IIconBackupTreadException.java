/*
 * Callback through which icon backup reports an error code.
 */
package com.lge.mobilemigration.model.apps;

import com.lge.mobilemigration.utils.ErrorCode;

public abstract interface IIconBackupTreadException {
    void setExceptionCode(ErrorCode result);
}
