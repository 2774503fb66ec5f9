package com.custom.videogallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;

/**
 * Shared screen sizes, font and file helpers of the gallery screens.
 */
public class GalleryUtils {

	/**
	 * Not recorded yet when below 1; the adapters then fall back to 720x1280.
	 */
	public static int screenWidth, screenHeight, thumbWidth, thumbHeight;
	/**
	 * The labels' font; null keeps the default.
	 */
	public static Typeface typeface;

	public static int dpToPx(Context context, int dp) {
		// Rounded, not truncated: at density 1.5, 7 dp gives 11 px rather than 10.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static void showMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Hands the file to the media scanner, so the gallery adds it or, once deleted, drops it.
	 */
	public static void scanFile(Context context, File file, String mimeType) {
		// With no callback, the scan runs without reporting back.
		MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() },
				new String[] { mimeType }, null);
	}

	/**
	 * Opens the file in a viewer app through the same provider authority as the share actions.
	 */
	public static void openFile(Context context, File file, String mimeType) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The authority is the package name plus a fixed suffix, and it must match the one the
		// provider is declared with.
		intent.setDataAndType(FileProvider.getUriForFile(context,
				context.getPackageName() + ".my.package.name.provider", file), mimeType);
		// The read grant lets the viewer open the content URI, and NEW_TASK lets a non-activity
		// context start it.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
