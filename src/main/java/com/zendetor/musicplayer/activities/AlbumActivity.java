/*
 * Shows the tracks of one album, picked by the album id in the launching intent. It draws the
 * album art header, tinting the toolbar and play button from the art's palette, and runs a footer
 * mini player. Taps on the list arrive through the SongListener methods and become custom actions
 * or transport commands sent to the playback service through mediaHelper. A long-press selection
 * mode offers queue, play-next, playlist and share actions, and a per-track overflow menu adds
 * ringtone and delete. mediaHelper is created at the end of onCreate. It gets start and stop calls
 * from onStart and onStop, and PlaybackCallback keeps isPlaying and the footer up to date.
 */
package com.zendetor.musicplayer.activities;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zendetor.musicplayer.CustomClass.Playlist;
import com.zendetor.musicplayer.CustomClass.Track;
import com.zendetor.musicplayer.MainActivity;
import com.zendetor.musicplayer.MediaQueries;
import com.zendetor.musicplayer.MediaUtils;
import com.zendetor.musicplayer.PermissionHelper;
import com.zendetor.musicplayer.R;
import com.zendetor.musicplayer.SongListener;
import com.zendetor.musicplayer.adapter.TrackSelectAdapter;
import com.zendetor.musicplayer.playerhelper.MediaBrowserHelper;
import com.zendetor.musicplayer.playerhelper.PlaybackService;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives its own button clicks and, as SongListener, the adapter's tap and long-press events.
 */
public class AlbumActivity extends AppCompatActivity implements View.OnClickListener, SongListener{

    RecyclerView recyclerView;
    public TrackSelectAdapter adapter;
    private ImageButton playPauseButton;
    private ImageButton nextButton;
    private ImageButton previousButton;
    /**
     * Written only by PlaybackCallback.onPlaybackStateChanged; read by onClick to choose pause or
     * play and by updateMetadata to choose the icon.
     */
    private boolean isPlaying;
    /**
     * Non-null only while multi-select is active. onSongsChanged branches on it, onSongMenuAction
     * starts it, and onDestroyActionMode clears it.
     */
    private ActionMode actionMode;
    private ActionModeCallback actionModeCallback = new ActionModeCallback();
    private ImageView footerImage;
    private TextView footerTitle;
    private TextView footerArtist;
    private MediaControllerCompat mediaController;
    private MediaBrowserHelper mediaHelper;
    private CollapsingToolbarLayout collapsingToolbar;
    private FloatingActionButton fab;
    private ImageView albumImage;
    /**
     * Stays -1 when the launcher passes no ALBUM_POS, in which case deleteTrack never sets an
     * activity result.
     */
    private int albumPosition=-1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be applied before setContentView below or the inflated views would not
        // use it. A missing preference counts as the dark theme.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isDarkTheme = prefs.getBoolean("theme_main_dark_white", true);
        if(isDarkTheme)
        {
 setTheme(R.style.AppTheme);
        }
        else{
            setTheme(R.style.AppThemeLight);
        }
        setContentView(R.layout.album_screen);
        String albumName = getIntent().getStringExtra("ALBUM_NAME");
        // Falls back to 0 when the extra is absent, and the art lookup and track query then use
        // album id 0.
        long albumId = getIntent().getLongExtra("ALBUM_ID", 0);
        // When opened from the play screen the footer is hidden, since it would only lead back to
        // that screen.
        boolean isFromPlayScreen = getIntent().getBooleanExtra("IS_FROM_PLAY_SCREEN", false);
         albumPosition = getIntent().getIntExtra("ALBUM_POS", -1);
        //ads
        boolean isAdsDisabled=PreferenceManager.getDefaultSharedPreferences(this).getBoolean("STATUS",false);
        AdView adView=findViewById(R.id.adView);
        if(isAdsDisabled){
            adView.setVisibility(View.GONE);
        }
        else {
            adView.loadAd(new AdRequest.Builder().build());
        }
        Toolbar sec_toolbar = findViewById(R.id.sec_toolbar);
        setSupportActionBar(sec_toolbar);
        getSupportActionBar().setTitle(albumName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        footerImage = findViewById(R.id.im_footer);
        footerTitle = findViewById(R.id.tx_footer_title);
        playPauseButton = findViewById(R.id.btnPlayPause);
        playPauseButton.setOnClickListener(this);
        nextButton = findViewById(R.id.btnNext);
        nextButton.setOnClickListener(this);
        previousButton = findViewById(R.id.btnPrevious);
        previousButton.setOnClickListener(this);
        footerArtist = findViewById(R.id.tx_footer_artist);
        View footerView=findViewById(R.id.footer);
        footerView.setOnClickListener(this);
        if(isFromPlayScreen){
            footerView.setVisibility(View.GONE);
        }

        collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setTitle(albumName);
        collapsingToolbar.setExpandedTitleColor(Color.WHITE);
        recyclerView = findViewById(R.id.my_recycler_view_act);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);


        albumImage = findViewById(R.id.Sec_album_Image);
        fab = findViewById(R.id.fab);
        // The track list is queried once here and not refreshed afterwards; deletions are applied
        // to the adapter directly.
        adapter = new TrackSelectAdapter(this, MediaQueries.querySongsByAlbum(getApplicationContext(), albumId));
        recyclerView.setAdapter(adapter);

        // The palette is taken once Picasso has put the album art into the image view.
        Picasso.with(this).load(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId)).placeholder(R.drawable.ic_default).error(R.drawable.ic_default).into(albumImage, new Callback() {
            @Override
            public void onSuccess() {
                // Runs only after a successful load, so the image view holds the loaded art and
                // not the placeholder; on error the default colours stay.
                applyAlbumArtPalette();
            }

            @Override
            public void onError() {
            }
        });
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mediaHelper is assigned further down in onCreate, but clicks can only arrive
                // after onCreate returns, so it is set by then. Nothing is sent while disconnected
                // or when the album has no tracks.
                if (adapter != null && !mediaHelper.isDisconnected()) {
                    if (!adapter.getTracks().isEmpty()) {
                        Bundle extras = new Bundle();
                        // Shuffle starts from position 0 of the full album list under the fixed
                        // queue name QUEUE_TRACK, unlike onSongsChanged which names the queue
                        // after the album.
                        extras.putInt("com.zendetor.musicplayer.POSITION", 0);
                        extras.putString("com.zendetor.musicplayer.CURRENT_QUEUE_NAME", "com.zendetor.musicplayer.QUEUE_TRACK");
                        extras.putParcelableArrayList("com.zendetor.musicplayer.TRACK_QUEUE_NAME", adapter.getTracks());
                        mediaHelper.getTransportControls().sendCustomAction("com.zendetor.musicplayer.ACTION_PLAY_SHUFFLE", extras);
                    }
                }
            }
        });

        // Must follow setContentView, because the footer view it colours comes from that layout.
        applyFooterTheme();
        // Passes no root hints; the connection targets PlaybackService.
        mediaHelper = new MediaBrowserConnection(this, null);
        mediaHelper.registerCallback(new PlaybackCallback());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching the adapter and the fab listener and nulling the fields drops their references
        // to this activity; applyPalette tolerates the null fab if a palette arrives late.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        if (fab != null) {
            fab.setOnClickListener(null);
            fab = null;
        }
    }

    /**
     * Looks up the colour resource for the saved theme index in theme_array. Index 0 is used when
     * none is saved, and button_transparent when the array has no resource at that index. The
     * TypedArray is recycled only after the lookup.
     */
    private void applyFooterTheme() {
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(this);
        int themeIndex=prefs.getInt("theme_index",0);
        TypedArray array=getResources().obtainTypedArray(R.array.theme_array);
        int resId=array.getResourceId(themeIndex,R.color.button_transparent);
        View footerView=findViewById(R.id.footer);
        footerView.setBackgroundColor(ContextCompat.getColor(this,resId));
        array.recycle();
    }

    /**
     * Casts the image view's drawable to BitmapDrawable. Palette.generate with a listener works in
     * the background and hands the result to applyPalette later.
     */
    private void applyAlbumArtPalette() {
        Bitmap bitmap = ((BitmapDrawable) albumImage.getDrawable()).getBitmap();
        if (bitmap != null) {
            Palette.from(bitmap).generate(palette -> applyPalette(palette));
        }
    }

    /**
     * Each swatch colour falls back to the given grey when the art lacks that swatch: light grey
     * for the muted scrim and fab, dark grey for the status bar scrim.
     */
    private void applyPalette(Palette palette) {
        collapsingToolbar.setContentScrimColor(palette.getMutedColor(Color.LTGRAY));
        collapsingToolbar.setStatusBarScrimColor(palette.getDarkVibrantColor(Color.DKGRAY));
        if (fab != null) {
            fab.setBackgroundTintList(ColorStateList.valueOf(palette.getMutedColor(Color.LTGRAY)));
        } else {
            // fab is nulled in onDestroy, so a palette that arrives afterwards looks the button up
            // again before tinting it.
            FloatingActionButton newFab = findViewById(R.id.fab);
            if (newFab != null) {
                newFab.setBackgroundTintList(ColorStateList.valueOf(palette.getMutedColor(Color.LTGRAY)));
            }
        }


    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with mediaHelper.onStop in onStop, so the helper follows the visible lifecycle
        // and not onCreate/onDestroy.
        mediaHelper.onStart();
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
        mediaHelper.onStop();
    }

    private class PlaybackCallback extends MediaControllerCompat.Callback {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state){
            // A null state counts as not playing, so the button then shows the play icon.
            isPlaying = state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;
            if (isPlaying) {
                playPauseButton.setImageResource(R.drawable.ic_pause_white_36dp);
            } else {
                playPauseButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            }

        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // Null metadata leaves the footer showing the previous track.
            if (metadata == null) {
                return;
            }

            updateMetadata(metadata);
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
            super.onQueueChanged(queue);
        }
    }

    /**
     * Public so other code can push metadata directly. The title, artist and art text fields take
     * whatever the metadata holds, including null.
     */
    public void updateMetadata(MediaMetadataCompat metadata) {
        // The icon follows the playback state last reported.
        playPauseButton.setImageResource(isPlaying ? R.drawable.ic_pause_white_48dp : R.drawable.ic_play_arrow_white_48dp);
        footerTitle.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        footerArtist.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        footerImage.setImageBitmap(metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));
    }

    @Override
    public void onClick(View view) {
        // Every click, even the footer's jump to the play screen, is ignored while the browser is
        // disconnected.
        if (mediaHelper.isDisconnected()) {
            return;
        }
        switch (view.getId()) {
            case R.id.btnPlayPause:
                // Sends pause or play based on the last reported state, not on what the icon
                // shows.
                if (isPlaying) {
                    mediaHelper.getTransportControls().pause();
                } else {
                    mediaHelper.getTransportControls().play();
                }
                break;
            case R.id.btnNext:
                mediaHelper.getTransportControls().skipToNext();
                break;
            case R.id.btnPrevious:
                mediaHelper.getTransportControls().skipToPrevious();
                break;
            case R.id.footer:
                startActivity(new Intent(this, PlayScreenActivity.class));
                break;
            default:
                break;

        }

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData){
        super.onActivityResult(requestCode, resultCode, resultData);
        // Handles only request code 921. When the result is OK on KitKat and later, the returned
        // tree URI gets read and write access made persistent, then a toast is shown.
        if (requestCode == 921) {
            if (resultCode != RESULT_OK) {
                 return;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Uri uriTree = resultData.getData();
                // takePersistableUriPermission keeps the grant across restarts, which the delete
                // path checks through getPersistedUriPermissions.
                grantUriPermission(getPackageName(),uriTree,Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getContentResolver().takePersistableUriPermission(uriTree, Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Toast.makeText(this, getString(R.string.delete_permission_error), Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * A null track skips the delete and its toast, but the reset bundle below is still built and
     * sent.
     */
    private void deleteTrack(Track track) {
       if (track!=null) {
            if (MediaUtils.deleteSong(getApplicationContext(), track)) {
                adapter.removeSelectedTrack();
                Toast.makeText(this, "Deleted", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Unable to delete track", Toast.LENGTH_SHORT).show();
            }
        }
        // Tells the service which track was removed so it can reset its ids; sendResetIds drops it
        // silently when disconnected.
        Bundle bundle=new Bundle();
        bundle.putBoolean("com.zendetor.musicplayer.IS_ONE_TRACK",true);
        bundle.putParcelable("com.zendetor.musicplayer.DELETE_TRACK",track);
        sendResetIds(bundle);
        if(albumPosition!=-1) {
            Intent intent = new Intent();
            intent.putExtra("com.zendetor.musicplayer.DELETE_TRACK", track);
            // Read after the adapter's removeSelectedTrack call, so it reports the count left at
            // that point and lets the caller react to an emptied album at albumPosition.
            intent.putExtra("com.zendetor.musicplayer.IS_LIST_EMPTY", adapter.getItemCount() == 0);
            intent.putExtra("com.zendetor.musicplayer.POSITION", albumPosition);
            setResult(RESULT_OK, intent);
        }
    }

    private void sendResetIds(Bundle trackBundle) {
        if (!mediaHelper.isDisconnected()) {
            mediaHelper.getTransportControls().sendCustomAction("com.zendetor.musicplayer.ACTION_RESET_IDS", trackBundle);
        }
    }
    /**
     * Drives the multi-select contextual bar. Each action works on getSelectedTracks at the moment
     * it is tapped.
     */
    public class ActionModeCallback implements ActionMode.Callback {

        private final String tag = MainActivity.ActionModeCallback.class.getSimpleName();

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.selected_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed, so invalidate calls
            // from updateSelection leave the items as inflated.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.menu_mode_add_to_playlist:
                    // Anchored to the R.id.blank view. Each popup item id is the playlist's index
                    // in the list.
                    PopupMenu popupMenu = new PopupMenu(AlbumActivity.this.getApplicationContext(), AlbumActivity.this.findViewById(R.id.blank));
                    final ArrayList<Playlist> playlists = MediaUtils.getPlaylists(AlbumActivity.this.getApplicationContext());
                    for (int i = 0; i < playlists.size(); i++) {
                        popupMenu.getMenu().add(0, i, 0, playlists.get(i).getName());
                    }
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Id 0 opens the create-playlist dialog with the selection instead of
                            // adding to playlists.get(0). Any other id adds to the playlist at
                            // that index, e.g. id 2 adds to playlists.get(2).
                            if (item.getItemId() == 0) {
                                MediaUtils.showCreatePlaylistWithSongsDialog(AlbumActivity.this, getSelectedTracks());
                            } else {
                                long playlistId = playlists.get(item.getItemId()).getId();
                                MediaUtils.addTracksToPlaylist(playlistId, getSelectedTracks(), getApplicationContext());

                            }
                            return true;
                        }
                    });
                    popupMenu.show();
                    return true;
                // The braces give this case's extras its own scope, so the play-next case below
                // can declare another variable with the same name.
                case R.id.menu_mode_add_to_queue: {
                    Bundle extras = new Bundle();
                    extras.putParcelableArrayList("com.zendetor.musicplayer.TRACK_QUEUE_NAME", getSelectedTracks());
                    // Queue and play-next requests are dropped without notice while the browser is
                    // disconnected.
                    if (!mediaHelper.isDisconnected()) {
                        mediaHelper.getTransportControls().sendCustomAction("com.zendetor.musicplayer.ACTION_ADD_TO_QUEUE", extras);
                    }

                    return true;
                }
                case R.id.menu_mode_play_next:
                    Bundle extras = new Bundle();
                    extras.putParcelableArrayList("com.zendetor.musicplayer.TRACK_QUEUE_NAME", getSelectedTracks());
                    if (!mediaHelper.isDisconnected()) {
                        mediaHelper.getTransportControls().sendCustomAction("com.zendetor.musicplayer.ACTION_PLAY_NEXT", extras);
                    }
                    return true;
                case R.id.menu_mode_share_song:
                    MediaUtils.shareSoundFiles(AlbumActivity.this, getSelectedTracks());
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs whether the bar is closed by the user or by updateSelection reaching zero.
            // Clearing actionMode makes the next tap play tracks again instead of toggling.
            adapter.clearSelections();
            actionMode = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_, menu);
        // Reuses the main menu but hides sort and search, which this screen does not use, and
        // keeps the equalizer always in the bar.
        menu.findItem(R.id.action_sort).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.menu_item_equalizer).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_share:
                startActivity(Intent.createChooser(MediaUtils.createShareAppIntent(AlbumActivity.this), "Share app link using ?"));
                return true;
            case R.id.menu_item_equalizer:
                Intent intent = new Intent(AlbumActivity.this, EqualizerActivity.class);
                startActivity(intent);
                return true;
            case R.id.menu_item_feedback:
                MainActivity.sendFeedbackEmail(AlbumActivity.this);
                return true;
            // The up arrow behaves like back, returning to whichever screen opened this one.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps selected adapter positions to tracks in the order getSelectedItems returns them.
     * Selected positions [2, 0] give tracks 2 then 0, and an empty selection gives an empty list.
     */
    public ArrayList<Track> getSelectedTracks() {
        List<Integer> list = adapter.getSelectedItems();
        ArrayList<Track> trackList = new ArrayList<>();

        for (Integer i : list) {
            trackList.add(adapter.getTracks().get(i));
        }
        return trackList;
    }

    @Override
    public void onSongsChanged(ArrayList<Track> tracks, int pos) {
        if (actionMode != null) {
            updateSelection(pos);
        } else {
            if (mediaHelper.isDisconnected()) {
                return;
            }
            Bundle extras = new Bundle();
            extras.putInt("com.zendetor.musicplayer.POSITION", pos);

            // The queue name joins the album name and id of the first track, e.g. album "Blue"
            // with id 42 gives "Blue42". This needs tracks to be non-empty.
            extras.putString("com.zendetor.musicplayer.CURRENT_QUEUE_NAME", tracks.get(0).getAlbum() + tracks.get(0).getAlbumId());
            extras.putParcelableArrayList("com.zendetor.musicplayer.TRACK_QUEUE_NAME", tracks);
            mediaHelper.getTransportControls().sendCustomAction("com.zendetor.musicplayer.ACTION_ALL_TRACKS", extras);
            mediaHelper.getTransportControls().play();
        }

    }

    /**
     * Toggles the row and then reads the count. Zero ends the mode, which runs
     * onDestroyActionMode; otherwise the title reads e.g. "3 item(s) selected".
     */
    private void updateSelection(int pos) {
        adapter.toggleSelection(pos);
        int count = adapter.getSelectedCount();

        if (count == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(count) + " item(s) " + "selected");
            actionMode.invalidate();
        }
    }

    @Override
    public void onSongItemClick(View view, Track track, int pos) {
        final ArrayList<Track> trackQueue = new ArrayList<>();
        trackQueue.add(track);
        PopupMenu popupMenu = new PopupMenu(getApplicationContext(),view);
        popupMenu.getMenuInflater().inflate(R.menu.overflow_menu_for_tracks,popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch(menuItem.getItemId()){
                    case R.id.overflow_track_add_to_queue:
                        Bundle extras = new Bundle();
                        extras.putParcelableArrayList("com.zendetor.musicplayer.TRACK_QUEUE_NAME",trackQueue);
                        if (!mediaHelper.isDisconnected()) {
                            mediaHelper.getTransportControls().sendCustomAction("com.zendetor.musicplayer.ACTION_ADD_TO_QUEUE", extras);
                        }
                        break;
                    case R.id.overflow_track_add_to_playlist :
                        // Builds the same index-numbered playlist menu as the selection bar, with
                        // id 0 again opening the create dialog for this one track.
                        PopupMenu playlistMenu=new PopupMenu(AlbumActivity.this,view);
                        ArrayList<Playlist> playlists=MediaUtils.getPlaylists(AlbumActivity.this);
                        for(int i=0;i<playlists.size();i++){
                            playlistMenu.getMenu().add(0,i,0,playlists.get(i).getName());
                        }
                        playlistMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if(item.getItemId()==0){
                                    MediaUtils.showCreatePlaylistWithSongDialog(AlbumActivity.this,track);
                                }
                                else {
                                    MediaUtils.addTrackToPlaylist(playlists.get(item.getItemId()).getId(),track, AlbumActivity.this);
                                }
                                return true;
                            }
                        });
                        playlistMenu.show();
                        break;
                    case R.id.overflow_track_play_next:
                        Bundle extras1 = new Bundle();
                        extras1.putParcelableArrayList("com.zendetor.musicplayer.TRACK_QUEUE_NAME",trackQueue);
                        if (!mediaHelper.isDisconnected()) {
                            mediaHelper.getTransportControls().sendCustomAction("com.zendetor.musicplayer.ACTION_PLAY_NEXT", extras1);
                        }
                        break;
                    case R.id.overflow_track_set_ringtone:
                        // The ringtone is set only when the write-settings check passes; otherwise
                        // nothing more happens here.
                        if(MediaUtils.checkWriteSettingsPermission(AlbumActivity.this))
                        MediaUtils.setRingtone(AlbumActivity.this,track);
                        break;
                    case R.id.overflow_track_share_song:
                        MediaUtils.shareSoundFile(AlbumActivity.this,track.getPath());
                        break;
                    case R.id.overflow_track_delete:
                        // On Lollipop and later, deletion waits for a persisted storage grant.
                        // Without one, access is requested and the user must pick delete again
                        // after onActivityResult stores the grant.
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                            if(getContentResolver().getPersistedUriPermissions().isEmpty()) {
                                PermissionHelper.requestStorageAccess(AlbumActivity.this);
                                return true;
                            }
                        }

                        AlertDialog.Builder builder=new AlertDialog.Builder(AlbumActivity.this);
                        builder.setTitle("Confirm delete?");
                        builder.setMessage(track.getTitle()+" will be permanently deleted from the storage directory.");
                        builder.setCancelable(true);

                        // The track is deleted only after the user confirms; cancel or dismissal
                        // leaves it untouched.
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                deleteTrack(track);
                            }
                        });
                        builder.setNegativeButton("CANCEL",null);
                        builder.show();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        popupMenu.show();
    }

    @Override
    public void onSongMenuAction(Track track, int pos) {
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        }
        updateSelection(pos);
    }

    /**
     * Ties the browser helper to PlaybackService and stores the controller it hands back on
     * connection in the activity's mediaController field.
     */
    private class MediaBrowserConnection extends MediaBrowserHelper {
        private MediaBrowserConnection(Context context, Bundle rootHints) {
            super(context, PlaybackService.class,rootHints);
        }

        @Override
        protected void onConnected(MediaControllerCompat mediaController) {
            AlbumActivity.this.mediaController = mediaController;
            Log.d("albumactivity", "onConnected: AudioService");
        }

        @Override
        protected void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
            super.onChildrenLoaded(parentId, children);
        }
    }
}
