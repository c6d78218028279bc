/*
 * Shows the video files the media store reports, and audio files too when that preference is on,
 * as a flat list or grouped by folder. From that list the user can play, resume, seek to a
 * bookmark, play in the background, delete, rename, share or build a playlist. It also answers
 * GET_CONTENT and CREATE_SHORTCUT requests. Data flows from onStart through initCursorSafe and
 * initCursor, then loadAllVideos fills videos and videosByPath, refreshLists sorts and groups them
 * into videoGroups, and selectActiveView picks the visible view. Broadcast receivers and a
 * ContentObserver rerun that chain, and dialog fragments report back through the callback methods,
 * told apart by fragment tag.
 */
package com.torderex.videoplayer.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torderex.videoplayer.Bookmarks;
import com.torderex.videoplayer.Bookmarks.Bookmark;
import com.torderex.videoplayer.ConfigByIntent;
import com.torderex.videoplayer.Constants;
import com.torderex.videoplayer.ExpandableVideoListAdapter;
import com.torderex.videoplayer.R;
import com.torderex.videoplayer.ThumbnailManager;
import com.torderex.videoplayer.Video;
import com.torderex.videoplayer.VideoGroup;
import com.torderex.videoplayer.VideoListAdapter;
import com.torderex.videoplayer.VideoUtil;
import com.torderex.videoplayer.fragment.AlertDialogFragmentWithCallbacksBase;
import com.torderex.videoplayer.fragment.DialogFragmentAbout;
import com.torderex.videoplayer.fragment.DialogFragmentNameShortcut;
import com.torderex.videoplayer.fragment.DialogFragmentReleaseNotes;
import com.torderex.videoplayer.fragment.DialogFragmentRenameVideo;
import com.torderex.videoplayer.fragment.DialogFragmentStreamUrl;
import com.torderex.videoplayer.fragment.DialogFragmentWithCallbacksBase;
import com.torderex.videoplayer.fragment.SimpleAlertDialogFragment;
import com.torderex.videoplayer.fragment.SimpleAlertDialogFragment.AlertDialogConfig;
import com.torderex.videoplayer.service.PlayService;
import com.torderex.videoplayer.util.A1Toast;
import com.torderex.videoplayer.util.FormatUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Deprecation warnings are suppressed for the whole class because it relies on managedQuery,
 * Cursor.requery, ProgressDialog and the single-argument Html.fromHtml.
 */
@SuppressWarnings("deprecation")
public class Choose extends AppCompatActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener,
				AlertDialogFragmentWithCallbacksBase.AlertDialogFragmentCallbacks,
				DialogFragmentWithCallbacksBase.DialogFragmentOnClickListener {
	private static final String TAG = "vp." + Choose.class.getSimpleName();
	private static final boolean LOG_LIFECYCLE = false;
	private static final boolean LOG_CURSOR = false;
	private static final boolean LOG_BROADCAST = false;

	/**
	 * Fragment tags let the shared dialog callbacks tell which dialog reported a click or
	 * dismissal, so each tag must stay distinct from the others.
	 */
	private static final String FRAG_TAG_ABOUT = "about";
	private static final String FRAG_TAG_SORT_VIDEOS = "sort-videos";
	private static final String FRAG_TAG_STREAM_URL = "stream-url";
	private static final String FRAG_TAG_RENAME_VIDEO = "rename-video";
	private static final String FRAG_TAG_DELETE_VIDEO = "delete-video";
	private static final String FRAG_TAG_SEEK_BOOKMARK = "seek-bookmark";
	private static final String FRAG_TAG_NAME_SHORTCUT = "name-shortcut";

	/**
	 * Reads and writes the last played video path and the stored last position per file; used for
	 * resuming and for the media-key shortcut.
	 */
	private VideoUtil videoUtil;
	private ThumbnailManager thumbnailManager;
	private Resources resources;
	private SharedPreferences sharedPrefs;

	// video list fields
	private final ArrayList<Video> videos = new ArrayList<>();
	/**
	 * Rebuilt by refreshLists with one group per parent directory. It is cleared and refilled in
	 * place rather than replaced, because the expandable adapter was built with this same list
	 * object.
	 */
	private final ArrayList<VideoGroup> videoGroups = new ArrayList<>();
	/**
	 * Keyed by File.toString(), so dialog callbacks and the media-key handler, which only hold a
	 * path, can find the Video again. If two rows share a path, both stay in videos but the later
	 * one wins here.
	 */
	private final HashMap<String, Video> videosByPath = new HashMap<>();
	// VideoListAdapter for non-grouped (aka flat) display
	private VideoListAdapter listAdapter;
	// ExpandableVideoListAdapter for grouped display
	private ExpandableVideoListAdapter expandableListAdapter;
	private ListView videoListView;
	// ExpandableListView for grouped list
	private ExpandableListView expandableVideoListView;
	// Have comparator here so it can be changed by shared pref
	private Comparator<Video> comparator;
	/**
	 * Zero shows the flat ListView; any other value shows the ExpandableListView in
	 * selectActiveView. The value is persisted under the pref_list_mode key.
	 */
	private int listMode;
	private static final int LIST_MODE_LIST = 0;
	private static final int LIST_MODE_FOLDER = 1;
	
	/**
	 * Populated with list as it is being built.  When non-empty, indicates the "playing/select
	 * videos" mode.  Selected videos will be appended here.  Selecting "Play" will launch a
	 * playlist for these videos and then clear the playlist.  Can clear to abort playlist.
	 */
	private final ArrayList<Video> playlist = new ArrayList<>();

	// mechanism to indicate certain features are expected to be disabled
	// such as when the list is used for picking content
	private SelectionMode selectionMode;

	// handler and observer for changes in the media cursors
	private Handler handler;
	/**
	 * Registered on every non-null cursor by initCursor; a change reloads and refreshes the lists
	 * unless a media scan is in progress.
	 */
	private ContentObserver mediaObserver;
	/**
	 * Null until the first initCursor call, and reset to null on eject, so the next initCursor
	 * issues a fresh managedQuery instead of a requery.
	 */
	private Cursor videosCursorExternal;
	private Cursor videosCursorIncredible;
	private Cursor musicCursorExternal;
	/**
	 * True between the scanner-started and scanner-finished broadcasts for the primary external
	 * storage; while set, observer changes are ignored and the finished broadcast does the reload.
	 */
	private boolean isScanning;

	// UI elements for during and after media scanning
	private View noVideosView;
	private View storageSharedView;
	/**
	 * Kept so a second scanner-started broadcast does not stack dialogs, and so the dialog can be
	 * dismissed on finish or in onDestroy.
	 */
	private ProgressDialog scanDialog;

	// These are read from the shared preferences in onStart
	private boolean prefObserveAct1Ignore;
	/**
	 * Trimmed folder filter; empty accepts every file, otherwise addVideo keeps only files whose
	 * path string starts with it. For example, "/sdcard/Movies" accepts "/sdcard/Movies/a.mp4"
	 * and, as a plain prefix, also "/sdcard/MoviesOld/b.mp4".
	 */
	private String prefVideoLocation;
	private boolean prefShowPlayabilityWarnings;
	private boolean prefShowMusic;

	/**
	 * Request code for single-video launches; onActivityResult finishes this activity when Play
	 * returns RESULT_FIRST_USER for it.
	 */
	private static final int REQUEST_PLAY = 0;

	/**
	 * Stays true below Android M. On M and later it is false until READ_EXTERNAL_STORAGE is
	 * granted; it gates initCursor and selects the no-read message in selectActiveView.
	 */
	private boolean haveExternalRead;

	/**
	 * used when creating a shortcut for a single video
	 */
	private Video selectedVideo;

	/**
	 * All four receivers are registered in onCreate and unregistered in onDestroy, so they keep
	 * reacting while the activity is stopped, not only while it is visible.
	 */
	private BroadcastReceiver mediaSharedReceiver;
	private BroadcastReceiver mediaEjectReceiver;
	private BroadcastReceiver scannerStartedReceiver;
	private BroadcastReceiver scannerFinishedReceiver;

	// kept so the playlist menu items can be updated outside the menu callbacks
	private Menu menu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Volume keys adjust the music stream on this screen, the same stream the players use,
		// instead of the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		videoUtil = new VideoUtil(this);

		initSettings();
		initViews();
		// Created on the main thread, so the ContentObserver built in initCursor delivers onChange
		// on the main thread, where the lists and views can be touched.
		handler = new Handler();

		// watch for storage sharing, ejecting and media scanning
		registerMediaScannerReceivers();

		// The thumbnail manager must exist before createListAdapters, because both adapters take
		// it. The adapters in turn must exist before initListViews attaches them to the views.
		thumbnailManager = new ThumbnailManager(this, callback);
		createListAdapters();
		initListViews();
	}

	private void initSettings() {
		// The launching intent action fixes selectionMode for the activity's lifetime; any other
		// action, including a null one, gives NORMAL.
		final String action = getIntent().getAction();
		if (Intent.ACTION_GET_CONTENT.equals(action)) {
			setTitle("Act 1 - Select a Video");
			selectionMode = SelectionMode.GET_CONTENT;
		} else if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
			setTitle("Act 1 - Create Home Screen Shortcut");
			selectionMode = SelectionMode.CREATE_SHORTCUT;

			final Toast t = A1Toast.makeA1Toast(this,
							"Select a video or create a playlist for this shortcut",
							Toast.LENGTH_SHORT);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		} else {
			selectionMode = SelectionMode.NORMAL;
		}

		// With readAgain false, defaults from the preferences XML are written only if they were
		// never applied before, so user choices are not overwritten.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

		resources = getResources();
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Registered here and released in onDestroy, so changes made in the settings screen reach
		// this activity while it sits in the background.
		sharedPrefs.registerOnSharedPreferenceChangeListener(this);
	}

	private void initViews() {
		setContentView(R.layout.video_list);
		videoListView = (ListView) findViewById(R.id.list);
		expandableVideoListView = (ExpandableListView) findViewById(R.id.elist);
		noVideosView = findViewById(R.id.novids);
		storageSharedView = findViewById(R.id.shared);

		noVideosView.findViewById(R.id.novids_help).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				startActivity(Constants.getHelpIntent(getApplicationContext()));
			}
		});

		// Offers a web search with a fixed query when no videos were found.
		noVideosView.findViewById(R.id.novids_search).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
				intent.putExtra(SearchManager.QUERY, "ipod mp4 videos");
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Preferences are reread on every start, so changes made elsewhere take effect when the
		// user returns to this screen.
		listMode = sharedPrefs.getInt(resources.getString(R.string.pref_list_mode), LIST_MODE_LIST);
		prefObserveAct1Ignore = sharedPrefs.getBoolean(resources.getString(R.string.pref_observe_act1ignore), true);
		prefVideoLocation = sharedPrefs.getString(resources.getString(R.string.pref_video_location), "").trim();
		prefShowPlayabilityWarnings = sharedPrefs.getBoolean(resources.getString(R.string.pref_show_playability_warnings), true);
		prefShowMusic = sharedPrefs.getBoolean(resources.getString(R.string.pref_show_music), false);

		// The comparator must be set before refreshLists sorts the videos.
		setListComparatorFromPrefs();

		{
			final boolean showthumbs = sharedPrefs.getBoolean(resources.getString(R.string.pref_show_thumbnails), true);
			listAdapter.setShowThumbnails(showthumbs);
			expandableListAdapter.setShowThumbnails(showthumbs);
		}

		// While storage is shared, both lists and the no-videos view are hidden and no query runs;
		// the shared-storage view is shown instead.
		if (Environment.MEDIA_SHARED.equals(Environment.getExternalStorageState())) {
			videoListView.setVisibility(View.GONE);
			expandableVideoListView.setVisibility(View.GONE);
			noVideosView.setVisibility(View.GONE);
			storageSharedView.setVisibility(View.VISIBLE);
		} else {
			// Order matters: cursors are loaded, then sorted and grouped, then the matching view
			// is made visible.
			initCursorSafe();
			refreshLists();
			selectActiveView();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Brings the playlist menu items back in line with the playlist when returning to this
		// activity, for example after a playlist launch cleared it.
		updatePlaylistMenuItems();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Receivers and the preference listener are released and the scan dialog dismissed so
		// nothing calls back into, or holds a window for, a destroyed activity.
		unregisterMediaScannerReceivers();
		if (scanDialog != null) scanDialog.dismiss();

		sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);

		unregisterMediaObserver();
		// Stops thumbnail work after the observers are detached, so no thumbnail callback is
		// started for views that are going away.
		thumbnailManager.stop();
	}

	/**
	 * Detaches the current observer from each cursor that exists; it does nothing when no observer
	 * was ever created.
	 */
	private void unregisterMediaObserver() {
		if (mediaObserver != null) {
			if (videosCursorExternal != null) videosCursorExternal.unregisterContentObserver(mediaObserver);
			if (videosCursorIncredible != null) videosCursorIncredible.unregisterContentObserver(mediaObserver);
			if (musicCursorExternal != null) musicCursorExternal.unregisterContentObserver(mediaObserver);
		}
	}

	private void registerMediaScannerReceivers() {
		registerMediaShared();
		registerMediaEject();
		registerMediaScannerStarted();
		registerMediaScannerFinished();
	}

	private void registerMediaShared() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_SHARED);
		// An IntentFilter without a data scheme does not match intents that carry a data URI;
		// media broadcasts carry a file: URI, so the scheme is required.
		filter.addDataScheme("file");
		mediaSharedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				if (intent != null) {
					final Uri uri = intent.getData();
					if (uri != null) {
						final String external_path = Environment.getExternalStorageDirectory().toString();
						// Only the primary external storage path counts; broadcasts for any other
						// volume are ignored.
						if (external_path.equals(uri.getPath())) {
							videoListView.setVisibility(View.GONE);
							expandableVideoListView.setVisibility(View.GONE);
							noVideosView.setVisibility(View.GONE);
							storageSharedView.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		};
		registerReceiver(mediaSharedReceiver, filter);
	}

	private void registerMediaEject() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addDataScheme("file");
		mediaEjectReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				if (intent != null) {
					final Uri uri = intent.getData();
					if (uri != null) {
						final String external_path = Environment.getExternalStorageDirectory().toString();
						if (external_path.equals(uri.getPath())) {
							// Dropping the cursor references makes the next initCursor open new
							// queries rather than requery cursors for removed storage.
							videosCursorExternal = null;
							videosCursorIncredible = null;
							musicCursorExternal = null;

							videoListView.setVisibility(View.GONE);
							expandableVideoListView.setVisibility(View.GONE);
							noVideosView.setVisibility(View.VISIBLE);
							storageSharedView.setVisibility(View.GONE);
						}
					}
				}
			}
		};
		registerReceiver(mediaEjectReceiver, filter);
	}

	private void registerMediaScannerStarted() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		filter.addDataScheme("file");
		scannerStartedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				if (intent != null) {
					final Uri uri = intent.getData();
					if (uri != null) {
						final String external_path = Environment.getExternalStorageDirectory().toString();
						// Matches only the primary external storage, like the other receivers.
						if (external_path.equals(uri.getPath())) {
							// in the case of MEDIA_SCANNER_STARTED and isScanning,
							// we will NOT close or reopen the cursor for querying ...
							isScanning = true;

							// A second SCANNER_STARTED while the dialog shows does not stack
							// another dialog.
							if (scanDialog == null || !scanDialog.isShowing()) {
								scanDialog = new ProgressDialog(Choose.this);
								scanDialog.setMessage("Android is scanning your external storage.\nWaiting for it to finish...");
								scanDialog.setIndeterminate(true);
								// Cancelable, so the user can close the wait dialog; the finished
								// broadcast still reloads the lists either way.
								scanDialog.setCancelable(true);
								scanDialog.show();
							}
						}
					}
				}
			}
		};
		registerReceiver(scannerStartedReceiver, filter);
	}

	private void registerMediaScannerFinished() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		filter.addDataScheme("file");
		scannerFinishedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				if (intent != null) {
					final Uri uri = intent.getData();
					if (uri != null) {
						final String external_path = Environment.getExternalStorageDirectory().toString();
						if (external_path.equals(uri.getPath())) {
							// Cleared before reloading, so later observer changes are handled
							// again; initCursorSafe rechecks permissions before any query.
							isScanning = false;

							initCursorSafe();
							refreshLists();
							selectActiveView();

							// Nulling the dialog after dismissing it lets the next scan create a
							// fresh one.
							if (scanDialog != null && scanDialog.isShowing()) {
								scanDialog.dismiss();
								scanDialog = null;
							}
						}
					}
				}
			}
		};
		registerReceiver(scannerFinishedReceiver, filter);
	}

	private void unregisterMediaScannerReceivers() {
		// Each receiver was registered exactly once in onCreate, which is what unregisterReceiver
		// requires to avoid an IllegalArgumentException.
		unregisterReceiver(mediaSharedReceiver);
		unregisterReceiver(mediaEjectReceiver);
		unregisterReceiver(scannerStartedReceiver);
		unregisterReceiver(scannerFinishedReceiver);
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		// A sort change rebuilds the comparator before re-sorting. A list mode change only
		// refreshes, and that refresh ends in selectActiveView, which reads listMode.
		if (resources.getString(R.string.pref_list_sort).equals(key)) {
			setListComparatorFromPrefs();
			refreshLists();
		} else if (resources.getString(R.string.pref_list_mode).equals(key)) {
			refreshLists();
		}
	}

	/**
	 * On Android M and later it checks read and write storage permissions and requests every
	 * missing one in a single request under MY_PERMS. Only a missing read permission blocks
	 * loading now; the answer arrives in onRequestPermissionsResult. Below M it goes straight to
	 * initCursor.
	 */
	private void initCursorSafe() {
		haveExternalRead = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			final ArrayList<String> perms = new ArrayList<String>(2);
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				perms.add(Manifest.permission.READ_EXTERNAL_STORAGE);
				haveExternalRead = false;
			}
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (perms.size() > 0) {
				ActivityCompat.requestPermissions(this, perms.toArray(new String[perms.size()]), MY_PERMS);
			}
		}

		if (haveExternalRead) {
			initCursor();
		}
	}

	/**
	 * Permission requests and activity results use separate callbacks, so sharing the value 0 with
	 * REQUEST_PLAY does not collide.
	 */
	private static final int MY_PERMS = 0;

	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String permissions[], @NonNull final int[] grantResults) {
		switch (requestCode) {
			case MY_PERMS:
				// grantResults is parallel to permissions, and only the read permission's entry
				// matters. An empty result, as from an interrupted request, leaves
				// haveExternalRead as initCursorSafe set it.
				if (permissions.length > 0) {
					for (int ii = 0; ii < permissions.length; ++ii) {
						if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[ii])) {
							if (grantResults[ii] == PackageManager.PERMISSION_GRANTED) {
								haveExternalRead = true;
							}
						}
					}
				}
				// Loads and refreshes only once read access exists; the write permission's outcome
				// does not affect listing.
				if (haveExternalRead) {
					initCursor();
					refreshLists();
				}
				// always call this so the informative text reflects whether
				// read access was granted
				selectActiveView();
				break;
		}
	}

	/**
	 * Each cursor is opened once via managedQuery and requeried afterwards, so repeated onStart or
	 * scanner-finished calls reuse the same cursors. The music cursor is only opened, and its rows
	 * only loaded, when prefShowMusic is set.
	 */
	private void initCursor() {
		// The old observer is detached first, because a new one is created and registered below;
		// this way the cursors never carry two.
		unregisterMediaObserver();
		if (videosCursorExternal == null) {
			// Sorted by title at query time; the list is re-sorted anyway in refreshLists with the
			// user's comparator.
			videosCursorExternal = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, "title");
		} else {
			videosCursorExternal.requery();
		}
		// XXX unsure if this is needed on all phones with external storage, might be incredible-specific
		if (videosCursorIncredible == null) {
			// A second video collection, addressed with getContentUri("phoneStorage"), is queried
			// and merged into the same list. The null checks later allow for a query that yields
			// no cursor.
			videosCursorIncredible = managedQuery(MediaStore.Video.Media.getContentUri("phoneStorage"), null, null, null, "title");
		} else {
			videosCursorIncredible.requery();
		}
		// The music cursor is opened or requeried only when audio is to be shown; once opened it
		// is kept even if the preference is later turned off.
		if (prefShowMusic) {
			if (musicCursorExternal == null) {
				musicCursorExternal = managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, "title_key");
			} else {
				musicCursorExternal.requery();
			}
		}

		// The rows are loaded before the observer is attached, so the first load cannot race an
		// onChange reload.
		loadAllVideos();

		// A new observer is created on each call and registered on the same cursors, the earlier
		// one having been unregistered above, so onDestroy unregisters the only one.
		mediaObserver = new ContentObserver(handler) {
			@Override
			public boolean deliverSelfNotifications() {
				return true;
			}

			@Override
			public void onChange(final boolean self_change) {
				// if scanning, then the media scanner finished broadcast will occur shortly
				// and cause refresh lists
				if (!isScanning) {
					// Reloads without requerying, since the observed cursors already reflect the
					// change; refreshLists then re-sorts, regroups and updates the views.
					loadAllVideos();
					refreshLists();
				}
			}
		};
		if (videosCursorExternal != null) videosCursorExternal.registerContentObserver(mediaObserver);
		if (videosCursorIncredible != null) videosCursorIncredible.registerContentObserver(mediaObserver);
		if (musicCursorExternal != null) musicCursorExternal.registerContentObserver(mediaObserver);
	}

	/**
	 * Both collections are cleared first, so each call rebuilds them from scratch and rows from an
	 * earlier load never linger. Sorting is left to refreshLists.
	 */
	private void loadAllVideos() {
		videos.clear();
		videosByPath.clear();
		if (videosCursorExternal != null) {
			loadVideosFromCursor(videosCursorExternal, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		}
		if (videosCursorIncredible != null) {
			loadVideosFromCursor(videosCursorIncredible, MediaStore.Video.Media.getContentUri("phoneStorage"));
		}
		if (prefShowMusic && musicCursorExternal != null) {
			loadMusicFromCursor(musicCursorExternal);
		}
	}

	private void loadVideosFromCursor(final Cursor cursor, final Uri collection) {
		// Cursors are reused across reloads, so iteration is rewound to before the first row;
		// otherwise a second pass would start at the end and add nothing.
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			final Video v = new Video();
			v.mediaType = Video.MediaType.Video;
			{
				final int data_index = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
				if (data_index != -1) {  // looks like this will never happen, but just in case so we don't crash
					final String data = cursor.getString(data_index);
					if (data != null && data.length() > 0) {
						v.file = new File(data);
					}
				}
			}
			// Rows without a path, or whose file is missing or unreadable, are skipped silently
			// and never reach addVideo.
			if (v.file != null && v.file.exists() && v.file.canRead()) {
				// skip files in folders marked with .act1ignore
				if (prefObserveAct1Ignore && new File(v.file.getParentFile(), ".act1ignore").exists()) {
					Log.i(TAG, ".act1ignore " + v.file);
					continue;
				}
				// Starts as playable and is downgraded below by the WMV or duration check.
				v.playable = Video.Playability.Yes;
				{
					final int id_index = cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID);
					if (id_index != -1) {
						v.id = cursor.getInt(id_index);
					}
				}
				// The URI is built on the collection the row came from. If no _ID column exists,
				// v.id keeps its default.
				v.uri = Uri.withAppendedPath(collection, Long.toString(v.id));
				{
					final int mime_type_index = cursor.getColumnIndex(MediaStore.Video.VideoColumns.MIME_TYPE);
					if (mime_type_index != -1) {
						v.mimeType = cursor.getString(mime_type_index);
					}
				}
				{
					// Title precedence is DISPLAY_NAME, then TITLE, then the bare file name, so
					// v.title is never left null.
					final int display_index = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DISPLAY_NAME);
					if (display_index != -1) {
						v.title = cursor.getString(display_index);
					}
				}
				if (v.title == null) {
					// don't think old Android versions have this,
					// but won't hurt to code defensively :)
					final int title_index = cursor.getColumnIndex(MediaStore.Video.VideoColumns.TITLE);
					if (title_index != -1) {
						v.title = cursor.getString(title_index);
					}
				}
				if (v.title == null) {
					// didn't find it, so use the filename instead
					v.title = v.file.getName();
				}
				{
					final int duration_index = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION);
					if (duration_index != -1) {
						v.duration = cursor.getLong(duration_index);
					}
				}
				// The suffix test is case-insensitive and checked before the duration test. With
				// warnings on, "Clip.WMV" becomes UnknownWmv even with a valid duration; otherwise
				// a zero or missing duration gives Unknown.
				if (prefShowPlayabilityWarnings && v.file.getName().toLowerCase(Locale.getDefault()).endsWith("wmv")) {
					v.playable = Video.Playability.UnknownWmv;
				} else if (v.duration <= 0) {
					v.playable = Video.Playability.Unknown;
				}
				// Modification time and size feed the date and size comparators used for sorting.
				v.lastModified = v.file.lastModified();
				v.fileSize = v.file.length();
				addVideo(v);
			}
		}
	}

	/**
	 * Mirrors the video loader using audio columns, marks rows as Audio and builds URIs on the
	 * external audio collection. It has no playability downgrade, so every accepted audio row
	 * stays Yes.
	 */
	private void loadMusicFromCursor(final Cursor cursor) {
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			final Video v = new Video();
			v.mediaType = Video.MediaType.Audio;
			{
				final int data_index = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
				if (data_index != -1) {  // looks like this will never happen, but just in case so we don't crash
					final String data = cursor.getString(data_index);
					if (data != null && data.length() > 0) {
						v.file = new File(data);
					}
				}
			}
			if (v.file != null && v.file.exists() && v.file.canRead()) {
				// skip files in folders marked with .act1ignore
				if (prefObserveAct1Ignore && new File(v.file.getParentFile(), ".act1ignore").exists()) {
					Log.i(TAG, ".act1ignore " + v.file);
					continue;
				}
				v.playable = Video.Playability.Yes;
				{
					final int id_index = cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID);
					if (id_index != -1) {
						v.id = cursor.getInt(id_index);
					}
				}
				v.uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.toString(v.id));
				{
					final int mime_type_index = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.MIME_TYPE);
					if (mime_type_index != -1) {
						v.mimeType = cursor.getString(mime_type_index);
					}
				}
				{
					final int display_index = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME);
					if (display_index != -1) {
						v.title = cursor.getString(display_index);
					}
				}
				if (v.title == null) {
					// don't think old Android versions have this,
					// but won't hurt to code defensively :)
					final int title_index = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
					if (title_index != -1) {
						v.title = cursor.getString(title_index);
					}
				}
				if (v.title == null) {
					// didn't find it, so use the filename instead
					v.title = v.file.getName();
				}
				{
					final int duration_index = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION);
					if (duration_index != -1) {
						v.duration = cursor.getLong(duration_index);
					}
				}
				v.lastModified = v.file.lastModified();
				v.fileSize = v.file.length();
				addVideo(v);
			}
		}
	}

	private void addVideo(final Video v) {
		// The folder filter is applied here, after the existence checks, so both loaders share it;
		// a rejected file is left out of both videos and videosByPath.
		if (prefVideoLocation.length() == 0 || v.file.toString().startsWith(prefVideoLocation)) {
			videos.add(v);
			videosByPath.put(v.file.toString(), v);
		}
	}

	/**
	 * Sorts videos in place, attaches the last position and optionally bookmarks, then groups by
	 * parent directory in a TreeMap, so groups come out ordered by path string. For example,
	 * sorted x(/a), y(/b), z(/a) become group "/a" [x, z] and group "/b" [y].
	 */
	private void refreshLists() {
		final TreeMap<String, ArrayList<Video>> videos_by_dir = new TreeMap<String, ArrayList<Video>>();

		// Collections.sort is stable, so videos that compare equal keep their load order.
		Collections.sort(videos, comparator);

		for (final Video v : videos) {
			// lastpos
			v.lastPos = videoUtil.getLastPosForVideo(v.file);
			// bookmarks
			if (sharedPrefs.getBoolean(resources.getString(R.string.pref_detailed_video_list), false)) {
				try {
					v.bookmarks = new Bookmarks(Bookmarks.getBookmarksFile(v.file), Constants.MAX_BOOKMARKS);
				} catch (final Exception e) {
					v.bookmarks = null;
				}
			}
			String parent_dir = v.file.getParent();
			// if there is no parent dir, it will just collect here and not crash
			if (parent_dir == null) parent_dir = "";
			ArrayList<Video> group = videos_by_dir.get(parent_dir);
			if (group == null) {
				group = new ArrayList<Video>();
				videos_by_dir.put(parent_dir, group);
			}
			group.add(v);
		}

		videoGroups.clear();
		for (final Map.Entry<String, ArrayList<Video>> entry : videos_by_dir.entrySet()) {
			// The group label is the last path element of the directory and the full path is kept
			// alongside it; the empty key gives an empty label.
			final VideoGroup vg = new VideoGroup(new File(entry.getKey()).getName(), entry.getKey(), entry.getValue());
			videoGroups.add(vg);
		}

		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
		if (expandableListAdapter != null) {
			expandableListAdapter.notifyDataSetChanged();
		}

		// Runs last, so visibility follows the new contents; an empty result switches to the
		// no-videos view.
		selectActiveView();
	}

	private void createListAdapters() {
		listAdapter = new VideoListAdapter(this, thumbnailManager, videos);
		expandableListAdapter = new ExpandableVideoListAdapter(this, thumbnailManager, videoGroups);
	}

	/**
	 * Sets the correct visibility depending on if there are videos in the list
	 */
	private void selectActiveView() {
		// The no-videos message is chosen in order: no read permission, then no folder filter,
		// then a message naming the configured folder.
		if (videos.size() > 0) {
			if (listMode == LIST_MODE_LIST) {
				videoListView.setVisibility(View.VISIBLE);
				expandableVideoListView.setVisibility(View.GONE);
			} else {
				videoListView.setVisibility(View.GONE);
				expandableVideoListView.setVisibility(View.VISIBLE);
			}
			noVideosView.setVisibility(View.GONE);
			storageSharedView.setVisibility(View.GONE);
		} else {
			videoListView.setVisibility(View.GONE);
			expandableVideoListView.setVisibility(View.GONE);
			noVideosView.setVisibility(View.VISIBLE);
			storageSharedView.setVisibility(View.GONE);

			final CharSequence novids_text;
			if (!haveExternalRead) {
				novids_text = getResources().getString(R.string.noread_text);
			} else if (prefVideoLocation.length() == 0) {
				novids_text = getResources().getString(R.string.novids_text);
			} else {
				// The folder path is passed as the format argument to a string resource containing
				// HTML, which fromHtml turns into styled text.
				novids_text = Html.fromHtml(getResources().getString(R.string.novids_folder, prefVideoLocation));
			}
			((TextView) noVideosView.findViewById(R.id.novids_text)).setText(novids_text);
		}
	}

	/**
	 * When a thumbnail arrives, the scale type is reset and any color filter cleared before the
	 * bitmap is shown, so earlier styling on a reused ImageView does not tint it.
	 */
	final ThumbnailManager.ThumbnailCallback callback = new ThumbnailManager.ThumbnailCallback() {
		@Override
		public void onThumbnailReady(final ImageView iv, final Bitmap bitmap) {
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			iv.setColorFilter(null);
			iv.setImageBitmap(bitmap);
		}
	};

	private void initListViews() {
		// The flat list gets the video-only context menu listener; the grouped list gets one that
		// also handles long presses on group headers.
		videoListView.setOnCreateContextMenuListener(CONTEXT_MENU_LISTENER);
		videoListView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
		videoListView.setAdapter(listAdapter);
		videoListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// The position indexes videos, the list the flat adapter was created with.
				final Video video = videos.get(position);
				onSelectVideo(video);
			}
		});
		// Both lists share one scroll listener and one recycler listener, so thumbnail pausing
		// behaves the same in either mode.
		videoListView.setOnScrollListener(onScrollListener);
		videoListView.setRecyclerListener(recycleListener);

		expandableVideoListView.setOnCreateContextMenuListener(GROUP_CONTEXT_MENU_LISTENER);
		expandableVideoListView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
		expandableVideoListView.setAdapter(expandableListAdapter);
		expandableVideoListView.setOnChildClickListener(new OnChildClickListener() {
			@Override
			public boolean onChildClick(final ExpandableListView parent, final View v, final int groupPosition, final int childPosition, final long id) {
				final Video video = videoGroups.get(groupPosition).videos.get(childPosition);
				onSelectVideo(video);
				// Returning true marks the child click as handled.
				return true;
			}
		});
		expandableVideoListView.setOnScrollListener(onScrollListener);
		expandableVideoListView.setRecyclerListener(recycleListener);
	}

	private void onSelectVideo(final Video video) {
		switch (selectionMode) {
			case GET_CONTENT:
				// return (with activity-result) the URI of the selected video
				setResult(Activity.RESULT_OK, new Intent().setData(video.uri));
				finish();
				break;

			case CREATE_SHORTCUT:
				// In shortcut mode, once the playlist has an entry, taps extend it; otherwise a
				// single tap names a shortcut for that one video.
				if (isSelectingPlaylist()) {
					addVideoToPlaylist(video);
				} else {
					// single selection opens name shortcut dialog
					selectedVideo = video;
					final DialogFragmentNameShortcut frag = DialogFragmentNameShortcut.newInstance();
					frag.show(getSupportFragmentManager(), FRAG_TAG_NAME_SHORTCUT);
			    }
				break;

			case NORMAL:
				if (isSelectingPlaylist()) {
					addVideoToPlaylist(video);
				} else {
					// None lets updateLaunchIntent apply the resume-on-play preference.
					launchVideo(video, PlayOption.None);
				}
				break;
		}
	}

	/**
	 * Thumbnail loading is paused during a fling and resumed once scrolling stops; touch scrolling
	 * leaves it in whatever state it was.
	 */
	private final AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
				case SCROLL_STATE_IDLE:
					// not scrolling, so pop the queue and keep going
					thumbnailManager.resume();
					break;

				case SCROLL_STATE_FLING:
					// fast scroll, stop popping the queue
					thumbnailManager.pause();
					break;

				case SCROLL_STATE_TOUCH_SCROLL:
					// don't care about this one
					break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};

	private final AbsListView.RecyclerListener recycleListener = new AbsListView.RecyclerListener() {
		@Override
		public void onMovedToScrapHeap(final View view) {
			// When a row view goes to the scrap heap for reuse, any pending thumbnail load for its
			// ImageView is interrupted, since the view will next show a different video.
			final ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
			if (thumbnail != null) {
				thumbnailManager.interruptIfPending(thumbnail);
			}
		}
	};

	/**
	 * Builds the per-video menu. Which items appear depends on the saved position, the selection
	 * mode and the bookmarks, which are reloaded from disk each time the menu opens.
	 */
	private void createVideoContextMenu(ContextMenu menu, final Video video) {
		MenuItem item;

		menu.setHeaderTitle(video.file.getName());

		// Resume is offered only for a stored position above zero.
		if (video.lastPos != null && video.lastPos.intValue() > 0) {
			final String last_pos_format = FormatUtil.formatTime(video.lastPos.longValue());
			item = menu.add("Resume playing at " + last_pos_format);
			item.setOnMenuItemClickListener(new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(android.view.MenuItem item) {
					launchVideo(video, PlayOption.Resume);
					return true;
				}
			});
		}
		
		// GET_CONTENT returns one video, so playlist building is not offered there.
		if (selectionMode != SelectionMode.GET_CONTENT) {
			item = menu.add("Add to Playlist");
			item.setOnMenuItemClickListener(new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(android.view.MenuItem item) {
					addVideoToPlaylist(video);
					// The playlist just became non-empty, so the Play or Save and Clear items are
					// refreshed to show up.
					updatePlaylistMenuItems();
					return true;
				}
			});
		}

		// Reloaded here even when the detailed list preference is off; on IOException no Seek item
		// is offered.
		try {
			video.bookmarks = new Bookmarks(Bookmarks.getBookmarksFile(video.file), Constants.MAX_BOOKMARKS);
		} catch (final IOException e) {
			Log.e(TAG, "Couldn't load bookmarks", e);
			video.bookmarks = null;
		}
		if (video.bookmarks != null) {
			if (video.bookmarks.getNumBookmarks() > 0) {
				item = menu.add("Seek to Bookmark...");
				item.setOnMenuItemClickListener(new OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(android.view.MenuItem item) {
						showSeekBookmarksDialog(video);
						return true;
					}
				});
			}
		}

		item = menu.add("Play from Beginning");
		item.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(android.view.MenuItem item) {
				launchVideo(video, PlayOption.Play);
				return true;
			}
		});

		// Plays through the service with a single-entry playlist instead of opening the Play
		// activity.
		item = menu.add("Play in Background");
		item.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(android.view.MenuItem item) {
				launchVideoBackground(video, PlayOption.Play);
				return true;
			}
		});

		if (video.lastPos != null && video.lastPos.intValue() > 0) {
			item = menu.add("Resume in Background");
			item.setOnMenuItemClickListener(new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(android.view.MenuItem item) {
					launchVideoBackground(video, PlayOption.Resume);
					return true;
				}
			});
		}

		item = menu.add("Delete");
		item.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(android.view.MenuItem item) {
				promptDeleteVideo(video);
				return true;
			}
		});

		item = menu.add("Rename");
		item.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(android.view.MenuItem item) {
				promptRenameVideo(video);
				return true;
			}
		});

		// Share is offered only in NORMAL mode; the MIME type is set only when the media store
		// supplied one.
		if (selectionMode == SelectionMode.NORMAL) {
			item = menu.add("Share");
			item.setOnMenuItemClickListener(new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(android.view.MenuItem item) {
					final Intent intent = new Intent(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_STREAM, video.uri);
					if (video.mimeType != null) {
						intent.setType(video.mimeType);
					}
					startActivity(Intent.createChooser(intent, "Share with..."));
					return true;
				}
			});
		}
	}

	private final View.OnCreateContextMenuListener CONTEXT_MENU_LISTENER = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
			// The position in the menu info indexes the same videos list the flat adapter shows.
			final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			final int selected = info.position;
			final Video video = videos.get(selected);
			createVideoContextMenu(menu, video);
		}
	};

	private final View.OnCreateContextMenuListener GROUP_CONTEXT_MENU_LISTENER = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(final ContextMenu menu, final View v,
									final ContextMenu.ContextMenuInfo menuInfo) {
			final ExpandableListView.ExpandableListContextMenuInfo info =
				(ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

			// A child of -1 means a group header was long-pressed; a group of -1 builds no menu at
			// all.
			final int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			final int child = ExpandableListView.getPackedPositionChild(info.packedPosition);

			if (group != -1) {
				if (child != -1) {
					createVideoContextMenu(menu, videoGroups.get(group).videos.get(child));
				} else {
					createGroupContextMenu(menu, group);
				}
			}

		}
	};

	/**
	 * Play Group is offered only in NORMAL mode, and Add Group in NORMAL and CREATE_SHORTCUT
	 * modes; GET_CONTENT gets an empty group menu.
	 */
	private void createGroupContextMenu(final Menu menu, final int group) {
		MenuItem item;

	    if (selectionMode == SelectionMode.NORMAL) {
			item = menu.add("Play Group as Playlist");
			item.setOnMenuItemClickListener(new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(android.view.MenuItem item) {
					launchGroup(group);
					return true;
				}
			});
		}

		if (selectionMode != SelectionMode.GET_CONTENT) {
			item = menu.add("Add Group to Playlist");
			item.setOnMenuItemClickListener(new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(android.view.MenuItem item) {
					// Appends the whole group, so a video already in the playlist is added again.
					playlist.addAll(videoGroups.get(group).videos);
					toastPlaylistInfo();
					return true;
				}
			});
		}
	}

	private void addVideoToPlaylist(final Video video) {
		playlist.add(video);
		toastPlaylistInfo();
	}

	/**
	 * Sums the durations of every playlist entry, so unknown durations of zero add nothing.
	 * Entries of 60000, 90000 and 0 report 3 videos and pass 150000 to formatTime.
	 */
	private void toastPlaylistInfo() {
		long total_duration = 0;
		for (final Video v : playlist) {
			total_duration += v.duration;
		}
		final String message = playlist.size() + " videos in playlist, total time " + FormatUtil.formatTime(total_duration) + ".";
		final Toast t = A1Toast.makeA1Toast(this, message, Toast.LENGTH_SHORT);
		t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
		t.show();
	}

	/**
	 * @return true if the list of selected videos is not empty, indicating the
	 * user chose Add to Playlist on at least one video
	 */
	public boolean isSelectingPlaylist() {
		// The playlist is non-empty; the tap handlers and the menu state both key off this.
		return playlist.size() > 0;
	}

	private void clearPlaylist() {
		playlist.clear();
	}

	/**
	 * Lists every slot up to MAX_BOOKMARKS, empty ones included, so a row's index equals its slot
	 * and the callback can call getBookmark(which). Rows read like "1: <time> <label>" or "2:
	 * <empty slot>". It is only called from the menu item added when bookmarks were loaded.
	 */
	private void showSeekBookmarksDialog(final Video video) {
		final StringBuilder sb = new StringBuilder(80);
		final ArrayList<String> list = new ArrayList<String>(Constants.MAX_BOOKMARKS);
		for (int ii = 0; ii < Constants.MAX_BOOKMARKS; ++ii) {
			final Bookmark b = video.bookmarks.getBookmark(ii);
			sb.append(ii + 1).append(": ");
			if (b != null) {
				sb.append(FormatUtil.formatTime(b.getPos())).append(" ").append(b.getLabel());
			} else {
				sb.append("<empty slot>");
			}
			list.add(sb.toString());
			sb.setLength(0);
		}
		final Bundle passthru = new Bundle();
		// The path travels with the dialog so the click handler can find the Video in
		// videosByPath.
		passthru.putString("path", video.file.getPath());
		final AlertDialogConfig config = new AlertDialogConfig();
		config.title = "Seek to Bookmark";
		config.items = list.toArray(new String[list.size()]);
		config.passthru = passthru;
		final SimpleAlertDialogFragment frag = SimpleAlertDialogFragment
				.newInstance(config);
		frag.show(getSupportFragmentManager(), FRAG_TAG_SEEK_BOOKMARK);
	}

	/**
	 * An unknown path, unloadable bookmarks or an empty slot all end without launching anything.
	 */
	private void onSeekBookmarkSelected(final DialogFragment frag, final int which) {
		final String path = ((SimpleAlertDialogFragment) frag).getPassthru().getString("path");
		final Video video = videosByPath.get(path);
		if (video != null) {
			if (video.bookmarks == null) {
				try {
					video.bookmarks = new Bookmarks(Bookmarks.getBookmarksFile(video.file), Constants.MAX_BOOKMARKS);
				} catch (final IOException e) {
					Log.e(TAG, "Couldn't load bookmarks", e);
					video.bookmarks = null;
				}
			}
			if (video.bookmarks != null) {
				// Stored in a field because updateLaunchIntent reads the position from it for
				// PlayOption.Bookmark.
				playBookmark = video.bookmarks.getBookmark(which);
				if (playBookmark != null) {
					launchVideo(video, PlayOption.Bookmark);
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean result = false;

		switch (keyCode) {
			// Camera, headset or play/pause; resume last played video if it exists.
			case KeyEvent.KEYCODE_CAMERA:
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				// The camera, headset and play/pause keys resume the last played video, found by
				// path. The event is consumed only when a launch happens; otherwise it still goes
				// to super after the toast.
				final String last_video = videoUtil.getLastPlayedVideo();
				if (last_video != null) {
					final Video video = videosByPath.get(last_video);
					if (video != null) {
						A1Toast.makeA1Toast(this, "Resuming " + video.title, Toast.LENGTH_SHORT).show();
						launchVideo(video, PlayOption.Resume);
						result = true;
					} else {
						A1Toast.makeA1Toast(this, "Couldn't find the last video: " + last_video, Toast.LENGTH_SHORT).show();
					}
				} else {
					A1Toast.makeA1Toast(this, "There is no prior video to resume; play one first.", Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
		}
		return result || super.onKeyDown(keyCode, event);
	}

	private Intent makeLaunchVideoIntent(final Video video) {
		final Intent intent = new Intent(getApplicationContext(), Play.class);
		// A file URI plus the internal-launch flag, not the media-store URI.
		intent.setData(Uri.fromFile(video.file));
		intent.putExtra("com.torderex.videoplayer.InternalLaunch", true);
		return intent;
	}

	public Intent makeLaunchPlaylistIntent(final List<Video> playlist) {
		final Intent intent = new Intent(getApplicationContext(), Play.class);
		final String[] videos = new String[playlist.size()];
		for (int ii = 0; ii < playlist.size(); ++ii) {
			videos[ii] = playlist.get(ii).file.getPath();
		}
		// Playlist paths are encoded into a single string extra by ConfigByIntent.
		final String playlist_string = ConfigByIntent.convertPlaylistToString(videos);
		intent.putExtra("com.torderex.videoplayer.Playlist", playlist_string);
		intent.putExtra("com.torderex.videoplayer.InternalLaunch", true);
		return intent;
	}

	private Intent makeBackgroundVideoIntent(final Video video) {
		// single-file playlist
		final Intent intent = new Intent(getApplicationContext(), PlayService.class);
		// The service receives a string array with position 0 rather than the encoded playlist
		// string used for the activity.
		final String[] playlist = new String[1];
		playlist[0] = video.file.toString();
		intent.putExtra("com.torderex.videoplayer.Playlist", playlist);
		intent.putExtra("com.torderex.videoplayer.PlaylistPosition", 0);
		return intent;
	}

	private void updateLaunchIntent(final Intent intent, final Video video,
			final PlayOption play_option) {
		// StartAt is set for Resume, or for None when resume-on-play is enabled and a position
		// exists, and for Bookmark from playBookmark. With resume on and lastPos 5000, None and
		// Resume both start at 5000, while Play adds no StartAt.
		final boolean doResume = sharedPrefs.getBoolean(resources.getString(R.string.pref_resume_on_play), true);
		if (play_option == PlayOption.Resume || (doResume && play_option == PlayOption.None)) {
			if (video.lastPos != null) {
				intent.putExtra("com.torderex.videoplayer.StartAt", video.lastPos);
			}
		} else if (play_option == PlayOption.Bookmark) {
			intent.putExtra("com.torderex.videoplayer.StartAt", playBookmark.getPos());
		}
	}

	private void launchVideo(final Video video, final PlayOption play_option) {
		if (prefShowPlayabilityWarnings) {
			if (video.playable == Video.Playability.UnknownWmv) {
				A1Toast.makeA1Toast(this,
						"Please note that not all Android devices support WMV video very well, if at all.",
						Toast.LENGTH_LONG).show();
			}
		}
		// The last played path is recorded before launching, so the media-key resume can find this
		// video later.
		prepLaunchVideo(video);
		final Intent intent = makeLaunchVideoIntent(video);
		updateLaunchIntent(intent, video, play_option);
		// Started for a result so Play can ask this activity to close too.
		startActivityForResult(intent, REQUEST_PLAY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_PLAY:
				switch (resultCode) {
					// RESULT_FIRST_USER from Play closes this activity as well; every other result
					// keeps it open.
					case Activity.RESULT_FIRST_USER:
						// pass finish from Play activity level up to our level
						// so we will close ourselves
						finish();
						break;
				}
				break;
		}
	}

	private void launchVideoBackground(final Video video, final PlayOption play_option) {
		prepLaunchVideo(video);
		final Intent intent = makeBackgroundVideoIntent(video);
		updateLaunchIntent(intent, video, play_option);
		startService(intent);
	}

	/**
	 * Playlists start with startActivity, not for a result, so onActivityResult only ever sees
	 * single-video launches.
	 */
	private void launchGroup(final int group) {
		launchPlaylist(videoGroups.get(group).videos);
	}

	private void launchPlaylist(final List<Video> playlist) {
		startActivity(makeLaunchPlaylistIntent(playlist));
	}

	private void prepLaunchVideo(final Video video) {
		videoUtil.setLastPlayedVideo(video.file.toString());
	}

	private void promptDeleteVideo(final Video video) {
		final Bundle passthru = new Bundle();
		// The path in passthru is all the confirmation callback needs to find the Video again.
		passthru.putString("path", video.file.getPath());
		final AlertDialogConfig config = new AlertDialogConfig();
		config.title = "Delete Video File?";
		config.message = "Are you sure you want to delete the file '" + video.file.toString() + "'?";
		config.positiveButtonLabel = "OK";
		config.negativeButtonLabel = "Cancel";
		config.passthru = passthru;
		final SimpleAlertDialogFragment frag = SimpleAlertDialogFragment
				.newInstance(config);
		// the positive button leads to onDeleteVideoConfirmed
		frag.show(getSupportFragmentManager(), FRAG_TAG_DELETE_VIDEO);
	}

	/**
	 * Each lookup step is null-checked; if the video vanished from videosByPath in a reload,
	 * nothing is deleted.
	 */
	private void onDeleteVideoConfirmed(final DialogFragment frag) {
		final Bundle passthru = ((SimpleAlertDialogFragment)frag).getPassthru();
		if (passthru != null) {
			final String path = passthru.getString("path");
			if (path != null) {
				final Video video = videosByPath.get(path);
				if (video != null) {
					deleteVideo(video);
				}
			}
		}
	}

	/**
	 * The media store is asked to delete the file first, and the file is removed directly only if
	 * it still exists. The bookmarks file is removed last. The in-memory lists are not touched
	 * here.
	 */
	private void deleteVideo(final Video video) {
		// first try through the media provider
		getContentResolver().delete(video.uri, null, null);
		// if the file is still there, delete it directly
		if (video.file.exists()) {
			Log.e(TAG, "ContentResolver didn't delete file, forcing it out");
			video.file.delete();
		}
		// clean up bookmarks file
		final File bm_file = Bookmarks.getBookmarksFile(video.file);
		if (bm_file.exists()) {
			bm_file.delete();
		}
	}

	private void refreshVideos() {
		// Sends a MEDIA_MOUNTED broadcast to request a rescan only below FROYO; on later versions
		// the call does nothing.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			// broadcast a fake MEDIA_MOUNTED to trigger a media rescan
			final Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED);
			intent.setData(Uri.fromFile(Environment.getExternalStorageDirectory()));
			sendBroadcast(intent);
		}
	}

	private void promptRenameVideo(final Video video) {
		final DialogFragmentRenameVideo frag = DialogFragmentRenameVideo.newInstance(video.file.getPath());
		frag.show(getSupportFragmentManager(), FRAG_TAG_RENAME_VIDEO);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.choose, menu);
		// keep the menu so its items can be updated later
		this.menu = menu;

		updatePlaylistMenuItems();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// The refresh item is hidden from KITKAT on.
			menu.findItem(R.id.mi_refresh).setVisible(false).setEnabled(false);
		}
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		updatePlaylistMenuItems();

		// The buy item's visibility and enabled state both follow Constants.isTr.
		final MenuItem buy = menu.findItem(R.id.mi_buy);
		buy.setVisible(Constants.isTr(this));
		buy.setEnabled(Constants.isTr(this));

		final MenuItem list_view = menu.findItem(R.id.mi_list_view);
		final MenuItem folder_view = menu.findItem(R.id.mi_folder_view);
		// Only the option that switches away from the current mode is shown.
		if (listMode == LIST_MODE_LIST) {
			list_view.setVisible(false);
			list_view.setEnabled(false);
			folder_view.setVisible(true);
			folder_view.setEnabled(true);
		} else {
			list_view.setVisible(true);
			list_view.setEnabled(true);
			folder_view.setVisible(false);
			folder_view.setEnabled(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Updates the state of the playlist menu items depending on whether or not
	 * we are selecting a playlist and on the selection mode.
	 */
	private void updatePlaylistMenuItems() {
		final boolean is_selecting_playlist = isSelectingPlaylist();
		final MenuItem play_playlist = menu.findItem(R.id.mi_play_playlist);
		final MenuItem save_shortcut = menu.findItem(R.id.mi_save_shortcut);
		final MenuItem clear_playlist = menu.findItem(R.id.mi_clear_playlist);

		// In shortcut mode, Save Shortcut replaces Play Playlist; Clear Playlist follows the
		// playlist state in every mode.
		if (selectionMode == SelectionMode.CREATE_SHORTCUT) {
			play_playlist.setVisible(false);
			play_playlist.setEnabled(false);
			save_shortcut.setVisible(is_selecting_playlist);
			save_shortcut.setEnabled(is_selecting_playlist);
		} else {
			play_playlist.setVisible(is_selecting_playlist);
			play_playlist.setEnabled(is_selecting_playlist);
			save_shortcut.setVisible(false);
			save_shortcut.setEnabled(false);
		}
		clear_playlist.setVisible(is_selecting_playlist);
		clear_playlist.setEnabled(is_selecting_playlist);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = false;

		if (item.getItemId() == R.id.mi_buy) {
			startActivity(Constants.getPaidAppMarketIntent());
			result = true;
		} else if (item.getItemId() == R.id.mi_play_playlist) {
			// The intent, with its encoded string, is built before the playlist is cleared, so
			// clearing afterward does not empty the launch.
			launchPlaylist(playlist);
			clearPlaylist();
			result = true;
		} else if (item.getItemId() == R.id.mi_save_shortcut) {
			final DialogFragmentNameShortcut frag = DialogFragmentNameShortcut.newInstance();
			frag.show(getSupportFragmentManager(), FRAG_TAG_NAME_SHORTCUT);
			updatePlaylistMenuItems();
			result = true;
		} else if (item.getItemId() == R.id.mi_clear_playlist) {
			clearPlaylist();
			updatePlaylistMenuItems();
			result = true;
		} else if (item.getItemId() == R.id.mi_list_view) {
			// listMode is set before the commit, so the refresh triggered by the preference change
			// already sees the new mode. The two menu items are swapped directly.
			listMode = LIST_MODE_LIST;
			A1Toast.makeA1Toast(this, "Now showing all videos.", Toast.LENGTH_SHORT).show();
			sharedPrefs.edit().putInt(resources.getString(R.string.pref_list_mode), listMode).commit();
			item.setEnabled(false).setVisible(false);
			menu.findItem(R.id.mi_folder_view).setEnabled(true).setVisible(true);
			result = true;
		} else if (item.getItemId() == R.id.mi_folder_view) {
			listMode = LIST_MODE_FOLDER;
			A1Toast.makeA1Toast(this, "Now showing videos by folders.", Toast.LENGTH_SHORT).show();
			sharedPrefs.edit().putInt(resources.getString(R.string.pref_list_mode), listMode).commit();
			item.setEnabled(false).setVisible(false);
			menu.findItem(R.id.mi_list_view).setEnabled(true).setVisible(true);
			result = true;
		} else if (item.getItemId() == R.id.mi_refresh) {
			refreshVideos();
			result = true;
		} else if (item.getItemId() == R.id.mi_sort) {
			final AlertDialogConfig config = new AlertDialogConfig();
			// The chosen index is mapped to ListSortOptions.values() in onDialogFragmentClick, so
			// this array must list entries in the enum's declaration order.
			config.items = getResources().getStringArray(R.array.pref_list_sort_entries);
			final SimpleAlertDialogFragment frag = SimpleAlertDialogFragment.newInstance(config);
			frag.show(getSupportFragmentManager(), FRAG_TAG_SORT_VIDEOS);
			result = true;
		} else if (item.getItemId() == R.id.mi_settings) {
			final Intent prefs_intent = new Intent(getApplicationContext(), Preferences.class);
			startActivity(prefs_intent);
			result = true;
		} else if (item.getItemId() == R.id.mi_help) {
			startActivity(Constants.getHelpIntent(this));
			result = true;
		} else if (item.getItemId() == R.id.mi_stream) {
			final DialogFragmentStreamUrl frag = DialogFragmentStreamUrl.newInstance();
			frag.show(getSupportFragmentManager(), FRAG_TAG_STREAM_URL);
			result = true;
		} else if (item.getItemId() == R.id.mi_feedback) {
			sendFeedback();
			result = true;
		} else if (item.getItemId() == R.id.mi_share) {
			share();
			result = true;
		} else if (item.getItemId() == R.id.mi_about) {
			final DialogFragmentAbout frag = DialogFragmentAbout.newInstance();
			frag.show(getSupportFragmentManager(), FRAG_TAG_ABOUT);
			result = true;
		} else if (item.getItemId() == R.id.mi_release_notes) {
			DialogFragmentReleaseNotes.newInstance().show(getSupportFragmentManager(), "release_notes");
			result = true;
		} else if (item.getItemId() == R.id.mi_welcome) {
			startActivity(new Intent(this, Welcome.class));
			result = true;
		} else if (item.getItemId() == R.id.mi_web_home) {
			startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.vendor.example/android/video-player/")),
					"Choose Web Browser"));
			result = true;
		} else if (item.getItemId() == R.id.mi_web_faq) {
			startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.vendor.example/android/video-player/video-on-android.html")),
					"Choose Web Browser"));
			result = true;
		} else if (item.getItemId() == R.id.mi_web_howto) {
			startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.vendor.example/android/video-player/encoding-howto.html")),
					"Choose Web Browser"));
			result = true;
		} else if (item.getItemId() == R.id.mi_web_facebook) {
			startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.facebook.com/pages/Example-Page/100000000000000")),
					"Choose Web Browser"));
			result = true;
		}

		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Sets comparator to use from latest shared prefs
	 */
	private void setListComparatorFromPrefs() {
		// A stored name that no longer matches an enum constant falls back to Alphabetically
		// through fromString.
		comparator = ListSortOptions.fromString(
					 	sharedPrefs.getString(
					 		resources.getString(R.string.pref_list_sort),
					 		ListSortOptions.Alphabetically.name())).comparator;
	}

	private void sendFeedback() {
		// Device and app version details are appended below blank lines left for the user's
		// message; a failed version lookup just omits that line.
		String text = "\n\n\n---\nThe following data is intended to help diagnose any problems you may have.\n\n";

		text += "Android: " + Build.VERSION.SDK_INT + "\n";
		text += "Device: " + Build.DEVICE + "\n";
		text += "Model: " + Build.MODEL + "\n";
		text += "Manufacturer: " + Build.MANUFACTURER + "\n";
		try {
			final PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			text += "Act 1 Version: " + pi.versionName;
		} catch (final Exception e) {
		}

		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@vendor.example" });
		intent.putExtra(Intent.EXTRA_SUBJECT, "Act 1 Video Player Feedback");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(intent, "Send feedback with..."));
	}

	private void share() {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "Act 1 Video Player");
		intent.putExtra(Intent.EXTRA_TEXT, "Hey, I'm using Act 1 Video Player on my Android phone.  " +
				"You can download the free trial version from the Android Market at market://search?q=pname:com.torderex.videoplayertrial" +
				" or the full version at market://search?q=pname:com.torderex.videoplayerfull" +
				"\n\nThe home page is http://www.vendor.example/android/video-player/");
		startActivity(Intent.createChooser(intent, "Share with..."));
	}

	/**
	 * Closing the rename dialog requests a rescan, which only does anything below FROYO.
	 */
	@Override
	public void onDialogFragmentDismiss(DialogFragment frag) {
		final String tag = frag.getTag();
		if (FRAG_TAG_RENAME_VIDEO.equals(tag)) {
			refreshVideos();
		}
	}

	@Override
	public void onDialogFragmentCancel(DialogFragment frag) {
	}

	@Override
	public void onAlertDialogFragmentButtonClick(DialogFragment frag, int which) {
		final String tag = frag.getTag();
		// Only the positive button of the delete dialog acts; any other button just closes it.
		if (FRAG_TAG_DELETE_VIDEO.equals(tag)) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// delete file
				onDeleteVideoConfirmed(frag);
			}
		}
	}

	@Override
	public void onDialogFragmentClick(DialogFragment frag, int which) {
		final String tag = frag.getTag();
		if (FRAG_TAG_SORT_VIDEOS.equals(tag)) {
			// The comparator is set and the list refreshed immediately, and the choice is
			// persisted by name for the next start.
			final ListSortOptions lso = ListSortOptions.values()[which];
			sharedPrefs.edit().putString(resources.getString(R.string.pref_list_sort), lso.name()).commit();
			comparator = lso.comparator;
			refreshLists();
		} else if (FRAG_TAG_SEEK_BOOKMARK.equals(tag)) {
			onSeekBookmarkSelected(frag, which);
		}
	}

	/**
	 * Constant names are what the preferences store, so renaming one makes old saved values fall
	 * back to Alphabetically. Declaration order must match the sort dialog's entries. Each reverse
	 * option wraps the forward comparator with Collections.reverseOrder.
	 */
	public static enum ListSortOptions {
		Alphabetically(new Video.CompareByTitle()),
		ReverseAlphabetically(Collections.reverseOrder(new Video.CompareByTitle())),
		DateNewest(new Video.CompareByDate()),
		DateOldest(Collections.reverseOrder(new Video.CompareByDate())),
		SizeAscending(new Video.CompareBySize()),
		SizeDescending(Collections.reverseOrder(new Video.CompareBySize()));

		public final Comparator<Video> comparator;

		ListSortOptions(final Comparator<Video> comparator) {
			this.comparator = comparator;
		}

		/**
		 * valueOf throws for an unknown name and for null, and both cases return Alphabetically.
		 */
		public static ListSortOptions fromString(final String option) {
			ListSortOptions result;
			try {
				result = ListSortOptions.valueOf(option);
			} catch (final Exception e) {
				result = Alphabetically;
			}
			return result;
		}
	}

	/**
	 * NORMAL allows every action; GET_CONTENT returns one URI and finishes; CREATE_SHORTCUT builds
	 * a shortcut from one video or a playlist.
	 */
	private static enum SelectionMode {
		NORMAL,
		GET_CONTENT,
		CREATE_SHORTCUT
	}

	/**
	 * Some actions can pass a true Bookmark instead of only an int position.
	 */
	private Bookmark playBookmark;

	/**
	 * Read by updateLaunchIntent: None follows the resume preference, Play starts from the
	 * beginning, Resume uses the saved position and Bookmark uses playBookmark.
	 */
	public static enum PlayOption {
		None,
		Play,
		Resume,
		Bookmark,
	}

	public List<Video> getPlaylist() {
		// Returns the live list rather than a copy, so callers see and can change the playlist
		// itself.
		return playlist;
	}

	public Video getSelectedVideo() {
		// Set only by a single tap in shortcut mode, so it can be stale or null when a playlist
		// shortcut is being saved.
		return selectedVideo;
	}
}
