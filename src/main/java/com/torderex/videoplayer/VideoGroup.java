/*
 * Bundles a titled list of videos with a display string of their combined size.
 */
package com.torderex.videoplayer;

import com.torderex.videoplayer.util.FormatUtil;

import java.util.List;

public class VideoGroup {
    public final String title;
    public final String location;
    public final List<Video> videos;
    public final String totalSize;

    public VideoGroup(String title, String location, List<Video> videos) {
        this.title = title;
        this.location = location;
        this.videos = videos;

        // The sum is taken once here, so videos later added to or removed from the list do not
        // change totalSize.
        long total_size = 0;
        for (Video video : videos) {
            total_size += video.fileSize;
        }
        totalSize = FormatUtil.formatDataSize(total_size);
    }
}
