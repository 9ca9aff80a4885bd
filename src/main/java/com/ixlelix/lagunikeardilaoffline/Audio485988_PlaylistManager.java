/*
 * Loads, expands and saves the shared playlist on an IntentService worker thread, one queued
 * intent at a time. Each step records its status in shared preferences and announces its result
 * through local broadcasts. LOAD, EXPAND and SAVE are handled in onHandleIntent. CANCEL is caught
 * in onStartCommand on the main thread, where it can flag the store or expander the worker is
 * using. The playlist produced by LOAD or EXPAND goes into a static field that EXPAND and SAVE
 * read, so those two need an earlier LOAD or setCurrentPlaylist call. Static readers such as
 * isLoading see whatever status was last persisted.
 */
package com.ixlelix.lagunikeardilaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio485988_PlaylistManager extends IntentService {
    /**
     * Store used by the latest load or save; volatile because onStartCommand and onDestroy change
     * its state on the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    /**
     * Expander created by each EXPAND; volatile for the same cross-thread cancellation as the
     * store.
     */
    private volatile Playlist.PlaylistExpander expander;    
	
    // actions
    private static final String ACTION_LOAD = "com.ixlelix.lagunikeardilaoffline.Audio485988.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlelix.lagunikeardilaoffline.Audio485988.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlelix.lagunikeardilaoffline.Audio485988.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlelix.lagunikeardilaoffline.Audio485988.PlaylistManager.action.CANCEL";
    
    // extras
    private static final String EXTRA_FILENAME = "com.ixlelix.lagunikeardilaoffline.PlaylistManager.extra.FILENAME";
    /**
     * Expiry age for LOAD; createLoadIntent puts 0, which turns off the age check, while an intent
     * without this extra gets the one-day default.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlelix.lagunikeardilaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ixlelix.lagunikeardilaoffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.ixlelix.lagunikeardilaoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlelix.lagunikeardilaoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlelix.lagunikeardilaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlelix.lagunikeardilaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlelix.lagunikeardilaoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlelix.lagunikeardilaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // defaults
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    
    // broadcast actions
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.ixlelix.lagunikeardilaoffline.Audio485988.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlelix.lagunikeardilaoffline.Audio485988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.ixlelix.lagunikeardilaoffline.Audio485988.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.ixlelix.lagunikeardilaoffline.Audio485988.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.ixlelix.lagunikeardilaoffline.Audio485988.PlaylistManager.broadcast.ERROR";
    
    // static fields
    private static Playlist currentPlaylist;
    
    /**
     * Last status set by this instance; its name also goes into NOT_LOADED and ERROR broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set by a CANCEL intent and never cleared here, so LOAD and EXPAND intents still handled by
     * this instance report cancellation; SAVE does not check it.
     */
    private volatile boolean cancelled;
    
    /**
     * Assigned in onCreate, and every broadcast path uses it.
     */
    private LocalBroadcastManager broadcastManager;
	
	public Audio485988_PlaylistManager() {
		super("Audio485988_PlaylistManager");
	}
	
	// load
    static Intent createLoadIntent(Context context, String srcFilename) {
        // A max age of 0 accepts the saved playlist however old it is.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio485988_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, srcFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    /**
     * Returns a playlist only when the store finished without error and was saved within the age
     * limit, telling AudioService first. Otherwise it returns null with STALE, NOT_FOUND or
     * ERROR_LOADING in status. If the store is still busy or ended in ERROR, status stays LOADING.
     */
    private Playlist loadPlaylist(String srcFilename, long expireAgeMilliSecs) {
    	Playlist playlist = null;
    	
    	playlistStore = new Playlist.PlaylistStore();

        if (playlistStore != null) {
        	try {
            	// Taken before loading, so the age is measured from the start of the load.
            	long now = System.currentTimeMillis();
            	
            	playlistStore.load(this, srcFilename);
            	
            	if (!playlistStore.isBusy() && playlistStore.state != Playlist.PlaylistStore.State.ERROR) {
                    long age = now - playlistStore.savedAtMillis;
                    
                    // age >= 0 rejects a save time in the future; with the one-day limit of
                    // 86,400,000 ms, a store saved 90,000,000 ms ago is STALE.
                    if (expireAgeMilliSecs <= 0 || (age >= 0 && age <= expireAgeMilliSecs)) {
                		playlist = new Playlist(playlistStore, this);
                    	setStatus(PlaylistStatus.FRESH);
                    	
                    	AudioService.onPlaylistLoaded(playlist);
                    } else {
                		setStatus(PlaylistStatus.STALE);
                    }
            	}
            } catch (FileNotFoundException e) {
        		setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    // services
    
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	// Reads the value setStatus persisted under STATUS, or UNKNOWN if none was written;
    	// valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus name.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.ixlelix.lagunikeardilaoffline.Audio485988.PlaylistManager", MODE_PRIVATE);
        
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    static boolean isLoading(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	
    	// EXPANDING counts as loading as well.
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    // save
    
    private void savePlaylist(Playlist playlist, String filename) {
    	// Writes the playlist through a new store to an app-private file, then sets SAVED and
    	// broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename,
    	// or an IOException instead ends in ERROR_SAVING and an ERROR broadcast.
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		
    		playlistStore = new Playlist.PlaylistStore(playlist);
    		
            try {
            	Playlist.PlaylistStore store = playlistStore;
            	// While status is SAVING, onDestroy leaves this store alone, though a CANCEL
            	// intent still sets it to CANCELLED.
            	store.state = Playlist.PlaylistStore.State.STARTED;

            	DataOutputStream dos = null;
            	
            	try {
        			// MODE_PRIVATE replaces any existing file of that name in app-private storage.
        			dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
        			store.write(dos);
        			store.state = Playlist.PlaylistStore.State.FINISHED;
            	} catch (IOException e) {
                    store.state = Playlist.PlaylistStore.State.ERROR;
                    
                    // Rethrown after marking the store, so the outer catch skips the success
                    // broadcast and falls through to ERROR_SAVING.
                    throw e;
                } finally {
                	if (dos != null) {
                        try {
                            // Flush runs inside try so close still happens if flush throws; an
                            // exception from either also reaches the outer catch.
                            dos.flush();
                        } finally {
                            dos.close();
                        }
                	}
                }
            	
            	setStatus(PlaylistStatus.SAVED);
            	
            	Intent brIntent = new Intent();
            	brIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                brIntent.addCategory(Intent.CATEGORY_DEFAULT);
                brIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(brIntent);
                // Returning here skips the shared error tail below.
                return;
    		} catch (IOException e) {
                e.printStackTrace();
            }
    	}
    	
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    static boolean isSaving(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	
    	// EXPANDING counts here as well as in isLoading.
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    // broadcasting
    
    public static String getPrefix() {
        // Shared start of the action and broadcast action strings; the extra keys use a different
        // prefix.
        return "com.ixlelix.lagunikeardilaoffline.Audio485988.PlaylistManager.";
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Marks an unfinished store as cancelled unless a save is in progress, and cancels an
        // expander that is idle or running.
        if (status != PlaylistStatus.SAVING && playlistStore != null
        		&& (playlistStore.state == Playlist.PlaylistStore.State.IDLE || playlistStore.state == Playlist.PlaylistStore.State.STARTED)) {
        	playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
        }
        
        if (expander != null
        		&& (expander.state == Playlist.PlaylistExpander.State.IDLE || expander.state == Playlist.PlaylistExpander.State.STARTED)) {
        	expander.cancel();
        }
        
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only intents built without this extra get the one-day default.
                final long expireAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                
                if (filename != null && !"".equals(filename)) {
            		final Playlist playlist = loadPlaylist(filename, expireAgeMilliSecs);
            		
                	// The result is reported only if no CANCEL arrived, the store is not busy, and
                	// no expander was cancelled. Otherwise the outcome is CANCELLED_LOADING, even
                	// though AudioService may already have the loaded playlist.
                	if (!cancelled && (playlistStore == null || !playlistStore.isBusy()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                    		Intent brIntent = new Intent();
                        	brIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            brIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // The shared playlist changes only on success and is set before the
                            // broadcast is sent.
                            currentPlaylist = playlist;
                            
                            brIntent.putExtra(EXTRA_FILENAME, filename);
                            brIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            
                            broadcastManager.sendBroadcast(brIntent);
                        } else {
                    		Intent brIntent = new Intent();
                        	brIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            brIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries STALE, NOT_FOUND, ERROR_LOADING or, for a busy or failed
                            // store, LOADING.
                            brIntent.putExtra(EXTRA_STATUS, status.name());
                            brIntent.putExtra(EXTRA_FILENAME, filename);
                            
                            broadcastManager.sendBroadcast(brIntent);
                        }
                	} else {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	}
                } else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// The static playlist is read once, and the rest of the expansion uses this
            	// snapshot.
            	final Playlist sourcePlaylist = currentPlaylist;
            	
            	if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    
                    // A missing resource id defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save after expanding needs the flag and a filename that is not empty; a
                    // null filename passes this test and savePlaylist then rejects it.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                	Playlist targetPlaylist = null;
                	
                	if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, sourcePlaylist.id);
                	} else {
                        final Resources res = getResources();

                        if (res != null) {
                        	expander = new Playlist.PlaylistExpander(this, sourcePlaylist.id, sourcePlaylist.name);
                            
                            if (expander != null) {
    		                    final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                    
                                // Shuffle, repeat, index and position are copied so the expanded
                                // playlist keeps the source's playback state.
                                expander.shuffleMode = sourcePlaylist.shuffleMode;
                                expander.currentIndex = sourcePlaylist.currentIndex;
                                expander.repeatMode = sourcePlaylist.repeatMode;
                                expander.currentPosition = sourcePlaylist.currentPosition;

                                targetPlaylist = expander.expandTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                	}
                	
                	// A cancellation during expansion overrides any playlist that was built.
                	if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                	} else {
    	            	if (targetPlaylist != null) {
    	                    setStatus(PlaylistStatus.EXPANDED);
    	                    
    	                	// AudioService receives the expanded playlist, before currentPlaylist is
    	                	// replaced by it.
    	                	AudioService.onPlaylistExpanded(targetPlaylist);
    	                	
    	                	Intent brIntent = new Intent();
    	                	brIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
    	                	brIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	                	
    	                	currentPlaylist = targetPlaylist;
    	                	
    	                	brIntent.putExtra(EXTRA_PLAYLIST_ID, targetPlaylist.id);
    	                	
    	                	broadcastManager.sendBroadcast(brIntent);
    	                	
    	            		// The save runs only after the EXPANDED broadcast, so receivers get
    	            		// EXPANDED first and then SAVED or ERROR.
    	            		if (save) {
    		                	savePlaylist(targetPlaylist, filename);
    	                	}
    	            	} else {
    	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
    	                    broadcastError(null, playlistId);
    	            	}
                	}
            	} else {
                    // With no current playlist there is no id to include in the error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again when its inputs are valid, or ERROR_SAVING when
            	// they are not.
            	setStatus(PlaylistStatus.SAVING);
            	
            	final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before the intent is queued for
     * onHandleIntent, so CANCEL can reach work already running on the worker thread; the intent is
     * then passed to super like any other.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;

            	if (playlistStore != null) {
                	playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
            	}
            	
            	if (expander != null) {
                	expander.cancel();
            	}

            	stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * commit writes synchronously, so static readers such as readStatus see the new value once
     * this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	
        SharedPreferences prefs = getSharedPreferences("com.ixlelix.lagunikeardilaoffline.Audio485988.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The filename and playlist id extras are added only when non-null, so receivers must allow
     * them to be missing; the status extra always holds the last status set.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent brIntent = new Intent();
    	brIntent.setAction(ACTION_BROADCAST_ERROR);
        brIntent.addCategory(Intent.CATEGORY_DEFAULT);
        brIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
            brIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            brIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(brIntent);
    }
    
    // static services
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
	}

	/**
	 * Replaces the shared playlist that EXPAND and SAVE read.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
