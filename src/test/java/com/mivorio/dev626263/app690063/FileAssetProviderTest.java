/*
 * Checks the content provider that serves files bundled with the app, going through the
 * application's content resolver. One test reads an existing photo's descriptor, type and openable
 * columns. The other shows that a missing path fails to open and answers a query without a size
 * column.
 */
package com.mivorio.dev626263.app690063;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class FileAssetProviderTest {
    /**
     * Provider address; the path after it is the asset path.
     */
    private static final String BASE = "content://com.mivorio.dev626263.app690063.provider.FileAssetProvider/";

    /**
     * Registers the provider under its authority before each use, so the resolver sends the base
     * address to it.
     */
    private ContentResolver resolver() {
        Robolectric.setupContentProvider(FileAssetProvider.class, "com.mivorio.dev626263.app690063.provider.FileAssetProvider");
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void servesABundledAssetAndAnswersItsQuery() throws Exception {
        ContentResolver resolver = resolver();
        Uri uri = Uri.parse(BASE + "Gallery214773/gallery_2/photo_1.jpg");
        AssetFileDescriptor fd = resolver.openAssetFileDescriptor(uri, "r");
        assertTrue(fd.getLength() > 0);
        fd.close();
        assertEquals("image/jpeg", resolver.getType(uri));
        Cursor c = resolver.query(uri, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("photo_1.jpg", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        assertTrue(c.getLong(c.getColumnIndex(OpenableColumns.SIZE)) > 0);
    }

    @Test
    public void aMissingAssetGivesItsErrorAndNoSize() throws Exception {
        ContentResolver resolver = resolver();
        Uri uri = Uri.parse(BASE + "Gallery214773/none.jpg");
        try {
            resolver.openAssetFileDescriptor(uri, "r");
            fail();
        } catch (FileNotFoundException e) {
            // The message names the full content address that was asked for.
            assertEquals("Unable to open file " + uri, e.getMessage());
        }
        Cursor c = resolver.query(uri, null, null, null, null);
        // The query still returns a cursor, but one with no SIZE column, so getColumnIndex gives
        // -1.
        assertEquals(-1, c.getColumnIndex(OpenableColumns.SIZE));
    }
}
