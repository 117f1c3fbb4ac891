/*
 * Runs the audio player screen: a list of tracks with play, pause, previous, next, shuffle and
 * repeat controls, a seek bar and a now-playing title. The playlist is built at once from resource
 * arrays, or, when the list is expandable, loaded, expanded and saved as a JSON file by
 * Audio553074_PlaylistManager, whose results come back as local broadcasts. onStart binds the
 * player and cache services and registers three receivers, and onStop undoes all of it, so service
 * and broadcast handling only happen between those two calls. Shuffle and repeat choices are kept
 * in shared preferences and pushed to both the local playlist and the service's playlist.
 * Long-press menus open a track info dialog, set a track as a ringtone, notification or alarm
 * sound after permission checks, share text, and drive cache downloads.
 */
package com.mivorio.dev872461.app995822;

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

import com.mivorio.dev872461.app995822.AudioService.PlaybackState;
import com.mivorio.dev872461.app995822.CacheItem.CacheState;
import com.mivorio.dev872461.app995822.Playlist.PlaylistSaveMode;
import com.mivorio.dev872461.app995822.Playlist.RepeatMode;
import com.mivorio.dev872461.app995822.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks on the control buttons through onClick, row taps from PlaylistAdapter through
 * onItemClick, and long-press menus through buildContextMenu and onContextItemSelected.
 */
public class Audio553074 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * -1 means not resolved yet; onCreate fills it once from ColorUtils.resolveIndex, and the
	 * share texts use it to get a label when nothing better is known.
	 */
	int themeColor = -1;

	private static boolean defaultFlag = true;
	/**
	 * One static checker serves every instance of this screen; isParentReachable asks it with the
	 * fixed key "material".
	 */
	private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
	@Override
	protected boolean isParentReachable() { return parentResolver.isReachable(this, "material"); }
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio553074_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Empty body with no super call, so the superclass's version does not run when the user leaves
	 * the screen.
	 */
	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio553074_activity_title);
		// The control bar is a ViewStub in audio_main; it is filled with the music_controls layout
		// here, before any control button is looked up below.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// Must set the id to something else for the new view to give it the previous
			// id that this view had.
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null)
			{
				// Either inflate() was called before or failed the first time,
				// hide the ViewStub so it doesn't take up space.
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because setPlayPauseVisible toggles them later; the
		// null checks only avoid a second lookup.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		// Prev, next and the two mode indicators are not kept in fields; updateShuffleIcon and
		// updateRepeatIcon look the indicators up again each time.
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) button.setOnClickListener(this);

		// The layout must contain R.id.recycler; setHasFixedSize is called on it without a null
		// check, and playTrack and several receivers also use recyclerView directly.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Improve performance if you know that changes in content
		// do not change the size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once, so a value already set is kept.
		if (themeColor == -1) themeColor = ColorUtils.resolveIndex(this);

		// Becomes true when a track info dialog was open or a fetch was in progress at save time;
		// it makes the playlist load below pass a maximum age of 0 instead of one day.
		boolean hasShownTrackInfo = false;
		if (savedInstanceState != null)
		{
			// Every key read here is written by onSaveInstanceState under the same name; missing
			// keys give false, 0 or null.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			hasShownTrackInfo = showingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) hasShownTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is put back at once, before the service connects, so the bar does
			// not flash the no-track text.
			if (statusText != null) setTrackTitle(statusText);

			startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent launchIntent = getIntent();
		// A recreated screen keeps the launch intent but has played its track already.
		if (launchIntent != null && savedInstanceState == null)
		{
			// -1 means no track was asked for; the value is consumed by refreshPlaylistView or by
			// the player connection, whichever has both a playlist and a service first.
			autoPlayTrack = launchIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			launchIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		// Cleared on every creation, so only code in this class that sets it true later can ask
		// for track 0 to auto-play.
		autoPlayPending = false;

		// When the playlist manager is already loading or expanding, the list arrives later
		// through PlaylistManagerReceiver and must not be started twice.
		if (!Audio553074_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandability is decided from the track types and files arrays alone.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio553074_track_types, R.array.Audio553074_track_files);
			if (playlistExpandable)
			{
				// needRefresh keeps the refresh item in the options menu; it is true only for
				// expandable lists.
				needRefresh = true;
				// Example: a fresh start with no dialog passes 86,400,000 ms; a recreated screen
				// whose dialog was open passes 0.
				startPlaylistLoad(showingTrackInfo || hasShownTrackInfo ? 0 : PLAYLIST_MAX_AGE_MILLISECONDS);
			}
			else
			{
				// This playlist is not expandable.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// This id and owner are the same ones expandPlaylist uses, so a built list and an
				// expanded list are labelled alike.
				builder.id = "Audio553074/playlist_2";
				// addTracks fills the tracks from four parallel resource arrays: files, titles,
				// descriptions and types.
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio553074_track_files, R.array.Audio553074_track_titles, R.array.Audio553074_track_descriptions, R.array.Audio553074_track_types);
				// The builder returned by addTracks is the one configured and built, so the
				// settings go on the playlist that is actually used.
				trackBuilder.saveMode = PlaylistSaveMode.AUTOMATIC;
				// Save any existing shuffle and repeat values we may have saved in shared preferences or calculated earlier.
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = this.getClass().getName();
				// The list is ready synchronously here, so refreshPlaylistView can attach the
				// adapter at once.
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// On a fresh start while the manager is busy, expandability is computed here; a
			// recreated screen keeps the value restored from the bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio553074_track_types, R.array.Audio553074_track_files);
				needRefresh = playlistExpandable;
			}
			// If the options menu does not exist yet, showRefreshAction only sets
			// startProgressOnReady, and onCreateOptionsMenu shows the spinner later.
			if (Audio553074_PlaylistManager.isExpanding(this)) showRefreshAction();
		}

		// Hardware volume keys then change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = mWindowManager.getDefaultDisplay();
		// Stays -1 when no default display is returned.
		if (display != null) displayRotation = display.getRotation();

		// -1 tells applyThemeColors to take the accent from the toolbar theme instead of a given
		// colour.
		applyThemeColors(-1);
	}

	/**
	 * Works out two tints and paints the controls: accentTint for play, pause, prev, next and the
	 * three text views, plainTint for the shuffle and repeat indicators. Called once from onCreate
	 * with -1, and again from onToolbarSwatchReady with the swatch's theme colour.
	 */
	private void applyThemeColors(int themeColor) {

		if (themeColor == -1) {
			final int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) accentTint = ThemeUtils.getPrimaryColor(ThemeUtils.obtainStyle(this, toolbarTheme));
		} else accentTint = themeColor;
		// plainTint starts equal to accent; with no toolbar theme attribute both keep their
		// previous values, at first the field defaults.
		plainTint = accentTint;

		// The secondary colour is read from the same toolbar style and is given accentTint as its
		// second argument.
		int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) plainTint = ThemeUtils.getSecondaryColor(ThemeUtils.obtainStyle(this, toolbarTheme), accentTint);

		final ImageView playButton = (ImageView) Audio553074.this.findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseButton = (ImageView) Audio553074.this.findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}

		final TextView trackTitleView = (TextView) Audio553074.this.findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(accentTint);
		}

		final TextView timeCurrentView = (TextView) Audio553074.this.findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(accentTint);
		}

		final ImageView prevButton = (ImageView) Audio553074.this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}

		final ImageView nextButton = (ImageView) Audio553074.this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}

		// The indicators get the plain tint here; updateShuffleIcon and updateRepeatIcon switch an
		// active mode to accentTint later.
		final ImageView indicatorShuffle = (ImageView) Audio553074.this.findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(plainTint, PorterDuff.Mode.SRC_IN);
		}

		final ImageView indicatorRepeat = (ImageView) Audio553074.this.findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(plainTint, PorterDuff.Mode.SRC_IN);
		}

		final TextView timeTotalView = (TextView) Audio553074.this.findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(accentTint);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int primarySwatch, int themeColor) {
		// -1 means no swatch; the control bar background is then left alone, but the tints are
		// still applied.
		if (primarySwatch != -1) {
			toolbarSwatch = primarySwatch;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarSwatch);
			}
		}
		applyThemeColors(themeColor);
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; passed as the maximum age of the saved
	 * playlist file.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECONDS = 86400000L;

	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding covers the gap between bindService and onServiceConnected, so a quick
		// stop and start does not bind twice.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// The START action and a player type of 0 go to AudioService; BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent intent = new Intent("com.mivorio.dev872461.app995822.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev872461.app995822.extra.PLAYER_TYPE", 0);
			this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound the same way; its connection selects the cache files.
		if (!cacheBound) cacheBound = this.bindService(new Intent("com.mivorio.dev872461.app995822.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver field is null exactly while its receiver is unregistered; onStop
		// unregisters and nulls all three, so every start registers a fresh set on the local
		// broadcast manager.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev872461.app995822.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev872461.app995822.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev872461.app995822.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev872461.app995822.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev872461.app995822.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev872461.app995822.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev872461.app995822.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev872461.app995822.Audio553074.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev872461.app995822.Audio553074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev872461.app995822.Audio553074.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev872461.app995822.Audio553074.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev872461.app995822.Audio553074.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// audioService is cleared only in onDestroy, so after a stop and start this first pass
		// uses the service object from the last binding; before any connection it shows the idle
		// state.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable lists depend on the manager's file, so only they are refreshed on
		// return.
		if (playlistExpandable)
		{
			AdLoader.reset();
			// EXPANDED leads to a new expansion, SAVED to a load with the one-day age limit; any
			// other status changes nothing here.
			PlaylistStatus status = Audio553074_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) expandPlaylist();
			else if (status == PlaylistStatus.SAVED) startPlaylistLoad(PLAYLIST_MAX_AGE_MILLISECONDS);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The list scroll position and the playlist's player state and current index are written
		// on every pause.
		saveListState();

		// Set true only in onRetainCustomNonConfigurationInstance, and cleared again on each
		// pause.
		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is handed to the manager for saving unless the manager is already saving or
		// expanding, which would race with that write.
		if (playlistExpandable && !Audio553074_PlaylistManager.isSavingOrExpanding(this)) savePlaylistFile();

		// A running cache sync reads this activity's fields from its worker thread, so it is
		// cancelled before the services go away.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// serviceBinding is checked too, because bindService was already called even if
		// onServiceConnected never arrived.
		if (serviceBound || serviceBinding)
		{
			this.unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			this.unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping the cached views makes setTrackTitle and updatePlaybackUi look them up again
		// after the next start.
		trackTitleView = null;
		seekBar = null;
		// Any refresh spinner is removed; a PLAYLIST_EXPANDED broadcast arriving while stopped is
		// not received.
		hideRefreshAction();
	}

	@Override
	public void onDestroy()
	{
		// A metadata fetch still running would otherwise call back into this finished screen.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		// Clearing here does not touch the saved bundle, since onSaveInstanceState has already
		// stored pendingItem by the time onDestroy runs.
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the screen is being rebuilt for a configuration change; onPause clears the
		// mark again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only stored when a track info fetch is in progress; onCreate reads null back when the
		// key is absent.
		if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is only sampled while the dialog is open; otherwise the last stored
		// trackInfoScrollY is written back unchanged.
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks Audio553074_PlaylistManager to expand the list and save it to
	 * Audio553074_playlist.json; the result comes back as PLAYLIST_EXPANDED or ERROR in
	 * PlaylistManagerReceiver.
	 */
	private void expandPlaylist()
	{
		// Start Playlist Manager
		Intent intent = new Intent("com.mivorio.dev872461.app995822.Audio553074.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio553074_PlaylistManager.class);

		// No tracks are added to this builder; the built playlist only carries the id, save mode,
		// shuffle and repeat modes and owner to the manager through setLastPlaylist.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio553074/playlist_2";
		builder.saveMode = PlaylistSaveMode.AUTOMATIC;

		// Save any existing shuffle and repeat values we may have saved in shared preferences or calculated earlier.
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		// Must be set before startService, since the intent itself carries only resource ids and
		// the file name.
		Audio553074_PlaylistManager.setLastPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553074_track_files);
		intent.putExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553074_track_titles);
		intent.putExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio553074_track_descriptions);
		intent.putExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio553074_track_types);
		intent.putExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.FILENAME", "Audio553074_playlist.json");
		// With this flag the manager also writes the file, which is why the EXPANDED handler does
		// not call savePlaylistFile.
		intent.putExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// The application context is used for the intent, so the request does not hold this
		// activity.
		startService(intent);

		// The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status, or onStop removes
		// it.
		showRefreshAction();
	}


	/**
	 * Scroll offset of the track info dialog; onSaveInstanceState saves it and onPrepareDialog
	 * scrolls back to it.
	 */
	int trackInfoScrollY;
	/**
	 * When true and a service and playlist are present, refreshPlaylistView or the player
	 * connection plays track 0.
	 */
	private boolean autoPlayPending;
	private void refreshPlaylistView()
	{
		// The adapter is created on the first call and only given the new list after that, so the
		// rows' view holders survive reloads.
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio553074));
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		// The list scroll position saved in onPause or before a refresh is restored each time the
		// list is set.
		restoreListPosition();
		startCacheSync();
		if (playlist != null && audioService != null)
		{
			// A requested track wins over autoPlayPending; both are only acted on once a service
			// and a playlist exist, otherwise they wait for onServiceConnected.
			if (autoPlayTrack >= 0)
			{
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback starts only when the service is stopped, or paused on another list.
				// Example: autoPlayTrack 3 with the service paused on this same list plays
				// nothing, yet the request is still cleared on the next line.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) playTrack(0);
			}
			else return;
			autoPlayPending = false;
		}
	}

	@Override
	public final void onItemClick(int track)
	{
		// Negative indexes, such as a row with no adapter position, are ignored.
		if (track < 0) return;
		playTrack(track);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrack(int track)
	{
		// Select the clicked on track
		if (playlist != null) playlist.setCurrentIndex(track);

		// The item comes from the adapter and the index from the caller; nothing is sent when the
		// adapter has no item there or the service is not bound.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(track) : null;
		if (selectedItem != null && audioService != null)
		{
			// The service gets this screen's playlist object every time, so its current index is
			// the one just set.
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoPlay(false);

			// The play command goes through startService, so the service keeps running after this
			// screen unbinds in onStop.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev872461.app995822.extra.TRACK_INDEX", track);
			this.startService(intent);
			// With the view dropped, updatePlaybackUi takes the branch that rewrites the title
			// with the service's now-playing text.
			trackTitleView = null; // Force refresh
			// When not bound, the same play intent is used for binding, and onServiceConnected
			// then refreshes the UI.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else updatePlaybackUi();
		}
	}

	/**
	 * Named file for the shuffle and repeat modes; the list position and player state go to
	 * getPreferences, a separate file.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev872461.app995822.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode in order to the service, the local playlist, the icon and the preferences,
	 * then shows the optional toast; a null or empty toastText shows nothing.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText)
	{
		// If we have any chance of changing it, update the service.
		if (audioService != null) audioService.setRepeatMode(repeatMode);

		// If we have a playlist, update it.
		if (playlist != null) playlist.repeatMode = repeatMode;
		// The icon is updated even when neither a service nor a playlist exists, so it always
		// shows the chosen mode.
		updateRepeatIcon(repeatMode);

		// Update our saved preferences value with the new value.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				// commit writes synchronously, so getRepeatMode reads the new value straight
				// after.
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) showToast(toastText);
	}

	/**
	 * Sets the mode on the local playlist and the service's playlist, shuffling each only when
	 * turning shuffle on; turning it off just changes the flag here.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
		}

		// The service's playlist is often the same object as the local one after
		// onServiceConnected; then it is already shuffled and hasSameOrder stops a second shuffle.
		Playlist audioPlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				// With no local playlist the service's list is always shuffled.
				if (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true)
				{
					audioPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		// Update our saved preferences value with the new value.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) showToast(toastText);
	}

	/**
	 * The saved value wins; since loadSavedRepeatMode falls back to OFF when the key is missing,
	 * the chain below runs only when getPrefs returns null.
	 */
	private RepeatMode getRepeatMode()
	{
		// Enum.valueOf throws IllegalArgumentException if the stored string is not the name of a
		// RepeatMode constant.
		RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null) repeatMode = playlist.repeatMode;
			else if (audioService != null) repeatMode = audioService.getRepeatMode();
			else repeatMode = RepeatMode.OFF;
		}
		return repeatMode;
	}

	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null) shuffleMode = playlist.shuffleMode;
			else if (audioService != null) shuffleMode = audioService.getShuffleMode();
			else shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private RepeatMode loadSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		// An absent key reads as OFF, so a first run starts with repeat off.
		if (prefs != null) return RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
		return null;
	}

	private ShuffleMode loadSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		if (prefs != null) return ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
		return null;
	}

	/**
	 * Scrolls to the item index stored by saveListState, or to the top when none is stored.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// The index is the first fully visible row at save time, not a pixel offset.
			int index = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Does nothing when there is no layout manager, so nothing is written before onCreate has run.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			// NO_POSITION, for example with an empty list or no row fully visible, is stored as 0.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) pos = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(PREF_LIST_INDEX, pos);
					if (playlist != null)
					{
						// Player state and current index are written only when a playlist exists.
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The share item is forced into the toolbar with its own icon, or removed when
	 * shareMenuAsAction is false.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuAsAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else menu.removeItem(R.id.share);

		// The refresh item is kept only for expandable lists; refreshItem stays null otherwise,
		// which makes showRefreshAction only set the flag.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			// Covers an expansion that started before the menu existed: the spinner requested
			// earlier is shown now.
			if (startProgressOnReady) showRefreshAction();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass overload is given the inflater and false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the radio entries in the shuffle and repeat submenus to match the current modes
		// each time the menu opens.
		MenuItem mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null)
		{
			SubMenu sub = mi.getSubMenu();
			if (sub != null)
			{
				ShuffleMode shuffleMode = getShuffleMode();
				MenuItem item = sub.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) item.setChecked(true);
			}
		}
		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null)
		{
			SubMenu sub = mi.getSubMenu();
			if (sub != null)
			{
				RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				// Example: ALL_TRACKS checks repeat_mode_all; OFF or any other value leaves the
				// default repeat_mode_off.
				switch (repeatMode)
				{
					case ONE_TRACK: 	id = R.id.repeat_mode_single;	break;
					case ALL_TRACKS: 	id = R.id.repeat_mode_all;		break;
					default:										break;
				}
				MenuItem item = sub.findItem(id);
				if (item != null) item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for items handled here; the shuffle entries leave handled false, so
	 * super.onOptionsItemSelected also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// Only shows a toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// Repeat entries act only when a playlist exists; otherwise they fall through to the
			// superclass.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			// The scroll position is saved first, so refreshPlaylistView restores it when the
			// expanded list arrives.
			case R.id.refresh:
			{
				saveListState();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// Builds the share text in order: the service's now-playing text plus a link URL, then
			// the local current item, then a generic label.
			case R.id.share:
			{
				StringBuilder listeningText = new StringBuilder();
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					// The now-playing text is skipped when it is empty or equals the no-track
					// text.
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) listeningText = new StringBuilder(getString(R.string.listening_to, nowPlayingText));
					AudioItem audioItem = audioService.getCurrentItem();
					// For link items the URI is appended, with a space only when text already
					// exists.
					if (audioItem != null && audioItem.isLink()) listeningText.append((listeningText.length() > 0 ? " " : "") + audioItem.uri);
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					listeningText = new StringBuilder(buildListeningText(playlist.getCurrentItem()));
				}
				// Reached when both sources gave nothing, such as a service track that is not a
				// link and has no usable now-playing text.
				if (listeningText.length() == 0) listeningText = new StringBuilder(getString(R.string.listening_to, ColorUtils.getLabel(this, themeColor)));
				Intent txtIntent = new Intent(Intent.ACTION_SEND);
				txtIntent.setType("text/plain");
				txtIntent.putExtra(Intent.EXTRA_TEXT, listeningText.toString());
				startActivity(txtIntent);
				handled = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
				handled = true;
				break;
			}
		}

		// Items not handled above go to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when both exist and the service's list is the same playlist as this screen's;
	 * broadcasts, the seek bar and prev/next all depend on it.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Each entry's item id carries the track index and its group id the action: 6 track info, 1
	 * ringtone, 2 notification, 3 alarm, 4 share.
	 */
	@Override
	public final void buildContextMenu(ContextMenu menu, int track)
	{
		// An invalid index leaves the menu without a header or entries.
		if (playlist == null || !playlist.isValidIndex(track)) return;
		AudioItem item = playlist.getItem(track);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, track, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs a phone service, since setSound refuses ringtones without
		// one.
		if (ringtoneEnabled && hasPhoneService()) menu.add(RINGTONE, track, Menu.NONE, R.string.audio_context_menu_ringtone);
		if (notificationEnabled) menu.add(NOTIFICATION, track, Menu.NONE, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled) menu.add(ALARM, track, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled) menu.add(4, track, Menu.NONE, R.string.audio_context_menu_share);
	}

	/**
	 * Reads the track index from the item id and the action from the group id; every listed group
	 * returns true even when it does nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem aItem)
	{
		int track = aItem.getItemId();
		// An id of -1 carries no track, so the superclass handles it.
		if (track == -1) return super.onContextItemSelected(aItem);
		int groupId = aItem.getGroupId();
		switch (groupId)
		{
			// buildContextMenu above adds only groups 1, 2, 3, 4 and 6; the other groups below act
			// on the same track index.
			case 6: // Track Info
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(track);
					if (item != null)
					{
						// pendingItem must be set before showDialog, because onPrepareDialog reads
						// it to start the fetch.
						pendingItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			// Sound setting takes two steps: the system write-settings permission first, then
			// external storage permission; both end in setSound.
			case RINGTONE:
			{
				if (ringtoneEnabled)
				{
					// With write access already given, the flow goes straight to the storage
					// permission step.
					if (canWriteSettings())
					{
						setSoundAfterPermission(RINGTONE, track);
						break;
					}

					// Otherwise the user is sent to the system screen, and onActivityResult
					// continues with the saved request.
					setSoundAfterWriteSettings(RINGTONE, track);
				}
				break;
			}
			case NOTIFICATION:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setSoundAfterPermission(NOTIFICATION, track);
						break;
					}

					setSoundAfterWriteSettings(NOTIFICATION, track);
				}
				break;
			}
			case ALARM:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setSoundAfterPermission(ALARM, track);
						break;
					}

					setSoundAfterWriteSettings(ALARM, track);
				}
				break;
			}
			case 4:
			{
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(track);
						if (item != null)
						{
							String text = buildListeningText(item);
							if (text.length() == 0) text = getString(R.string.listening_to, ColorUtils.getLabel(this, themeColor));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null) startActivity(intent);
				}
				break;
			}
			// Groups 14 and 15 both play the track.
			case 14:
			case 15:
			{
				playTrack(track);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Stops only when the track is the current one in the service's list for this
			// playlist; any other track is ignored.
			case 17:
			{
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					if (playlist.isCurrentIndex(track))
					{
						audioService.playerType = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			}
			case 16:
			{

				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					if (playlist.isCurrentIndex(track))
					{
						audioService.playerType = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			}
			// For the current track of this playlist, playback restarts from 0 and the cached size
			// is set to 0; for any other track only the size is reset. Rows are redrawn either
			// way.
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isPlayingThisPlaylist && playlist.isCurrentIndex(track))
					{
						audioService.playerType = 0;
						audioService.setAutoPlay(false);

						// Restart at the beginning
						audioService.seekTo(0);

						// Needs the cache service bound; when it is not, only the seek happens.
						if (audioCacheService != null) audioCacheService.setItemSize(playlist.getItemUri(track), 0);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemSize(playlist.getItemUri(track), 0);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			// Queues a download and hands the cache service a PendingIntent that starts playback
			// of this track when it is ready.
			case 11: // Cache and play
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(track);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) // Must be cacheable and must not be a live stream
					{
						// Each PendingIntent takes a new request code from NotificationIds, so
						// separate tracks get separate intents instead of one reused entry.
						int requestCode = NotificationIds.next();

						String title = item.title;
						Intent playIntent = new Intent("com.mivorio.dev872461.app995822.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev872461.app995822.extra.TRACK_INDEX", track);
						playIntent.putExtra("com.mivorio.dev872461.app995822.extra.PLAYER_TYPE", 0);
						if (playlist != null) playIntent.putExtra("com.mivorio.dev872461.app995822.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra("com.mivorio.dev872461.app995822.extra.PLAYLIST_MANAGER_PREFIX", Audio553074_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) playIntent.putExtra("com.mivorio.dev872461.app995822.extra.TITLE", title);

						// A second PendingIntent, nested in the play intent, lets the player
						// reload Audio553074_playlist.json through the manager.
						Intent loadIntent = Audio553074_PlaylistManager.createLoadIntent(this, "Audio553074_playlist.json");
						playIntent.putExtra("com.mivorio.dev872461.app995822.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));

						// Flags 0: an existing PendingIntent with an equal intent and request code
						// would be returned as is.
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null)
						{
							// start playing the track
							if (audioCacheService != null)
							{
								// When bound, the request goes straight to the service; otherwise
								// a DOWNLOAD intent with autoplay and the same PendingIntent goes
								// through startService.
								audioCacheService.enqueueDownload(item.uri, false, true, pendingIntent);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev872461.app995822.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev872461.app995822.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev872461.app995822.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev872461.app995822.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}

							buildEventName();
							getActivityTitleForAnalytics();
						}
						else Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			// Same checks as cache-and-play, but with no play intent and autoplay false.
			case 12: // Cache only
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(track);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) // Must be cacheable and must not be a live stream
					{
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(item.uri);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev872461.app995822.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev872461.app995822.extra.FROM_URI", item.uri);
							intent.putExtra("com.mivorio.dev872461.app995822.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			// Cancelling needs the cache service bound; there is no intent fallback here.
			case 13: // Cancel cache
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item = playlist.getItem(track);
					if (item != null)
					{
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			}
			// Deletes through the bound service, or through a DELETE intent when it is not bound.
			case 19: // Remove from cache
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(track);
					if (item != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCached(item.uri);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev872461.app995822.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev872461.app995822.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(aItem);
		}

		// Every listed group reports the item as handled.
		return true;
	}

	/**
	 * Ids for the managed dialogs; showDialog calls onCreateDialog once per id and onPrepareDialog
	 * on every show.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Permission request codes, also the context menu groups
	private static final int RINGTONE = 1;
	/**
	 * 1, 2 and 3 are this class's own codes; setSoundAfterPermission and
	 * onRequestPermissionsResult map them to RingtoneManager types.
	 */
	private static final int NOTIFICATION = 2;
	private static final int ALARM = 3;

	/**
	 * Holds the sound type and track across the asynchronous permission and settings round trips;
	 * -1 means nothing pending, and every path ends by resetting both.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;
	/**
	 * Needs WRITE_EXTERNAL_STORAGE; when it is already granted, setSound runs at once, otherwise
	 * the request goes out with the sound type as its request code.
	 */
	private void setSoundAfterPermission(final int type, final int track)
	{
		pendingRequestCode = type;
		pendingItemId = track;

		// Checked on every call, so a permission granted earlier skips the dialogs.
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, the request only goes out after the user presses OK in the
			// confirm dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
				        @Override
				        public final void onClick(DialogInterface dialog, int choice) {
				            switch (choice) {
				            case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode still equals type here, so the result reaches
								// the matching case in onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Audio553074.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
		                        return;
				            case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemId = -1;
		                        return;
				            default:
								pendingRequestCode = -1;
								pendingItemId = -1;
								return;
				            }
				        }
				    },
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingItemId = -1;
						}
					}
				);
			}
			else
			{
				// The request code is the sound type; onRequestPermissionsResult switches on it.
				ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		}
		else
		{
			// Maps the class's codes to RingtoneManager types; an unknown type sets nothing but
			// still clears the pending fields.
			switch (type)
			{
				case RINGTONE: setSound(track, RingtoneManager.TYPE_RINGTONE); break;
				case NOTIFICATION: setSound(track, RingtoneManager.TYPE_NOTIFICATION); break;
				case ALARM: setSound(track, RingtoneManager.TYPE_ALARM); break;
				default: break;
			}

			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the choice argument; back or
	 * outside taps go to the cancel listener.
	 */
	private void showConfirmDialog(String text,
								DialogInterface.OnClickListener listener,
								DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(text)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Dispatches on the sound type used as the request code and sets the sound for pendingItemId
	 * when the first result is a grant.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE:
			{
				// An interrupted request returns an empty grantResults array, which is treated as
				// a denial.
				if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case NOTIFICATION:
			{
				if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case ALARM:
			{
				if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

		 	default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// Pending fields are cleared after every result, including codes passed to the superclass.
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	/**
	 * 50 keeps the settings request apart from the permission codes 1 to 3.
	 */
	private static final int CHANGE_WRITE_SETTINGS = 50;
	/**
	 * Stores the request, then asks the user to allow system write settings; OK opens the system
	 * screen, cancel clears the request.
	 */
	private void setSoundAfterWriteSettings(final int type, final int track)
	{
		pendingRequestCode = type;
		pendingItemId = track;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
		        @Override
		        public final void onClick(DialogInterface dialog, int choice)
                {
		            switch (choice)
                    {
		            case DialogInterface.BUTTON_POSITIVE:
                        // The result arrives in onActivityResult with CHANGE_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package in this URI must be the app's own, or the system screen
                        // opens for another app.
                        intent.setData(Uri.parse("package:com.mivorio.dev872461.app995822"));
                        startActivityForResult(intent, CHANGE_WRITE_SETTINGS);
                        return;
		            case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingItemId = -1;
		                    return;
		            default:
							pendingRequestCode = -1;
							pendingItemId = -1;
		                    return;
		            }
		        }
		    },
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingItemId = -1;
				}
			}
		);
	}

	/**
	 * Before API 23 the permission is granted at install time, so this always returns true there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Text for the track info dialog rows; each is saved and restored with the screen, and an
	 * empty or null value hides its row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set before the progress dialog is shown and cleared when a result or failure arrives.
	 */
	AudioItem pendingItem; // When not null, contains the item whose track info is being fetched
	MetadataTask metadataTask;
	boolean showingTrackInfo;
	/**
	 * Compared with stream URIs by hasNewHtml; saved and restored with the screen under the key
	 * LastBad7Html.
	 */
	volatile String lastHtml;
	private View trackInfoView;
	/**
	 * Fills the dialog fields for an item and swaps the progress dialog for the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
	{
		metadataTask = null;
		pendingItem = null;
		// The handler is created with the activity on its thread, so the dialog and field updates
		// run there whichever thread calls this.
		if (handler != null) handler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);

				// ShoutcastInfo.empty() is matched by reference and counts as no stream
				// information.
				if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
				{
					String nl = System.getProperty("line.separator");
					// Example: item title "Station" and song "Tune" give "Station", two line
					// separators, then "Tune".
					if (shoutcastInfo.getSongTitle().length() > 0) trackInfoTitle = item.title + nl + nl + shoutcastInfo.getSongTitle();
					else trackInfoTitle = item.title;
					// Any nonzero status counts as online.
					trackInfoShoutcast = shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
					trackInfoShoutcast += nl + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
					trackInfoShoutcast += nl + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
					trackInfoShoutcast += nl + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
					trackInfoShoutcast += nl + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
				}
				else
				{
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				// Artist, album and year are always blanked here, so onPrepareDialog hides those
				// rows for every item shown through this method.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;

				// showingTrackInfo must be true before showDialog, since onPrepareDialog fills the
				// view only when it is set.
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);

				hasNewHtml(item.uri);
			}
		});
	}

	/**
	 * Returns true for a non-null value that differs from lastHtml; while lastHtml is null, every
	 * non-null value counts as new.
	 */
	private boolean hasNewHtml(String html)
	{
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * Builds the two managed dialogs once per id; removeDialog discards one so the next showDialog
	 * builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			}
			break;

			// Indeterminate progress shown while metadata is fetched; the fetch itself starts in
			// onPrepareDialog.
			case DIALOG_GETTING_TRACK_INFO:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					// Cancelling stops the running task and forgets the item, so a recreated
					// screen does not fetch again.
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							if (metadataTask != null)
							{
								metadataTask.cancel(true);
								metadataTask = null;
								pendingItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
				}
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * For the info dialog, fills the title and shows each of the artist, album, year, stream and
	 * description rows only when its text is non-empty; for the progress dialog, starts the fetch
	 * for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		TextView trackInfoTextView;
		View line_heading;
		View line_line;
		View line_text;
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Nothing is filled when the dialog is not marked as showing or the view is
				// missing.
				if (showingTrackInfo && trackInfoView != null)
				{
					// Track title
					TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (trackInfoTitleView != null)
					{
						// An empty or null title is shown as the track-has-no-title text.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) trackInfoTitleView.setText(trackInfoTitle);
						else trackInfoTitleView.setText(getString(R.string.track_has_no_title));
					}
					// Each row has a heading, a divider and a text view, all shown or hidden
					// together.
					line_heading = trackInfoView.findViewById(R.id.artist_heading);
					line_line = trackInfoView.findViewById(R.id.artist_line);
					line_text = trackInfoView.findViewById(R.id.artist_text);
					trackInfoTextView = (TextView) line_text;
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (line_heading != null) line_heading.setVisibility(View.VISIBLE);
						if (line_line != null) line_line.setVisibility(View.VISIBLE);
						if (trackInfoTextView != null)
						{
							trackInfoTextView.setText(trackInfoArtist);
							trackInfoTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (line_heading != null) line_heading.setVisibility(View.GONE);
						if (line_line != null) line_line.setVisibility(View.GONE);
						if (trackInfoTextView != null) trackInfoTextView.setVisibility(View.GONE);
					}
					line_heading = trackInfoView.findViewById(R.id.album_heading);
					line_line = trackInfoView.findViewById(R.id.album_line);
					line_text = trackInfoView.findViewById(R.id.album_text);
					trackInfoTextView = (TextView) line_text;
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (line_heading != null) line_heading.setVisibility(View.VISIBLE);
						if (line_line != null) line_line.setVisibility(View.VISIBLE);
						if (trackInfoTextView != null)
						{
							trackInfoTextView.setText(trackInfoAlbum);
							trackInfoTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (line_heading != null) line_heading.setVisibility(View.GONE);
						if (line_line != null) line_line.setVisibility(View.GONE);
						if (trackInfoTextView != null) trackInfoTextView.setVisibility(View.GONE);
					}
					line_heading = trackInfoView.findViewById(R.id.year_heading);
					line_line = trackInfoView.findViewById(R.id.year_line);
					line_text = trackInfoView.findViewById(R.id.year_text);
					trackInfoTextView = (TextView) line_text;
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (line_heading != null) line_heading.setVisibility(View.VISIBLE);
						if (line_line != null) line_line.setVisibility(View.VISIBLE);
						if (trackInfoTextView != null)
						{
							trackInfoTextView.setText(trackInfoYear);
							trackInfoTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (line_heading != null) line_heading.setVisibility(View.GONE);
						if (line_line != null) line_line.setVisibility(View.GONE);
						if (trackInfoTextView != null) trackInfoTextView.setVisibility(View.GONE);
					}
					line_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line_line = trackInfoView.findViewById(R.id.shoutcast_line);
					line_text = trackInfoView.findViewById(R.id.shoutcast_text);
					trackInfoTextView = (TextView) line_text;
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (line_heading != null) line_heading.setVisibility(View.VISIBLE);
						if (line_line != null) line_line.setVisibility(View.VISIBLE);
						if (trackInfoTextView != null)
						{
							trackInfoTextView.setText(trackInfoShoutcast);
							trackInfoTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (line_heading != null) line_heading.setVisibility(View.GONE);
						if (line_line != null) line_line.setVisibility(View.GONE);
						if (trackInfoTextView != null) trackInfoTextView.setVisibility(View.GONE);
					}
					line_heading = trackInfoView.findViewById(R.id.description_heading);
					line_line = trackInfoView.findViewById(R.id.description_line);
					line_text = trackInfoView.findViewById(R.id.description_text);
					trackInfoTextView = (TextView) line_text;
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (line_heading != null) line_heading.setVisibility(View.VISIBLE);
						if (line_line != null) line_line.setVisibility(View.VISIBLE);
						if (trackInfoTextView != null)
						{
							trackInfoTextView.setText(trackInfoDescription);
							trackInfoTextView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the text is laid out;
							// scrolling at once would be clamped to the old content height.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (line_heading != null) line_heading.setVisibility(View.GONE);
						if (line_line != null) line_line.setVisibility(View.GONE);
						if (trackInfoTextView != null) trackInfoTextView.setVisibility(View.GONE);
					}
				}
			}
			break;

			// Runs on every show of the progress dialog, including one restored with a recreated
			// screen, which is how an interrupted fetch starts again.
			case DIALOG_GETTING_TRACK_INFO:
			{
				final AudioItem item = pendingItem;
				if (item != null)
				{
					// Live streams fetch stream status; other items read tags from an asset or a
					// stream.
					if (item.type.isLiveStream())
					{
						// The stream is fetched only when its URI differs from lastHtml.
						if (hasNewHtml(item.uri))
						{
							pendingItem = item;
							ShoutcastInfoListener callbacks = new ShoutcastInfoListener()
							{
								@Override
								public void onShoutcastInfoReceived(ShoutcastInfo shoutcastInfo)
								{
									showTrackInfo(item, shoutcastInfo);
								}
								@Override
								public void onShoutcastInfoFailed()
								{
									if (handler != null) handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
							};

							// The task is kept in metadataTask, so cancel and onDestroy can stop
							// it.
							ShoutcastInfoTask task = new ShoutcastInfoTask(callbacks);
							metadataTask = task;
							task.execute(new String[]{item.uri});
						}
						else
						{
							// Nothing new to fetch, show what is known about the stream.
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else
					{
						pendingItem = item;

						// Both callbacks close the progress dialog in the end; a failure only
						// removes it through the handler.
						MetadataCallbacks callbacks = new MetadataCallbacks()
						{
							@Override
							public void onMetadataReceived(String title, String album, String artist, String year)
							{
								TrackInfo trackInfo = new TrackInfo();
								trackInfo.artist = artist;
								trackInfo.album = album;
								trackInfo.year = year;
								// The received artist, album and year are handed to
								// Audio553074_TrackInfoCallback together with the item.
								new Audio553074_TrackInfoCallback(Audio553074.this, item).onTrackInfo(trackInfo);
							}
							@Override
							public void onMetadataFailed()
							{
								if (handler != null) handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						};

						// A dialog restored with the screen comes before the playlist, whose
						// folder the asset needs; PlaylistManagerReceiver shows the dialog again
						// once the list arrives and metadataTask is still null.
						if (item.isAsset())
						{
							// A dialog restored with the screen comes before the playlist, whose
							// folder the asset needs: the fetch then starts when the playlist arrives.
							if (playlist == null) return;
							AssetMetadataTask task = new AssetMetadataTask(callbacks);
							metadataTask = task;
							try
							{
								String streamUri = item.uri;
								String audioFolder = playlist.folder;
								// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a
								// null or empty folder gives "a.mp3".
								String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + streamUri : streamUri;
								// openFd throws IOException when the asset cannot be opened, which
								// is handled below.
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							}
							catch (IOException e)
							{
								// On failure the task and item are dropped and the progress dialog
								// removed, so the screen is left with no dialog.
								e.printStackTrace();
								metadataTask = null;
								pendingItem = null;
								if (handler != null) handler.post(new Runnable() {
									@Override
									public final void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
						else
						{
							// Non-asset items are read from their URI.
							StreamMetadataTask task = new StreamMetadataTask(callbacks);
							metadataTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// With no pending item there is nothing to fetch, so the progress dialog is
					// removed again.
					if (handler != null) handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * Handles the return from the system write-settings screen; the result code is not used, and
	 * canWriteSettings is checked again instead.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == CHANGE_WRITE_SETTINGS)
		{
			// If access is now given and a request is pending, the flow goes on to the storage
			// permission step.
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingItemId != -1) setSoundAfterPermission(pendingRequestCode, pendingItemId);
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * A missing telephony service counts as having one; only PHONE_TYPE_NONE reports no phone.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// PHONE_TYPE_NONE is reported by devices without a voice radio.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks storage, the index, live streams and phone support in that order, then asks
	 * SetRingtoneService to set the sound; each failed check shows its own toast.
	 */
	private void setSound(int track, int type)
	{
		// External storage must be mounted before anything else is checked.
		if (isStorageMounted())
		{
			AudioItem track_audio_item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(track)) track_audio_item = playlist.getItem(track);
				if (track_audio_item != null)
				{
					if (track_audio_item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					// A ringtone needs a phone; notification and alarm sounds do not.
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The item, the playlist's folder and the RingtoneManager type go to the
					// service; its result is broadcast to SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev872461.app995822.SetRingtoneService.AUDIO_ITEM", track_audio_item);
					intent.putExtra("com.mivorio.dev872461.app995822.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev872461.app995822.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Gives the display name used in the error toasts for the three RingtoneManager types.
	 */
	private String getSoundTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				// Any other type throws; setSound is only reached with the three types mapped in
				// setSoundAfterPermission and onRequestPermissionsResult.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * True only when the external storage state is MEDIA_MOUNTED; read-only mounting counts as not
	 * mounted.
	 */
	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds the share text: the title, then album, artist and year in parentheses joined by
	 * commas, then the URI for link items. Example: title "Song", album "A", artist "B" gives
	 * "Song (A, B)". The result always goes through the listening_to format.
	 */
	private String buildListeningText(AudioItem audioItem)
	{
		String listeningItem = "";
		if (audioItem != null)
		{
			String audioItemTitle = audioItem.title;
			if (audioItemTitle != null && audioItemTitle.length() > 0)
			{
				listeningItem = audioItemTitle;

				String audioItemAlbum = audioItem.album;
				String audioItemArtist = audioItem.artist;
				String audioItemYear = audioItem.year;
				boolean hasAlbum = audioItemAlbum != null && audioItemAlbum.length() > 0;
				boolean hasArtist = audioItemArtist != null && audioItemArtist.length() > 0;
				boolean hasYear = audioItemYear != null && audioItemYear.length() > 0;

				// The parentheses are added only when at least one of the three parts is
				// non-empty.
				if (hasAlbum || hasArtist || hasYear)
				{
					listeningItem += " (";
					if (hasAlbum)
					{
						listeningItem += audioItemAlbum;
						if (hasArtist) listeningItem += ", " + audioItemArtist;
						if (hasYear) listeningItem += ", " + audioItemYear;
					}
					else if (hasArtist)
					{
						listeningItem += audioItemArtist;
						if (hasYear) listeningItem += ", " + audioItemYear;
					}
					else if (hasYear) listeningItem += audioItemYear;
					listeningItem += ")";
				}

				// Link items get their URI after the title, with a space between.
				if (audioItem.isLink()) listeningItem += (listeningItem.length() > 0 ? " " : "") + audioItem.uri;
			}
			else
			{
				// Without a title the URI alone is used; a null item gives an empty item text.
				String streamUri = audioItem.uri;
				if (streamUri != null && streamUri.length() > 0) listeningItem = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, listeningItem);
	}

	/**
	 * Dispatches the control bar buttons by view id; play, pause and stop need the service, while
	 * prev and next can also move through the list without it.
	 */
	@Override
	public void onClick(View v) {
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The service is handed this playlist before play, and the current index is
					// sent, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The current index is sent as the track to play; 0 is used when there is no
					// playlist.
					intent.putExtra("com.mivorio.dev872461.app995822.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev872461.app995822.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is playing this list, it moves to the previous track itself;
				// otherwise only the local index moves and the rows are redrawn.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
				else if (playlist != null)
				{
					// The local move does not start playback.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					this.startService(intent);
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
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between sequential and shuffle and shows a toast naming the new mode.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Replaces the refresh item with a progress view, or, when the menu is not built yet,
	 * remembers the request in startProgressOnReady for onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressOnReady = false;
			return;
		}
		// The flag is saved with the screen, so a spinner asked for before recreation also appears
		// after it.
		startProgressOnReady = true;
	}

	/**
	 * Puts the plain refresh item back and drops any remembered request.
	 */
	private void hideRefreshAction()
	{
		if (refreshItem != null) MenuItemCompat.setActionView(refreshItem, null);
		startProgressOnReady = false;
	}

	/**
	 * Shows one of two states: the live state when the service plays this playlist, or an idle
	 * state with a disabled bar, 0:00 times and the no-track title.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Only the service's position and duration are used; a service on another playlist
			// gives the idle state.
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is rewritten only when the view was dropped, no title is known, or
					// the no-track text is shown, so an error or stream text is not replaced.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getCurrentPosition();
					// -1 is treated as an unknown position and shown as 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) setTotalTime(TimeFormatter.format(duration));
					else setTotalTime("0:00");

					// progressTicker runs after 1000 ms and posts itself again while playback
					// continues.
					if (audioService.isPlaying()) seekBar.postDelayed(progressTicker, 1000L);
				}
				else seekBar.setProgress(0);

				// The listener only reacts to the user's drags; seeks are sent only while this
				// playlist plays, and the time text is updated either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Progress set from code, as by progressTicker, is ignored here.
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist()) audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				setPlayPauseVisible(audioService.isPlaying());
				return;
			}
			// Idle state; every row is redrawn so row indicators clear too.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayPauseVisible(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Keeps exactly one of play and pause visible; pause shows only when playing and the service
	 * is on this playlist.
	 */
	private void setPlayPauseVisible(boolean playing)
	{
		// Example: playing=true but the service on another list shows play.
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * SHUFFLE only changes the tint to accent and keeps the current image; SEQUENTIAL and any
	 * other value reset the image and use the plain tint.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (shuffleMode)
			{
				// Active mode is shown by colour alone.
				case SHUFFLE:
					button.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(plainTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one image in accent, ALL_TRACKS the repeat image in accent, and
	 * OFF the repeat image in the plain tint.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			switch (repeatMode)
			{
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The accent filter set on the next line is the one that stays.
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(plainTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Called after the service connects and after each playlist load or expansion, so the icons
	 * match the modes stored then.
	 */
	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * One Toast object is reused, so quick taps replace its text instead of queueing new toasts;
	 * empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// Created on the first call with empty text, and the text set before each show.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * These setters look their view up once and reuse it; a missing view makes the call a no-op.
	 */
	private void setTotalTime(String text)
	{
		if (timeTotalView == null) timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) timeTotalView.setText(text);
	}

	private void setCurrentTime(String text)
	{
		if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(text);
	}

	/**
	 * statusText is recorded even when the view is missing, so it is still saved with the screen
	 * and compared in updatePlaybackUi.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(text);
	}

	/**
	 * The time view may be left INVISIBLE by the blink, so it is made visible after stopping.
	 */
	private void stopBlink()
	{
		if (blinkController != null && timeCurrentView != null)
		{
			blinkController.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink()
	{
		if (blinkController != null) blinkController.start();
	}

	/**
	 * Checks the file at the cache service's path for that name; false when the service is unbound
	 * or the name is null or empty.
	 */
	private boolean isCachedFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getItemPath(fileName)).exists();
	}

	// Hands the given playlist to the service, keeping the service's current track if it is the same playlist.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a new playlist; a service with no playlist simply gets
		// the new one.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// prepareMerge is called before the comparisons below whenever the service has a
				// playlist.
				Playlist.prepareMerge();
				// The caller has already assigned the new list to playlist, so this is false when
				// the service holds that same object, and the index search is skipped.
				if (!servicePlaylist.isSameInstance(playlist))
				{
					// A service on a different playlist is left alone, and the method returns
					// without handing it the new list.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;

					// The service's index is kept if its item matches the service's current item;
					// otherwise the new list is searched. Example: the service's item at 4 is not
					// its current item Y, and Y sits at 6 in the new list, so 6 becomes the
					// current index.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else index = -1;
					}
					if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
				}
				// The new list takes over the service's playback state.
				newPlaylist.playerState = audioService.getState();
			}
			// Only reached when the service had no playlist or was on the same playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	private int toolbarSwatch;

	/**
	 * REPEAT_MODE and PLAYLIST_MODE live in the getPrefs file; the other three keys live in
	 * getPreferences.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * listIndex, playerState and currentTrack are written by saveListState; only listIndex is read
	 * back in this class.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * Null when the menu has no refresh item, or before the menu is built.
	 */
	private MenuItem refreshItem;
	/**
	 * True when a spinner was asked for before the menu existed.
	 */
	private boolean startProgressOnReady;
	/**
	 * True for expandable lists; controls whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needRefresh;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Switches for the context menu entries and the share action; checked again when an entry is
	 * chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuAsAction = true;
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int displayRotation = -1;

	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy; checked for null
	 * before each use.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * Replaced in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private boolean blinkVisible = false;
	private boolean playlistExpandable;
	/**
	 * serviceBound is true from onServiceConnected until unbind or disconnect; serviceBinding from
	 * bindService until unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;

	/**
	 * Each receiver is non-null only while registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Cached views, found lazily by their setters and dropped in onStop where noted.
	 */
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private String statusText;

	/**
	 * Created with the activity, so runnables posted to it run on the thread that created the
	 * activity.
	 */
	private final Handler handler = new Handler();

	/**
	 * Updates the seek bar and current time once per run and reposts itself every 1000 ms while
	 * the service is playing.
	 */
	private Runnable progressTicker = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null && seekBar != null)
			{
				int position = audioService.getCurrentPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				// Keep calling us back if we're still playing
				if (audioService.isPlaying())
				{
					// The loop ends on its own once playback stops or pauses.
					seekBar.postDelayed(progressTicker, 1000L);
				}
			}
		}
	};

	private Toast toast = null;
	/**
	 * Both tints keep this default until applyThemeColors replaces them.
	 */
	private int accentTint = 0xDFFFFFFF;
	private int plainTint = 0xDFFFFFFF;

	/**
	 * Called when the connection to the player service is established.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Takes the service from the binder, shows its state, then settles which playlist object
		// is shared and plays any pending track.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder must be a ServiceBinder; the reference it holds can yield null, which the
			// checks below allow for.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			// A paused playback of this playlist makes the time display blink.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused)
			{
				// Playlist matches and is paused, make the time display 'blink'
				startBlink();
			}

			// If our service already has a playlist (has retained state)
			if (playlist != null && audioService != null)
			{
				// When the service already holds a non-empty list for the same playlist, this
				// screen adopts that object, so both share one instance and its current track.
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0)
				{
					// A service on a different playlist keeps its own list here.
					if (playlist.isSamePlaylist(p))
					{
						playlist = p;
						audioService.playerType = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(p);
					}
				}
				else
				{
					// Playlist currently hasn't been set, at least set it
					audioService.setPlaylist(playlist);
					// Reached when the service's list is null or empty, so it is given this
					// screen's list.
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				}

				// If we are intending to play a specific track
				if (autoPlayTrack >= 0)
				{
					// Unlike refreshPlaylistView, this plays without checking whether the service
					// is stopped or paused.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					// Track 0 plays only when no specific track was asked for.
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Icons are set after the service is known, since the modes can fall back to the
			// service's values.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// audioService is kept; only the bound flag changes.
			serviceBound = false;
		}
	};

	/**
	 * Called when the connection to the cache service is established.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Same binder pattern as the player connection.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// The cache file is selected and loaded before the sync pass starts.
			audioCacheService.changeCache("audio_cache.dat");
			audioCacheService.requestLoad("Audio553074_cache.dat");
			// Starts only when a playlist already exists; otherwise refreshPlaylistView starts it
			// later.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// pendingTask is dropped with the connection.
			cacheBound = false;
			pendingTask = null;
		}
	};

	/**
	 * Each run flips the time view between visible and invisible; BlinkController decides when
	 * runs happen.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkVisible) timeCurrentView.setVisibility(View.VISIBLE);
				else timeCurrentView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Receives broadcasts from the AudioService service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Updates the controls from player broadcasts, but only while the service plays this
		 * screen's playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts about another playlist are ignored completely.
			if (!isPlayingThisPlaylist()) return;
			if ("com.mivorio.dev872461.app995822.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev872461.app995822.extra.STATE");
				intent.getIntExtra("com.mivorio.dev872461.app995822.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; Enum.valueOf throws for null
				// or any other string.
				PlaybackState playbackState = PlaybackState.valueOf(state);
				switch (playbackState)
				{
					// Preparing shows pause at once and resets the bar and time before playback
					// starts.
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						setPlayPauseVisible(true);
						stopBlink();
						// Reset the seek bar
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					// The seek bar is looked up if it is not cached yet.
					case Stopped:
						// Reset the seek bar
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");

						// Update the buttons
						setPlayPauseVisible(false);
						stopBlink();
						// The title is blanked unless it already shows the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					// Playing redraws the whole bar through updatePlaybackUi, which also starts
					// progressTicker.
					case Playing:
						updatePlaybackUi();
						setPlayPauseVisible(true);
						stopBlink();
						break;

					// Paused shows play and makes the time blink.
					case Paused:
						setPlayPauseVisible(false);
						// Make the time display 'blink'
						startBlink();
						break;

					default:
						break;
				}

				// Rows are redrawn after every state change so each row's playing mark follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev872461.app995822.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates only move the bar and time when the seek bar exists.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev872461.app995822.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev872461.app995822.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes the no-track text; while the service is stopped, new text is
				// blanked unless no-track is shown.
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev872461.app995822.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) nowPlayingText = getString(R.string.no_track);
				else
				{
					if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev872461.app995822.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev872461.app995822.broadcast.ERROR".equals(action))
			{
				// Errors are shown in the title line; a null message changes nothing.
				String errorMessage = intent.getStringExtra("com.mivorio.dev872461.app995822.extra.ERROR_MESSAGE");
				if (errorMessage != null) setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Receives broadcasts from the AudioCacheService service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives broadcasts from the SetRingtoneService service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Both ringtone results are received, and neither changes the screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev872461.app995822.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev872461.app995822.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives broadcasts from the Audio553074_PlaylistManager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Applies the manager's results: a loaded or expanded list replaces this screen's list, a
		 * failed load starts an expansion, and an expansion error removes the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Loaded: the list read from the file replaces the current one and is written back.
			if ("com.mivorio.dev872461.app995822.Audio553074.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the list is replaced, so it compares the service with the old
				// list; true also when the service has no list.
				boolean musicSynchronised = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the list over through a static field, not through the intent.
				Playlist p = Audio553074_PlaylistManager.getLastPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The saved repeat and shuffle modes are put on the list before the service
					// gets it.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					// A track info dialog restored before the list existed had no task started;
					// showing it again starts the fetch now that the folder is known.
					if (pendingItem != null && metadataTask == null) showDialog(DIALOG_GETTING_TRACK_INFO);

					updateModeIcons();

					// The loaded list is saved again, so the file carries the current modes.
					savePlaylistFile();

					// A service that was on the old list, or on none, is given the new list.
					if (musicSynchronised)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused)
					{
						// Playlist matches and is paused, make the time display 'blink'
						startBlink();
					}
				}
			}
			else if ("com.mivorio.dev872461.app995822.Audio553074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A list that could not be loaded is rebuilt by expansion, which also saves it.
				expandPlaylist();
			}
			else if ("com.mivorio.dev872461.app995822.Audio553074.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Expanded: handled like a load, except that the file is not saved here and the
				// spinner is removed.
				boolean musicSynchronised = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio553074_PlaylistManager.getLastPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					if (pendingItem != null && metadataTask == null) showDialog(DIALOG_GETTING_TRACK_INFO);

					updateModeIcons();

					if (musicSynchronised)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				// The spinner is removed even when no list was handed over.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev872461.app995822.Audio553074.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev872461.app995822.Audio553074.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra must name a PlaylistStatus constant; Enum.valueOf throws for
				// any other string, and a missing extra is skipped.
				String savedStatus = intent.getStringExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.STATUS");
				if (savedStatus != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(savedStatus);
					switch (status)
					{
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						// Only expansion errors change the screen, by removing the spinner.
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheCallbacks pendingTask;

	/**
	 * At most one sync pass is kept; a new pass cancels the previous one.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Starts a fresh cache sync pass once both the playlist and the cache service are there.
	 */
	private void startCacheSync()
	{
		// Needs both the playlist and the cache service, so whichever arrives last starts the
		// pass.
		if (playlist != null && audioCacheService != null)
		{
			// cancel(true) also interrupts the worker thread of the old pass.
			if (cacheTask != null) cacheTask.cancel(true);
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	/**
	 * Brings the cache state of the playlist's tracks in line with the files and the player.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set before execute; the task reads this activity's fields from its worker thread.
		 */
		Audio553074 activity;

		/**
		 * Walks every track and brings its cache entry in line with the file on disk, the sync
		 * setting and the player; returns whether any entry changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean updated = false;

			if (playlist != null && activity.audioCacheService != null)
			{
				// Both settings are read once per pass.
				final boolean cacheEnabled = CachePrefs.isSyncEnabled();
				final boolean resumeQueued = CachePrefs.isAutoDownloadEnabled();

				// With a bound player, entries are also matched against the current track; without
				// one, only the file checks run.
				if (activity.audioService != null)
				{
					final boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist, AudioItem.empty() is used as the
					// item to compare.
					final AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int numTracks = activity.playlist.size();
					// The loop stops early once the pass is cancelled.
					for (int i = 0; i < numTracks && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String streamUri = item.uri;
							final boolean audioItemsMatch = item.matches(currentItem);
							// Only entries the cache service reports as downloaded are checked
							// against their files.
							if (activity.audioCacheService.isDownloaded(streamUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(streamUri);
								if (cacheItem.available)
								{
									// An available entry loses its flag when sync is off or its
									// file is gone.
									if (!(cacheEnabled && activity.isCachedFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemFlag(streamUri, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED)
								{
									// A downloaded entry that is not flagged becomes available if
									// sync is on and the file exists; otherwise it goes back to
									// NONE.
									if (cacheEnabled && activity.isCachedFileExists(cacheItem.fileName)) activity.audioCacheService.setItemFlag(streamUri, true);
									else activity.audioCacheService.setItemStatus(streamUri, CacheState.NONE);
									updated = true;
								}
								// The state read above is used; flag and status changes made
								// earlier in this pass are not read back.
								final CacheState cacheState = cacheItem.state;
								// Queued downloads are restarted only when auto download is on and
								// the track is cacheable and not a live stream.
								if (resumeQueued && cacheState == CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLiveStream()) // Must be cacheable and must not be a live stream
									{
										activity.audioCacheService.startDownload(item.uri);
									}
								}
								else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!isPlayingThisPlaylist || !audioItemsMatch))
								{
									// A track marked playing or streaming that is not the
									// service's current one is marked STOPPED.
									activity.audioCacheService.setItemStatus(streamUri, CacheState.STOPPED);
									updated = true;
								}
							}
							// The current track of this playlist gets STREAMING, PLAYING or PAUSED
							// from the player's state.
							if (isPlayingThisPlaylist && audioItemsMatch)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming()) activity.audioCacheService.setItemStatus(streamUri, CacheState.STREAMING);
									else activity.audioCacheService.setItemStatus(streamUri, CacheState.PLAYING);
								}
								else
								{
									// Neither playing nor paused: the track is skipped and nothing
									// is counted as updated.
									if (!activity.audioService.isPaused()) continue;
									activity.audioCacheService.setItemStatus(streamUri, CacheState.PAUSED);
								}
								updated = true;
							}
						}
					}
				}
				else
				{
					// Without a player, only the available flags are reconciled with the files.
					int numTracks = activity.playlist.size();
					for (int i = 0; i < numTracks && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String streamUri = item.uri;
							if (activity.audioCacheService.isDownloaded(streamUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(streamUri);
								if (cacheItem.available)
								{
									// An available entry with sync on and its file present needs
									// no change.
									if (cacheEnabled && activity.isCachedFileExists(cacheItem.fileName)) continue;
									activity.audioCacheService.setItemFlag(streamUri, false);
								}
								else
								{
									// Entries that are neither available nor DOWNLOADED are left
									// alone.
									if (cacheItem.state != CacheState.DOWNLOADED) continue;
									if (cacheEnabled && activity.isCachedFileExists(cacheItem.fileName)) activity.audioCacheService.setItemFlag(streamUri, true);
									else activity.audioCacheService.setItemStatus(streamUri, CacheState.NONE);
								}
								updated = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			// Boxed by AsyncTask and cast back in onPostExecute.
			return updated;
		}

		/**
		 * Runs on the main thread; redraws the rows only when the pass finished, changed something
		 * and the list exists.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			// The result is always the Boolean returned above.
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Asks the manager to load Audio553074_playlist.json if it is no older than the given age;
	 * PlaylistManagerReceiver handles LOADED, and NOT_LOADED by expanding.
	 */
	private void startPlaylistLoad(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev872461.app995822.Audio553074.PlaylistManager.action.LOAD", null, this, Audio553074_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.FILENAME", "Audio553074_playlist.json");
		intent.putExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Asks the manager to write the current list to Audio553074_playlist.json.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev872461.app995822.Audio553074.PlaylistManager.action.SAVE", null, this, Audio553074_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.FILENAME", "Audio553074_playlist.json");
		// The list goes through the manager's static field before the intent, which carries only
		// the file name.
		Audio553074_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	/**
	 * -1 means no track was asked for; set from the launch intent in onCreate and reset once it is
	 * played or refused.
	 */
	private int autoPlayTrack = -1;
}
