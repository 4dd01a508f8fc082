package com.zendetor.musicplayer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zendetor.musicplayer.playerhelper.MediaBrowserHelper;
import com.zendetor.musicplayer.playerhelper.PlaybackService;

/**
 * The launcher screen: its content area above the footer mini-player, which shows the service's
 * current track and state and sends play/pause, next and previous.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView footerImage;
    private TextView footerTitle;
    private TextView footerArtist;
    private ImageButton playPauseButton;
    private boolean isPlaying;
    private MediaBrowserHelper mediaHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        footerImage = findViewById(R.id.im_footer);
        footerTitle = findViewById(R.id.tx_footer_title);
        footerArtist = findViewById(R.id.tx_footer_artist);
        playPauseButton = findViewById(R.id.btnPlayPause);
        playPauseButton.setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.btnPrevious).setOnClickListener(this);

        mediaHelper = new MediaBrowserConnection(this, null);
        mediaHelper.registerCallback(new PlaybackCallback());

        // Reading the music on the device needs the storage permission (targetSdkVersion 28).
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 12);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mediaHelper.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mediaHelper.onStop();
    }

    private class PlaybackCallback extends MediaControllerCompat.Callback {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // Only STATE_PLAYING counts as playing; it decides whether the button pauses or plays.
            isPlaying = state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;
            playPauseButton.setImageResource(isPlaying ? R.drawable.ic_pause_white_36dp
                    : R.drawable.ic_play_arrow_white_36dp);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // Null metadata leaves the footer showing the previous track.
            if (metadata == null) {
                return;
            }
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
            default:
                break;
        }
    }

    private class MediaBrowserConnection extends MediaBrowserHelper {
        private MediaBrowserConnection(Context context, Bundle extras) {
            super(context, PlaybackService.class, extras);
        }
    }
}
