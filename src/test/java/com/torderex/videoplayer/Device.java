package com.torderex.videoplayer;

import android.app.Application;
import android.content.ComponentName;
import android.provider.MediaStore;

import com.torderex.videoplayer.service.PlayService;

import device.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The device's part under Robolectric, registered by the start and the tests: the media store
 * stand-in over one folder, the decoder (ShadowMediaPlayer) knowing each file's duration, and
 * the binding to the app's PlayService.
 */
public class Device {
    public static MediaStoreProvider install(final File folder) {
        MediaStoreProvider provider =
                Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        provider.setFolder(folder);
        ShadowMediaPlayer.setMediaInfoProvider(source -> find(folder, source));
        // Binding PlayService reaches the app's own service in this process; one not started plays nothing.
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayService.class),
                Robolectric.buildService(PlayService.class).get().onBind(null));
        return provider;
    }

    private static ShadowMediaPlayer.MediaInfo find(File dir, DataSource source) {
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            ShadowMediaPlayer.MediaInfo info = f.isDirectory() ? find(f, source)
                    : DataSource.toDataSource(f.getPath()).equals(source)
                    ? new ShadowMediaPlayer.MediaInfo((int) MediaStoreProvider.durationOf(f), 0) : null;
            if (info != null) {
                return info;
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
