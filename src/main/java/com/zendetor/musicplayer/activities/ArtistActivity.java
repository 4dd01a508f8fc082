/*
 * Shows one artist's albums in a horizontal list and songs in a vertical list, with a mini-player
 * footer that drives a media-session playback service. onCreate reads the artist from the
 * launching intent and queries its albums and tracks. It then builds a MediaBrowserHelper for
 * PlaybackService and registers MediaCallback with it. MediaCallback keeps the shared isPlaying
 * flag and the footer in step with the session, and taps, menus and action-mode items reach the
 * service as transport commands or custom actions. A song tap plays the artist's queue, and a
 * long-press action starts multi-select, in which taps toggle selection instead.
 */
package com.zendetor.musicplayer.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zendetor.musicplayer.MainActivity;
import com.zendetor.musicplayer.MediaQueries;
import com.zendetor.musicplayer.MediaUtils;
import com.zendetor.musicplayer.PermissionHelper;
import com.zendetor.musicplayer.R;
import com.zendetor.musicplayer.SongListener;
import com.zendetor.musicplayer.CustomClass.MediaItem;
import com.zendetor.musicplayer.CustomClass.Playlist;
import com.zendetor.musicplayer.CustomClass.Track;
import com.zendetor.musicplayer.adapter.AlbumAdapter;
import com.zendetor.musicplayer.adapter.TrackSelectAdapter;
import com.zendetor.musicplayer.playerhelper.MediaBrowserHelper;
import com.zendetor.musicplayer.playerhelper.PlaybackService;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the album adapter's click listener, the footer's click listener and the song list's
 * listener, so every user event from the three views lands in this class.
 */
public class ArtistActivity extends AppCompatActivity implements AlbumAdapter.AlbumListener, View.OnClickListener,
        SongListener {

    private TextView footerTitle;
    private TextView footerArtist;
    private ImageView footerImage;
    private ImageButton playPauseButton;
    private ImageButton previousButton;
    private ImageButton nextButton;

    private MediaControllerCompat mediaController;
    private MediaBrowserHelper mediaBrowser;

    /**
     * Last playback state reported by MediaCallback; onClick reads it to choose between pause and
     * play, and updateFooter reads it to choose the icon.
     */
    private boolean isPlaying;

    /**
     * Non-null only while multi-select is active; onSongsChanged checks it to decide between
     * toggling a selection and starting playback, and onDestroyActionMode resets it to null.
     */
    private ActionMode actionMode;
    private ActionModeCallback actionModeCallback = new ActionModeCallback();

    /**
     * The artist's songs as queried in onCreate; the same list is handed to trackAdapter.
     */
    public ArrayList<Track> artistTracks;
    public TrackSelectAdapter trackAdapter;
    /**
     * Position passed by the caller under ARTIST_POS, or -1 when absent; deleteTrack sets a result
     * for the caller only when it is not -1.
     */
    private int artistPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set the theme
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("theme_main_dark_white",true))
        {
            // The theme must be set before setContentView so the inflated layout uses it; the
            // preference defaults to true, which selects the dark AppTheme.
            setTheme(R.style.AppTheme);
        }
        else
        {
            setTheme(R.style.AppThemeLight);
        }
        setContentView(R.layout.artist_screen);

        Intent intent = getIntent();
        // A missing ARTIST_ID extra gives -1, which is then passed unchanged to both queries
        // below.
        final long artistId = intent.getLongExtra("ARTIST_ID",-1);
        final String artistName = intent.getStringExtra("ARTIST_NAME");
        final boolean isFromPlayScreen = intent.getBooleanExtra("IS_FROM_PLAY_SCREEN", false);
        artistPosition = getIntent().getIntExtra("ARTIST_POS",-1);

        SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(this);
        // When the STATUS preference is true the banner is hidden and no ad request is made;
        // otherwise an ad is loaded into it.
        boolean status = sharedPreferences.getBoolean("STATUS",false);

        AdView adView=findViewById(R.id.adView);
        if(status){
            adView.setVisibility(View.GONE);
        }else {
            AdRequest adReq=new AdRequest.Builder().build();
            adView.loadAd(adReq);
        }

        Toolbar toolbar = findViewById(R.id.artist_toolbar);
        setSupportActionBar(toolbar);
        // Assumes the layout's toolbar was set as the support action bar on the previous line, so
        // getSupportActionBar is non-null here.
        getSupportActionBar().setTitle(artistName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        footerImage=findViewById(R.id.im_footer);
        footerTitle=findViewById(R.id.tx_footer_title);
        playPauseButton=findViewById(R.id.btnPlayPause);
        playPauseButton.setOnClickListener(this);
        nextButton=findViewById(R.id.btnNext);
        nextButton.setOnClickListener(this);
        previousButton=findViewById(R.id.btnPrevious);
        previousButton.setOnClickListener(this);
        footerArtist=findViewById(R.id.tx_footer_artist);
        final View footer=findViewById(R.id.footer);
        footer.setOnClickListener(this);
        // Tapping the footer opens PlayScreenActivity, so it is hidden when this screen was opened
        // from that activity.
        if (isFromPlayScreen)
        {
            footer.setVisibility(View.GONE);
        }

        // Control the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        RecyclerView horizontal_recyclerView = findViewById(R.id.my_recycler_view_horizontal);
        RecyclerView vertical_recyclerView = findViewById(R.id.my_recycler_view_vertical);

        // Albums feed the horizontal list and tracks the vertical one; both come from MediaQueries
        // filtered by artistId.
        ArrayList<MediaItem> albumsList = MediaQueries.queryAlbumsByArtist(this,artistId);
        artistTracks = MediaQueries.querySongsByArtist(this,artistId);
        setTitle(artistName);

        vertical_recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        horizontal_recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        // The album adapter receives this activity as its listener, so album taps arrive in
        // onAlbumClick.
        final AlbumAdapter horizontalAdapter = new AlbumAdapter(this, albumsList,10);
        trackAdapter = new TrackSelectAdapter(this, artistTracks);

        horizontal_recyclerView.setAdapter(horizontalAdapter);
        vertical_recyclerView.setAdapter(trackAdapter);

        // Runs after the action bar and footer exist, because it recolours both.
        applyThemeColor();

        // No root hints are passed; the registered MediaCallback is what updates isPlaying and the
        // footer after the browser connects.
        mediaBrowser=new PlaybackBrowser(this,null);
        mediaBrowser.registerCallback(new MediaCallback());
    }

    private void applyThemeColor() {
        PreferenceManager.getDefaultSharedPreferences(this).getBoolean("theme_main_dark_white", true);
        // theme_index selects an entry of theme_array: with index 2 the colour comes from the
        // third entry's resource id, and if that entry holds no resource the button_transparent
        // colour is used instead.
        int themeIndex = PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_index", 0);

        TypedArray ta = getResources().obtainTypedArray(R.array.theme_array);
        int backgroundColorId = ta.getResourceId(themeIndex, R.color.button_transparent);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, backgroundColorId)));
        findViewById(R.id.footer).setBackgroundColor(ContextCompat.getColor(this, backgroundColorId));

        // The TypedArray is recycled only after its resource id has been read and applied.
        ta.recycle();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // mediaBrowser is created in onCreate, so it is non-null when the lifecycle is forwarded
        // here and in onStop.
        mediaBrowser.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mediaBrowser.onStop();
    }

    /**
     * Fills the footer from session metadata: title, artist and album-art bitmap, with the
     * play/pause icon taken from isPlaying.
     */
    public void updateFooter(MediaMetadataCompat mediaMetadataCompat)
    {
        // The icon follows the playback state last reported.
        playPauseButton.setImageResource(isPlaying ? R.drawable.ic_pause_white_48dp : R.drawable.ic_play_arrow_white_48dp);
        footerTitle.setText(mediaMetadataCompat.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        footerArtist.setText(mediaMetadataCompat.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        footerImage.setImageBitmap(mediaMetadataCompat.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Request 921 brings back a document tree URI; on KitKat and above its read and write
        // grants are persisted so they survive restarts.
        if (requestCode == 921)
        {
            // A cancelled picker returns early and no permission is stored.
            if (resultCode != RESULT_OK)
            {
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                Uri treeUri = resultData.getData();
                grantUriPermission(getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Toast.makeText(this, getString(R.string.delete_permission_error), Toast.LENGTH_SHORT).show();
            }
        }
        else if (requestCode == 94)
        {
            // it was the request to edit a track
            if (resultData == null)
            {
                return;
            }

            // Guards against a result arriving before onCreate has built the adapter.
            if (trackAdapter == null)
            {
                return;
            }

            // The position of the selected track
            int position = trackAdapter.getSelectedPosition();

            // obtain the track fields from the intent,
            // and update the selected track
            Track track = trackAdapter.getTracks().get(position);
            track.setTitle(resultData.getStringExtra("TITLE"));
            track.setAlbum(resultData.getStringExtra("ALBUM"));
            track.setArtist(resultData.getStringExtra("ARTIST"));

            // Writes the edited fields onto the Track object already in the adapter, then lets the
            // adapter refresh its selected row.
            trackAdapter.replaceSelectedTrack(track);
        }
    }

    @Override
    public void onClick(View v)
    {
        // Until the browser is connected, every click is ignored, including the footer, because
        // the check comes before the switch.
        if (mediaBrowser.isDisconnected())
        {
            return;
        }

        switch (v.getId())
        {

            case R.id.btnPlayPause:
            {
                // The icon is switched at once, before the service answers; onPlaybackStateChanged
                // then sets both isPlaying and the icon from the reported state.
                if (isPlaying)
                {
                    playPauseButton.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                    mediaBrowser.getTransportControls().pause();
                }
                else
                {
                    playPauseButton.setImageResource(R.drawable.ic_pause_white_48dp);
                    mediaBrowser.getTransportControls().play();
                }
                break;
            }

            case R.id.btnNext:
            {
                mediaBrowser.getTransportControls().skipToNext();
                break;
            }

            case R.id.btnPrevious:
            {
                mediaBrowser.getTransportControls().skipToPrevious();
                break;
            }

            // Opens the full play screen; it needs no extras because playback state lives in the
            // service.
            case R.id.footer:
            {
                Intent intent=new Intent(this,PlayScreenActivity.class);
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_, menu);
        // The shared main_ menu is reused, with sort and search hidden on this screen and the
        // equalizer forced onto the action bar.
        MenuItem sortItem=menu.findItem(R.id.action_sort);
        sortItem.setVisible(false);
        MenuItem action_search=menu.findItem(R.id.action_search);
        action_search.setVisible(false);
        MenuItem equalizerItem=menu.findItem(R.id.menu_item_equalizer);
        equalizerItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            // The Up arrow enabled in onCreate simply finishes this activity and returns to
            // whatever launched it.
            case android.R.id.home:
                finish();
                return true;

            case R.id.menu_item_equalizer:
                Intent equalizerIntent = new Intent(this, EqualizerActivity.class);
                startActivity(equalizerIntent);
                return true;

            case R.id.menu_item_feedback:
                MainActivity.sendFeedbackEmail(this);
                return true;

            case R.id.menu_item_share:
                Intent shareIntent = MediaUtils.createShareAppIntent(this);
                // Wraps the share intent from MediaUtils in a system chooser so the user picks the
                // target app.
                startActivity(Intent.createChooser(shareIntent, "Share app link using ?"));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAlbumClick(int position, String title, long albumId)
    {
        // Only the album title and id are passed on; the list position is not used.
        final Intent albumActivityIntent = new Intent(this, AlbumActivity.class);
        albumActivityIntent.putExtra("ALBUM_NAME", title);
        albumActivityIntent.putExtra("ALBUM_ID", albumId);
        startActivity(albumActivityIntent);
    }

    @Override
    public void onAlbumLongClick(int position)
    {

    }

    private class MediaCallback extends MediaControllerCompat.Callback
    {

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state)
        {
            // A null state counts as not playing, so isPlaying is false until the session reports
            // STATE_PLAYING.
            isPlaying = state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;

            if (isPlaying)
            {
                playPauseButton.setImageResource(R.drawable.ic_pause_white_36dp);
            }
            else
            {
                playPauseButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata)
        {

            // Null metadata leaves the footer showing the previous track.
            if (metadata==null){
                return;
            }

            updateFooter(metadata);
        }

        @Override
        public void onSessionDestroyed()
        {
            super.onSessionDestroyed();
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue)
        {
            super.onQueueChanged(queue);
        }
    }

    private class PlaybackBrowser extends MediaBrowserHelper {

        private PlaybackBrowser(Context context, Bundle rootHints) {
            super(context, PlaybackService.class, rootHints);
        }

        @Override
        protected void onConnected(MediaControllerCompat mediaController) {
            // Stores the controller handed over once the connection to PlaybackService completes.
            ArtistActivity.this.mediaController = mediaController;
        }

        @Override
        protected void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
            super.onChildrenLoaded(parentId, children);
        }
    }

    /**
     * Update the state of the action mode if it is currently active
     * @param position position to select/unselect
     */
    private void updateSelection(int position) {
        // Send the position to toggle the selection
        trackAdapter.toggleSelection(position);

        int count = trackAdapter.getSelectedCount(); // count selected items

        if (count == 0)
        {
            actionMode.finish();
        }
        else
        {
            actionMode.setTitle(String.valueOf(count) + " item(s) selected");
            // Invalidating asks the action mode to prepare its menu again after the count changed.
            actionMode.invalidate();
        }
    }

    /**
     * Builds a list of the selected tracks by mapping each position from the adapter to its track,
     * in the order the adapter returns the positions.
     */
    public ArrayList<Track> getSelectedTracks()
    {
        List<Integer> positionList = trackAdapter.getSelectedItems();
        ArrayList<Track> trackList = new ArrayList<>();

        for (Integer pos: positionList)
        {
            trackList.add(trackAdapter.getTracks().get(pos));
        }

        return trackList;
    }

    @Override
    public void onSongsChanged(ArrayList<Track> trackQueue, int position)
    {
        // While multi-select is active, a song tap toggles its selection instead of playing it.
        if (actionMode != null)
        {
            updateSelection(position);
        }
        else
        {
            if (mediaBrowser.isDisconnected())
            {
                return;
            }

            // Hands the whole queue and the tapped index to the service in a single custom action,
            // then starts playback. The queue name joins the first track's album and subtitle with
            // no separator, so album "Blue" and subtitle "Sam" give "BlueSam"; this reads element
            // 0, so the queue must not be empty.
            Bundle args = new Bundle();
            args.putInt("com.zendetor.musicplayer.POSITION", position);
            args.putString("com.zendetor.musicplayer.CURRENT_QUEUE_NAME",
                    trackQueue.get(0).getAlbum() + trackQueue.get(0).getSubtitle());
            args.putParcelableArrayList("com.zendetor.musicplayer.TRACK_QUEUE_NAME", trackQueue);
            mediaBrowser.getTransportControls().sendCustomAction("com.zendetor.musicplayer.ACTION_ALL_TRACKS", args);
            mediaBrowser.getTransportControls().play();
        }
    }

    @Override
    public void onSongItemClick(final View anchor, final Track track, final int position)
    {
        // The popup is built on the application context and always shows the edit entry, which
        // this menu resource otherwise leaves to the caller to reveal.
        PopupMenu
                popupMenu = new PopupMenu(this.getApplicationContext(), anchor);
        popupMenu.getMenuInflater().inflate(R.menu.overflow_menu_for_tracks, popupMenu.getMenu());
        popupMenu.getMenu().findItem(R.id.overflow_edit_track).setVisible(true);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem)
            {
                // Every single-track action below shares this one-element list, so queue actions
                // use the same bundle layout as the multi-select actions.
                ArrayList<Track> tracks = new ArrayList<>();
                tracks.add(track);

                switch (menuItem.getItemId())
                {
                    case R.id.overflow_track_add_to_playlist:
                    {
                        // Each menu item id equals that playlist's index in the list. An item with
                        // id 0 opens the create-playlist dialog for this track, and any other id
                        // adds the track to the playlist at that index.
                        PopupMenu playlistPopup = new PopupMenu(ArtistActivity.this, anchor);
                        final ArrayList<Playlist> playlists = MediaUtils.getPlaylists(ArtistActivity.this);
                        for (int i = 0; i < playlists.size(); i++) {
                            playlistPopup.getMenu().add(Menu.NONE, i, Menu.NONE, playlists.get(i).getName());
                        }
                        playlistPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item)
                            {
                                if (item.getItemId() == 0)
                                {
                                    MediaUtils.showCreatePlaylistWithSongDialog(ArtistActivity.this, track);
                                }
                                else
                                {
                                    MediaUtils.addTrackToPlaylist(playlists.get(item.getItemId()).getId(), track, ArtistActivity.this);
                                }
                                return true;
                            }
                        });
                        playlistPopup.show();
                        break;
                    }

                    case R.id.overflow_track_add_to_queue:
                    {
                        Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList("com.zendetor.musicplayer.TRACK_QUEUE_NAME", tracks);
                        // Queue actions are sent only when connected; otherwise the tap does
                        // nothing and gives no feedback.
                        if (!mediaBrowser.isDisconnected())
                        {
                            mediaBrowser.getTransportControls().sendCustomAction("com.zendetor.musicplayer.ACTION_ADD_TO_QUEUE", bundle);
                        }
                        break;
                    }

                    case R.id.overflow_track_play_next:
                    {
                        Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList("com.zendetor.musicplayer.TRACK_QUEUE_NAME", tracks);
                        if (!mediaBrowser.isDisconnected())
                        {
                            mediaBrowser.getTransportControls().sendCustomAction("com.zendetor.musicplayer.ACTION_PLAY_NEXT", bundle);
                        }
                        break;
                    }

                    case R.id.overflow_track_set_ringtone:
                    {
                        // The ringtone is set only if MediaUtils reports the write-settings
                        // permission as granted.
                        if (MediaUtils.checkWriteSettingsPermission(ArtistActivity.this))
                        {
                            MediaUtils.setRingtone(ArtistActivity.this, track);
                        }

                        break;
                    }

                    case R.id.overflow_track_share_song:
                    {
                        MediaUtils.shareSoundFile(ArtistActivity.this, track.getPath());
                        break;
                    }

                    case R.id.overflow_track_delete:
                    {
                        // On Lollipop and above, if the app holds no persisted URI permission,
                        // storage access is requested and the delete dialog is not shown for this
                        // tap.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        {
                            if (getContentResolver().getPersistedUriPermissions().isEmpty())
                            {
                                PermissionHelper.requestStorageAccess(ArtistActivity.this);
                                break;
                            }
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(ArtistActivity.this);
                        builder.setTitle("welcome");
                        builder.setTitle("Confirm delete?");
                        builder.setMessage("' " + track.getFileName() + " ' will be permanently deleted from storage directory.");
                        builder.setCancelable(true);
                        // Deletion happens only from the dialog's OK button; CANCEL and tapping
                        // outside the dialog both dismiss it with nothing deleted.
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                ArtistActivity.this.deleteTrack(track);
                            }
                        });
                        builder.setNegativeButton("CANCEL", null);
                        builder.show();
                        break;
                    }

                    case R.id.overflow_edit_track:
                    {
                        Intent intent = new Intent(ArtistActivity.this, TrackEditActivity.class);
                        intent.putExtra("SONG",track);
                        // Request code 94 routes the edited fields back to onActivityResult.
                        startActivityForResult(intent, 94);
                        break;
                    }
                }
                return true;
            }
        });
        popupMenu.show();
    }

    @Override
    public void showTrackMenu(ArrayList<Track> tracks, View v, int position)
    {
        // not in use
    }

    /**
     * Deletes the track's file through MediaUtils and, on success, removes the adapter's selected
     * row and shows a toast. A null track skips the file step, but the reset command below is
     * still sent.
     */
    private void deleteTrack(Track track)
    {
        if (track != null)
        {
            boolean isDeleted = MediaUtils.deleteSong(getApplicationContext(),track);
            if(isDeleted) {
                trackAdapter.removeSelectedTrack();
                Toast.makeText(this,"Deleted",Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(this,"Unable to delete track",Toast.LENGTH_SHORT).show();
            }
        }

        // The service receives the track under DELETE_TRACK with IS_ONE_TRACK set to true, through
        // the reset-ids custom action.
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.zendetor.musicplayer.IS_ONE_TRACK", true);
        bundle.putParcelable("com.zendetor.musicplayer.DELETE_TRACK", track);

        sendResetCommand(bundle);


        // When a caller passed ARTIST_POS, the result carries the track, that position and whether
        // the song list is now empty. For example, deleting the artist's only song gives an item
        // count of 0, so IS_LIST_EMPTY is true.
        if (artistPosition != -1)
        {
            Intent intent = new Intent();
            intent.putExtra("com.zendetor.musicplayer.DELETE_TRACK", track);
            boolean listIsEmpty = false;

            if (trackAdapter.getItemCount() == 0)
            {
                listIsEmpty = true;
            }

            intent.putExtra("com.zendetor.musicplayer.IS_LIST_EMPTY", listIsEmpty);

            intent.putExtra("com.zendetor.musicplayer.POSITION", artistPosition);
            setResult(RESULT_OK, intent);
        }
    }

    private void sendResetCommand(Bundle bundle)
    {
        // Skipped while disconnected, so a delete made before the connection completes is not
        // reported to the service.
        if (!mediaBrowser.isDisconnected())
        {
            mediaBrowser.getTransportControls().sendCustomAction("com.zendetor.musicplayer.ACTION_RESET_IDS", bundle);
        }
    }

    @Override
    public void onSongMenuAction(Track track, int position)
    {
        // The action mode is started only on the first long-press action, and it must exist before
        // updateSelection, which dereferences it.
        if (actionMode == null)
        {
            actionMode = startSupportActionMode(actionModeCallback);
        }
        updateSelection(position);
    }

    /**
     * Drives the multi-select contextual bar; each of its actions works on the tracks that
     * getSelectedTracks collects from the adapter.
     */
    public class ActionModeCallback implements ActionMode.Callback
    {

        private final String tag = MainActivity.ActionModeCallback.class.getSimpleName();

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            mode.getMenuInflater().inflate(R.menu.selected_menu, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // Returning false tells the framework that the menu did not change during preparation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            switch (item.getItemId()) {
                case R.id.menu_mode_add_to_playlist: {
                    // The popup is anchored to the layout's blank view. As in the single-track
                    // popup, id 0 opens the create dialog for all selected tracks, and any other
                    // id adds them to the playlist at that index.
                    PopupMenu playlistPopup = new PopupMenu(ArtistActivity.this, findViewById(R.id.blank));
                    final ArrayList<Playlist> playlists = MediaUtils.getPlaylists(ArtistActivity.this);
                    for (int i = 0; i < playlists.size(); i++) {
                        playlistPopup.getMenu().add(Menu.NONE, i, Menu.NONE, playlists.get(i).getName());
                    }
                    playlistPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == 0) {
                                MediaUtils.showCreatePlaylistWithSongsDialog(ArtistActivity.this, getSelectedTracks());
                            } else {
                                MediaUtils.addTracksToPlaylist(playlists.get(item.getItemId()).getId(), getSelectedTracks(), ArtistActivity.this);
                            }
                            return true;
                        }
                    });
                    playlistPopup.show();
                    return true;
                }

                case R.id.menu_mode_add_to_queue: {
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("com.zendetor.musicplayer.TRACK_QUEUE_NAME", getSelectedTracks());
                    // Like the single-track version, but the bundle holds every selected track in
                    // the order getSelectedTracks returns them.
                    if (!mediaBrowser.isDisconnected()) {
                        mediaBrowser.getTransportControls().sendCustomAction("com.zendetor.musicplayer.ACTION_ADD_TO_QUEUE", bundle);
                    }
                    return true;
                }

                case R.id.menu_mode_play_next: {
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("com.zendetor.musicplayer.TRACK_QUEUE_NAME", getSelectedTracks());
                    if (!mediaBrowser.isDisconnected()) {
                        mediaBrowser.getTransportControls().sendCustomAction("com.zendetor.musicplayer.ACTION_PLAY_NEXT", bundle);
                    }
                    return true;
                }

                case R.id.menu_mode_share_song:
                {
                    MediaUtils.shareSoundFiles(ArtistActivity.this, getSelectedTracks());
                    return true;
                }

                // Returning false for unknown items leaves them to other handlers.
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // Runs however the mode ends, whether from the back button or from updateSelection
            // when the count reaches zero, so the selections and actionMode are always reset
            // together.
            trackAdapter.clearSelections();
            actionMode = null;
        }
    }

}
