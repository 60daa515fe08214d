package com.peltavia.doctor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.Robolectric;

/**
 * The system's media provider as far as the framework needs it here: for an app that targets an
 * old SDK, starting the camera with a file:// output makes Android scan the file into a content://
 * Uri first. Robolectric has no media provider, so tests that take a photo register this one. Its
 * gallery holds no picture: a query finds no row.
 */
public class MediaScannerProvider extends ContentProvider {
	/** The file the camera was told to write, as the last scan saw it. */
	public static String lastScanned;
	private int next;

	public static void install() {
		Robolectric.setupContentProvider(MediaScannerProvider.class, "media");
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		lastScanned = arg;
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + (++next)));
		return out;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return new MatrixCursor(new String[] { "_id" });
	}

	@Override
	public String getType(Uri uri) {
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
