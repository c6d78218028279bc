package com.torderex.videoplayer.util;

/**
 * Helpful formatting methods
 */
public class FormatUtil {

	/**
	* Return the number as a byte/kb/mb/gb size string.
	*/
	public static String formatDataSize(long size_bytes) {
		String size;
		// Binary units with one decimal: 1536 gives "1.5KB", 1023 gives "1023B".
		if (size_bytes >= 1024) {
			double size_kbytes = size_bytes / 1024.0;
			if (size_kbytes >= 1024) {
				double size_mbytes = size_kbytes / 1024;
				if (size_mbytes >= 1024) {
					double size_gbytes = size_mbytes / 1024;
					size = String.format("%.1fGB", size_gbytes);
				} else {
					size = String.format("%.1fMB", size_mbytes);
				}
			} else {
				size = String.format("%.1fKB", size_kbytes);
			}
		} else {
			size = Long.toString(size_bytes) + "B";
		}
		return size;
	}

	/**
	 * Format a time (in milliseconds since the start of a video) as a string of the
	 * form "H:MM:SS", leaving out the hours when there are none.
	 */
	public static final String formatTime(long time_millis) {
		// Truncates to whole seconds: 3725999 ms gives "1:02:05"; under an hour, 65000 gives
		// "01:05".
		long time_secs = time_millis / 1000;

		int seconds = (int)(time_secs % 60);
		int minutes = (int)((time_secs % (60*60)) / 60);
		int hours = (int)(time_secs / (60*60));

		StringBuilder sb = new StringBuilder();

		if (hours > 0) {
			sb.append(hours);
			sb.append(':');
		}

		if (minutes < 10) {
			sb.append('0');	
		}
		sb.append(minutes);

		sb.append(':');

		if (seconds < 10) {
			sb.append('0');	
		}
		sb.append(seconds);

		return sb.toString();
	}
}
