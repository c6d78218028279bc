/*
 * Keeps numbered bookmark slots in a tab-separated text file, one line per slot, each line holding
 * a position and an optional label. The constructor loads a readable file and pads the list with
 * null slots. Callers then read or replace slots by index and call writeBookmarks to save. Null
 * slots are written as blank lines, so slot numbers survive a save and reload.
 */
package com.torderex.videoplayer;

import android.support.annotation.NonNull;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class Bookmarks {
	private final String DELIMITER = "\t";
	
	private final File source;
	private final ArrayList<Bookmark> bookmarks;
	
	public Bookmarks(File source, int size) throws IOException {
		this.source = source;
		bookmarks = new ArrayList<Bookmark>(size);
		// A missing or unreadable file leaves every slot empty. A file with more lines than size
		// is kept whole, so the list can end up longer than size.
		if (source.exists() && source.canRead()) {
			loadData();
		}
		// Pad with empty slots up to the requested size
		while (bookmarks.size() < size) {
			bookmarks.add(null);
		}
	}
	
	@NonNull
	public static File getBookmarksFile(File source) {
		// For example, movie.mp4 gives movie.mp4.bkm in the same directory.
		return new File(source.getParentFile(), source.getName() + ".bkm");
	}
	
	private void loadData() throws IOException {
		BufferedReader br = new BufferedReader(new FileReader(source));
		// The reader is closed even when a line cannot be read.
		try {
			String line = null;
			int i = 0;
			do {
				line = br.readLine();
				if (line != null) {
					// Runs of tabs count as one separator, so an empty line gives zero tokens and
					// becomes an empty slot. For example, "120\tIntro" gives Bookmark(i, 120,
					// "Intro"), and any tokens after the label are dropped.
					StringTokenizer st = new StringTokenizer(line, DELIMITER);
					int num_tokens = st.countTokens();
					if (num_tokens > 0) {
						String pos = st.nextToken();
						String label = (num_tokens > 1) ? st.nextToken() : "";
						try {
							Bookmark b = new Bookmark(i, Integer.parseInt(pos), label);
							bookmarks.add(b);
						} catch (NumberFormatException e) {
							bookmarks.add(null);
						}
					} else {
						bookmarks.add(null);
					}
				}
				// i counts every line read, blank or bad, so a bookmark's index is its zero-based
				// line number.
				i++;
			} while (line != null);
		} finally {
			br.close();
		}
	}
	
	public Bookmark getBookmark(int index) {
		return (index < 0 || index > bookmarks.size() - 1) ? null : bookmarks.get(index);
	}
	
	public void setBookmark(Bookmark bookmark) {
		// The bookmark's own index picks the slot; an index outside the list makes ArrayList.set
		// throw IndexOutOfBoundsException.
		bookmarks.set(bookmark.getIndex(), bookmark);
	}
	
	public int getNumBookmarks() {
		int num = 0;
		for (Bookmark bm : bookmarks) {
			if (bm != null) {
				num++;
			}
		}
		return num;
	}
	
	public void writeBookmarks() throws IOException {
		BufferedWriter bw = new BufferedWriter(new FileWriter(source));
		// The writer is closed even when writing fails.
		try {
			for (Bookmark b : bookmarks) {
				if (b != null) {
					bw.append(Integer.toString(b.getPos()));
					bw.append(DELIMITER);
					bw.append(b.getLabel());
				}
				bw.newLine();
			}
		} finally {
			bw.close();
		}
	}
	
	public class Bookmark {
		private final int index;
		private final int pos;
		private final String label;
		
		public Bookmark(int index, int pos, String label) {
			this.index = index;
			this.pos = pos;
			this.label = label;
		}
		
		public int getIndex() {
			return index;
		}
		
		public int getPos() {
			return pos;
		}
		
		public String getLabel() {
			return label;
		}
		
		@Override
		public String toString() {
			return "{index=" + index + ", pos=" + pos + " label=" + label + "}";
		}
	}
}
