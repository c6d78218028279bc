package com.torderex.videoplayer;

import android.provider.MediaStore;

import device.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's part under Robolectric, registered by the start and the tests: the media store
 * stand-in over one folder, and the decoder (ShadowMediaPlayer) knowing each file's duration.
 */
public class Device {
    public static MediaStoreProvider install(final File folder) {
        MediaStoreProvider provider =
                Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        provider.setFolder(folder);
        ShadowMediaPlayer.setMediaInfoProvider(source -> find(folder, source));
        return provider;
    }

    private static ShadowMediaPlayer.MediaInfo find(File folder, DataSource source) {
        List<File> files = new ArrayList<>();
        MediaStoreProvider.walk(folder, files);
        for (File f : files) {
            if (DataSource.toDataSource(f.getPath()).equals(source)) {
                return new ShadowMediaPlayer.MediaInfo((int) MediaStoreProvider.durationOf(f), 0);
            }
        }
        return null;
    }

    /** Writes a minimal MP4 file (ftyp, and moov holding an mvhd) of the given duration. */
    public static File mp4(File f, int durationMs) throws IOException {
        f.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            out.writeInt(20);
            out.writeBytes("ftypisom");
            out.writeInt(0x200);
            out.writeBytes("isom");
            out.writeInt(116);
            out.writeBytes("moov");
            out.writeInt(108);
            out.writeBytes("mvhd");
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(1000);
            out.writeInt(durationMs);
            out.write(new byte[80]);
        }
        return f;
    }
}
