package com.torderex.videoplayer.sub;

import android.util.Log;

import com.torderex.videoplayer.sub.srt.SrtSubtitles;
import com.torderex.videoplayer.util.BOMStripperInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * This class will, given a video file, try and load (a supported format of) subtitles
 * file, if one exists with a name similar to the video.
 *
 * 'Similar' at the moment means equivalent save for the file extension.
 */
public class SubtitlesFactory {
	private static final String TAG = "vp." + SubtitlesFactory.class.getSimpleName();

	private final File videoFile;

	public SubtitlesFactory(File video_file) {
		videoFile = video_file;
	}

	/**
	 * Look for subtitles.
	 *
	 * @return null if no subtitles file is found, otherwise a new Subtitles instance.
	 */
	public Subtitles create() throws SubtitlesException {
		// Build a File for the subtitle file, if it exists -- s/\.\w+$/.srt/

		String path = videoFile.getAbsolutePath();

		// Chop off the extension, if there is one
		int last = path.lastIndexOf('.');
		// Only a dot in the file name, past its first character, is treated as an extension start,
		// so a name beginning with a dot, or a dot in a folder's name, keeps the whole name.
		if (last > path.lastIndexOf(File.separatorChar) + 1) {
			path = path.substring(0, last);
		}

		File srt = new File(path + ".srt");

		Subtitles subs = null;

		// Any SRT parse failure surfaces as SubtitlesException from here, while open and read I/O
		// errors are logged and give null.
		if (srt.exists() && srt.canRead()) {
			try {
				// Have an SRT file
				subs = new SrtSubtitles(new InputStreamReader(
					new BOMStripperInputStream(new FileInputStream(srt)), "UTF-8"));
			} catch (FileNotFoundException e) {
				// Hmm, failed after canRead()ing it -- what's going on?
				Log.e(TAG, "SRT file not found after exists() and canRead()", e);
			} catch (IOException e) {
				// Couldn't open the file
				Log.e(TAG, "SRT file couldn't be opened", e);
			}
		}

		// Null means either no .srt beside the video or one that could not be opened.
		return subs;
	}

}
