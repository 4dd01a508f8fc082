/*
 * Runs the now-playing screen for tracks played by PlaybackService. The activity connects through
 * a MediaBrowserHelper subclass; once connected it keeps the session's MediaControllerCompat,
 * hands it to the seek bar and sets the shuffle and repeat buttons from the session. A
 * MediaControllerCompat.Callback then drives the screen: playback-state changes set a cached
 * isPlaying flag and the play icon, and each metadata change refreshes the texts, duration,
 * favorite icon and window background. Clicks become transport controls, custom actions or a
 * session command, and menu items open dialogs or other activities. Results from the track and
 * album editors are held in fields until the next metadata change sends them to the service.
 */
package com.zendetor.musicplayer.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.zendetor.musicplayer.CustomClass.PlayMediaSeekBar;
import com.zendetor.musicplayer.CustomClass.Track;
import com.zendetor.musicplayer.MediaQueries;
import com.zendetor.musicplayer.MediaUtils;
import com.zendetor.musicplayer.R;
import com.zendetor.musicplayer.playerhelper.MediaBrowserHelper;
import com.zendetor.musicplayer.playerhelper.PlaybackService;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import jp.wasabeef.picasso.transformations.BlurTransformation;

/**
 * Activity lifecycle order matters here: onCreate builds the views and the connection, onStart
 * connects, and onStop detaches the seek bar and disconnects.
 */
public class PlayScreenActivity extends AppCompatActivity
        implements View.OnClickListener {

    private static final String LOG_TAG = "PlayScreenActivity";
    /**
     * Cached copy of the last playback state, written only by ControllerCallback and read by
     * onClick and updateMetadata to choose between play and pause.
     */
    private boolean isPlaying;
    /**
     * Set when the track editor returns data; the next onMetadataChanged clears it and sends the
     * replaced track to the service.
     */
    private boolean songMetadataReplaced;
    /**
     * These three hold the TITLE, ALBUM and ARTIST extras from the track editor result with
     * request code 94.
     */
    private String pendingTitle;
    private String pendingAlbum;
    private String pendingArtist;
    /**
     * Album name returned by the album editor; non-null means it still has to be sent to the
     * service, and it is reset to null once sent.
     */
    private String editedAlbumName;
    /**
     * Null until PlayerConnection.onConnected runs, so each menu action and the favorite click
     * check it before use.
     */
    private MediaControllerCompat mediaController;
    private ImageView albumThumbnail;
    private ImageButton shuffleButton;
    private ImageButton nextButton;
    private ImageButton previousButton;
    private ImageButton playButton;
    private ImageButton repeatButton;
    private ImageButton favoriteButton;
    private TextView startText;
    private TextView endText;
    private TextView titleText;
    private TextView artistText;
    private PlayMediaSeekBar seekBar;
    /**
     * Connection to PlaybackService; its transport controls carry every playback request made from
     * this screen.
     */
    private MediaBrowserHelper connection;

    /**
     * Must run after setContentView, since each lookup searches the inflated layout. Only the six
     * buttons get this activity as click listener; the texts and seek bar are just kept for later
     * updates.
     */
    private void bindViews() {
        albumThumbnail = findViewById(R.id.album_thumbnail);
        shuffleButton = findViewById(R.id.bt_playing_shuffle);
        shuffleButton.setOnClickListener(this);
        nextButton = findViewById(R.id.bt_playing_next);
        nextButton.setOnClickListener(this);
        previousButton = findViewById(R.id.bt_playing_previous);
        previousButton.setOnClickListener(this);
        playButton = findViewById(R.id.bt_playing_play);
        playButton.setOnClickListener(this);
        repeatButton = findViewById(R.id.bt_playing_repeat);
        repeatButton.setOnClickListener(this);
        favoriteButton = findViewById(R.id.im_favorite);
        favoriteButton.setOnClickListener(this);
        startText = findViewById(R.id.text_play_Start);
        endText = findViewById(R.id.text_play_End);
        titleText = findViewById(R.id.track_title);
        artistText = findViewById(R.id.track_artist_name);
        seekBar = findViewById(R.id.playAct_seekBar);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before bindViews and the toolbar lookup, or those lookups
        // return null.
        setContentView(R.layout.playlist_screen2);
        bindViews();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // No root hints are passed. The callback is registered here, before onStart connects, so
        // the first state and metadata updates after connecting reach the screen.
        connection = new PlayerConnection(this, null);
        connection.registerCallback(new ControllerCallback());

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connects to the playback service each time the screen becomes visible; onStop undoes it.
        connection.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // The seek bar lets go of the controller before the connection is closed, so it does not
        // keep using a controller that belongs to a closed session.
        seekBar.clearMediaController();
        connection.onStop();
    }

    /**
     * Copies one metadata snapshot into the screen: album as toolbar title, title and artist
     * texts, duration as seek bar maximum and end text, then the favorite icon, thumbnail, blurred
     * background and play icon.
     */
    public void updateMetadata(MediaMetadataCompat metadata) {
        String metadataTitle = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
        getSupportActionBar().setTitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
        titleText.setText(metadataTitle);
        artistText.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        // The seek bar range uses the same units as the duration key, so its progress and the end
        // text match; the long is narrowed to int.
        seekBar.setMax((int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        endText.setText(MediaUtils.formatDuration(metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)));
        // A value of -1 means no favorites playlist was found, and then the favorite icon keeps
        // whatever image it had.
        long playlistId = MediaUtils.getFavoritesPlaylistId(PlayScreenActivity.this);
        if (playlistId != -1) {
            // Membership is looked up with the track title string, not the media id.
            if (MediaUtils.isInPlaylist(PlayScreenActivity.this, playlistId, metadataTitle)) {
                favoriteButton.setImageResource(R.drawable.ic_favorite_white_24dp);
            }
            else {
                favoriteButton.setImageResource(R.drawable.ic_favorite_border_white_24dp);

            }
        }
        Uri imageUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), Long
                .valueOf(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)));
        // The thumbnail uses the bitmap embedded in the metadata, while the background below loads
        // art through the content URI.
        albumThumbnail.setImageBitmap(metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));
        // Blurred album art becomes the window background
        Picasso.with(this).load(imageUri).transform(new BlurTransformation(this, 25, 10)).placeholder(R.drawable.ic_default).error(R.drawable.ic_default).into(new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                // setBackground exists only from API 16; older devices use the deprecated
                // setBackgroundDrawable for the same effect.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getWindow().getDecorView().setBackground(new BitmapDrawable(getResources(), bitmap));
                } else {
                    getWindow().getDecorView().setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
                }
                // Multiplying by grey 123 scales each color channel by 123/255, about 0.48, so a
                // white pixel of 255 becomes 123 and the background darkens behind the white
                // controls.
                getWindow().getDecorView().getBackground().setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);

            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                // When the art cannot be loaded, a fixed drawable is used as the background
                // instead.
                getWindow().getDecorView().setBackgroundResource(R.drawable.play_screen_background);


            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        });
        // Re-applies the play or pause icon from the cached flag, so a metadata change cannot
        // leave a stale icon.
        if (isPlaying)
            playButton.setImageResource(R.drawable.ic_pause_white_48dp);
        else
            playButton.setImageResource(R.drawable.ic_play_arrow_white_48dp);

    }

    /**
     * Clicks while disconnected are ignored, since every branch needs the connection's transport
     * controls or its controller.
     */
    @SuppressWarnings("Convert2Lambda")
    @Override
    public void onClick(View view) {
        if (connection.isDisconnected()) {
            return;
        }
        switch (view.getId()) {
            case R.id.bt_playing_play: {
                // Toggles from the cached isPlaying flag; the icon itself changes only when the
                // service reports the new state through onPlaybackStateChanged.
                if (isPlaying) {
                    connection.getTransportControls().pause();
                } else {
                    connection.getTransportControls().play();
                }
                break;
            }
            case R.id.bt_playing_next:
                connection.getTransportControls().skipToNext();
                break;
            case R.id.bt_playing_previous:
                connection.getTransportControls().skipToPrevious();
                break;

            case R.id.bt_playing_shuffle: {
                // The mode is read from the controller held by the seek bar. Only NONE and ALL are
                // toggled; any other shuffle mode leaves the mode and the button unchanged.
                int audioShuffleMode = seekBar.getMediaController().getShuffleMode();
                if (audioShuffleMode == PlaybackStateCompat.SHUFFLE_MODE_NONE) {
                    connection.getTransportControls().setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL);
                    ((ImageButton) view).setColorFilter(Color.CYAN);
                    Toast.makeText(getApplicationContext(), "Shuffle on", Toast.LENGTH_SHORT).show();
                }
                else if (audioShuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
                    connection.getTransportControls().setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE);
                    ((ImageButton) view).setColorFilter(Color.WHITE);
                    Toast.makeText(getApplicationContext(), "Shuffle off", Toast.LENGTH_SHORT).show();

                }
                break;
            }
            case R.id.bt_playing_repeat: {
                // Repeat cycles NONE to ALL to ONE and back to NONE; any value that is neither
                // NONE nor ALL, such as ONE, resets to NONE.
                int repeatMode = seekBar.getMediaController().getRepeatMode();
                if (repeatMode == PlaybackStateCompat.REPEAT_MODE_NONE) {
                    connection.getTransportControls().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL);
                    repeatButton.setImageResource(R.drawable.ic_repeat_white);
                    repeatButton.setColorFilter(Color.CYAN);
                    Toast.makeText(getApplicationContext(), "Repeat all", Toast.LENGTH_SHORT).show();

                }
                else if (repeatMode == PlaybackStateCompat.REPEAT_MODE_ALL) {
                    connection.getTransportControls().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ONE);
                    repeatButton.setImageResource(R.drawable.ic_repeat_one_white);
                    repeatButton.setColorFilter(Color.CYAN);
                    Toast.makeText(getApplicationContext(), "Repeat one", Toast.LENGTH_SHORT).show();

                }
                else {
                    connection.getTransportControls().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_NONE);
                    repeatButton.setImageResource(R.drawable.ic_repeat_white);
                    repeatButton.setColorFilter(Color.WHITE);
                    Toast.makeText(getApplicationContext(), "Repeat off.", Toast.LENGTH_SHORT).show();

                }
                break;
            }
            // The favorite click asks the service for the current track by session command; the
            // receiver adds or removes it when the answer arrives.
            case R.id.im_favorite:
                if (mediaController != null) {
                    // The Handler is made on the main thread here, so onReceiveResult runs there
                    // and may change the button.
                    mediaController.sendCommand("com.zendetor.musicplayer.GET_CURRENT_TRACK", null, new FavoriteResultReceiver(this, favoriteButton, new Handler()));
                }
                break;
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // On KitKat and later, read and write access to the returned tree URI is made persistable
        // so it survives restarts; an earlier device does nothing here.
        if (requestCode == 921) {
            if (resultCode != Activity.RESULT_OK)
                return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Uri treeUri = resultData.getData();
                grantUriPermission(getPackageName(), treeUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        else if (requestCode == 94) {
            // For code 94 only a missing Intent is skipped; the result code is not consulted.
            if (resultData == null) {
                return;
            }
            // Raising the flag before the fields are read means the next onMetadataChanged sends
            // the replaced track to the service.
            songMetadataReplaced = true;
            pendingTitle = resultData.getStringExtra("TITLE");
            pendingAlbum = resultData.getStringExtra("ALBUM");
            pendingArtist = resultData.getStringExtra("ARTIST");
        }
        else if (requestCode == 93) {
            // The album editor's new name goes to the service on the next metadata change, once
            // connected again, as the track edit above does.
            if (resultData == null) {
                return;
            }
            // Stored as is; a missing extra leaves null, which onMetadataChanged treats as nothing
            // to send.
            editedAlbumName = resultData.getStringExtra("_album_name");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the play-screen overflow menu; the base call decides whether the menu is shown.
        getMenuInflater().inflate(R.menu.play_screen, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @SuppressWarnings("Convert2Lambda")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.overflow_track_set_ringtone:
                if (mediaController != null && mediaController.getMetadata() != null) {
                    // The media URI string from the metadata is used as a file path to look up the
                    // track in the media store; no match ends the action.
                    Track song = MediaQueries.findSongByPath(PlayScreenActivity.this, mediaController.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
                    if (song == null) {
                        break;
                    }
                    // The ringtone is set only when the write-settings check passes.
                    boolean canWriteSettings = MediaUtils.checkWriteSettingsPermission(PlayScreenActivity.this);
                    if (canWriteSettings) {
                        MediaUtils.setRingtone(PlayScreenActivity.this, song);
                    }
                }
                break;
            case R.id.play_screen_option_track_info:
                // Builds the song info dialog, preferring tags read from the file and falling back
                // to the stored Track fields.
                if (mediaController != null && mediaController.getMetadata() != null) {
                    Track track = MediaQueries.findSongByPath(getApplicationContext(), mediaController.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
                    if (track == null) {
                        // With no matching track the method returns false straight away, skipping
                        // the base call at the end.
                        return false;
                    }
                    final Dialog dialog = new Dialog(PlayScreenActivity.this);
                    dialog.setContentView(R.layout.song_info_dialog);
                    dialog.setTitle("Song info");
                    TableLayout table = dialog.findViewById(R.id.info_dialog_table);
                    // Column 1 holds the values, and making it shrinkable lets long values wrap
                    // instead of pushing the table wider than the dialog.
                    table.setColumnShrinkable(1, true);
                    TextView trackname = dialog.findViewById(R.id.info_dialog_trackname);
                    TextView artist = dialog.findViewById(R.id.info_dialog_artist_name);
                    TextView album = dialog.findViewById(R.id.info_dialog_albumname);
                    TextView genre = dialog.findViewById(R.id.info_dialog_genrename);
                    TextView duration = dialog.findViewById(R.id.info_dialog_duration);
                    TextView size = dialog.findViewById(R.id.info_dialog_size);
                    TextView year = dialog.findViewById(R.id.info_dialog_year);
                    Button button = dialog.findViewById(R.id.song_info_button_ok);
                    button.setOnClickListener(view -> dismissDialog(dialog, view));
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    try {
                        // setDataSource throws IllegalArgumentException for a path it cannot open,
                        // which sends control to the fallback below.
                        mediaMetadataRetriever.setDataSource(track.getPath());
                        trackname.setText(track.getTitle());
                        artist.setText(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
                        album.setText(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
                        genre.setText(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                        duration.setText(MediaUtils.formatDuration(track.getDuration()));
                        // File.length returns 0 for a path that does not exist, so the size shown
                        // then is the formatted zero.
                        size.setText(MediaUtils.formatFileSize(new File(track.getPath()).length()));
                        year.setText(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));

                    } catch (IllegalArgumentException ex) {
                        // Fallback fills title, artist, album and duration from the Track and
                        // blanks genre, size and year.
                        try {
                            trackname.setText(track.getTitle());
                            artist.setText(track.getArtist());
                            album.setText(track.getAlbum());
                            genre.setText("");
                            duration.setText(MediaUtils.formatDuration(track.getDuration()));
                            size.setText("");
                            year.setText("");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } finally {
                        try {
                            // Releasing in finally frees the retriever on both paths; release is
                            // declared to throw IOException, which is only printed here.
                            mediaMetadataRetriever.release();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    dialog.show();
                    break;
                }
                // Reached only when there is no controller or metadata; false reports the item as
                // unhandled.
                return false;
            case R.id.play_screen_option_go_to_album:
                if (mediaController != null && mediaController.getMetadata() != null) {
                    // The album screen gets the album name and the media id parsed as a long, plus
                    // a marker that it was opened from this screen.
                    Intent albumIntent = new Intent(PlayScreenActivity.this, AlbumActivity.class);
                    albumIntent.putExtra("ALBUM_NAME", mediaController.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
                    albumIntent.putExtra("ALBUM_ID", Long
                            .valueOf(mediaController.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)));
                    albumIntent.putExtra("IS_FROM_PLAY_SCREEN", true);
                    startActivity(albumIntent);
                }
                break;
            case R.id.play_screen_option_go_to_artist:
                if (mediaController != null && mediaController.getMetadata() != null) {
                    // Artist name and id come from the media-store track, not from the session
                    // metadata.
                    Track track = MediaQueries.findSongByPath(getApplicationContext(), mediaController.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
                    if (track != null) {
                        Intent artistIntent = new Intent(PlayScreenActivity.this, ArtistActivity.class);
                        artistIntent.putExtra("ARTIST_NAME", track.getArtist());
                        artistIntent.putExtra("ARTIST_ID", track.getArtistId());
                        artistIntent.putExtra("IS_FROM_PLAY_SCREEN", true);
                        startActivity(artistIntent);
                    }
                }
                break;
            case R.id.play_screen_option_share:
                if (mediaController != null && mediaController.getMetadata() != null) {
                    // Shares the file found at the media URI string of the current metadata.
                    MediaUtils.shareSoundFile(this, mediaController.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
                }
                break;
            case R.id.play_screen_option_edit_album_info:
                if (mediaController != null && mediaController.getMetadata() != null) {
                    Intent albumEditIntent = new Intent(PlayScreenActivity.this, AlbumEditActivity.class);
                    albumEditIntent.putExtra("album_name", mediaController.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
                    // album_id is passed as a Long, like ALBUM_ID above, because the editor reads a long.
                    albumEditIntent.putExtra("album_id", Long
                            .valueOf(mediaController.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)));
                    // Request code 93 ties the editor's reply to the matching branch of
                    // onActivityResult.
                    startActivityForResult(albumEditIntent, 93);
                }
                break;
            case R.id.play_screen_option_edit_track_info:
                if (mediaController != null && mediaController.getMetadata() != null) {
                    Track track = MediaQueries.findSongByPath(PlayScreenActivity.this, mediaController.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));

                    if (track == null) {
                        break;
                    }
                    Intent trackEditIntent = new Intent(PlayScreenActivity.this, TrackEditActivity.class);
                    trackEditIntent.putExtra("SONG", track);
                    // Request code 94 ties the track editor's reply to the branch that sets
                    // songMetadataReplaced.
                    startActivityForResult(trackEditIntent, 94);
                }

                break;
            case R.id.play_screen_option_equalizer:
                // Opens with no extras and does not need a connected controller.
                Intent equalizerIntent = new Intent(PlayScreenActivity.this, EqualizerActivity.class);
                startActivity(equalizerIntent);

                break;
            case R.id.play_screen_option_queue:
                // Also opened without checking the connection.
                Intent queueIntent = new Intent(PlayScreenActivity.this, QueueActivity.class);
                startActivity(queueIntent);
                break;
            default:
                break;
        }
        // Every case that breaks ends here, so the base class still sees the item after this
        // method has acted on it.
        return super.onOptionsItemSelected(item);

    }

    /**
     * Closes the song info dialog; its shape matches the OK button's click lambda.
     */
    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Weak references let a pending reply from the service arrive after the activity has gone
     * without keeping the activity or button alive.
     */
    private static class FavoriteResultReceiver extends ResultReceiver {

        private WeakReference<PlayScreenActivity> activityRef;
        private WeakReference<ImageButton> buttonRef;

        FavoriteResultReceiver(PlayScreenActivity activity, ImageButton button, Handler handler) {
            super(handler);
            activityRef = new WeakReference<>(activity);
            buttonRef = new WeakReference<>(button);

        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            if (resultData != null) {
                PlayScreenActivity activity = activityRef.get();
                // Only result code 12 with a non-null bundle is acted on; any other reply is
                // ignored.
                if (resultCode == 12) {
                    // A cleared activity or missing metadata ends the reply, since membership is
                    // checked by the current title.
                    if (activity == null || activity.mediaController.getMetadata() == null) {
                        return;
                    }
                    ImageButton button = buttonRef.get();
                    Track track = resultData.getParcelable("com.zendetor.musicplayer.GET_CURRENT_TRACK");
                    if (track != null) {
                        long playlistId = MediaUtils.getFavoritesPlaylistId(activity);
                        if (playlistId == -1) {
                            return;
                        }
                        // Toggles membership: a track already in the playlist is removed,
                        // otherwise it is added, matched by the title from the session metadata.
                        boolean isAdded = MediaUtils.isInPlaylist(activity, playlistId, activity.mediaController.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
                        if (isAdded) {
                            MediaUtils.removeFromPlaylist(activity, playlistId, track);
                        }
                        else {
                            MediaUtils.addTrackToPlaylist(playlistId, track, activity);
                        }
                        if (button != null) {
                            // The icon shows the new state: a track that was in the playlist gets
                            // the outlined heart, one that was just added gets the filled heart.
                            button.setImageResource(isAdded ? R.drawable.ic_favorite_border_white_24dp : R.drawable.ic_favorite_white_24dp);
                        }
                    }
                }
            }
        }
    }

    /**
     * Ties the browser connection to this activity's views; as an inner class it reaches the
     * activity fields directly.
     */
    private class PlayerConnection extends MediaBrowserHelper {

        private PlayerConnection(Context context, Bundle rootHints) {
            super(context, PlaybackService.class, rootHints);
        }

        @Override
        protected void onConnected(MediaControllerCompat mediaController) {
            // Stored first, since the menu actions and the favorite click read this field.
            PlayScreenActivity.this.mediaController = mediaController;
            seekBar.setMediaController(mediaController, startText);

            if (mediaController.getQueue() == null || mediaController.getQueue().isEmpty()) {
                // No queue yet: start playback service with all tracks
                Bundle bundle = new Bundle();
                // Asks the service to play all tracks from position 0; the track list is null
                // here.
                bundle.putInt("com.zendetor.musicplayer.POSITION", 0);
                bundle.putString("com.zendetor.musicplayer.CURRENT_QUEUE_NAME", "com.zendetor.musicplayer.QUEUE_TRACK");
                bundle.putParcelableArrayList("com.zendetor.musicplayer.TRACK_QUEUE_NAME", null);
                connection.getTransportControls().sendCustomAction("com.zendetor.musicplayer.ACTION_ALL_TRACKS", bundle);
                // A fresh queue starts with the shuffle button shown as off.
                shuffleButton.setColorFilter(Color.WHITE);

            }
            else {
                // Uses the same controller that was just given to the seek bar; a shuffle mode
                // other than ALL or NONE leaves the button color unchanged.
                int audioShuffleMode = seekBar.getMediaController().getShuffleMode();
                if (audioShuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
                    shuffleButton.setColorFilter(Color.CYAN);
                }
                else if (audioShuffleMode == PlaybackStateCompat.SHUFFLE_MODE_NONE) {
                    shuffleButton.setColorFilter(Color.WHITE);
                }
            }
            // Repeat state is synced on every connect, matching the icon and tint rules used by
            // the repeat click.
            int audioRepeatMode = seekBar.getMediaController().getRepeatMode();
            if (audioRepeatMode == PlaybackStateCompat.REPEAT_MODE_ALL) {
                repeatButton.setImageResource(R.drawable.ic_repeat_white);
                repeatButton.setColorFilter(Color.CYAN);
            }
            else if (audioRepeatMode == PlaybackStateCompat.REPEAT_MODE_ONE) {
                repeatButton.setImageResource(R.drawable.ic_repeat_one_white);
                repeatButton.setColorFilter(Color.CYAN);
            }
            else {
                repeatButton.setImageResource(R.drawable.ic_repeat_white);
                repeatButton.setColorFilter(Color.WHITE);

            }
        }

        @Override
        protected void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
            super.onChildrenLoaded(parentId, children);
        }

    }

    /**
     * Receives session updates for the screen; each method runs whenever the session reports a
     * change.
     */
    private class ControllerCallback extends MediaControllerCompat.Callback {

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // A null state counts as not playing, and so does any state other than STATE_PLAYING. The
            // play button and onClick both read this cached flag, so they stay in step with the
            // last callback.
            isPlaying = state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;
            // The 36dp icons are used here, while updateMetadata sets the 48dp ones.
            if (isPlaying) {
                playButton.setImageResource(R.drawable.ic_pause_white_36dp);
            }
            else {
                playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            }

        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            Log.d(LOG_TAG, "onMetadataChanged: ");
            // A null metadata leaves the screen unchanged.
            if (metadata == null) {
                return;
            }
            Log.d(LOG_TAG, "onMetadataChanged: not null");
            // The flag is cleared before sending, so the edited track is sent once on the first
            // metadata change after the edit; the track is looked up again by media URI and may be
            // null.
            if (songMetadataReplaced) {
                songMetadataReplaced = false;
                Track track = MediaQueries.findSongByPath(PlayScreenActivity.this.getApplication(), metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
                Bundle bundle = new Bundle();
                bundle.putParcelable("com.zendetor.musicplayer.SONG_METADATA_ITEM_REPLACED", track);
                connection.getTransportControls().sendCustomAction("com.zendetor.musicplayer.ACTION_QUEUE_ITEM_REPLACED", bundle);
            }
            // The name is copied into the bundle before the field is cleared, so the album change
            // is sent only once.
            if (editedAlbumName != null) {
                Bundle bundle = new Bundle();
                bundle.putString("com.zendetor.musicplayer.EDITED_ALBUM", editedAlbumName);
                editedAlbumName = null;
                connection.getTransportControls().sendCustomAction("com.zendetor.musicplayer.ACTION_ALBUM_REPLACED", bundle);
            }
            // The screen is refreshed after any pending edits have been sent.
            PlayScreenActivity.this.updateMetadata(metadata);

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


}
