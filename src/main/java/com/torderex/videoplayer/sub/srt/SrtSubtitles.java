package com.torderex.videoplayer.sub.srt;

import com.torderex.videoplayer.sub.Subtitles;
import com.torderex.videoplayer.sub.SubtitlesException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Parses an entire SRT source eagerly in the constructor; lookups afterwards touch only the
 * in-memory map.
 */
public class SrtSubtitles implements Subtitles {
	private final BufferedReader reader;
	private final TreeMap<Long, Subtitles.Sub> subs;

	public SrtSubtitles(Reader reader) throws SubtitlesException {
		this.reader = new BufferedReader(reader);
		subs = new TreeMap<Long, Subtitles.Sub>();

		// Read in subtitle objects into the treemap
		try {
			initSubs();
		} finally {
			// Try and close source stream, also when an entry cannot be parsed
			try {
				// Closes the reader passed in by the caller, not only the BufferedReader wrapper.
				reader.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}
	
	private void initSubs() throws SubtitlesException {
		Sub sub;

		// Read in the entries one by one, reference by time
		while ((sub = readNextSub()) != null) {
			// Keyed by start time, so an entry with the same start as an earlier one replaces it.
			subs.put(sub.getStart(), sub);
		}
	}

	/**
	 * Read the next SRT entry off the reader.
	 *
	 * @return the next SRT subtitle, or null if there were no more
	 */
	private Sub readNextSub() throws SubtitlesException {
		try {
			SrtSub sub = new SrtSub();

			// Read header line -- keep reading blank lines until we hit something but EOF/error
			String line;
			// Skips any number of blank lines between entries; reaching EOF here is the normal end
			// of the file.
			do {
				line = reader.readLine();
			} while (line != null && line.trim().length() == 0);

			if (line == null) {
				// Hit EOF -- no more subtitle entries
				sub = null;
			} else {
				// Read index
				sub.index = Integer.parseInt(line);

				// Read times
				line = reader.readLine();
				// A header with no time line after it ends parsing quietly instead of failing.
				if (line == null) {
					// Shouldn't be hitting EOF here -- source file seems wrong
					// TODO or does it? Is this where we detect if the file is malformed?
					sub = null;
				} else {
					parseTimes(sub, line);

					// Read text
					ArrayList<String> text = new ArrayList<String>();
					// Text runs until an empty line or EOF; a whitespace-only line still counts as
					// text.
					while ((line = reader.readLine()) != null && line.length() > 0) {
						text.add(line);
					}
					sub.text = new String[text.size()];
					text.toArray(sub.text);
				}
			}
			return sub;

		} catch (Exception e) {
			// Bad index numbers, malformed times and read errors all become SubtitlesException,
			// aborting the whole load.
			throw new SubtitlesException(e);
		}
	}

	/**
	 * Expects "start --> end": start is up to the first space, end is everything after the second
	 * space, so the middle token is not checked.
	 */
	private void parseTimes(SrtSub sub, String line) throws Exception {
		int space1 = line.indexOf(' ');
		if (space1 == -1) {
			throw new Exception();
		}
		String start_text = line.substring(0, space1);
		TimeSpec start = TimeSpec.parse(start_text);

		int space2 = line.indexOf(' ', space1+1);
		if (space2 == -1) {
			throw new Exception();
		}
		String end_text = line.substring(space2+1);
		TimeSpec end = TimeSpec.parse(end_text);

		sub.start = start.getTime();
		sub.end = end.getTime();
	}

	@Override
	public Sub getSubAt(long time) {
		// Given that subtitles can be (and in fact often are) stacked,
		// the sanest way to simply return one of the stacked subtitles
		// is to return the latest one.

		Sub ret = null;
		// Get the map of all subs that start before us
		SortedMap<Long, Subtitles.Sub> ordered = subs.headMap(time+1);
		// headMap(time+1) holds all entries starting at or before time; only the latest start is
		// considered, so an earlier, longer entry still on screen is not returned.
		if (ordered.size() > 0) {
			// Ok, we have a latest one
			Long time_after_last = ordered.lastKey();
			Sub possible = ordered.get(time_after_last);

			// End is exclusive: a sub from 1000 to 2000 shows at 1999 but not at 2000.
			if (possible.getStart() <= time && possible.getEnd() > time) {
				ret = possible;
			}
		}

		return ret;
	}

	@Override
	public int size() {
		return subs.size();
	}

	private static class SrtSub implements Sub {
		private int index;
		private long start;
		private long end;
		private String[] text;

		@Override
		public int getIndex() {
			return index;
		}

		@Override
		public long getStart() {
			return start;
		}

		@Override
		public long getEnd() {
			return end;
		}

		@Override
		public String[] getText() {
			return text;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("{");
			sb.append("index=" + index + " start=" + start + " end=" + end + " text=" + text);
			sb.append("}");
			return sb.toString();
		}
	}
}
