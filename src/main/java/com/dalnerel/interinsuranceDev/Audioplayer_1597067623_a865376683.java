/*
 * Runs the player screen, which lists the playlist's tracks, plays the one clicked and shows track
 * info for the one long-clicked. onCreate registers for the playlist manager's broadcasts and then
 * asks the manager to load the saved playlist. If the manager reports NOT_FOUND, expandPlaylist
 * asks it to build the playlist from resource arrays and save it. Loaded or expanded, the
 * manager's current playlist fills the adapter. Track info is read on a worker thread and handed
 * back to the UI thread, which fills the text fields shown in dialog 2 while dialog 3 shows
 * progress.
 */
package com.dalnerel.interinsuranceDev;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: shows the playlist's tracks, plays the one clicked and shows the track info of
 * the one long-clicked.
 */
public class Audioplayer_1597067623_a865376683 extends Activity {
    /** The file the playlist manager loads the playlist from and saves it to. */
    static final String PLAYLIST_FILENAME = "audioplayer_playlist";
    /**
     * The id of the empty playlist that expandPlaylist makes current before asking for its
     * expansion.
     */
    static final String PLAYLIST_ID = "audioplayer";

    // The playlist manager keeps these names private; its intents carry the same strings.
    private static final String ACTION_EXPAND = "com.dalnerel.interinsuranceDev.Audioplayer_1597067623_a865376683.PlaylistManager.action.EXPAND";
    private static final String EXTRA_PREFIX = "com.dalnerel.interinsuranceDev.PlaylistManager.extra.";
    /**
     * Built from the manager's own prefix, so it matches the action the manager sends when an
     * expansion finishes.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = Audioplayer_1597067623_a865376683_PlaylistManager.packagePrefix() + "broadcast.PLAYLIST_EXPANDED";

    /** The message of the last failed load, shown on the screen. */
    String errorMessage;
    // The texts of the track dialog (dialog 2)
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;
    /** Whether dialog 2 is to show the fields above. */
    boolean trackDialogRequested;

    /**
     * Replaced as a whole by showTracks; the adapter reads it on every bind and count.
     */
    List<AudioItem> tracks = new ArrayList<>();
    /**
     * The player now playing, or null; it is released before another replaces it and when the
     * screen is destroyed.
     */
    Player player;
    TextView statusView;
    RecyclerView trackList;
    private AlertDialog trackDialog;
    private final TrackAdapter adapter = new TrackAdapter();

    /**
     * Handles the three actions registered in onCreate.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A playlist that failed to load for any status but NOT_FOUND is left alone, and the
            // list stays as it was.
            if (Audioplayer_1597067623_a865376683_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                if (PlaylistStatus.NOT_FOUND.name().equals(intent.getStringExtra(EXTRA_PREFIX + "STATUS"))) {
                    expandPlaylist();
                }
            } else {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED: the manager has set the playlist to show.
                showTracks(Audioplayer_1597067623_a865376683_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusView = new TextView(this);
        trackList = new RecyclerView(this);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        trackList.setAdapter(adapter);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(statusView);
        layout.addView(trackList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(layout);

        // The receiver is registered before the load starts so that the manager's answer cannot
        // arrive before anyone listens for it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Audioplayer_1597067623_a865376683_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1597067623_a865376683_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
        // the manager's broadcasts carry this category
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1597067623_a865376683_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Unregistered here so the manager's later broadcasts no longer reach a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    /**
     * No saved playlist: builds one from the track arrays and has it saved for the next start.
     */
    private void expandPlaylist() {
        // The expansion works on the current playlist, so an empty one with this id and the app's
        // name is set first.
        Audioplayer_1597067623_a865376683_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID,
                getString(R.string.app_name)));
        Intent intent = new Intent(ACTION_EXPAND, null, this, Audioplayer_1597067623_a865376683_PlaylistManager.class);
        // The four resource ids name parallel arrays of files, titles, descriptions and track
        // types.
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        // Saving under the file name that onCreate loads from means the next start finds the
        // playlist and skips this step.
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        startService(intent);
    }

    private void showTracks(Playlist playlist) {
        // The list is swapped rather than copied, and notifyDataSetChanged rebinds every row
        // because any row may have changed.
        tracks = playlist.tracks;
        adapter.notifyDataSetChanged();
    }

    /**
     * Loads the item into a new player; onItemLoaded starts it.
     */
    void play(AudioItem item) {
        // On failure, the error callback shows errorMessage in the status line.
        new PlayerLoader(this).load(item.file, new ItemLoadCallback(this, item), new Runnable() {
            @Override
            public void run() {
                statusView.setText(errorMessage);
            }
        });
    }

    void onItemLoaded(AudioItem item, Player player) {
        // The previous player is released first, so that only the newest item plays.
        if (this.player != null) {
            this.player.release();
        }
        this.player = player;
        player.start();
    }

    /**
     * Reads the item's tags off the main thread when it is a readable local file, then shows them in
     * dialog 2; shows dialog 2 without tags otherwise.
     */
    void showTrackInfo(final AudioItem item) {
        // A remote URI is not a readable file, so it gets the dialog at once, built from the
        // item's own texts.
        if (!new File(item.file).canRead()) {
            new ShowTrackDialogRunnable(this, item).run();
            return;
        }
        // Progress dialog 3 stays up while the tags are read.
        showDialog(3);
        final TrackInfoCallback callback = new TrackInfoLoadedCallback(this, item);
        // Reading tags is file I/O, so it runs on its own thread. Both outcomes are posted back
        // with runOnUiThread because dialogs may only be touched on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final TrackInfo info = TrackInfo.read(item.file);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTrackInfoLoaded(info);
                        }
                    });
                } catch (IOException | RuntimeException e) {
                    runOnUiThread(new TrackInfoErrorRunnable(Audioplayer_1597067623_a865376683.this));
                }
            }
        }).start();
    }

    void resetTrackDialog() {
        // Empty texts instead of nulls, so trackInfoText never formats a missing field.
        trackTitle = trackArtist = trackAlbum = trackGenre = trackComment = trackDescription = "";
        trackDialogRequested = false;
    }

    /**
     * Turns the fields that a missing tag left null into empty texts.
     */
    void applyTrackInfo() {
        trackTitle = orEmpty(trackTitle);
        trackArtist = orEmpty(trackArtist);
        trackAlbum = orEmpty(trackAlbum);
        trackGenre = orEmpty(trackGenre);
        trackComment = orEmpty(trackComment);
        trackDescription = orEmpty(trackDescription);
    }

    private static String orEmpty(String text) {
        return (text == null) ? "" : text;
    }

    /**
     * Shows the fields in dialog 2, if it exists and is requested.
     */
    void updateTrackDialog() {
        // updateTrackDialog does nothing before dialog 2 has been created or while it is not
        // requested.
        if ((trackDialog != null) && trackDialogRequested) {
            trackDialog.setMessage(trackInfoText());
        }
    }

    private String trackInfoText() {
        return getString(R.string.track_info, trackTitle, trackArtist, trackAlbum, trackGenre, trackComment,
                trackDescription);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The activity creates each managed dialog once and then reuses it. Dialog 2 takes the
        // fields as they are now, and later changes reach it only through updateTrackDialog, which
        // is why it is kept in trackDialog.
        if (id == 2) {
            trackDialog = new AlertDialog.Builder(this).setMessage(trackInfoText())
                    .setPositiveButton(android.R.string.ok, null).create();
            return trackDialog;
        } else if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Shows each track's title; a click plays the track, a long click shows its info.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is a plain padded TextView.
            TextView view = new TextView(parent.getContext());
            view.setPadding(24, 24, 24, 24);
            // ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Rows are recycled, so the listeners are set again on every bind and capture the item
            // for this position.
            final AudioItem item = tracks.get(position);
            TextView view = (TextView) holder.itemView;
            view.setText(item.title);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    play(item);
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showTrackInfo(item);
                    // Returning true consumes the long click so it does not also count as a click.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
