/*
 * Writes an .srt file beside a video path in a temporary folder and checks what SubtitlesFactory
 * reads from it. The checks cover cue lookup by millisecond time, a missing file giving null, and
 * malformed headers throwing SubtitlesException.
 */
package com.torderex.videoplayer.sub;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SubtitlesFactoryTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Subtitles load(String srt) throws IOException, SubtitlesException {
        Files.write(new File(tmp.getRoot(), "clip.srt").toPath(), srt.getBytes(StandardCharsets.UTF_8));
        // The video file itself is never written; only the .srt beside it is.
        return new SubtitlesFactory(new File(tmp.getRoot(), "clip.mp4")).create();
    }

    @Test
    public void srtBesideVideoAnswersTheCueShowingAtATime() throws Exception {
        // The two extra blank lines after the first cue and the overlapping second cue are both
        // part of what is accepted.
        String srt = "1\n00:00:01,000 --> 00:00:04,000\nHello\n<i>there</i>\n\n\n"
                + "2\n00:00:03,500 --> 00:00:05,000\nStacked\n\n3\n01:00:00,000 --> 01:00:01,250\nLate\n";
        // Each check runs with and without a leading UTF-8 byte order mark.
        for (String bom : new String[] { "", "\uFEFF" }) {
            Subtitles subs = load(bom + srt);
            assertEquals(3, subs.size());
            assertNull(subs.getSubAt(999));
            assertArrayEquals(new String[] { "Hello", "<i>there</i>" }, subs.getSubAt(1000).getText());
            assertEquals(2, subs.getSubAt(3500).getIndex());  // stacked: the latest start shows
            assertNull(subs.getSubAt(5000));  // the end is not shown
            // 01:00:00,000 is 3600000 ms, so 3601249 is 1 ms before the 3601250 end and cue 3
            // still shows.
            assertEquals(3, subs.getSubAt(3601249).getIndex());
        }
    }

    @Test
    public void missingOrUnreadableSrtLeavesSubtitlesOff() throws Exception {
        assertNull(new SubtitlesFactory(new File(tmp.getRoot(), "clip.mp4")).create());
        assertEquals(1, load("1\n00:00:01,000 --> 00:00:02,000\nA\n\n2\n").size());  // a cut-off header ends it
        for (String broken : new String[] { "one\n00:00:01,000 --> 00:00:02,000\nA\n",
                "1\n00:00:01 --> 00:00:02,000\nA\n", "1\n00:00:01,000-->00:00:02,000\nA\n" }) {
            try {
                load(broken);
                fail(broken);
            } catch (SubtitlesException expected) {
            }
        }
    }
}
