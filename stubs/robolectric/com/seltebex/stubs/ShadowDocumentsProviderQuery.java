// Stand-in for a gap of Robolectric: its ContentResolver calls a provider's five-argument query,
// which DocumentsProvider refuses. This hands it on to the Bundle form, as the system does.
package com.seltebex.stubs;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(DocumentsProvider.class)
public class ShadowDocumentsProviderQuery {
    @RealObject private DocumentsProvider provider;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return provider.query(uri, projection,
            ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }
}
