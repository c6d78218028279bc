/*
 * Feeds a list of VideoGroup objects to an ExpandableListView, showing one header row per group
 * and one VideoItemView per video. Group and child ids are simply their positions. The thumbnail
 * flag set through setShowThumbnails is applied to each child view as it is bound. Rows bound
 * before a change keep their old setting until they are rebound.
 */
package com.torderex.videoplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

public class ExpandableVideoListAdapter extends BaseExpandableListAdapter {
	private final Context context;
	private final ThumbnailManager thumbnailManager;
	/**
	 * Held by reference; every call reads the caller's list directly.
	 */
	private final List<VideoGroup> groups;
	private final LayoutInflater inflater;
	
	private boolean showThumbnails;
	
	public ExpandableVideoListAdapter(Context context, ThumbnailManager thumbnailManager, List<VideoGroup> groups) {
		this.context = context;
		this.thumbnailManager = thumbnailManager;
		this.groups = groups;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).videos.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).videos.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A recycled header already has the right layout. All four text fields are reset below, so
		// no stale text from another group remains.
		View group_view = (convertView != null) ? convertView : inflater.inflate(R.layout.group_item, parent, false);
		VideoGroup group = groups.get(groupPosition);
		((TextView) group_view.findViewById(R.id.title)).setText(group.title);
		((TextView) group_view.findViewById(R.id.num_videos)).setText(Integer.toString(group.videos.size()));
		((TextView) group_view.findViewById(R.id.total_size)).setText(group.totalSize);
		((TextView) group_view.findViewById(R.id.location)).setText(group.location);
		return group_view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// Only a VideoItemView can be reused; any other recycled view is discarded and a new one
		// is built. The manager and thumbnail flag are set on every bind because a recycled view
		// may come from a row bound earlier.
		VideoItemView viv = (convertView != null && convertView instanceof VideoItemView) ?
				(VideoItemView) convertView : new VideoItemView(context);
		viv.setThumbnailManager(thumbnailManager);
		viv.setShowThumbnail(showThumbnails);
		viv.setVideo(groups.get(groupPosition).videos.get(childPosition));
		return viv;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	public void setShowThumbnails(boolean b) {
		showThumbnails = b;
	}
}
