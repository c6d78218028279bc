/*
 * Feeds an adapter view from a caller-owned list of Video objects. The count and the items come
 * straight from that list, and each getView call fills a new or recycled VideoItemView with the
 * shared ThumbnailManager, the current thumbnail switch and that row's video.
 */
package com.torderex.videoplayer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Shows the videos as one flat list, a VideoItemView each row.
 */
public class VideoListAdapter extends BaseAdapter {
	private final Context context;
	private final ThumbnailManager thumbnailManager;
	/**
	 * Kept by reference, so the rows show the caller's list as it stands at each call.
	 */
	private final List<Video> videos;

	private boolean showThumbnails;

	public VideoListAdapter(Context context, ThumbnailManager thumbnailManager, List<Video> videos) {
		this.context = context;
		this.thumbnailManager = thumbnailManager;
		this.videos = videos;
	}

	@Override
	public int getCount() {
		return videos.size();
	}

	@Override
	public Object getItem(int position) {
		return videos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so a row's id changes whenever the list order does.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VideoItemView viv = (convertView instanceof VideoItemView) ?
				(VideoItemView) convertView : new VideoItemView(context);
		viv.setThumbnailManager(thumbnailManager);
		viv.setShowThumbnail(showThumbnails);
		viv.setVideo(videos.get(position));
		return viv;
	}

	/**
	 * Takes effect on views built afterwards, as in ExpandableVideoListAdapter.
	 */
	public void setShowThumbnails(boolean b) {
		showThumbnails = b;
	}
}
