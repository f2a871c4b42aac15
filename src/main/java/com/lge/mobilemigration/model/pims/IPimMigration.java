/*
 * Declares the one backup step that every PIM migration item implements, reporting the outcome as
 * an ErrorCode.
 */
package com.lge.mobilemigration.model.pims;

import com.lge.mobilemigration.utils.ErrorCode;

public interface IPimMigration{
	public ErrorCode backup();
}
