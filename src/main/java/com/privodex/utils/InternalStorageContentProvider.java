package com.privodex.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets the camera write the profile photo into the app's own files when there is no external
 * storage: CONTENT_URI opens files/temp_photo.jpg, the file the account screen then crops. Only
 * openFile is served; the table methods have nothing to offer.
 */
public class InternalStorageContentProvider extends ContentProvider {

	public static final String AUTHORITY = "com.privodex.utils.internalstorage";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/");
	private static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = new File(getContext().getFilesDir(), TEMP_PHOTO_FILE_NAME);
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
