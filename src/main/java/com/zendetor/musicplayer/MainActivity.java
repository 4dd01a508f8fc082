/*
 * Hosts the library as six pager tabs above a footer mini-player, and routes every tap, long press
 * and overflow choice on their rows either to the playback service or to the media store. A
 * MediaBrowserHelper connects in onStart and disconnects in onStop. Its PlaybackCallback keeps
 * isPlaying and the footer in step with the service, and every command first checks that the
 * helper is connected. The tabs array, filled by TabsAdapter.instantiateItem, is the shared handle
 * through which actions, sort choices and activity results reach the fragments. While actionMode
 * is non-null, taps toggle rows in the adapter of selectionTab instead of playing; deletions pass
 * through confirmDelete and deleteTracks, which then tell the service.
 */
package com.zendetor.musicplayer;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zendetor.musicplayer.CustomClass.Playlist;
import com.zendetor.musicplayer.CustomClass.QueueEntry;
import com.zendetor.musicplayer.CustomClass.Track;
import com.zendetor.musicplayer.activities.AlbumActivity;
import com.zendetor.musicplayer.activities.ArtistActivity;
import com.zendetor.musicplayer.activities.EqualizerActivity;
import com.zendetor.musicplayer.activities.PlayScreenActivity;
import com.zendetor.musicplayer.activities.SearchActivity;
import com.zendetor.musicplayer.activities.SettingsActivity;
import com.zendetor.musicplayer.activities.TrackEditActivity;
import com.zendetor.musicplayer.adapter.AlbumAdapter;
import com.zendetor.musicplayer.adapter.FileAdapter;
import com.zendetor.musicplayer.adapter.PlaylistAdapter;
import com.zendetor.musicplayer.adapter.SelectableAdapter;
import com.zendetor.musicplayer.adapter.ThemePickerAdapter;
import com.zendetor.musicplayer.adapter.TrackAdapter;
import com.zendetor.musicplayer.adapter.TrackSelectAdapter;
import com.zendetor.musicplayer.playerhelper.MediaBrowserHelper;
import com.zendetor.musicplayer.playerhelper.PlaybackService;
import com.zendetor.musicplayer.tracks.AlbumFragment;
import com.zendetor.musicplayer.tracks.ArtistFragment;
import com.zendetor.musicplayer.tracks.FileBrowserFragment;
import com.zendetor.musicplayer.tracks.PlaylistFragment;
import com.zendetor.musicplayer.tracks.SongFragment;
import com.zendetor.musicplayer.tracks.TrackListFragment;

import java.util.ArrayList;

/**
 * The launcher screen: the library in six tabs above the footer mini-player, which shows the
 * service's current track and state and sends play/pause, next and previous; the actions on songs,
 * albums, artists, playlists and folders.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, SongListener,
        AlbumAdapter.AlbumListener, TrackAdapter.TrackListener, PlaylistAdapter.PlaylistListener,
        FileAdapter.FileListener {
    // the tabs, in their order on the screen
    private static final int TAB_TRACKS = 0, TAB_ALBUMS = 1, TAB_ARTISTS = 2, TAB_PLAYLISTS = 3,
            TAB_RECENT = 4, TAB_FILES = 5;
    /**
     * The length of this array sets the tab count, the size of tabs and the offscreen limit. Its
     * order must match the TAB_ constants, because getItem and getPageTitle both index by
     * position.
     */
    private static final int[] TAB_TITLES = {R.string.tab_tracks, R.string.tab_albums, R.string.tab_artists,
            R.string.tab_playlists, R.string.tab_recently_added, R.string.tab_files};

    private ImageView footerImage;
    private TextView footerTitle;
    private TextView footerArtist;
    private ImageButton playPauseButton;
    /**
     * The last state reported by PlaybackCallback; onClick reads it to choose between pause and
     * play, so it stays false until the first state arrives.
     */
    private boolean isPlaying;
    /**
     * Created in onCreate, connected by onStart and released by onStop; every command below checks
     * isDisconnected first and is dropped when there is no connection.
     */
    private MediaBrowserHelper mediaHelper;

    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    // the tab fragments, as the pager made or restored them
    private final Fragment[] tabs = new Fragment[TAB_TITLES.length];

    /**
     * Non-null exactly while the selection mode is on. The click handlers test it to toggle a row
     * instead of playing or opening a screen, and onDestroyActionMode sets it back to null.
     */
    private ActionMode actionMode;
    /**
     * A single callback instance is reused for every action mode this screen starts.
     */
    private ActionModeCallback actionModeCallback = new ActionModeCallback();
    // the tab whose rows the action mode selects
    private int selectionTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // the dark or the light theme, as the other screens read it
        setTheme(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("theme_main_dark_white", true)
                ? R.style.AppTheme : R.style.AppThemeLight);
        // setTheme has to run before super.onCreate and setContentView so that the views are
        // inflated with the chosen theme; with no saved value, the default true picks AppTheme.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        tabLayout = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.viewpager);
        // every tab stays loaded, so the actions can reach any of them
        viewPager.setOffscreenPageLimit(TAB_TITLES.length - 1);
        // Because of BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, all the tabs are created but only the
        // visible one is resumed.
        viewPager.setAdapter(new TabsAdapter(getSupportFragmentManager()));
        // The tab labels come from the adapter's getPageTitle, in TAB_TITLES order.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // a selection belongs to its tab
                if (actionMode != null) {
                    actionMode.finish();
                }
                // sort is offered on TRACKS and ALBUMS only
                invalidateOptionsMenu();
            }
        });
        // Must come after toolbar and tabLayout are assigned, because applyThemeColor paints both
        // of them and the footer.
        applyThemeColor();

        footerImage = findViewById(R.id.im_footer);
        footerTitle = findViewById(R.id.tx_footer_title);
        footerArtist = findViewById(R.id.tx_footer_artist);
        playPauseButton = findViewById(R.id.btnPlayPause);
        // The activity itself handles the four footer clicks, telling them apart by view id in
        // onClick.
        playPauseButton.setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.btnPrevious).setOnClickListener(this);
        findViewById(R.id.footer).setOnClickListener(this);

        // Extras are null and the helper is tied to PlaybackService; the callback registered next
        // is how the footer hears about state and metadata changes once onStart connects.
        mediaHelper = new MediaBrowserConnection(this, null);
        mediaHelper.registerCallback(new PlaybackCallback());

        // Reading the music on the device needs the storage permission (targetSdkVersion 28).
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The check is on read access, while the request asks for write and read together
            // under request code 12, the code that onRequestPermissionsResult looks for.
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 12);
        }

        // A null bundle means a fresh launch, so rotation and recreate() do not bring the rate
        // prompt up again.
        if (savedInstanceState == null) {
            AppRater.maybeShowRatePrompt(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // the tabs read the music again once they may
        if (requestCode == 12 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // grantResults[0] is the answer for the first permission asked,
            // WRITE_EXTERNAL_STORAGE; recreate() rebuilds the activity and its tab views so that
            // they query the store again.
            recreate();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connects to the service for as long as the screen is visible; it is paired with
        // mediaHelper.onStop in onStop.
        mediaHelper.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mediaHelper.onStop();
    }

    /**
     * Keeps the footer and isPlaying in step with the service's session through the controller's
     * state and metadata callbacks.
     */
    private class PlaybackCallback extends MediaControllerCompat.Callback {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // Only STATE_PLAYING counts as playing; it decides whether the button pauses or plays.
            isPlaying = state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;
            // The icon shows what a tap will do: pause while playing, play otherwise.
            playPauseButton.setImageResource(isPlaying ? R.drawable.ic_pause_white_36dp
                    : R.drawable.ic_play_arrow_white_36dp);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // Null metadata leaves the footer showing the previous track.
            if (metadata == null) {
                return;
            }
            // Title, artist and art are read straight from the metadata; a missing string shows as
            // empty text, and a missing bitmap clears the image.
            footerTitle.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
            footerArtist.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
            footerImage.setImageBitmap(metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));
        }
    }

    @Override
    public void onClick(View view) {
        // Taps are ignored until the service is connected.
        if (mediaHelper.isDisconnected()) {
            return;
        }
        switch (view.getId()) {
            case R.id.btnPlayPause:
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
                // The connection check above runs first, so opening the play screen from the
                // footer also waits until the service is connected.
                startActivity(new Intent(this, PlayScreenActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Binds the shared MediaBrowserHelper to PlaybackService and adds nothing else to it.
     */
    private class MediaBrowserConnection extends MediaBrowserHelper {
        private MediaBrowserConnection(Context context, Bundle extras) {
            super(context, PlaybackService.class, extras);
        }
    }

    /**
     * Builds the six tab fragments by position and records each one in tabs, whether it is newly
     * made or restored by the FragmentManager.
     */
    private class TabsAdapter extends FragmentPagerAdapter {
        TabsAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case TAB_TRACKS:
                    return new TrackListFragment();
                case TAB_ALBUMS:
                    return new AlbumFragment();
                case TAB_ARTISTS:
                    return new ArtistFragment();
                case TAB_PLAYLISTS:
                    return new PlaylistFragment();
                case TAB_RECENT:
                    return new SongFragment();
                default:
                    // FILES is the default case, so any position after TAB_RECENT also gives a
                    // file browser; getCount keeps positions below six.
                    return new FileBrowserFragment();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a restore, super.instantiateItem returns the fragment the FragmentManager
            // already holds and does not call getItem. Recording the fragment here rather than in
            // getItem therefore keeps tabs pointing at the fragments actually on screen.
            tabs[position] = (Fragment) super.instantiateItem(container, position);
            return tabs[position];
        }

        @Override
        public int getCount() {
            return TAB_TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(TAB_TITLES[position]);
        }
    }

    /**
     * The colour theme_array[theme_index] on the bars of the screen, as the other screens read it.
     */
    private void applyThemeColor() {
        // theme_index defaults to 0, the first entry of theme_array.
        int themeIndex = PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_index", 0);
        TypedArray ta = getResources().obtainTypedArray(R.array.theme_array);
        // getResourceId falls back to button_transparent when the entry at themeIndex holds no
        // resource.
        int color = ContextCompat.getColor(this, ta.getResourceId(themeIndex, R.color.button_transparent));
        // The TypedArray is recycled as soon as the id has been read.
        ta.recycle();
        toolbar.setBackgroundColor(color);
        tabLayout.setBackgroundColor(color);
        findViewById(R.id.footer).setBackgroundColor(color);
    }

    /**
     * Shows a theme the picker has just saved: a switch between the dark and the light theme
     * builds the screen again (the theme is set before its views are made), a colour is applied
     * in place.
     */
    public void applyTheme(boolean isSwitchedBetweenDarkLightBackground) {
        if (isSwitchedBetweenDarkLightBackground) {
            recreate();
        } else {
            applyThemeColor();
        }
    }

    private void showThemePicker() {
        RecyclerView recyclerView = new RecyclerView(this);
        // The picker's items are laid out three to a row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.menu_theme)
                .setView(recyclerView)
                .create();
        // The adapter is attached after create() because it is handed the dialog itself.
        recyclerView.setAdapter(new ThemePickerAdapter(this, dialog));
        dialog.show();
    }

    /**
     * Opens the mail app on a new message about the app.
     */
    public static void sendFeedbackEmail(Context context) {
        // A mailto: URI with no address leaves the recipient to the user, and ACTION_SENDTO limits
        // the chooser to apps that handle mailto.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback: " + context.getString(R.string.app_name));
        context.startActivity(Intent.createChooser(intent, "Send feedback"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_, menu);
        // Theme and Settings are handled here only
        menu.findItem(R.id.menu_item_theme).setVisible(true);
        menu.findItem(R.id.menu_item_settings).setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs after every invalidateOptionsMenu, which the page listener calls on each tab
        // change.
        int tab = viewPager.getCurrentItem();
        menu.findItem(R.id.action_sort).setVisible(tab == TAB_TRACKS || tab == TAB_ALBUMS);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_sort:
                showSortPopup();
                return true;
            case R.id.action_search:
                startActivity(new Intent(this, SearchActivity.class));
                return true;
            case R.id.menu_item_equalizer:
                startActivity(new Intent(this, EqualizerActivity.class));
                return true;
            case R.id.menu_item_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.menu_item_theme:
                showThemePicker();
                return true;
            case R.id.menu_item_share:
                startActivity(Intent.createChooser(MediaUtils.createShareAppIntent(this), "Share app link using ?"));
                return true;
            case R.id.menu_item_feedback:
                sendFeedbackEmail(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The sort orders of the tab shown (TRACKS or ALBUMS), the saved one checked; an item's order
     * is its index in the fragment's sort orders.
     */
    private void showSortPopup() {
        // Any tab other than TRACKS is treated as ALBUMS here; onPrepareOptionsMenu shows sort on
        // those two tabs alone.
        final boolean isTracks = viewPager.getCurrentItem() == TAB_TRACKS;
        View anchor = findViewById(R.id.action_sort);
        // If no view with the sort item's id is found, the popup anchors on the toolbar instead.
        PopupMenu popupMenu = new PopupMenu(this, anchor != null ? anchor : toolbar);
        popupMenu.getMenuInflater().inflate(isTracks ? R.menu.sort_menu_track : R.menu.sort_menu_album, popupMenu.getMenu());
        // The saved value is a menu position rather than an item id: with TRACK_SORT_ID 2, the
        // third item of sort_menu_track is checked.
        int id = PreferenceManager.getDefaultSharedPreferences(this).getInt(isTracks ? "TRACK_SORT_ID" : "SORT_ALBUM_ID", 0);
        popupMenu.getMenu().getItem(id).setChecked(true);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The casts rely on tabs[TAB_TRACKS] and tabs[TAB_ALBUMS] being filled already,
                // which the offscreen limit set in onCreate brings about.
                if (isTracks) {
                    ((TrackListFragment) tabs[TAB_TRACKS]).setSortOrder(item.getOrder());
                } else {
                    ((AlbumFragment) tabs[TAB_ALBUMS]).setSortOrder(item.getOrder());
                }
                return true;
            }
        });
        popupMenu.show();
    }

    @Override
    public void onBackPressed() {
        // on FILES, Back goes up a folder until the top
        if (viewPager.getCurrentItem() == TAB_FILES && !((FileBrowserFragment) tabs[TAB_FILES]).navigateUp()) {
            // When navigateUp returns false it has moved up a folder, so Back is consumed here;
            // true lets the activity handle Back as usual.
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Each request code has one caller: 94 is the edit overflow, 95 and 96 are the album and
        // artist screens, and 921 is the tree request made from confirmDelete; 9265 reloads the
        // playlists whatever its result code.
        if (requestCode == 921) {
            // the tree the user picked: the grant is kept, and the user chooses delete again
            if (resultCode != RESULT_OK) {
                return;
            }
            Uri treeUri = resultData.getData();
            grantUriPermission(getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // takePersistableUriPermission keeps the grant across restarts, and confirmDelete
            // tests getPersistedUriPermissions for exactly this.
            getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Toast.makeText(this, getString(R.string.delete_permission_error), Toast.LENGTH_SHORT).show();
        } else if (requestCode == 94) {
            // the edited track replaces its row in the tab its overflow was opened on (TrackEditActivity answers 94)
            if (resultData == null) {
                return;
            }
            // trackAdapter returns the Recently added list for any tab other than TRACKS; the row
            // edited is the one that adapter reports as its selected position.
            TrackSelectAdapter adapter = trackAdapter(viewPager.getCurrentItem());
            Track track = adapter.getTracks().get(adapter.getSelectedPosition());
            // The extras TITLE, ALBUM and ARTIST overwrite the Track object held in the list in
            // place, before it is passed to replaceSelectedTrack.
            track.setTitle(resultData.getStringExtra("TITLE"));
            track.setAlbum(resultData.getStringExtra("ALBUM"));
            track.setArtist(resultData.getStringExtra("ARTIST"));
            adapter.replaceSelectedTrack(track);
        } else if (requestCode == 9265) {
            ((PlaylistFragment) tabs[TAB_PLAYLISTS]).reloadPlaylists();
        } else if ((requestCode == 95 || requestCode == 96) && resultCode == RESULT_OK) {
            // the album or artist screen deleted a track (DELETE_TRACK)
            reloadSongTabs();
            // IS_LIST_EMPTY defaults to false, so a result without that extra keeps the album or
            // artist row.
            if (!resultData.getBooleanExtra("com.zendetor.musicplayer.IS_LIST_EMPTY", false)) {
                return;
            }
            // its last track: its row leaves the tab
            int position = resultData.getIntExtra("com.zendetor.musicplayer.POSITION", -1);
            // POSITION falls back to -1 when the extra is missing; 95 picks the album list and 96
            // the artist list, matching onAlbumClick and onTrackClick.
            if (requestCode == 95) {
                ((AlbumFragment) tabs[TAB_ALBUMS]).removeAlbum(position);
            } else {
                ((ArtistFragment) tabs[TAB_ARTISTS]).removeItem(position);
            }
        }
    }

    /**
     * TRACKS, in the saved TRACK_SORT_ID order, and Recently added read the store again.
     */
    private void reloadSongTabs() {
        ((TrackListFragment) tabs[TAB_TRACKS]).setSortOrder(
                PreferenceManager.getDefaultSharedPreferences(this).getInt("TRACK_SORT_ID", 0));
        ((SongFragment) tabs[TAB_RECENT]).reloadTracks();
    }

    /**
     * The song list of TRACKS or of Recently added.
     */
    private TrackSelectAdapter trackAdapter(int tab) {
        // Any tab other than TRACKS gives the Recently added adapter, so callers pass one of the
        // two song tabs.
        return tab == TAB_TRACKS ? ((TrackListFragment) tabs[TAB_TRACKS]).getAdapter()
                : ((SongFragment) tabs[TAB_RECENT]).getAdapter();
    }

    // ---- playing ----

    @Override
    public void onSongsChanged(ArrayList<Track> trackQueue, int position) {
        // While the action mode is on, a tap selects instead of playing.
        if (actionMode != null) {
            // The position toggles a row in selectionTab's adapter; the page listener finishes the
            // mode on every page change, so that tab is the one in view.
            updateSelection(position);
        } else {
            if (mediaHelper.isDisconnected()) {
                return;
            }
            // The service receives the start index, the queue name and the parcelled queue in one
            // bundle.
            Bundle args = new Bundle();
            args.putInt("com.zendetor.musicplayer.POSITION", position);
            // On TRACKS the service reads all songs itself, in the saved TRACK_SORT_ID order.
            args.putString("com.zendetor.musicplayer.CURRENT_QUEUE_NAME", viewPager.getCurrentItem() == TAB_TRACKS
                    ? "com.zendetor.musicplayer.QUEUE_TRACK" : "com.zendetor.musicplayer.QUEUE_RECENT");
            args.putParcelableArrayList("com.zendetor.musicplayer.TRACK_QUEUE_NAME", trackQueue);
            // The custom action is sent first and play() second, in that order, on the same
            // transport controls.
            mediaHelper.getTransportControls().sendCustomAction("com.zendetor.musicplayer.ACTION_ALL_TRACKS", args);
            mediaHelper.getTransportControls().play();
        }
    }

    /**
     * Delegates to the FILES fragment by row position.
     */
    @Override
    public void openFolder(int position) {
        ((FileBrowserFragment) tabs[TAB_FILES]).openItem(position);
    }

    @Override
    public void playPath(ArrayList<Track> tracks, String path) {
        if (mediaHelper.isDisconnected()) {
            return;
        }
        // the folder's songs, from the one tapped
        int position = 0;
        // The loop keeps the last match, and with no match the queue starts at 0; for paths a, b,
        // a and a tapped path a, position ends as 2.
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).getPath().equals(path)) {
                position = i;
            }
        }
        Bundle args = new Bundle();
        args.putInt("com.zendetor.musicplayer.POSITION", position);
        args.putParcelableArrayList("com.zendetor.musicplayer.TRACK_QUEUE_NAME", tracks);
        // Unlike onSongsChanged, no play() follows here; the custom action is sent on its own.
        mediaHelper.getTransportControls().sendCustomAction("com.zendetor.musicplayer.ACTION_ALL_FILE_SONG", args);
    }

    @Override
    public void onTrackClick(QueueEntry artist, int position) {
        // Artist rows report through onTrackClick: in selection mode the position is toggled,
        // otherwise the artist screen opens under request 96.
        if (actionMode != null) {
            updateSelection(position);
        } else {
            startActivityForResult(new Intent(this, ArtistActivity.class).putExtra("ARTIST_ID", artist.getId())
                    .putExtra("ARTIST_NAME", artist.getName()).putExtra("ARTIST_POS", position), 96);
        }
    }

    @Override
    public void onAlbumClick(int position, String albumName, long albumId) {
        if (actionMode != null) {
            updateSelection(position);
        } else {
            // Opens the album screen under request 95; ALBUM_POS gives it the row index of the
            // album.
            startActivityForResult(new Intent(this, AlbumActivity.class).putExtra("ALBUM_NAME", albumName)
                    .putExtra("ALBUM_ID", albumId).putExtra("ALBUM_POS", position), 95);
        }
    }

    // ---- the action mode ----

    @Override
    public void onSongMenuAction(Track song, int position) {
        // startSelection does nothing when the mode is already on, so a second long press adds a
        // row to the same selection rather than starting another mode.
        startSelection();
        updateSelection(position);
    }

    @Override
    public void onAlbumLongClick(int position) {
        startSelection();
        updateSelection(position);
    }

    @Override
    public void onTrackLongClick(int position) {
        startSelection();
        updateSelection(position);
    }

    private void startSelection() {
        if (actionMode == null) {
            // selectionTab is fixed when the mode starts, so every later updateSelection and
            // getSelectedTracks call uses that tab's adapter.
            selectionTab = viewPager.getCurrentItem();
            actionMode = startSupportActionMode(actionModeCallback);
        }
    }

    private SelectableAdapter<?> selectableAdapter() {
        if (selectionTab == TAB_ALBUMS) {
            return ((AlbumFragment) tabs[TAB_ALBUMS]).getAdapter();
        } else if (selectionTab == TAB_ARTISTS) {
            return ((ArtistFragment) tabs[TAB_ARTISTS]).getAdapter();
        }
        // TRACKS and Recently added both go through trackAdapter, as does any tab other than
        // ALBUMS and ARTISTS.
        return trackAdapter(selectionTab);
    }

    private void updateSelection(int position) {
        SelectableAdapter<?> adapter = selectableAdapter();
        adapter.toggleSelection(position);
        // The last row deselected ends the action mode; otherwise its title counts the rows.
        int count = adapter.getSelectedCount();
        if (count == 0) {
            // finish() leads to onDestroyActionMode, which clears the selection and sets
            // actionMode to null.
            actionMode.finish();
        } else {
            actionMode.setTitle(count + " item(s) selected");
            // invalidate() calls onPrepareActionMode again, which returns false because the menu
            // itself never changes.
            actionMode.invalidate();
        }
    }

    /**
     * The selected songs, or the songs of the selected albums or artists, in row order.
     */
    public ArrayList<Track> getSelectedTracks() {
        SelectableAdapter<?> adapter = selectableAdapter();
        ArrayList<Track> trackList = new ArrayList<>();
        // Positions are taken in the order getSelectedItems gives them. An album or artist row is
        // expanded by one store query, so a single selected album of 12 songs adds 12 tracks.
        for (Integer pos : adapter.getSelectedItems()) {
            if (selectionTab == TAB_ALBUMS) {
                trackList.addAll(MediaQueries.querySongsByAlbum(this, ((AlbumAdapter) adapter).getAlbums().get(pos).getAlbumId()));
            } else if (selectionTab == TAB_ARTISTS) {
                trackList.addAll(MediaQueries.querySongsByArtist(this, ((TrackAdapter) adapter).getArtists().get(pos).getId()));
            } else {
                // On the song tabs each selected position adds the Track object held by the
                // adapter.
                trackList.add(((TrackSelectAdapter) adapter).getTracks().get(pos));
            }
        }
        return trackList;
    }

    /**
     * The selected_menu action mode over the rows of one tab. Ending it clears the selection and
     * nulls actionMode, which sends the next tap back to playing.
     */
    public class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.selected_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False: nothing in the menu changes between invalidations.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_mode_add_to_playlist:
                    showPlaylistPopup(toolbar, getSelectedTracks());
                    return true;
                case R.id.menu_mode_add_to_queue:
                    // None of these items finishes the mode, so the selection stays after adding
                    // to the queue, playing next or sharing.
                    sendTracks("com.zendetor.musicplayer.ACTION_ADD_TO_QUEUE", getSelectedTracks());
                    return true;
                case R.id.menu_mode_play_next:
                    sendTracks("com.zendetor.musicplayer.ACTION_PLAY_NEXT", getSelectedTracks());
                    return true;
                case R.id.menu_mode_share_song:
                    MediaUtils.shareSoundFiles(MainActivity.this, getSelectedTracks());
                    return true;
                default:
                    // False leaves an unknown item to other handlers.
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the selection in the adapter of selectionTab, the tab the mode was started
            // on, before actionMode is released.
            selectableAdapter().clearSelections();
            actionMode = null;
        }
    }

    // ---- the overflows ----

    @Override
    public void onSongItemClick(final View anchor, final Track song, int position) {
        PopupMenu popupMenu = new PopupMenu(this, anchor);
        popupMenu.getMenuInflater().inflate(R.menu.overflow_menu_for_tracks, popupMenu.getMenu());
        // Edit is switched on in this menu, which acts on a single song.
        popupMenu.getMenu().findItem(R.id.overflow_edit_track).setVisible(true);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The single song is wrapped in a list so that onTracksAction serves every
                // overflow the same way.
                ArrayList<Track> tracks = new ArrayList<>();
                tracks.add(song);
                // the song tabs, where this row is, reload after a delete
                onTracksAction(item.getItemId(), anchor, tracks, () -> { });
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * An album's or an artist's overflow: the track actions on all its songs; deleting them
     * removes its row.
     */
    @Override
    public void showTrackMenu(final ArrayList<Track> tracks, final View v, int pos) {
        // The tab is read when the menu opens, so the clearSelection below follows the tab the
        // overflow was opened on; any tab other than ALBUMS counts as ARTISTS.
        final int tab = viewPager.getCurrentItem();
        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.getMenuInflater().inflate(R.menu.overflow_menu_for_tracks, popupMenu.getMenu());
        // a ringtone is one song
        popupMenu.getMenu().findItem(R.id.overflow_track_set_ringtone).setVisible(false);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onTracksAction(item.getItemId(), v, tracks, new Runnable() {
                    @Override
                    public void run() {
                        if (tab == TAB_ALBUMS) {
                            ((AlbumFragment) tabs[TAB_ALBUMS]).clearSelection();
                        } else {
                            ((ArtistFragment) tabs[TAB_ARTISTS]).clearSelection();
                        }
                    }
                });
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * A folder's overflow acts on its songs, a file's on its own song.
     */
    @Override
    public void onMenuAction(ArrayList<Track> tracks, MenuItem item, View v, boolean isFolder, String path, final int position) {
        // For a folder every song passed in is used. For a file, the list holds the songs whose
        // path equals path: several for a duplicated path, none when nothing matches.
        ArrayList<Track> songs = tracks;
        if (!isFolder) {
            songs = new ArrayList<>();
            for (Track track : tracks) {
                if (track.getPath().equals(path)) {
                    songs.add(track);
                }
            }
        }
        onTracksAction(item.getItemId(), v, songs, new Runnable() {
            @Override
            public void run() {
                FileAdapter adapter = ((FileBrowserFragment) tabs[TAB_FILES]).getAdapter();
                // Removes the file browser row at the position captured when the menu was chosen,
                // then tells the adapter so that row is animated out.
                adapter.getItems().remove(position);
                adapter.notifyItemRemoved(position);
            }
        });
    }

    /**
     * The items of overflow_menu_for_tracks (and overflow_menu_for_files, which has the same ids)
     * on one song or a list of them. onDeleted removes the row once the songs are deleted.
     */
    private void onTracksAction(int itemId, View anchor, ArrayList<Track> tracks, Runnable onDeleted) {
        switch (itemId) {
            case R.id.overflow_track_add_to_queue:
                sendTracks("com.zendetor.musicplayer.ACTION_ADD_TO_QUEUE", tracks);
                break;
            case R.id.overflow_track_play_next:
                sendTracks("com.zendetor.musicplayer.ACTION_PLAY_NEXT", tracks);
                break;
            case R.id.overflow_track_add_to_playlist:
                showPlaylistPopup(anchor, tracks);
                break;
            case R.id.overflow_track_set_ringtone:
                // asks for the write-settings permission first
                if (MediaUtils.checkWriteSettingsPermission(this)) {
                    // Uses the first song of the list.
                    MediaUtils.setRingtone(this, tracks.get(0));
                }
                break;
            case R.id.overflow_track_share_song:
                // A single song is shared by its file path, while several go through
                // shareSoundFiles.
                if (tracks.size() == 1) {
                    MediaUtils.shareSoundFile(this, tracks.get(0).getPath());
                } else {
                    MediaUtils.shareSoundFiles(this, tracks);
                }
                break;
            case R.id.overflow_track_delete:
                // onDeleted runs later in deleteTracks, and only when every song in the list was
                // deleted.
                confirmDelete(tracks, onDeleted);
                break;
            case R.id.overflow_edit_track:
                Intent intent = new Intent(this, TrackEditActivity.class);
                // Track is Parcelable, so the whole song travels in the SONG extra; the edited
                // values come back under request 94.
                intent.putExtra("SONG", tracks.get(0));
                startActivityForResult(intent, 94);
                break;
        }
    }

    private void sendTracks(String action, ArrayList<Track> tracks) {
        Bundle bundle = new Bundle();
        // The bundle is built even when disconnected, in which case the action is dropped without
        // any message.
        bundle.putParcelableArrayList("com.zendetor.musicplayer.TRACK_QUEUE_NAME", tracks);
        if (!mediaHelper.isDisconnected()) {
            mediaHelper.getTransportControls().sendCustomAction(action, bundle);
        }
    }

    /**
     * The device's playlists after a first entry that makes a new one with the tracks.
     */
    private void showPlaylistPopup(View anchor, final ArrayList<Track> tracks) {
        PopupMenu playlistPopup = new PopupMenu(this, anchor);
        // The store's playlists are read afresh each time the popup opens.
        final ArrayList<Playlist> playlists = MediaUtils.getPlaylists(this);
        for (int i = 0; i < playlists.size(); i++) {
            // Each item's id is its index in playlists, which the click handler uses to find the
            // playlist again.
            playlistPopup.getMenu().add(Menu.NONE, i, Menu.NONE, playlists.get(i).getName());
        }
        playlistPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // An item id of 0 opens the create dialog with the tracks and reloads PLAYLISTS
                // when it is dismissed; any other id adds the tracks to the playlist at that index
                // and reloads at once.
                if (item.getItemId() == 0) {
                    MediaUtils.showCreatePlaylistWithSongsDialog(MainActivity.this, tracks)
                            .setOnDismissListener(dialog -> ((PlaylistFragment) tabs[TAB_PLAYLISTS]).reloadPlaylists());
                } else {
                    MediaUtils.addTracksToPlaylist(playlists.get(item.getItemId()).getId(), tracks, MainActivity.this);
                    ((PlaylistFragment) tabs[TAB_PLAYLISTS]).reloadPlaylists();
                }
                return true;
            }
        });
        playlistPopup.show();
    }

    /**
     * Without a persisted tree grant the grant is asked for first (request 921) and the user
     * chooses delete again; with one, a confirmation.
     */
    private void confirmDelete(final ArrayList<Track> tracks, final Runnable onDeleted) {
        // Any persisted grant at all passes this check; it does not look at which tree the grant
        // covers.
        if (getContentResolver().getPersistedUriPermissions().isEmpty()) {
            PermissionHelper.requestStorageAccess(this);
            return;
        }
        // The message names the file for one song and gives the count otherwise, such as 3 songs.
        new AlertDialog.Builder(this)
                .setTitle("Confirm delete?")
                .setMessage((tracks.size() == 1 ? "' " + tracks.get(0).getFileName() + " '" : tracks.size() + " songs")
                        + " will be permanently deleted from storage directory.")
                .setPositiveButton("OK", (dialog, which) -> deleteTracks(tracks, onDeleted))
                .setNegativeButton("CANCEL", null)
                .show();
    }

    /**
     * Deletes the songs' files and rows, removes the row shown for them, reloads the song tabs and
     * tells the service, whose queue drops them.
     */
    private void deleteTracks(ArrayList<Track> tracks, Runnable onDeleted) {
        // Only the songs for which deleteSong returns true are gathered. onDeleted and the Deleted
        // toast need all of them, so one failure out of three shows the error and keeps the rows.
        ArrayList<Track> deleted = new ArrayList<>();
        for (Track track : tracks) {
            if (MediaUtils.deleteSong(getApplicationContext(), track)) {
                deleted.add(track);
            }
        }
        if (deleted.size() == tracks.size()) {
            onDeleted.run();
            Toast.makeText(this, "Deleted", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Unable to delete track", Toast.LENGTH_SHORT).show();
        }
        // The song tabs are reloaded in both cases, since some files may be gone even when others
        // failed.
        reloadSongTabs();
        Bundle bundle = new Bundle();
        // One song is sent as DELETE_TRACK whether or not its delete succeeded; for several songs,
        // only the deleted ones go into DELETE_TRACK_MULTIPLE.
        if (tracks.size() == 1) {
            bundle.putBoolean("com.zendetor.musicplayer.IS_ONE_TRACK", true);
            bundle.putParcelable("com.zendetor.musicplayer.DELETE_TRACK", tracks.get(0));
        } else {
            bundle.putBoolean("com.zendetor.musicplayer.IS_ONE_TRACK", false);
            bundle.putParcelableArrayList("com.zendetor.musicplayer.DELETE_TRACK_MULTIPLE", deleted);
        }
        if (!mediaHelper.isDisconnected()) {
            mediaHelper.getTransportControls().sendCustomAction("com.zendetor.musicplayer.ACTION_RESET_IDS", bundle);
        }
    }

    // ---- playlists ----

    @Override
    public void onPlaylistMenuAction(ArrayList<Track> tracks, final String playlistName, MenuItem item, final long playlistId, int position) {
        // The playlist id is the single argument of the _ID=? selection that both rename and
        // delete use.
        final String[] where = {String.valueOf(playlistId)};
        switch (item.getItemId()) {
            case R.id.overflow_playlist_main_rename: {
                // Inflated with a null parent because the view is handed to the dialog.
                View view = getLayoutInflater().inflate(R.layout.playlist_dialog, null);
                final EditText nameText = view.findViewById(R.id.editText);
                nameText.setText(playlistName);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.main_rename)
                        .setView(view)
                        .setPositiveButton("OK", (dialog, which) -> {
                            ContentValues values = new ContentValues();
                            // The name is saved exactly as typed, including an empty one.
                            values.put(MediaStore.Audio.Playlists.NAME, nameText.getText().toString());
                            // Updates the one playlist row whose _ID matches, then reloads
                            // PLAYLISTS so the tab shows the new name.
                            getContentResolver().update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values,
                                    MediaStore.Audio.Playlists._ID + "=?", where);
                            ((PlaylistFragment) tabs[TAB_PLAYLISTS]).reloadPlaylists();
                        })
                        .setNegativeButton("CANCEL", null)
                        .show();
                break;
            }
            case R.id.overflow_playlist_main_delete:
                new AlertDialog.Builder(this)
                        .setTitle("Delete playlist?")
                        .setMessage("' " + playlistName + " ' will be deleted.")
                        .setPositiveButton("OK", (dialog, which) -> {
                            // Deletes the playlist row whose _ID matches, then reloads PLAYLISTS;
                            // other item ids fall through and do nothing.
                            getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                                    MediaStore.Audio.Playlists._ID + "=?", where);
                            ((PlaylistFragment) tabs[TAB_PLAYLISTS]).reloadPlaylists();
                        })
                        .setNegativeButton("CANCEL", null)
                        .show();
                break;
        }
    }
}
