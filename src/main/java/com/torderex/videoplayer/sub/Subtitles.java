package com.torderex.videoplayer.sub;

/**
 * General container for subtitle data. Time values are in milliseconds.
 */
public interface Subtitles {
	interface Sub {
		int getIndex();
		long getStart();
		long getEnd();
		String[] getText();
	}

	/**
	 * Returns the subtitle showing at the given time, or null when none is.
	 */
	Sub getSubAt(long time);

	int size();
}
