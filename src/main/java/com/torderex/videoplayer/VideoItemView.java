/*
 * Renders one media file as a list row, with bookmark counts and its own thumbnail handling.
 * setVideo formats the file's size, date, playback status, duration and bitrate into the cached
 * child views. Then, when the thumbnail area is visible and the device supports video thumbnails,
 * it puts up a placeholder and lets the thumbnail manager load the real image; setThumbnailBitmap
 * later swaps in a finished bitmap. Because setVideo checks the thumbnail's visibility,
 * setShowThumbnail has to be called first for it to take effect.
 */
package com.torderex.videoplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torderex.videoplayer.cap.VideoThumbnails;
import com.torderex.videoplayer.util.FormatUtil;

public class VideoItemView extends FrameLayout {
    private final TextView vTitle;
    private final TextView vResume;
    private final TextView vSize;
    private final TextView vDuration;
    private final TextView vRate;
    private final ImageView vThumbnail;
    private final String dateFormat;
    private ThumbnailManager thumbnailManager;

    public VideoItemView(Context context) {
        this(context, null);
    }

    public VideoItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater linf = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        linf.inflate(R.layout.video_item, this, true);

        vTitle = (TextView)findViewById(R.id.title);
        vResume = (TextView)findViewById(R.id.resume);
        vSize = (TextView)findViewById(R.id.size);
        vDuration = (TextView)findViewById(R.id.duration);
        vRate = (TextView)findViewById(R.id.rate);
        vThumbnail = (ImageView)findViewById(R.id.thumbnail);

        char[] dateOrder = DateFormat.getDateFormatOrder(getContext());
        // Builds a slash-joined pattern from the locale's field order; for example, M, d, y
        // becomes "M/d/y".
        dateFormat = dateOrder[0] + "/" + dateOrder[1] + "/" + dateOrder[2];
    }

    public void setThumbnailManager(ThumbnailManager thumbnailManager) {
        this.thumbnailManager = thumbnailManager;
    }

    public void setShowThumbnail(boolean b) {
        vThumbnail.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    public void setThumbnailBitmap(Bitmap bitmap) {
        // Undoes the placeholder styling from setVideo: the tint is removed and the bitmap is
        // scaled down to fit rather than centered at full size.
        vThumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        vThumbnail.setColorFilter(null);
        vThumbnail.setImageBitmap(bitmap);
    }

    public void setVideo(Video video) {
        String size = FormatUtil.formatDataSize(video.fileSize);
        String date = DateFormat.format(dateFormat, video.lastModified).toString();

        StringBuilder resume = new StringBuilder();
        StringBuilder duration = new StringBuilder();
        StringBuilder rate = new StringBuilder();
        int resume_color_res;
        if (video.playable == Video.Playability.Yes) {
            if (null != video.lastPos && video.lastPos > 0) {
                resume.append("Resume: ").append(FormatUtil.formatTime(video.lastPos));
            } else {
                resume.append("Playable");
            }
            resume_color_res = R.color.video_item_resume;

            try {
                if (null != video.duration && video.duration > 0) {
                    duration.append(FormatUtil.formatTime(video.duration));
                    if (null != video.width && null != video.height) {
                        duration.append(", ").append(video.width).append("x").append(video.height);
                    }

                    // Computes kilobits per second from bytes and milliseconds. For example,
                    // 2,097,152 bytes over 120,000 ms gives 16,777,216 / 1024 = 16,384, then / 120
                    // = 136 kb/s. Durations below one second make the seconds divisor zero and
                    // throw, which the catch below handles by emptying rate.
                    rate.append(video.fileSize * 8 / 1024 / (video.duration / 1000));
                    rate.append("kb/s");
                }
            } catch (Exception wtf) {
                Log.e("???", "Got that strange error!", wtf);
                rate.setLength(0);
            }

            // Bookmark counts share the duration line, so a file with bookmarks but no known
            // duration still shows that line. A count of 1 reads "1 bookmark" and 3 reads "3
            // bookmarks".
            if (video.bookmarks != null) {
                final int num_bm = video.bookmarks.getNumBookmarks();
                if (num_bm > 0) {
                    duration.append(", ").append(num_bm).append(" bookmark");
                    if (num_bm > 1) {
                        duration.append("s");
                    }
                }
            }
        } else if (video.playable == Video.Playability.Unknown) {
            // Unknown playability is shown as a normal resume offer when a saved position exists,
            // and as a warning otherwise.
            if (null != video.lastPos && video.lastPos > 0) {
                resume.append("Resume: " + FormatUtil.formatTime(video.lastPos));
                resume_color_res = R.color.video_item_resume;
            } else {
                resume.append("Unknown; may cause problems");
                resume_color_res = R.color.video_item_resume_error;
            }
        } else if (video.playable == Video.Playability.UnknownWmv) {
            resume.append("Unknown; Some phones do poorly with WMV video");
            resume_color_res = R.color.video_item_resume_error;
        } else {
            resume.append("Unplayable");
            resume_color_res = R.color.video_item_resume_error;
        }

        vTitle.setText(video.file.getName());
        vSize.setText(size + ", " + date);
        vResume.setText(resume);
        vResume.setTextColor(getContext().getResources().getColor(resume_color_res));
        if (duration.length() > 0) {
            vDuration.setText(duration);
            vDuration.setVisibility(View.VISIBLE);
        } else {
            vDuration.setVisibility(View.GONE);
        }
        vRate.setText(rate);

        // Thumbnail work is skipped when the area is hidden or video thumbnails are unsupported,
        // leaving whatever image the view held before.
        if (vThumbnail.getVisibility() == View.VISIBLE && VideoThumbnails.supportsVideoThumbnails()) {
            switch (video.mediaType) {
                case Video:
                    vThumbnail.setScaleType(ImageView.ScaleType.CENTER);
                    vThumbnail.setColorFilter(getResources().getColor(R.color.video_item_thumbnail_tint), PorterDuff.Mode.SRC_ATOP);
                    vThumbnail.setImageResource(R.drawable.util_large);
                    // Without a manager the tinted placeholder stays; with one, the image is
                    // loaded asynchronously into this ImageView.
                    if (null != thumbnailManager) {
                        thumbnailManager.asyncUpdateThumbnail(video, vThumbnail);
                    }
                    break;
                case Audio:
                    vThumbnail.setScaleType(ImageView.ScaleType.CENTER);
                    vThumbnail.setColorFilter(null);
                    // Audio gets a fixed icon with the tint cleared, since an earlier setVideo
                    // call for a video may have left a tint on this view.
                    vThumbnail.setImageResource(R.drawable.icon_music);
                    break;
            }
        }
    }
}
