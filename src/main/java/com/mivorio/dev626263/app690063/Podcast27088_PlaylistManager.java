/*
 * A background service that loads, expands and saves a playlist file, publishing results as
 * in-process broadcasts. Each LOAD, EXPAND or SAVE intent runs one at a time on the IntentService
 * worker thread, while CANCEL is acted on at once in onStartCommand on the main thread. The static
 * currentPlaylist carries state between intents: LOAD and EXPAND replace it, and EXPAND and SAVE
 * read it, so an EXPAND only works after a LOAD or a setCurrentPlaylist call. Every state change
 * goes through setStatus, which writes it to SharedPreferences so that the static readStatus
 * helpers can report progress to other components.
 */
package com.mivorio.dev626263.app690063;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast27088_PlaylistManager extends IntentService {
   /**
    * Static, so it outlives any one service instance and is shared with callers of
    * getCurrentPlaylist and setCurrentPlaylist.
    */
   private static Playlist currentPlaylist;
   /**
    * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it and
    * switch it to CANCELLED on the main thread.
    */
   private volatile Playlist.PlaylistStore playlistStore;
   private volatile Playlist.PlaylistBuilder playlistBuilder;
   /**
    * In-memory copy of the last persisted status; broadcasts read their STATUS extra from this
    * field, not from preferences.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set only by a CANCEL and never cleared, so any LOAD or EXPAND handled later by the same
    * instance takes its cancelled branch.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcaster;

   public Podcast27088_PlaylistManager() {
      super("Podcast27088_PlaylistManager");
   }

   /**
    * A max age of 0 turns off the staleness check in loadPlaylist; without the extra,
    * onHandleIntent would apply a one-day default instead.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.mivorio.dev626263.app690063.Podcast27088.PlaylistManager.action.LOAD", null, context, Podcast27088_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * Falls back to UNKNOWN when nothing has been saved yet, so callers can poll before the service
    * has run at all.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev626263.app690063.Podcast27088.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null && prefs.contains("STATUS")) {
         result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      return readStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   // Returns null unless the playlist could be read and is no older than maxAgeMillis (0 means no age limit).
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      this.playlistStore = new Playlist.PlaylistStore();
      Playlist playlist = null;
      if(this.playlistStore != null) {
         PlaylistStatus failure;
         try {
            // The time is taken before open, so time spent opening the file does not count toward
            // the playlist's age.
            long now = System.currentTimeMillis();
            this.playlistStore.open(this, fileName);
            // If the store is cancelled, this returns null without setting a status, so the status
            // stays LOADING. If it reports an error, the status becomes ERROR_LOADING.
            if(!this.playlistStore.isCancelled() && !this.playlistStore.hasError()) {
               long age = now - this.playlistStore.timestamp;
               // A negative age (timestamp later than now) also counts as stale; for example, with
               // the one-day limit of 86,400,000 ms, a file stamped two days ago has an age of
               // 172,800,000 ms and returns null with status STALE.
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return playlist;
               }

               // AudioService is told before onHandleIntent sends PLAYLIST_LOADED, so playback
               // already has the playlist when receivers react.
               playlist = this.playlistStore.readPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               AudioService.onPlaylistLoaded(playlist);
            } else if(this.playlistStore.hasError()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }

            return playlist;
         } catch (FileNotFoundException e) {
            failure = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            failure = PlaylistStatus.ERROR_LOADING;
         }

         // Reached only through the catch blocks, because the try block returns on every other
         // path.
         this.setStatus(failure);
      }

      return playlist;
   }

   private void savePlaylist(Playlist playlist, String fileName) {
      // A null playlist or a null or empty file name is reported the same way as a failed write:
      // ERROR_SAVING plus an error broadcast.
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.playlistStore = new Playlist.PlaylistStore(playlist);
         if(this.playlistStore != null) {
            try {
               this.playlistStore.save(this, fileName);
            } catch (IOException e) {
               e.printStackTrace();
               this.setStatus(PlaylistStatus.ERROR_SAVING);
               this.broadcastError(fileName, null);
               return;
            }

            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(fileName);
         }
      } else {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(fileName, null);
      }

   }

   /**
    * Callers must call this before broadcastError, because the broadcast carries the reason as
    * this.status.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.saveStatus("STATUS", newStatus);
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   private void saveStatus(String key, PlaylistStatus value) {
      SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev626263.app690063.Podcast27088.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString(key, value.name());
            // commit writes synchronously, so a readStatus call right after this returns sees the
            // new value.
            editor.commit();
         }
      }

   }

   /**
    * Action and broadcast strings begin with this prefix; the extra keys use a different prefix
    * and do not match it.
    */
   public static String getActionPrefix() {
      return "com.mivorio.dev626263.app690063.Podcast27088.PlaylistManager.";
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Local broadcasts stay inside the app's process, so receivers must register with
      // LocalBroadcastManager to get them.
      this.broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A store that is saving is left to finish, so stopping the service does not interrupt a
      // write in progress; loads and builds still pending or running are cancelled.
      if(this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
         this.playlistStore.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
      }

      if(this.playlistBuilder != null && (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning())) {
         this.playlistBuilder.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.mivorio.dev626263.app690063.Podcast27088.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored first, so isLoadingOrExpanding reports true for the whole time
            // this intent is handled.
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.FILENAME");
            // Intents without the extra get a one-day limit; createLoadIntent always sends 0,
            // which disables the check.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(fileName != null && !"".equals(fileName)) {
               Playlist loaded = this.loadPlaylist(fileName, maxAgeMillis);
               // Any cancel flag, whether the service, store or builder, sends the load to
               // CANCELLED_LOADING even if a playlist was read, and then loaded is not published.
               if(!this.cancelled && (this.playlistStore == null || !this.playlistStore.isCancelled()) && (this.playlistBuilder == null || !this.playlistBuilder.isCancelled())) {
                  if(loaded == null) {
                     Intent notLoaded = new Intent();
                     notLoaded.setAction("com.mivorio.dev626263.app690063.Podcast27088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     notLoaded.addCategory("android.intent.category.DEFAULT");
                     notLoaded.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.STATUS", this.status.name());
                     notLoaded.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.FILENAME", fileName);
                     this.broadcaster.sendBroadcast(notLoaded);
                  } else if(loaded != null) {
                     Intent loadedIntent = new Intent();
                     loadedIntent.setAction("com.mivorio.dev626263.app690063.Podcast27088.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loadedIntent.addCategory("android.intent.category.DEFAULT");
                     // currentPlaylist is set before the broadcast so a receiver calling
                     // getCurrentPlaylist gets this playlist.
                     currentPlaylist = loaded;
                     loadedIntent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.FILENAME", fileName);
                     loadedIntent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                     this.broadcaster.sendBroadcast(loadedIntent);
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
            }
         } else if("com.mivorio.dev626263.app690063.Podcast27088.PlaylistManager.action.EXPAND".equals(action)) {
            // Expansion builds a new playlist from the current one plus tracks taken from four
            // string-array resources whose ids come in the intent.
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist source = currentPlaylist;
            if(source != null) {
               // The id is kept here so the cancel and error broadcasts below can name the
               // playlist even when expansion yields nothing.
               String playlistId = source.id;
               int filesResId = intent.getIntExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String fileName = intent.getStringExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.FILENAME");
               boolean saveAfterExpanding;
               // The save flag is read only when the file name is not the empty string; a null
               // name still reads it, and savePlaylist then reports ERROR_SAVING.
               if(!"".equals(fileName)) {
                  saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               } else {
                  saveAfterExpanding = false;
               }

               Playlist expanded;
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, source.id);
                  return;
               } else {
                  expanded = null;
                  if(source != null) {
                     Resources resources = this.getResources();
                     if(resources != null) {
                        // The builder is kept in a field so a CANCEL arriving in onStartCommand
                        // can call cancel on it mid-build.
                        this.playlistBuilder = new Playlist.PlaylistBuilder(source.id, source.title);
                        if(this.playlistBuilder != null) {
                           String[] files = resources.getStringArray(filesResId);
                           String[] titles = resources.getStringArray(titlesResId);
                           String[] descriptions = resources.getStringArray(descriptionsResId);
                           String[] trackTypes = resources.getStringArray(trackTypesResId);
                           // The four arrays are passed to addTracks together; the new playlist
                           // keeps the source's id and title and copies its author, artwork,
                           // summary and category.
                           Playlist.PlaylistBuilder builder = this.playlistBuilder;
                           builder.author = source.author;
                           builder.artwork = source.artwork;
                           builder.summary = source.summary;
                           builder.category = source.category;
                           expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                     }
                  }
               }

               // Cancellation is checked before the result, so a build cancelled midway reports
               // CANCELLED_EXPANDING even if it returned a playlist.
               if(this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               } else if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(expanded);
                  if(expanded != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.mivorio.dev626263.app690063.Podcast27088.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory("android.intent.category.DEFAULT");
                     currentPlaylist = expanded;
                     expandedIntent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.broadcaster.sendBroadcast(expandedIntent);
                  }

                  // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED first and
                  // then a PLAYLIST_SAVED or error broadcast as the status moves to SAVING and on.
                  if(saveAfterExpanding) {
                     this.savePlaylist(expanded, fileName);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if("com.mivorio.dev626263.app690063.Podcast27088.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whatever currentPlaylist holds when this intent runs, including a playlist
            // replaced by an earlier LOAD or EXPAND in the queue.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.FILENAME"));
         } else if("com.mivorio.dev626263.app690063.Podcast27088.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand.
         }
      }

   }

   private void broadcastPlaylistSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev626263.app690063.Podcast27088.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.FILENAME", fileName);
      this.broadcaster.sendBroadcast(intent);
   }

   /**
    * File name and playlist id are added only when non-null, so receivers must treat both extras
    * as optional.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev626263.app690063.Podcast27088.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcaster.sendBroadcast(intent);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // CANCEL is acted on here because onHandleIntent would reach it only after the work already
      // queued. Flipping the flags and store mode on the main thread lets the running load or
      // build see them. The intent is still passed to super, so it is also queued, and
      // onHandleIntent then ignores it.
      if(intent != null && "com.mivorio.dev626263.app690063.Podcast27088.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.playlistStore != null) {
            this.playlistStore.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
         }

         if(this.playlistBuilder != null) {
            this.playlistBuilder.cancel();
         }

         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
