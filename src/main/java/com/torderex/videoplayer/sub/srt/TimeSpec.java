/*
 * Turns an SRT time stamp of the form hours:minutes:seconds,milliseconds into a millisecond count
 * held in an immutable object. The parse method is the only way to build one, and it reports
 * misplaced separators or non-integer fields as the nested ParseException.
 */
package com.torderex.videoplayer.sub.srt;

/**
 * Represents a time specification string from an SRT file.
 * eg. "00:02:20,000" means "two minutes and twenty seconds in"
 *
 * Also this class is immutable.
 */
public class TimeSpec {
	private final long time;

	private TimeSpec(long time) {
		this.time = time;
	}

	public long getTime() {
		return time;
	}

	public static TimeSpec parse(String src) throws ParseException {
		int colon1 = src.indexOf(':');
		if (colon1 == -1) {
			throw new ParseException("Missing first colon");
		}
		int colon2 = src.indexOf(':', colon1 + 1);
		if (colon2 == -1) {
			throw new ParseException("Missing second colon");
		}
		int comma = src.indexOf(',', colon2 + 1);
		if (comma == -1) {
			throw new ParseException("Missing comma");
		}
		try {
			int hour = Integer.parseInt(src.substring(0, colon1));
			int min = Integer.parseInt(src.substring(colon1+1, colon2));
			int sec = Integer.parseInt(src.substring(colon2+1, comma));
			// Everything after the comma is read as a plain integer, so ",5" means 5 ms, not 500.
			int msec = Integer.parseInt(src.substring(comma+1));

			// For "00:02:20,000" the fields are 0, 2, 20 and 0, giving 2*60000 + 20*1000 = 140000
			// ms.
			int time = 0;
			time += hour * 60 * 60 * 1000;
			time += min * 60 * 1000;
			time += sec * 1000;
			time += msec;

			return new TimeSpec(time);

		} catch (NumberFormatException e) {
			throw new ParseException("Something wasn't an integer", e);
		}
	}

	public static class ParseException extends Exception {
		private static final long serialVersionUID = 1L;

		public ParseException() {
			super();
		}

		public ParseException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public ParseException(String detailMessage) {
			super(detailMessage);
		}

		public ParseException(Throwable throwable) {
			super(throwable);
		}
	}
}
