/*
 * STAND-IN, not the app's code: a Robolectric shadow that plays the part of the system's content
 * resolver for a DocumentsProvider. Robolectric hands ContentResolver.query(uri, projection,
 * selection, selectionArgs, sortOrder) to the provider in that form, which DocumentsProvider
 * refuses; the system hands it over as query arguments, and so does this shadow.
 */
package su.selralia.forestplaces.stubs;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(DocumentsProvider.class)
public class ShadowDocumentsProvider {
    @RealObject
    private DocumentsProvider realProvider;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return realProvider.query(uri, projection,
                ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }
}
