/*
 * Supplies the per-table provider query parts: uri, projection, selection, sort order.
 */
package com.lge.mobilemigration.model.pims.db;

import android.net.Uri;

public interface IPimDB {

    Uri getUri(String table);

    String[] getProjection(String table);

    String getSelection(String table);

    String getSortOrder(String table);
}
