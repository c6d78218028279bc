/*
 * Detects MediaStore.Video.Thumbnails getThumbnail and cancelThumbnailRequest by reflection and
 * calls them through static wrappers. supportsVideoThumbnails runs the lookup once and caches the
 * answer. The wrappers rely on the Method fields it fills, so it must be called, and return true,
 * before them.
 */
package com.torderex.videoplayer.cap;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Log;

import java.lang.reflect.Method;

public class VideoThumbnails {

	private static final String TAG = "vp." + VideoThumbnails.class.getSimpleName();
	
	private static Method getVideoThumbnailMethod;
	private static Method cancelVideoThumbnailMethod;
	private static Boolean supportsVideoThumbnails;
	
	public static synchronized boolean supportsVideoThumbnails()
	{
		// The answer is cached after the first call; setting it to false before scanning means a
		// scan that finds nothing is not repeated.
		if (supportsVideoThumbnails != null) return supportsVideoThumbnails;
		else {
			supportsVideoThumbnails = false;
		}
		
		Class<?>[] video_classes = MediaStore.Video.class.getDeclaredClasses();
		if (video_classes != null) {
			for (Class<?> c: video_classes) {
				if (c.getSimpleName().equals("Thumbnails")) {
					try {
						// Both methods are looked up together; if either is
						// missing, thumbnails are treated as unsupported.
						getVideoThumbnailMethod = c.getMethod(
								"getThumbnail", ContentResolver.class,
								Long.TYPE, Integer.TYPE, BitmapFactory.Options.class);
						cancelVideoThumbnailMethod = c.getMethod(
								"cancelThumbnailRequest", ContentResolver.class,
								Long.TYPE);
						
						supportsVideoThumbnails = true;
					}
					catch (Exception ignore) {
					}
				}
			}
		}
		
		return supportsVideoThumbnails;
	}
	
	public static Bitmap getVideoThumbnail(ContentResolver cr,
			long origId, int kind, BitmapFactory.Options options) {
		Bitmap bmap = null;
		try {
			// The method is static, so the receiver is null; origId and kind are autoboxed. Any
			// failure, including a lookup that never succeeded, is logged and yields null.
			bmap = (Bitmap) getVideoThumbnailMethod.invoke(
					null, cr, origId, kind, options);
		}
		catch (Exception e) {
			Log.d(TAG, "Can't invoke getThumbnail via reflection", e);
		}
		return bmap;
	}
	
	public static Bitmap cancelVideoThumbnailRequest(ContentResolver cr, long origId) {
		Bitmap bmap = null;
		try {
			// Failures are logged at debug level and otherwise ignored.
			cancelVideoThumbnailMethod.invoke(
					null, cr, origId);
		}
		catch (Exception e) {
			Log.d(TAG, "Can't invoke cancelThumbnailRequest via reflection", e);
		}
		return bmap;
	}
}
