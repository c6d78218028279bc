package com.torderex.videoplayer;

import android.media.MediaPlayer;
import android.provider.MediaStore;

import device.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's part under Robolectric, registered by the start and the tests: the media store
 * stand-in over one folder, and the decoder (ShadowMediaPlayer, with Decoder in
 * robolectric.properties) knowing each file's duration and frame size.
 */
public class Device {
    /**
     * Written when a file's media info is looked up, read by Decoder, keyed by the data source.
     */
    private static final Map<DataSource, int[]> frames = new HashMap<>();

    public static MediaStoreProvider install(final File folder) {
        MediaStoreProvider provider =
                Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        provider.setFolder(folder);
        // Each data source the player opens is looked up in the folder at that moment, so files
        // added later are found.
        ShadowMediaPlayer.setMediaInfoProvider(source -> find(folder, source));
        return provider;
    }

    private static ShadowMediaPlayer.MediaInfo find(File folder, DataSource source) {
        List<File> files = new ArrayList<>();
        MediaStoreProvider.walk(folder, files);
        for (File f : files) {
            if (DataSource.toDataSource(f.getPath()).equals(source)) {
                // The frame size is recorded here, before the player asks for it through Decoder.
                frames.put(source, frameOf(f));
                // Duration in milliseconds, narrowed to int, with a preparation delay of 0.
                return new ShadowMediaPlayer.MediaInfo((int) MediaStoreProvider.durationOf(f), 0);
            }
        }
        // Only files under the folder are known.
        return null;
    }

    /** The frame size of the file's first video track (tkhd width and height); 0 x 0 without one. */
    private static int[] frameOf(File f) {
        int[] frame = MediaStoreProvider.readBoxes(f, (box, in) -> {
            if (!box.equals("tkhd")) {
                return null;
            }
            int version = in.read();
            // Skips the flags (3 bytes), the times, track id and duration (20 bytes in version 0,
            // 32 in version 1), and 52 more bytes to reach width and height.
            in.skipBytes(3 + (version == 1 ? 32 : 20) + 52);
            // Width and height are 16.16 fixed point, so the upper half holds the whole pixels.
            int[] size = { in.readInt() >>> 16, in.readInt() >>> 16 };
            // A zero side counts as no frame size.
            return size[0] > 0 && size[1] > 0 ? size : null;
        });
        return frame == null ? new int[2] : frame;
    }

    /** The decoder reports the frame size of the file it was given. */
    @Implements(MediaPlayer.class)
    public static class Decoder extends ShadowMediaPlayer {
        @Implementation
        protected int getVideoWidth() {
            return frame()[0];
        }

        @Implementation
        protected int getVideoHeight() {
            return frame()[1];
        }

        private int[] frame() {
            // A source not looked up yet reports 0 x 0, which VideoView's onMeasure treats as an
            // unknown size.
            return frames.getOrDefault(getDataSource(), new int[2]);
        }
    }

    /** Writes a minimal MP4 file of the given duration, of no frame size. */
    public static File mp4(File f, int durationMs) throws IOException {
        return mp4(f, durationMs, 0, 0);
    }

    /** Writes a minimal MP4 file: ftyp, and moov holding an mvhd and a trak whose tkhd gives the frame size. */
    public static File mp4(File f, int durationMs, int width, int height) throws IOException {
        f.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            // Each box size counts its own 8-byte header. ftyp is 8 plus brand, version and one
            // compatible brand, 4 bytes each: 20.
            out.writeInt(20);
            out.writeBytes("ftypisom");
            out.writeInt(0x200);
            out.writeBytes("isom");
            // moov = 8 + mvhd 108 + trak 100 = 216.
            out.writeInt(216);
            out.writeBytes("moov");
            // mvhd = 8 + version and flags, two times, timescale and duration (5 x 4) + 80 = 108.
            out.writeInt(108);
            out.writeBytes("mvhd");
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            // A timescale of 1000 makes the duration count milliseconds.
            out.writeInt(1000);
            out.writeInt(durationMs);
            out.write(new byte[80]);
            // trak = 8 + tkhd 92 = 100.
            out.writeInt(100);
            out.writeBytes("trak");
            // tkhd = 8 + 4 + 20 + 52 + width and height (8) = 92. It is version 0, the layout
            // frameOf skips.
            out.writeInt(92);
            out.writeBytes("tkhd");
            out.write(new byte[4 + 20 + 52]);
            // Shifted into 16.16 fixed point, which frameOf undoes with >>> 16.
            out.writeInt(width << 16);
            out.writeInt(height << 16);
        }
        return f;
    }
}
