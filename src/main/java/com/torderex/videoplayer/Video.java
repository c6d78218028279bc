/*
 * Holds the metadata of one media file found on the device, plus the ways to order such entries.
 * Natural ordering compares titles with a locale-aware collator, and three nested comparators sort
 * by size, by modification time or by that same title order.
 */
package com.torderex.videoplayer;

import android.net.Uri;
import android.support.annotation.NonNull;

import java.io.File;
import java.text.Collator;
import java.util.Comparator;

public class Video implements Comparable<Video> {
    private static final Collator COLLATOR = Collator.getInstance();
    
    static {
        // With decomposition off, the collator skips Unicode normalization before comparing, so
        // accented text written in different Unicode forms may not compare as equal.
        COLLATOR.setDecomposition(Collator.NO_DECOMPOSITION);
    }

    public static enum Playability {
        No,
        Yes,
        Unknown,
        UnknownWmv
    }

    public static enum MediaType {
        Video,
        Audio
    }

    public File file;
    public String title;
    public long id;
    public Uri uri;
    public long fileSize;
    public long lastModified;
    /**
     * Entries start out as unplayable until something sets another value.
     */
    public Playability playable = Playability.No;
    public MediaType mediaType;
    public Integer lastPos;
    public Long duration;
    public Integer width;
    public Integer height;
    public String mimeType;
    public Bookmarks bookmarks;

    @Override
    public int compareTo(@NonNull Video v) {
        return COLLATOR.compare(title, v.title);
    }

    @Override
    public String toString() {
        return file.getName() + " " + id;
    }

    public static class CompareBySize implements Comparator<Video> {
        @Override
        public int compare(Video o1, Video o2) {
            if (o1.fileSize > o2.fileSize) { return 1; }
            if (o2.fileSize > o1.fileSize) { return -1; }
            return 0;
        }
    }

    public static class CompareByDate implements Comparator<Video> {
        @Override
        public int compare(Video o1, Video o2) {
            // This is reversed relative to CompareBySize: a larger lastModified sorts first, so
            // the newest file leads.
            if (o1.lastModified > o2.lastModified) { return -1; }
            if (o2.lastModified > o1.lastModified) { return 1; }
            return 0;
        }
    }

    public static class CompareByTitle implements Comparator<Video> {
        @Override
        public int compare(Video v1, Video v2) {
            return v1.compareTo(v2);
        }
    }
}
