/*
 * Shows a list of audio tracks with a seek bar, play/pause, previous/next, shuffle and repeat
 * controls, and drives playback by sending intents to a bound AudioService. The playlist is either
 * built straight from string-array resources or, when expandable, loaded and expanded by
 * Audio485988_PlaylistManager, whose results come back as local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers three local
 * receivers, and onStop unbinds and unregisters them, so these bindings and receivers live only
 * between those two calls. Shuffle and repeat modes are kept in shared preferences and copied onto
 * both the activity's playlist and the service's playlist. CacheSyncTask reconciles cache entries
 * with files on storage and with the track now playing, then redraws the list.
 */
package com.ixlelix.lagunikeardilaoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for every player control button and as the item-click and
 * context-menu listener for the PlaylistAdapter it creates in refreshAdapter.
 */
public class Audio485988 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker =
			new AndromoActivity.ParentChecker();
	private static boolean firstRun = true;
	/**
	 * Position of this class's name in the activity_000_classes array, found once in onCreate; it
	 * stays -1 when no entry matches, and is used to look up the activity title for share text.
	 */
	int classIndex = -1;

	/**
	 * Refresh menu item whose action view is expanded as the refresh animation; it is null before
	 * the menu is built and whenever needRefresh removed the item.
	 */
	private MenuItem refreshItem;

	/**
	 * Set from the local binder in onServiceConnected and nulled in onDestroy; most methods test
	 * it for null before use.
	 */
	private AudioService audioService;
	/**
	 * Holds the return value of bindService in onStart, so a bind that failed is tried again on
	 * the next start.
	 */
	private boolean cacheServiceBound;

	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retained;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Permission request codes; each also doubles as the pending-action code in
	 * permissionRequestCode, and the switches in ensureStoragePermission and
	 * onRequestPermissionsResult map them to the RingtoneManager sound types.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;

	private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;

	private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

	/**
	 * These two remember which sound type and which track a set-as-sound request is for while a
	 * permission dialog or the system settings screen is open; -1 means nothing is pending, and
	 * every outcome resets both.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	private Playlist playlist;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * True when a refresh animation was asked for before the options menu existed;
	 * onCreateOptionsMenu starts the animation once the refresh item is available.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept; it is saved in and restored
	 * from the instance state.
	 */
	private boolean needRefresh;

	/**
	 * Whether the playlist goes through the playlist manager's load and expand path; it also gates
	 * the save in onStop and the status check in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Asks for track 0 to play once the service and playlist are both ready; onCreate sets it
	 * false, and the autoplay code clears it after one use.
	 */
	private boolean autoPlayFirst;

	/**
	 * A single Toast reused by showToast, so a quick series of shuffle and repeat taps replaces
	 * the text instead of queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Default tints used until applyToolbarTheme derives colours from the toolbar theme or
	 * receives them from onToolbarSwatchReady.
	 */
	private int inactiveColor = 0xDFFFFFFF;
	private int contentColor = 0xDFFFFFFF;

	/**
	 * Flipped on every blinker tick, so the current-time view alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;

	private int displayRotation = -1;

	/**
	 * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop,
	 * while bindingRequested is set as soon as bindService is called, which stops onStart and
	 * playTrack from binding a second time before the connection arrives.
	 */
	private boolean serviceBound = false;

	private AudioServiceReceiver audioServiceReceiver;

	private boolean bindingRequested = false;

	/**
	 * Local broadcast manager used to register and unregister the three receivers in onStart and
	 * onStop.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Flags that decide which context-menu entries onCreateItemContextMenu adds and which of them
	 * onContextItemSelected acts on.
	 */
	private boolean ringtoneMenuEnabled = true;

	private boolean notificationMenuEnabled = true;

	private boolean alarmMenuEnabled = true;

	private boolean shareMenuEnabled = true;

	/**
	 * When false, onCreateOptionsMenu removes the share item from the menu entirely.
	 */
	private boolean shareActionEnabled = true;

	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog and filled on each show by
	 * onPrepareDialog.
	 */
	private View trackInfoView;

	/**
	 * The track-info dialog state below is written by showTrackInfo and saved in
	 * onSaveInstanceState, so the dialog shows the same content after the activity is recreated.
	 */
	boolean showingTrackInfo;

	String trackTitle;

	String trackAlbum;

	String trackArtist;

	String trackYear;

	String trackShoutcast;

	String trackDescription;

	/**
	 * Uri compared by isNotLastBadHtml; a live item whose uri equals it skips the stream-info
	 * fetch. Declared volatile so a write from another thread is visible to the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Item whose info is being fetched; it is saved as a parcelable, so a recreated activity shows
	 * the progress dialog again.
	 */
	AudioItem pendingItem;

	/**
	 * Background fetch for the info dialog; cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask pendingTask;

	/**
	 * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied by
	 * onPrepareDialog after layout.
	 */
	int trackInfoScrollY;

	/**
	 * Track index from the starting intent's AutoPlayTrack extra; it is played once the service
	 * and playlist are both ready, then reset to -1 so it never plays twice.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Non-null from the start of a sync pass until onStop, so startCacheSync runs at most one pass
	 * per start.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheRequest pendingInfoRequest;

	/**
	 * Lazily looked-up views; seekBar and trackTitleView are nulled in onStop and found again by
	 * id on next use.
	 */
	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView trackTitleView;

	/**
	 * Last text given to setTrackTitle, kept even if the view is missing; it is saved in the
	 * instance state and compared with the no_track placeholder to decide whether to overwrite or
	 * blank the title.
	 */
	private String statusText;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * Background colour of the controls bar, set only when onToolbarSwatchReady receives a swatch
	 * other than -1.
	 */
	private int swatchColor;

	/**
	 * Created with the activity, so it posts to the main thread's looper; showTrackInfo and the
	 * info-error paths post through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * The runnable only flips the current-time view's visibility; startBlinking posts it through
	 * the blinker's handler and stopTitleBlink removes it and leaves the view visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and elapsed-time text from the service, then reposts itself after 1000
	 * ms only while the service is playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				int pos = audioService.getCurrentPosition();
				String text;
				// The service reports -1 when it has no position, and the text then shows "0:00".
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					text = TimeFormatter.formatTime(pos);
				}
				else
				{
					seekBar.setProgress(pos);
					text = "0:00";
				}
				setCurrentTimeText(text);
				// refreshPlayerControls also posts this runnable while playing, so it is the
				// single path that keeps the progress moving.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Connection for the audio service; once connected it refreshes the controls, reconciles the
	 * activity's playlist with the service's, and runs any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder carries a reference to the service; the null checks below cover a
			// reference that yields no service.
			audioService =
					(AudioService)((LocalBinder)binder).service.get();
			serviceBound = true;

			refreshPlayerControls();

			// A paused service that is playing this playlist resumes the blinking elapsed time the
			// user would have seen before.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.State.Paused)
			{
				startBlinking();
			}
			// If the service already holds this same playlist, the activity adopts the service's
			// instance so both share one object with its current index and state; if the service
			// has no tracks, it is given the activity's playlist. A different non-empty service
			// playlist is left alone.
			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0)
				{
					if (playlist.isSame(serviceList))
					{
						playlist = serviceList;
						audioService.trackOffset = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.trackOffset = 0;
					audioService.setAutoResume(false);
				}
				// An explicit AutoPlayTrack wins over autoPlayFirst, and both flags are cleared so
				// the autoplay happens only once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// Indicators are repainted from the stored preferences once the service is available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is reset; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection for the cache service; it points the service at the shared cache file, merges any
	 * per-activity cache file into it, and then starts a cache sync pass.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService =
					(AudioCacheService)((LocalBinder)binder).service.get();
			cacheServiceBound = true;

			// When the service already holds a cache under another file name, that cache is
			// registered and saved under its old name before the service switches files.
			String audioCacheFilename = "audio_cache.dat";
			if (audioCacheFilename.length() > 0)
			{
				if (audioCacheService.cache != null)
				{
					if (!audioCacheFilename.equals(audioCacheService.currentFileName))
					{
						if (audioCacheService.currentFileName != null
								&& audioCacheService.currentFileName.length() > 0)
						{
							AudioCacheService.registerCache(audioCacheService.currentFileName, audioCacheService.cache);
							audioCacheService.startSave(audioCacheService.currentFileName);
							audioCacheService.setCurrentFile(audioCacheFilename, false);
						}
						else
						{
							audioCacheService.setCurrentFile(audioCacheFilename, true);
						}
					}
				}
				else
				{
					audioCacheService.setCurrentFile(audioCacheFilename, false);
				}
			}

			// A per-activity cache file, if the service has not marked it as not found and it is
			// not already current, is handed to AudioCacheLoader with the merge-and-delete flag
			// set.
			String newFilename = "Audio485988_cache.dat";

			if (newFilename.length() > 0)
			{
				if (!AudioCacheService.isNotFound(audioCacheService, newFilename)
						&& !newFilename.equals(audioCacheService.currentFileName))
				{
					Intent loadIntent =
							new Intent(audioCacheService, AudioCacheLoader.class);
					loadIntent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.FILENAME", newFilename);
					loadIntent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.MERGE_AND_DELETE", true);
					audioCacheService.startService(loadIntent);
				}
			}
			// The sync pass needs the cache service, so it can start here once a playlist also
			// exists.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;

			// Any info request waiting on the cache service is dropped together with the
			// connection.
			pendingInfoRequest = null;
		}
	};

	/**
	 * A value of -1 means the content colour is derived from the toolbar theme. The opaque-white
	 * colour 0xFFFFFFFF is also -1, so it cannot be passed explicitly. If the theme has no
	 * toolbar_theme, contentColor keeps its previous value.
	 */
	private void applyToolbarTheme(int contentColor)
	{
		// A content colour of -1 is resolved from the toolbar theme's own theme context.
		if (contentColor == -1)
		{
			int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				contentColor = ThemeUtils.getContentColor(ThemeUtils.getThemeContext(this, toolbarTheme));
				this.contentColor = contentColor;
			}
		}
		else
		{
			this.contentColor = contentColor;
		}

		// inactiveColor is the dimmed colour used for inactive shuffle and repeat indicators.
		// contentColor tints every active control and text.
		inactiveColor = this.contentColor;
		// The toolbar theme is looked up again here so inactiveColor is derived from it even when
		// an explicit content colour was passed in.
		int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeContext(this, toolbarTheme), this.contentColor);
		}

		// Each control is tinted only if its view exists in the inflated layout, so layouts
		// without some of these controls still work.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(this.contentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(this.contentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(this.contentColor);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(this.contentColor);
		}

		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(this.contentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(this.contentColor, PorterDuff.Mode.SRC_IN);
		}

		// Both indicators start dimmed here; updateShuffleIndicator and updateRepeatIndicator
		// switch them to contentColor when their mode is active.
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(this.contentColor);
		}
	}

	/**
	 * Before Android 6.0 the write-settings permission is granted at install, so only later
	 * versions ask Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
				|| Settings.System.canWrite(this);
	}

	/**
	 * A fixed preferences file shared by name, unlike getPreferences in savePlaybackState, which
	 * is private to this activity class.
	 */
	private SharedPreferences getAudioPrefs()
	{
		return getSharedPreferences("com.ixlelix.lagunikeardilaoffline.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Returns the stored repeat mode, defaulting to OFF when the key is missing; the playlist and
	 * service fallbacks run only when no preferences object is returned. A stored name that
	 * matches no enum constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			repeatMode =
					Playlist.RepeatMode.valueOf(
							prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default when
	 * nothing is stored.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Accepts only RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other
	 * value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		String name;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				name = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				name = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				name = getString(R.string.alarm_sound);
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return name;
	}

	/**
	 * A missing telephony manager counts as having a phone; only a device that reports
	 * PHONE_TYPE_NONE loses the ringtone option and gets the ringtone error in setTrackAsSound.
	 */
	private boolean hasPhone()
	{
		TelephonyManager tm =
				(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		boolean hasPhone = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasPhone;
	}

	/**
	 * A null uri counts as bad, so a live item without a uri gets the empty-info dialog instead of
	 * a fetch.
	 */
	private boolean isNotLastBadHtml(String url)
	{
		return (url != null) && (!url.equals(lastBadHtml));
	}

	/**
	 * True only when the service's playlist is the same playlist as the one shown, by
	 * Playlist.isSame rather than by object identity.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null && playlist != null
				&& playlist.isSame(audioService.getPlaylist()));
	}

	/**
	 * Records the pending sound type and track first so the permission callback can finish the
	 * job, then asks for storage permission, showing a rationale dialog when the system says one
	 * is needed; if permission is already granted the sound is set at once.
	 */
	private void ensureStoragePermission(int type, int listIndex)
	{
		permissionRequestCode = type;
		pendingTrackIndex = listIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog only asks again on OK; the cancel button and back-press both
			// clear the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										// The request code is the pending sound type, so
										// onRequestPermissionsResult can match it against the
										// PERMISSION_REQUEST constants.
										ActivityCompat.requestPermissions(Audio485988.this, new String[]{
												Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode
										);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else
		{
			// An unknown type sets nothing, but the pending state is still cleared below.
			switch (type)
			{
				case PERMISSION_REQUEST_RINGTONE:
				{
					setTrackAsSound(listIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case PERMISSION_REQUEST_NOTIFICATION_SOUND:
				{
					setTrackAsSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case PERMISSION_REQUEST_ALARM_SOUND:
				{
					setTrackAsSound(listIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the four track string arrays and save
	 * it to the JSON file afterwards. The skeleton playlist set as current carries only id, modes
	 * and class name; tracks come from the arrays given as extras. The result comes back as a
	 * PLAYLIST_EXPANDED or ERROR broadcast, both of which stop the animation started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
				"com.ixlelix.lagunikeardilaoffline.Audio485988.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio485988_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio485988/playlist_917747_636870_485988";
		builder.creationMode = Playlist.CreationMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();

		Playlist currentPlaylist = builder.build();
		Audio485988_PlaylistManager.setCurrentPlaylist(currentPlaylist);

		intent.putExtra("com.ixlelix.lagunikeardilaoffline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio485988_track_files);
		intent.putExtra("com.ixlelix.lagunikeardilaoffline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio485988_track_titles);
		intent.putExtra("com.ixlelix.lagunikeardilaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio485988_track_descriptions);
		intent.putExtra("com.ixlelix.lagunikeardilaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio485988_track_types);
		intent.putExtra("com.ixlelix.lagunikeardilaoffline.PlaylistManager.extra.FILENAME",
				"Audio485988_playlist.json");
		intent.putExtra("com.ixlelix.lagunikeardilaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Asks the playlist manager to load the saved JSON file, passing maxFileAge in milliseconds as
	 * the accepted age; onCreate passes 0 while a track-info dialog is being restored and one day
	 * otherwise. A PLAYLIST_NOT_LOADED reply makes the receiver fall back to expandPlaylist.
	 */
	private void loadPlaylist(long maxFileAge)
	{
		Intent playlistManager = new Intent("com.ixlelix.lagunikeardilaoffline.Audio485988.PlaylistManager.action.LOAD",
				null, this, Audio485988_PlaylistManager.class);
		playlistManager.putExtra("com.ixlelix.lagunikeardilaoffline.PlaylistManager.extra.FILENAME",
				"Audio485988_playlist.json");
		playlistManager.putExtra("com.ixlelix.lagunikeardilaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);
		startService(playlistManager);
	}

	/**
	 * Builds the share text for an item: the title followed by album, artist and year in
	 * parentheses, with only the present parts and commas between them. For example, title "Song"
	 * with artist "Band" and year "1999" but no album gives "Song (Band, 1999)", and a remote item
	 * then gets " " plus its uri appended. Without a title the uri alone is used, and the result
	 * is always wrapped in the listening_to string.
	 */
	private String formatNowPlaying(AudioItem item)
	{
		String trackTitle = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				trackTitle = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
				{
					trackTitle += " (";
					if (hasAlbum)
					{
						trackTitle += album;
						if (hasArtist)
						{
							trackTitle += ", " + artist;
						}
						if (hasYear)
						{
							trackTitle += ", " + year;
						}
					}
					else
					{
						if (hasArtist)
						{
							trackTitle += artist;
							if (hasYear)
							{
								trackTitle += ", " + year;
							}
						}
						else if (hasYear)
						{
							trackTitle += year;
						}
					}
					trackTitle += ")";
				}
				if (item.isRemote())
				{
					if (trackTitle.length() > 0)
					{
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}
			}
			else
			{
				String filename = item.uri;
				if (filename != null && filename.length() > 0)
				{
					trackTitle = item.uri;
				}
			}
		}
		// A null item, or one with neither title nor uri, still yields the listening_to text with
		// an empty track part.
		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Shows a confirmation and, on OK, opens the system write-settings screen for this package
	 * with request code 50; onActivityResult then continues with ensureStoragePermission if the
	 * grant was given.
	 */
	private void requestWriteSettingsPermission(int type, int listIndex)
	{
		permissionRequestCode = type;
		pendingTrackIndex = listIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.ixlelix.lagunikeardilaoffline"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Installs the playlist in the list, creating the adapter the first time and swapping its
	 * playlist later, then restores the scroll position saved by savePlaybackState and starts a
	 * cache sync pass.
	 */
	void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(pos);
			}
		}
		startCacheSync();
		if (playlist != null && audioService != null)
		{
			// Autoplay only starts a track when the service is stopped or is paused on a different
			// playlist, so it never interrupts playback of this list; the request is dropped
			// either way.
			if (autoPlayTrack >= 0)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isCurrent = playlist.isSame(servicePlaylist);
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isCurrent))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// With no autoplay request the method returns here, leaving autoPlayFirst
				// untouched.
				if (!autoPlayFirst)
				{
					return;
				}
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isCurrent = playlist.isSame(servicePlaylist);
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isCurrent))
				{
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * One CacheSyncTask pass per start, once the cache service is connected and a playlist is there.
	 */
	private void startCacheSync()
	{
		if (audioCacheService != null && playlist != null && cacheSyncTask == null)
		{
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Brings the seek bar, time texts, title and play/pause buttons in line with the service.
	 * Everything is enabled only when the service is playing this playlist; otherwise the controls
	 * reset to zero, the title shows no_track, and the list is redrawn.
	 */
	private void refreshPlayerControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				// Until the service has prepared a track there is no duration, so the bar stays at
				// 0.
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none is shown yet or it is the
					// no_track placeholder, so an error message from a broadcast is not
					// overwritten.
					if (trackTitleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					String duration = null;
					int pos = audioService.getCurrentPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						duration = TimeFormatter.formatTime(pos);
					}
					else
					{
						seekBar.setProgress(0);
						duration = "0:00";
					}
					setCurrentTimeText(duration);
					int totalTime = audioService.getDuration();
					if (totalTime != -1)
					{
						duration = TimeFormatter.formatTime(totalTime);
					}
					else
					{
						duration = "0:00";
					}
					setTotalTimeText(duration);
					// Starts the once-a-second progressUpdater loop only while audio is playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// User drags seek the service only while it plays this playlist; the elapsed-time
				// text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar sb, int progress, final boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.formatTime(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar sb)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar sb)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// The list is redrawn so no row still shows a playing or paused state.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * player state and current index, into this activity's private preferences; commit writes
	 * synchronously, so the values are on disk before onPause returns.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int snappedScrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (snappedScrollPosition == -1)
			{
				snappedScrollPosition = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", snappedScrollPosition);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Makes trackIndex current, hands the playlist to the service and sends its play action with
	 * the index as an extra. The item is looked up through the adapter's playlist, so an index the
	 * adapter cannot resolve, or a missing service, sends nothing.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null && adapter.playlist != null)
		{
			audioItem = adapter.playlist.getItem(trackIndex);
		}
		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.trackOffset = 0;
				audioService.setAutoResume(false);

				final Intent intent =
						new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// The title view is looked up again on the next setTrackTitle call.
				trackTitleView = null;
				// The same play intent is used to bind when the service is not bound yet; once
				// bound, the controls are refreshed directly.
				if (!serviceBound)
				{
					bindingRequested = true;
					bindService(intent, audioConnection, BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlayerControls();
				}
			}
		}
	}

	/**
	 * Looks the view up by id only once, then keeps it; a missing view makes the call a no-op.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Applies a repeat mode to the service, the playlist, the indicator and the stored preference
	 * in that order; a null or empty toastMessage, as used by the options menu, shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, final String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Applies a shuffle mode to both the activity's and the service's playlist, updates the
	 * indicator and stores the choice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			// Shuffling here creates the order that the service's playlist may copy below.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean setOrder = false;
				// The service copies the activity's shuffle order when the sizes match or the
				// service's list has no items, so both lists advance in the same order. For
				// example, an order of 10 entries is copied onto a service list of 10 items, while
				// a service list of 12 items is shuffled on its own.
				if (playlist != null
						&& playlist.shuffleOrder != null
						&& (servicePlaylist.items == null
						|| servicePlaylist.items.size() == 0
						|| playlist.shuffleOrder.size() == servicePlaylist.items.size()))
				{
					servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
					setOrder = true;
				}
				if (!setOrder)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is recorded even when the title view cannot be found, so saved state and
	 * placeholder comparisons still see the latest text.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Checks storage, playlist and item, then asks SetRingtoneService to set the track as the
	 * given sound type; each failed check picks an error message instead. A live stream, for
	 * instance, sets errorFlag 0 and shows unable_to_set_live_stream with the sound type's name.
	 */
	private void setTrackAsSound(int index, final int soundType)
	{
		int errorFlag = -1;
		String state = Environment.getExternalStorageState();
		// Only the MEDIA_MOUNTED state counts as writable storage here.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index))
				{
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null)
				{
					// A live stream has no file to copy, so it is rejected before the phone check.
					if (audioItem.type.isLive())
					{
						errorFlag = 0;
					}
					else if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						errorFlag = 1;
					}
					else
					{
						// The success path shows no toast; errorFlag stays -1 and the default case
						// below returns.
						Intent intent =
								new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixlelix.lagunikeardilaoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.ixlelix.lagunikeardilaoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ixlelix.lagunikeardilaoffline.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else
				{
					errorFlag = 3;
				}
			}
			else
			{
				errorFlag = 4;
			}
		}
		else
		{
			errorFlag = 5;
		}
		// Maps each error flag to its message resource.
		int toastTextId = -1;
		switch (errorFlag)
		{
			case 0:
			{
				toastTextId = R.string.unable_to_set_live_stream;
				break;
			}
			case 1:
			{
				toastTextId = R.string.unable_to_set_ringtone_on_wifi;
				break;
			}
			case 3:
			{
				toastTextId = R.string.error_could_not_get_selected_item;
				break;
			}
			case 4:
			{
				toastTextId = R.string.error_no_playlist;
				break;
			}
			case 5:
			{
				toastTextId = R.string.unable_to_set_no_external_storage;
				break;
			}
			default:
			{
				return;
			}
		}
		String toastText;
		// Only the live-stream and no-storage messages take the sound-type name as a format
		// argument. getSoundTypeName accepts only the three sound types.
		if (errorFlag == 0 || errorFlag == 5)
		{
			String soundTypeName = getSoundTypeName(soundType);
			toastText = getString(toastTextId, soundTypeName);
		}
		else
		{
			toastText = getString(toastTextId);
		}
		Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
	}

	/**
	 * Both buttons share one click listener that switches on which button was pressed, while
	 * back-press or touching outside goes to the cancel listener.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener dialogClickListener,
	                               DialogInterface.OnCancelListener dialogCancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, dialogClickListener);
		// Cancel button shares the confirm listener
		builder.setNegativeButton(android.R.string.cancel, dialogClickListener);
		AlertDialog dialog = builder.setOnCancelListener(dialogCancelListener).create();
		dialog.show();
	}

	/**
	 * Empty messages are ignored; otherwise the shared toast's text is replaced and shown again.
	 */
	private void showToast(String toastMessage)
	{
		if (toastMessage != null && toastMessage.length() > 0)
		{
			// The toast is created on first use and reused afterwards.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * Clears the pending fetch, then posts to the main-thread handler to close the progress
	 * dialog, fill the track-info fields and show the info dialog, so the dialog work runs on the
	 * main thread whichever thread the callback arrives on.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo)
	{
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(3);

					String shoutcast = "";
					// With no info, the dialog shows only the item's title; with info, a non-empty
					// song title is added two line breaks below it.
					if (trackInfo == null || trackInfo == TrackInfo.empty())
					{
						trackTitle = audioItem.title;
					}
					else
					{
						String nl = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0)
						{
							trackTitle = audioItem.title + nl + nl + trackInfo.getSongTitle();
						}
						else
						{
							trackTitle = audioItem.title;
						}
						// A serverStatus of 0 shows offline and any other value online, followed
						// by current and unique listeners, peak listeners, maximum listeners and
						// bitrate, each on its own line.
						shoutcast =
								getString(trackInfo.serverStatus != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline)
										+ nl
										+ getString(R.string.metadata_current_listeners,
										trackInfo.currentListeners, trackInfo.uniqueListeners)
										+ nl
										+ getString(R.string.metadata_peak_listeners,
										trackInfo.peakListeners)
										+ nl
										+ getString(R.string.metadata_max_listeners,
										trackInfo.maxListeners)
										+ nl
										+ getString(R.string.metadata_bitrate,
										trackInfo.bitrate);
					}
					trackShoutcast = shoutcast;
					// Artist, album and year are blanked so that onPrepareDialog hides those
					// sections.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// onPrepareDialog fills the dialog from the fields set above when it is shown.
					showDialog(2);

					String displayName;
					// The analytics label records whether the item's uri passed the
					// isNotLastBadHtml check.
					if (isNotLastBadHtml(audioItem.uri))
					{
						displayName = "Valid 7.html";
					}
					else
					{
						displayName = "Invalid 7.html";
					}
					Analytics.trackDetailEvent("Audio", "Show Track Info", displayName);
				}
			});
		}
	}

	private void startBlinking()
	{
		if (blinker != null)
		{
			// The running flag keeps repeated Paused broadcasts from posting the blink task more
			// than once.
			if (!blinker.running)
			{
				blinker.handler.postDelayed(blinker.task, blinker.interval);
				blinker.running = true;
			}
		}
	}

	void startRefreshAnimation()
	{
		// Without a refresh item the animation is deferred; onCreateOptionsMenu starts it once the
		// item exists.
		startProgressWhenReady = (refreshItem == null);
		if (!startProgressWhenReady)
		{
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// Clearing the flag keeps a menu built later from restarting the animation.
		startProgressWhenReady = false;
	}

	void stopTitleBlink()
	{
		// The blink can only be stopped once the time view is known; the view is made visible
		// again in case the last tick hid it.
		if (blinker != null && currentTimeView != null)
		{
			blinker.handler.removeCallbacks(blinker.task);
			blinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Brings the service's playlist in line with the freshly loaded one, keeping the
	 * currently playing track selected.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.verify();
				boolean same = true;
				// The two playlists count as the same when they are one object or when every
				// listed field is equal.
				if (playlist != servicePlaylist)
				{
					if (playlist != null)
					{
						if (!EqualsHelper.equal(servicePlaylist.className, playlist.className)
								|| !EqualsHelper.equal(servicePlaylist.id, playlist.id)
								|| !EqualsHelper.equal(servicePlaylist.creationMode, playlist.creationMode)
								|| !EqualsHelper.equal(servicePlaylist.folder, playlist.folder)
								|| !EqualsHelper.equal(servicePlaylist.shuffleMode, playlist.shuffleMode)
								|| !EqualsHelper.equal(servicePlaylist.source, playlist.source)
								|| !EqualsHelper.equal(servicePlaylist.repeatMode, playlist.repeatMode)
								|| !EqualsHelper.equal(servicePlaylist.currentPosition, playlist.currentPosition)
								|| !EqualsHelper.equal(servicePlaylist.items, playlist.items)
								|| !EqualsHelper.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder))
						{
							same = false;
						}
					}
					else
					{
						same = false;
					}
				}
				if (!same)
				{
					// If the service is on another playlist altogether, it is left untouched.
					if (!servicePlaylist.isSame(newPlaylist))
					{
						return;
					}
					// The service's current index is kept when its item is the track the service
					// is playing; otherwise the playing item is searched for in the new list.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						index = -1;
						if (current != null)
						{
							// The search tries item equality first, then a case-insensitive uri
							// match. For example, if the service plays "a.mp3" and the new list
							// holds "A.MP3" at index 4, index 4 becomes current.
							if (newPlaylist.items != null)
							{
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++)
								{
									if (current.equals(newPlaylist.items.get(i)))
									{
										index = i;
										break;
									}
								}
							}
							if (index == -1)
							{
								String uri = current.uri;
								if (newPlaylist.items != null && uri != null)
								{
									int size = newPlaylist.items.size();
									for (int i = 0; i < size; i++)
									{
										if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
										{
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					// An index that was not found, -1, leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's player state, and then replaces the
				// service's playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.trackOffset = 0;
		}
	}

	/**
	 * Shows exactly one of play and pause: pause only while this playlist is playing, play in
	 * every other case.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean show = (playing && isPlayingCurrentPlaylist());
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (show)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (show)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Active modes are tinted with contentColor and OFF with the dimmed inactiveColor.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (repeatMode)
			{
				case ONE_TRACK:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case OFF:
				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			// Only the SEQUENTIAL branch resets the drawable; SHUFFLE just switches the tint to
			// contentColor.
			switch (shuffleMode)
			{
				case SHUFFLE:
				{
					indicator.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SEQUENTIAL:
				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Negative indexes from the adapter are ignored; any other click plays that track and is
	 * counted in analytics.
	 */
	@Override
	public final void onItemClick(int trackIndex)
	{
		if (trackIndex < 0)
		{
			return;
		}
		playTrack(trackIndex);
		Analytics.trackEvent("Audio", "Play", "Audio485988");
	}

	/**
	 * Each entry's group id selects the action and its item id carries the track index, which
	 * onContextItemSelected reads back. Track info is offered only when the item exists, and the
	 * ringtone entry only on a device with a phone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhone())
			{
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio485988_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Checked through the static ParentChecker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 is the return from the write-settings screen opened by
	 * requestWriteSettingsPermission; if the grant was given and a request is pending, it
	 * continues with the storage permission, and if not, the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
			{
				if (canWriteSettings())
				{
					if (permissionRequestCode != -1
							&& pendingTrackIndex != -1)
					{
						ensureStoragePermission(permissionRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		int viewId = view.getId();
		// Play hands the playlist to the service and plays its current index, or index 0 when
		// there is no playlist.
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.trackOffset = 0;

				final Intent intent =
						new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index = 0;
				if (playlist != null)
				{
					index = playlist.getCurrentIndex();
				}
				intent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.TRACK_INDEX", index);
				intent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.PLAYER_TYPE", 0);
				startService(intent);

				Analytics.trackEvent("Audio", "Play", "Audio485988");
			}
		}
		else if (viewId == R.id.pause)
		{
			// Pause and stop only send the matching service action, and do nothing while the
			// service is not connected.
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.prev)
		{
			// While this playlist is playing, the service moves to the previous track; otherwise
			// only the shown list's current index moves and the rows are redrawn.
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
			// each step with its own toast.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Handles the track context menu built in onCreateItemContextMenu: the item id is the track
	 * index and the group id the action. An id of -1 is not a track entry and goes to the base
	 * class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId)
		{
			// Groups 1 to 3 set the track as a sound, first through the write-settings screen when
			// that permission is missing and then through the storage permission; the item counts
			// as handled even though a dialog may follow.
			case 1:
			{
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						ensureStoragePermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
					}
					return true;
				}
				break;
			}
			case 2:
			{
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						ensureStoragePermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, trackIndex);
					}
					return true;
				}
				break;
			}
			case 3:
			{
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						ensureStoragePermission(PERMISSION_REQUEST_ALARM_SOUND, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, trackIndex);
					}
					return true;
				}
				break;
			}
			// The share entry sends the formatted now-playing text through a plain-text
			// ACTION_SEND chooser.
			case 4:
			{
				if (shareMenuEnabled)
				{
					Intent intent = null;

					int errorFlag = -1;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							String nowPlaying = formatNowPlaying(audioItem);
							// Falls back to the activity title when the formatted text is empty.
							if (nowPlaying.length() == 0)
							{
								nowPlaying = getString(R.string.listening_to, ActivityTitles.getTitle(this, classIndex));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
						}
						else
						{
							errorFlag = R.string.error_could_not_get_selected_item;
						}
					}
					else
					{
						errorFlag = R.string.error_no_playlist;
					}
					// Any error is reported by toast, and the share is sent only when an intent
					// was built.
					if (errorFlag != -1)
					{
						Toast.makeText(this, errorFlag, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;
			}
			// The track-info entry stores the item and shows the progress dialog; onPrepareDialog
			// for that dialog starts the actual fetch.
			case 6:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				return true;
			}
			// Downloads a non-live track and plays it when the download finishes, by handing the
			// cache service a PendingIntent for the play action that carries the playlist id,
			// manager prefix, optional title and a PendingIntent for reloading the playlist.
			case 11:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						if (audioItem.isDownloadable()
								&& !audioItem.type.isLive())
						{
							boolean canPlay = false;
							// PendingIntents that differ only in extras are treated as the same
							// one, so each gets a fresh id from IdGenerator and a new play request
							// cannot reuse an older intent's extras.
							int requestId = IdGenerator.nextId();
							Playlist itemPlaylist = playlist;

							String title = audioItem.title;

							Intent playIntent = new Intent("com.ixlelix.lagunikeardilaoffline.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.PLAYER_TYPE", 0);
							if (itemPlaylist != null)
							{
								playIntent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.PLAYLIST_ID", itemPlaylist.id);
							}
							playIntent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.PLAYLIST_MANAGER_PREFIX",
									Audio485988_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.TITLE", title);
							}
							Intent loadIntent = Audio485988_PlaylistManager.createLoadIntent(this, "Audio485988_playlist.json");
							PendingIntent pendingLoadIntent =
									PendingIntent.getService(this,
											IdGenerator.nextId(),
											loadIntent,
											0);
							playIntent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

							PendingIntent pendingIntent =
									PendingIntent.getService(this,
											requestId,
											playIntent,
											0);
							if (pendingIntent != null)
							{
								// When the cache service is not bound, a DOWNLOAD intent with
								// autoplay and the same PendingIntent is sent to it instead.
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
								}
								else
								{
									Intent downloadIntent = new Intent(
											"com.ixlelix.lagunikeardilaoffline.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}
								canPlay = true;
							}
							else
							{
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
							if (canPlay)
							{
								Analytics.trackEvent("Audio", "Play", "Audio485988");
							}
						}
					}
				}
				return true;
			}
			// Downloads a non-live track without playing it, directly or through a DOWNLOAD intent
			// when the cache service is not bound.
			case 12:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						if (audioItem.isDownloadable()
								&& !audioItem.type.isLive())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.ixlelix.lagunikeardilaoffline.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				return true;
			}
			// Cancels a download through FileDownloader, passing the current time and the current
			// cache file name with the uri; this needs the cache service to be bound.
			case 13:
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// Only a queued or running download can be cancelled
						String uri = audioItem.uri;
						if (audioCacheService.cache != null && uri != null && uri.length() > 0)
						{
							CacheItem.Status status = audioCacheService.cache.getStatus(uri);
							if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
							{
								Intent cancelIntent = new Intent("com.ixlelix.lagunikeardilaoffline.FileDownloader.action.CANCEL",
										null, audioCacheService.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.FROM_URI", uri);
								cancelIntent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.TIMESTAMP",
										System.currentTimeMillis());
								cancelIntent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.AUDIO_CACHE_FILENAME",
										audioCacheService.currentFileName);
								audioCacheService.startService(cancelIntent);
							}
						}
					}
				}
				return true;
			}
			// Deletes the cached copy of the track, directly or through a DELETE intent when the
			// cache service is not bound.
			case 19:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.delete(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.ixlelix.lagunikeardilaoffline.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				return true;
			}
			// Pauses the service, but only when the chosen track is the current one of the
			// playlist it is playing.
			case 16:
			{
				if (audioService != null
						&& playlist != null
						&& playlist.isSame(audioService.getPlaylist()))
				{
					if (playlist.isCurrentIndex(trackIndex))
					{
						audioService.trackOffset = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				return true;
			}
			// Stops the service under the same rule as the pause entry.
			case 17:
			{
				if (audioService != null
						&& playlist != null
						&& playlist.isSame(audioService.getPlaylist()))
				{
					if (playlist.isCurrentIndex(trackIndex))
					{
						audioService.trackOffset = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				return true;
			}
			// Rewinds the track to 0: the service seeks when this is its current track, and the
			// cache service stores position 0 for the track's uri; the list is redrawn when either
			// happened.
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean isPlaying = playlist.isSame(audioService.getPlaylist());
					boolean isCurrent = isPlaying && playlist.isCurrentIndex(trackIndex);
					boolean force = false;
					if (isCurrent)
					{
						audioService.trackOffset = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setPosition(playlist.getItemUri(trackIndex), 0);
						}
						force = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setPosition(playlist.getItemUri(trackIndex), 0);
						force = true;
					}
					if (force)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			// Both of these groups play the chosen track.
			case 14:
			case 15:
			{
				playTrack(trackIndex);
				Analytics.trackEvent("Audio", "Play", "Audio485988");
				return true;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		// A disabled entry or an unsuccessful share breaks out of the switch and still reports the
		// item as handled.
		return true;
	}

	/**
	 * Builds the controls, the list and the playlist. An expandable playlist is loaded through the
	 * playlist manager unless a load is already running, while a plain one is built directly from
	 * resources and shown at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio485988_activity_title);

		// The controls layout is inflated into the stub; with NO_ID the inflated view keeps the id
		// from its own layout.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean showingInfo = false;
		// The class is matched by comparing its full name with the package name, a dot and each
		// array entry.
		if (classIndex == -1)
		{
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			if (classNames != null && classNames.length > 0)
			{
				String thisClassName = getClass().getName();
				String prefix = getPackageName() + ".";
				for (int i = 0, n = classNames.length; i < n; i++)
				{
					String className = classNames[i];
					if (thisClassName.equals(prefix + className))
					{
						classIndex = i;
						break;
					}
				}
			}
		}
		// Restores the track-info dialog content, the title, the refresh flags and whether the
		// playlist is expandable; a pending item means the info fetch was still running, so the
		// dialog counts as showing.
		if (savedInstanceState != null)
		{
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				showingInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// The AutoPlayTrack extra is read each time the activity is created.
		Intent startingIntent = getIntent();
		if (startingIntent != null)
		{
			autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
		}

		autoPlayFirst = false;

		// While the manager is already loading, no second load is started; on a first creation the
		// expandable flags are computed here, and a running expansion resumes the refresh
		// animation.
		boolean isLoading = Audio485988_PlaylistManager.isLoading(this);
		if (!isLoading)
		{
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable)
			{
				needRefresh = true;
				// Loads with a maximum age of 0 when a track-info dialog is being restored and one
				// day otherwise.
				loadPlaylist((showingTrackInfo
						|| showingInfo) ?
						0 : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// A non-expandable playlist comes straight from the four track string arrays, with
				// the stored shuffle and repeat modes.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Audio485988/playlist_917747_636870_485988";
				builder.source = Playlist.Builder.Source.RESOURCES;
				Resources resources = getResources();
				builder.setTracks(
						resources.getStringArray(R.array.Audio485988_track_files),
						resources.getStringArray(R.array.Audio485988_track_titles),
						resources.getStringArray(R.array.Audio485988_track_descriptions),
						resources.getStringArray(R.array.Audio485988_track_types));
				builder.creationMode = Playlist.CreationMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				needRefresh = playlistExpandable = Playlist.isExpandable(this);
			}
			if (Audio485988_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout =
				(LinearLayout)findViewById(R.id.contentAdLayout);

		AdManager.loadContentAd(this, adLayout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// Derives the control tints from the toolbar theme; onToolbarSwatchReady may apply other
		// colours later.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			// Dialog 2 is the track-info dialog; closing it by OK or cancel clears
			// showingTrackInfo, so it is not restored after recreation.
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder =
						new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);

				return builder.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();
			}
			// Dialog 3 is the indeterminate progress shown while track info is fetched; cancelling
			// it cancels the task and removes the dialog so the next request builds a fresh one.
			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem item = null;

		// The share item is forced into the toolbar with its icon, or removed entirely when the
		// action is disabled.
		if (shareActionEnabled)
		{
			item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when the playlist needs refreshing, and a deferred refresh
		// animation starts now that the item exists.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout =
				(LinearLayout)findViewById(R.id.contentAdLayout);

		AdManager.loadContentAd(this, adLayout);
	}

	/**
	 * Cancels any running info fetch and drops the service reference; unbinding already happened
	 * in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Items not marked handled go on to the base class, including both shuffle items, which apply
	 * the mode without setting handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		boolean handled = false;
		switch (itemId)
		{
			// The go-to-current-track item always shows the no_current_track toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// Saves the scroll position and player state before asking the manager to rebuild the
			// playlist.
			case R.id.refresh:
			{
				savePlaybackState();

				expandPlaylist();

				Analytics.trackEvent("Audio", "Refresh", "Audio485988");

				Analytics.trackDetailEvent("Audio", "Refresh", null);
				handled = true;
				break;
			}
			// The repeat items change the mode without a toast, and only when a playlist exists.
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.share:
			{
				String nowPlaying = "";
				// With a prepared track, the share text comes from the service's now-playing text,
				// leaving out the no_track placeholder, plus the uri of a remote item; otherwise
				// it comes from the playlist's current item, and finally from the activity title.
				if (audioService != null
						&& audioService.isPrepared())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null
							&& trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track)))
					{
						nowPlaying += getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null
							&& audioItem.isRemote())
					{
						if (nowPlaying.length() > 0)
						{
							nowPlaying += " ";
						}
						nowPlaying += audioItem.uri;
					}
				}
				else if (playlist != null
						&& playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					nowPlaying = formatNowPlaying(audioItem);
				}
				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to, ActivityTitles.getTitle(this, classIndex));
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
		}
		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		// Cleared here and set again only if the activity retains an instance during a
		// configuration change.
		retained = false;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// The info dialog is filled only while it is marked as showing and its view was
			// inflated in onCreateDialog.
			if (!showingTrackInfo || trackInfoView == null)
			{
				return;
			}
			{
				// Each section below is shown with its text when the value is non-empty, and its
				// heading, divider line and text are hidden otherwise.
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					String text = null;
					if (trackTitle != null
							&& trackTitle.length() > 0)
					{
						text = trackTitle;
					}
					else
					{
						text = getString(R.string.track_has_no_title);
					}
					textView.setText(text);
				}
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null
						&& trackArtist.length() > 0)
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null
						&& trackAlbum.length() > 0)
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null
						&& trackYear.length() > 0)
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null
						&& trackShoutcast.length() > 0)
				{
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				// The saved scroll offset is applied in a post, after the description has been
				// laid out, so scrollTo has content to scroll.
				if (trackDescription != null
						&& trackDescription.length() > 0)
				{
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null)
					{
						descriptionView.setText(trackDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable() {
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else
				{
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionView != null)
					{
						descriptionView.setVisibility(View.GONE);
					}
				}
				return;
			}
		}
		else if (id == 3)
		{
			// Starts the fetch for the pending item: live streams use ShoutcastInfoTask unless the
			// uri is marked bad, assets are read through a file descriptor, and anything else goes
			// through StreamInfoTask.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLive())
				{
					if (isNotLastBadHtml(item.uri))
					{
						pendingItem = item;
						ShoutcastResultListener callback = new ShoutcastResultListener(
								this, item);
						ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, TrackInfo.empty());
					}
				}
				else
				{
					pendingItem = item;
					TrackMetadataCallback callback = new TrackMetadataCallback(this, item);
					// An asset name is prefixed with the playlist folder when one is set; for
					// example, "track1.mp3" in folder "audio" opens "audio/track1.mp3".
					if (item.isAsset())
					{
						final AssetInfoTask task = new AssetInfoTask(callback);
						pendingTask = task;

						try
						{
							String assetName = item.uri;
							// After a rotation the playlist may still be loading.
							String assetFolder = (playlist != null) ? playlist.folder : null;
							if (assetFolder != null && !"".equals(assetFolder))
							{
								assetName = assetFolder + "/" + assetName;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the pending state is cleared and
							// UnreadableAssetInfo is posted.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;

							if (handler != null)
							{
								handler.post(new UnreadableAssetInfo(this, item));
							}
						}
					}
					else
					{
						final StreamInfoTask task = new StreamInfoTask(callback);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					}
				}

			}
			else
			{

				// A missing item still posts TrackInfoErrorToast and is recorded as an analytics error.
				if (handler != null)
				{
					handler.post(new TrackInfoErrorToast(this));
				}

				Analytics.trackDetailEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu listSubMenu = shuffleModeItem.getSubMenu();
			if (listSubMenu != null)
			{
				MenuItem shuffleListItem = null;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleListItem = listSubMenu.findItem(R.id.shuffle_mode_off);
				}
				else
				{
					shuffleListItem = listSubMenu.findItem(R.id.shuffle_mode_on);
				}
				if (shuffleListItem != null)
				{
					shuffleListItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
			if (repeatSubMenu != null)
			{
				// OFF is the default, so an unmatched mode checks the off entry.
				int repeatId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
					{
						repeatId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK:
					{
						repeatId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						repeatId = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem repeatListItem = repeatSubMenu.findItem(repeatId);
				if (repeatListItem != null)
				{
					repeatListItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Finishes the set-as-sound request for the pending track when the first grant result is
	 * positive; an empty result, such as an interrupted request, sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_RINGTONE:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_REQUEST_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_REQUEST_ALARM_SOUND:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// The alarm's request code 3 maps to the sound type TYPE_ALARM, which is 4.
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared whatever the outcome, including for request codes handled
		// by the base class.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On returning to a stopped activity, an expandable playlist checks the manager's stored
	 * status: EXPANDED triggers a new expansion, while SAVED reloads the file if it is under a day
	 * old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.reset();

			PlaylistStatus status = Audio485988_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that this instance is being kept through a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info state so onCreate can rebuild the dialog after recreation; the scroll
	 * offset is read from the view only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null)
				{
					trackInfoScrollY = view.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);

		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with its START action and the cache service, then registers the
	 * receivers for player, ringtone and playlist-manager broadcasts, each only if not already
	 * bound or registered.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// bindingRequested stops a second bind while the first connection is still pending.
		if (!serviceBound && !bindingRequested)
		{
			bindingRequested = true;
			Intent startIntent =
					new Intent(
							"com.ixlelix.lagunikeardilaoffline.audio.action.START",
							null,
							this,
							AudioService.class);
			startIntent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
		{
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixlelix.lagunikeardilaoffline.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlelix.lagunikeardilaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlelix.lagunikeardilaoffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlelix.lagunikeardilaoffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlelix.lagunikeardilaoffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixlelix.lagunikeardilaoffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlelix.lagunikeardilaoffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixlelix.lagunikeardilaoffline.Audio485988.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlelix.lagunikeardilaoffline.Audio485988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlelix.lagunikeardilaoffline.Audio485988.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlelix.lagunikeardilaoffline.Audio485988.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlelix.lagunikeardilaoffline.Audio485988.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// Draws the controls from whatever state is already known, before the service connects.
		refreshPlayerControls();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync,
	 * releases both bindings and all three receivers, and drops the cached views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			boolean isSaving = Audio485988_PlaylistManager.isSaving(this);
			if (!isSaving)
			{
				savePlaylist();
			}
		}

		// Nulling the task allows startCacheSync to start a fresh pass after the next start.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind that has not connected yet, or whose service disconnected, is released too.
		if (serviceBound || bindingRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindingRequested = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views are looked up again by id after the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A swatch of -1 means no swatch colour is available, so only the content colour is applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int contentColor)
	{
		if (swatchColor != -1)
		{
			this.swatchColor = swatchColor;
			LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsView != null)
			{
				musicControlsView.setBackgroundColor(this.swatchColor);
			}
		}
		applyToolbarTheme(contentColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Publishes this playlist as the manager's current one before starting the SAVE service, so
	 * the manager writes this instance to the JSON file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
				"com.ixlelix.lagunikeardilaoffline.Audio485988.PlaylistManager.action.SAVE",
				null, this, Audio485988_PlaylistManager.class);
		intent.putExtra("com.ixlelix.lagunikeardilaoffline.PlaylistManager.extra.FILENAME",
				"Audio485988_playlist.json");
		Audio485988_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives the audio service's local broadcasts and reflects them in the controls, but only
	 * while the service is playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts about another playlist are ignored completely.
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}
			else if ("com.ixlelix.lagunikeardilaoffline.broadcast.STATE_CHANGED".equals(action))
			{
				String strState = intent.getStringExtra("com.ixlelix.lagunikeardilaoffline.extra.STATE");
				AudioService.State state = AudioService.State.valueOf(strState);
				switch (state)
				{
					case Playing:
					{
						refreshPlayerControls();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					}
					// Pausing keeps the position on screen and starts the elapsed-time blink.
					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					// While preparing, the title comes from the service and the pause button is
					// shown even though no audio is playing yet.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// A stop blanks any title except the no_track placeholder.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
				}
				// Every state change redraws the list so each row shows its current state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ixlelix.lagunikeardilaoffline.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The seek bar and elapsed time jump to the broadcast position, or to 0 when
					// the extra is missing.
					int pos = intent.getIntExtra("com.ixlelix.lagunikeardilaoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.formatTime(pos));
				}
			}
			else if ("com.ixlelix.lagunikeardilaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.ixlelix.lagunikeardilaoffline.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text becomes the no_track placeholder, while any text that
				// arrives after a stop is blanked unless the placeholder is already shown.
				if (text == null
						|| text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null
						&& audioService.getState() == AudioService.State.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
				{
					text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.ixlelix.lagunikeardilaoffline.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.ixlelix.lagunikeardilaoffline.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title text.
				String msg = intent.getStringExtra("com.ixlelix.lagunikeardilaoffline.extra.ERROR_MESSAGE");
				if (msg != null)
				{
					setTrackTitle(msg);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ixlelix.lagunikeardilaoffline.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.ixlelix.lagunikeardilaoffline.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives the playlist manager's broadcasts and installs the loaded or expanded playlist,
	 * falls back to expanding when loading failed, and stops the refresh animation when expansion
	 * ends.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ixlelix.lagunikeardilaoffline.Audio485988.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist is replaced: the service takes the new list only
				// when it has no playlist or holds this same one.
				boolean playNow = ((audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSame(playlist))));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio485988_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					// The loaded playlist replaces the current one but keeps the stored shuffle
					// and repeat modes, then is synced into the service and shown.
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is saved again at once, with its modes applied.
					savePlaylist();
					if (playNow)
					{
						audioService.setPlaylist(playlist);
						audioService.trackOffset = 0;
					}
					refreshPlayerControls();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.State.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.ixlelix.lagunikeardilaoffline.Audio485988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved playlist could be loaded, it is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.ixlelix.lagunikeardilaoffline.Audio485988.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as the loaded case, except that nothing is saved here, since the
				// expand request already asks the manager to save, and the refresh animation stops
				// at the end.
				boolean playNow = ((audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSame(playlist))));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist currentPlaylist = Audio485988_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playNow)
					{
						audioService.setPlaylist(playlist);
						audioService.trackOffset = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.ixlelix.lagunikeardilaoffline.Audio485988.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.ixlelix.lagunikeardilaoffline.Audio485988.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String strStatus = intent.getStringExtra("com.ixlelix.lagunikeardilaoffline.PlaylistManager.extra.STATUS");
				if (strStatus != null)
				{
					// Only an expansion error needs action, which is stopping the animation; load
					// and save errors are left as they are.
					PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
						case ERROR_LOADING:
						case ERROR_SAVING:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Background pass over every track that brings the cache service's entries in line with the
	 * files on storage and with the service's current track, returning whether any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by startCacheSync before execute; the pass reads the playlist and both services
		 * through this reference.
		 */
		Audio485988 activity;

		@Override
		protected final Object doInBackground(Object[] arguments)
		{
			boolean changed = false;
			if (activity.playlist == null
					|| activity.audioCacheService == null)
			{
				return new Boolean(changed);
			}
			// Read-only storage still counts as mounted, since the pass only checks whether files
			// exist.
			String state = Environment.getExternalStorageState();
			boolean mounted =
					(Environment.MEDIA_MOUNTED.equals(state)
							|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
			boolean networkAvailable = ConnectivityUtil.isNetworkAvailable();
			boolean playing = false;
			AudioItem nowPlaying = null;
			// With the audio service available, the pass also fixes playing and streaming markers;
			// without it, only the file checks in the else branch run.
			if (activity.audioService != null)
			{
				playing = activity.playlist.isSame(activity.audioService.getPlaylist());
				if (playing)
				{
					nowPlaying = activity.audioService.getCurrentItem();
				}
				else
				{
					// When another playlist is playing, an empty item is used and playing is
					// false, so every track of this list counts as not playing.
					nowPlaying = AudioItem.empty();
				}
				int trackCount = activity.playlist.size();
				for (int i = 0; i < trackCount && !isCancelled(); i++)
				{
					AudioItem item = activity.playlist.getItem(i);
					if (item == null)
					{
						continue;
					}
					String playlistUrl = item.uri;
					boolean nowPlayingTrack = false;
					// Uris are compared after normalising and ignoring case, so two spellings of
					// the same address match.
					if (nowPlaying != null
							&& item.uri != null
							&& nowPlaying.uri != null)
					{
						nowPlayingTrack =
								AudioItem.normalizeUri(item.uri)
										.equalsIgnoreCase(
												AudioItem.normalizeUri(nowPlaying.uri));
					}
					if (activity.audioCacheService.hasEntry(playlistUrl))
					{
						CacheItem cacheItem = activity.audioCacheService.getItem(playlistUrl);
						// An entry marked downloaded whose file is gone, or which has no file name
						// or no mounted storage, is marked not downloaded.
						if (cacheItem.downloaded)
						{
							boolean exists = false;
							if (mounted)
							{
								if (activity.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0)
								{
									String downloadPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
									File downloadFile = new File(downloadPath);
									exists = (downloadFile.exists());
								}
							}
							if (!exists)
							{
								activity.audioCacheService.setDownloaded(playlistUrl, false);
								changed = true;
							}
						}
						else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
						{
							boolean exists = false;
							if (mounted)
							{
								if (activity.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0)
								{
									String downloadPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
									File downloadFile = new File(downloadPath);
									exists = (downloadFile.exists());
								}
							}
							// A DOWNLOADED status without the downloaded flag is repaired: the
							// flag is set when the file exists, and the status drops to NONE
							// otherwise.
							if (exists)
							{
								activity.audioCacheService.setDownloaded(playlistUrl, true);
							}
							else
							{
								activity.audioCacheService.setStatus(playlistUrl, CacheItem.Status.NONE);
							}
							changed = true;
						}

						CacheItem.Status status = cacheItem.status;
						// Queued downloads start only when a network is available and the track is
						// downloadable and not live.
						if (networkAvailable
								&& status == CacheItem.Status.QUEUED)
						{
							if (item.isDownloadable()
									&& !item.type.isLive())
							{
								activity.audioCacheService.download(item.uri);
							}
						}
						else if ((status == CacheItem.Status.PLAYING
								|| status == CacheItem.Status.STREAMING)
								&& (!playing || !nowPlayingTrack))
						{
							// A track marked playing or streaming that is not the service's
							// current track is set to STOPPED.
							activity.audioCacheService.setStatus(playlistUrl, CacheItem.Status.STOPPED);
							changed = true;
						}
					}

					// The current track gets STREAMING or PLAYING while audio is playing and
					// PAUSED while paused, so its row matches the player.
					if (playing && nowPlayingTrack)
					{
						if (activity.audioService.isPlaying())
						{
							if (activity.audioService.isStreaming())
							{
								changed = true;
								activity.audioCacheService.setStatus(playlistUrl, CacheItem.Status.STREAMING);
							}
							else
							{
								changed = true;
								activity.audioCacheService.setStatus(playlistUrl, CacheItem.Status.PLAYING);
							}
						}
						else if (activity.audioService.isPaused())
						{
							changed = true;
							activity.audioCacheService.setStatus(playlistUrl, CacheItem.Status.PAUSED);
						}
					}
				}
			}
			else
			{
				// Without the audio service only the downloaded-file checks run, the same as
				// above.
				int trackCount = activity.playlist.size();
				for (int i = 0; i < trackCount && !isCancelled(); i++)
				{
					AudioItem item = activity.playlist.getItem(i);
					if (item == null)
					{
						continue;
					}
					String playlistUrl = item.uri;
					if (activity.audioCacheService.hasEntry(playlistUrl))
					{
						CacheItem cacheItem = activity.audioCacheService.getItem(playlistUrl);
						if (cacheItem.downloaded)
						{
							boolean exists = false;
							if (mounted)
							{
								if (activity.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0)
								{
									String downloadPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
									File downloadFile = new File(downloadPath);
									exists = (downloadFile.exists());
								}
							}
							if (!exists)
							{
								activity.audioCacheService.setDownloaded(playlistUrl, false);
								changed = true;
							}
						}
						else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
						{
							boolean exists = false;
							if (mounted)
							{
								if (activity.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0)
								{
									String downloadPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
									File downloadFile = new File(downloadPath);
									exists = (downloadFile.exists());
								}
							}
							if (exists)
							{
								activity.audioCacheService.setDownloaded(playlistUrl, true);
							}
							else
							{
								activity.audioCacheService.setStatus(playlistUrl, CacheItem.Status.NONE);
							}
							changed = true;
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{

		}

		/**
		 * Redraws the list only when the pass changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changedFlag = (Boolean)result;
			if (!isCancelled())
			{
				if (changedFlag && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
