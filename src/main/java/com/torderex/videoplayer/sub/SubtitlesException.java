/*
 * Checked exception whose constructors pass an optional message and cause straight to Exception,
 * so subtitle parsing can rethrow any lower-level failure as this one type.
 */
package com.torderex.videoplayer.sub;

public class SubtitlesException extends Exception {
	private static final long serialVersionUID = 1L;

	public SubtitlesException() {
		super();
	}

	public SubtitlesException(String detailMessage) {
		super(detailMessage);
	}

	public SubtitlesException(Throwable throwable) {
		super(throwable);
	}

	public SubtitlesException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
