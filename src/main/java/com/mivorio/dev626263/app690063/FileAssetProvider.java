/*
 * A read-only content provider that serves the app's bundled assets, using the URI path without
 * its leading slash as the asset name. onCreate keeps the AssetManager that the open and query
 * methods use. Opening returns an asset descriptor, and query returns one row with name, size and
 * a fixed JPEG MIME type. Insert, update and delete do nothing.
 */
package com.mivorio.dev626263.app690063;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {
    /**
     * Builds the FileNotFoundException message from the application instance's string resource,
     * with the URI filled in.
     */
    private static String unableToOpenMessage(Uri uri) {
        Context c = MivorioApplication.getInstance();
        return c.getString(R.string.unable_to_open_file, uri);
    }

    /**
     * Set in onCreate, which the platform runs before any other provider call.
     */
    private AssetManager assetManager;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // There is nothing to delete here
        return 0;
    }

    /**
     * Every URI reports image/jpeg, whatever the asset holds.
     */
    @Override
    public String getType(Uri uri) {
        // Ignore the real type
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // There is nothing to insert here
        return null;
    }

    @Override
    public boolean onCreate() {
        Context c = getContext();
        assetManager = c.getAssets();
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Return an AssetFileDescriptor to this file
        // Strip off leading /
        String imagePath = uri.getPath().substring(1);
        if (imagePath == null) {
            throw new FileNotFoundException(unableToOpenMessage(uri));
        } else {
            try {
                return assetManager.openFd(imagePath);
            } catch (IOException e) {
                throw new FileNotFoundException(unableToOpenMessage(uri));
            }
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        // Reads go through openAssetFile, which is overridden and does not call this.
        return null;
    }

    /**
     * mimeType and opts are ignored; this opens the asset the same way as openAssetFile.
     */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeType, Bundle opts) throws FileNotFoundException {
        // Strip off leading /
        String imagePath = uri.getPath().substring(1);
        if (imagePath == null) {
            throw new FileNotFoundException(unableToOpenMessage(uri));
        } else {
            try {
                return assetManager.openFd(imagePath);
            } catch (IOException e) {
                throw new FileNotFoundException(unableToOpenMessage(uri));
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Figure out how big the file is
        String imagePath = uri.getPath().substring(1);
        // 0 means unknown: the size stays 0 when the asset cannot be opened, and the descriptor is
        // closed once its length is read.
        long size = 0;
        if (imagePath != null) {
            try {
                AssetFileDescriptor fd = assetManager.openFd(imagePath);
                if (fd != null) {
                    size = fd.getLength();
                    fd.close();
                }
            } catch (IOException e) {
                // Keep the size found so far; 0 means "unknown"
            }
        }
        String[] columns;
        // The SIZE column is left out when the size is unknown, so callers see no size instead of
        // 0.
        if (size == 0) {
            columns = new String[]{OpenableColumns.DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATA};
        } else {
            columns = new String[]{OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATA};
        }
        MatrixCursor matrixCursor = new MatrixCursor(columns);
        if (size == 0) {
            // The DATA column holds the last path segment, not a file system path.
            Object[] values = new Object[]{uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment()};
            matrixCursor.addRow(values);
        } else {
            Object[] values = new Object[]{uri.getLastPathSegment(), size, "image/jpeg", uri.getLastPathSegment()};
            matrixCursor.addRow(values);
        }
        return matrixCursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Nothing to update here
        return 0;
    }
}
