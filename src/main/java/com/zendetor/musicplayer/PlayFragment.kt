/*
 * Drives the now-playing screen. It observes metadata, playback state and favorite status from an
 * activity-scoped PlayViewModel and writes them into the PlayBinding views. It routes button
 * clicks, seek-bar drags and toolbar menu choices to LauncherActivity, the MediaControllerCompat
 * or navigation. Progress is not read on a timer: each playback-state update estimates the current
 * position and starts a linear ValueAnimator that runs the bar to the track end. The isSeeking
 * flag, set while the user drags, makes that animator cancel itself, and favorite toggling goes
 * through a session command answered in FavoriteResultReceiver.
 */
package com.zendetor.musicplayer

import android.animation.ValueAnimator
import android.app.Dialog
import android.content.ContentUris
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageButton
import android.widget.SeekBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.zendetor.musicplayer.model.Track
import databinding.PlayBinding
import databinding.SongInfoBinding
import transformations.BlurTransformation
import utils.MusicUtils
import utils.TrackLoader
import viewmodel.PlayViewModel
import java.io.File
import java.lang.ref.WeakReference

/**
 * Implements the animator, seek-bar and click listener interfaces itself, so this one instance is
 * registered on the views in onViewCreated and on each progress animator.
 */
class PlayFragment : Fragment(), ValueAnimator.AnimatorUpdateListener, SeekBar.OnSeekBarChangeListener,
    View.OnClickListener {
    private var param1: String? = null
    private var param2: String? = null
    /**
     * _binding is non-null only between onCreateView and onDestroyView; reading binding outside
     * that window throws, so late callbacks must not touch it.
     */
    private var _binding: PlayBinding? = null
    private val binding get() = _binding!!
    /**
     * The running progress animation, if any. It is replaced on every playback-state update and
     * cancelled when the view is destroyed.
     */
    private var progressAnimator: ValueAnimator? = null
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; onAnimationUpdate checks it.
     */
    private var isSeeking = false
    /**
     * Scoped to the host activity through activityViewModels, so other fragments of the same
     * activity share this instance and its LiveData.
     */
    val viewModel: PlayViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = PlayBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The animator is cancelled before the binding is cleared; otherwise a pending frame would
        // reach onAnimationUpdate and dereference a null binding.
        progressAnimator?.cancel()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Casts unconditionally, so this fragment works only inside LauncherActivity; any other
        // host throws ClassCastException.
        val activity = activity as LauncherActivity
        activity.setupToolbar(binding.n)
        binding.n.inflateMenu(R.menu.play_screen)

        // The fragment is the listener for j and for the six clickable views. onClick dispatches
        // on view id, so these views' ids must match its R.id cases.
        binding.j.setOnSeekBarChangeListener(this)
        binding.g.setOnClickListener(this)
        binding.c.setOnClickListener(this)
        binding.e.setOnClickListener(this)
        binding.d.setOnClickListener(this)
        binding.f.setOnClickListener(this)
        binding.h.setOnClickListener(this)
        // Observers use viewLifecycleOwner, so they stop with the view and never run against a
        // cleared binding.
        viewModel.metadata.observe(viewLifecycleOwner) { metadata ->

            updateMetadata(metadata)
            // The Long duration in milliseconds is narrowed with toInt. It fits unless it exceeds
            // Int.MAX_VALUE ms, about 24.8 days.
            binding.j.max = metadata.getLong(
                MediaMetadataCompat.METADATA_KEY_DURATION
            ).toInt()
        }
        // Swaps the play/pause icon on d, then re-syncs the bar and its animation through
        // updatePlaybackState.
        viewModel.playbackState.observe(viewLifecycleOwner) {
                state ->
            if (state.state == PlaybackStateCompat.STATE_PLAYING) {
                binding.d.setImageResource(R.drawable.ic_baseline_pause_36)
            } else {
                binding.d.setImageResource(R.drawable.ic_baseline_play_arrow_36)
            }
            updatePlaybackState(state)
        }
        // A null value leaves the icon unchanged; true shows the filled heart, false the outline.
        viewModel.favorite.observe(viewLifecycleOwner){
            favorite->Log.d("TAGPLAY", "onViewCreated: $favorite")
            if (favorite != null) {
                binding.h.setImageResource(if (favorite) R.drawable.ic_baseline_favorite else R.drawable.ic_baseline_favorite_border)
            }
        }


        // The Boolean from handleMenuItem tells the toolbar whether the item was consumed.
        binding.n.setOnMenuItemClickListener {

                item ->
            handleMenuItem(item)

        }
    }

    /**
     * Most branches read the current track from the activity's MediaControllerCompat. Navigation
     * happens only while the current destination is playFragment, so an action is never fired from
     * a destination that is already elsewhere. Returns true for handled ids and false for unknown
     * ones; the track-info branch also returns false when no controller, metadata or track is
     * found.
     */
    private fun handleMenuItem(menuItem: MenuItem): Boolean {
        var menuActionTaken = true
        when (menuItem.itemId) {
            R.id.play_screen_option_edit_track_info -> {
                val mediaController = MediaControllerCompat.getMediaController(requireActivity())
                // Without a controller or a loaded track there is nothing to edit.
                val metadata = mediaController?.metadata ?: return true
                // Resolves a Track from the media URI in the metadata; it becomes the argument of
                // the edit-track route.
                val track = TrackLoader.getTrackFromUri(requireActivity(), metadata.getString(
                    MediaMetadataCompat.METADATA_KEY_MEDIA_URI
                ))
                val playRoute =
                    PlayFragmentDirections.playToEditTrack(track)
                val current =
                    findNavController()
                        .currentDestination
                if (current != null) {
                    if(current.id == R.id.playFragment) {

                        findNavController().navigate(playRoute)

                    }
                }
            }
            // The equalizer is opened by the host activity.
            R.id.play_screen_option_equalizer -> {
                (activity as LauncherActivity).openEqualizer()

            }
            R.id.play_screen_option_go_to_album ->{
                val mediaController = MediaControllerCompat.getMediaController(requireActivity())
                if (mediaController != null) {
                    if (mediaController.metadata != null) {

                        val albumName = mediaController.metadata.getString(
                            MediaMetadataCompat.METADATA_KEY_ALBUM
                        )
                        // MEDIA_ID is parsed as the Long album id. A missing value fails at !!,
                        // and non-numeric text fails in toLong with NumberFormatException.
                        val albumId = mediaController.metadata.getString(
                            MediaMetadataCompat.METADATA_KEY_MEDIA_ID
                        )
                        val playRoute =
                            PlayFragmentDirections.playToAlbumDetails(
                                albumName, albumId!!.toLong()
                            )
                        val current =
                            findNavController()
                                .currentDestination

                        if (current != null) {
                            if(current.id == R.id.playFragment) {

                                findNavController().navigate(playRoute)

                            }
                        }
                    }
                }}

            R.id.play_screen_option_go_to_artist ->{
                val mediaController = MediaControllerCompat.getMediaController(requireActivity())
                if (mediaController != null) {
                    if (mediaController.metadata != null) {
                // Artist name and id come from the Track resolved by URI, not from the session
                // metadata.
                val track = TrackLoader.getTrackFromUri(requireActivity(),mediaController.metadata.getString(
                    MediaMetadataCompat.METADATA_KEY_MEDIA_URI
                ))
                val playRoute =
                    PlayFragmentDirections.playToArtistDetails(
                        track.artistName, track.artistId)
                val current =
                    findNavController()
                        .currentDestination
                if (current != null) {
                    if(current.id == R.id.playFragment) {

                        findNavController().navigate(playRoute)

                    }
                }
            }}
            }
        // Opens the queue by raw action id, with the same current-destination check as the other
        // routes.
        R.id.play_screen_option_queue ->{



                val current =
                    findNavController()
                        .currentDestination

                if (current != null) {
                    if(current.id == R.id.playFragment) {

                        findNavController().navigate(R.id.action_playFragment_to_queueFragment)

                    }
                }
        }
            R.id.play_screen_option_share -> {
                val mediaController = MediaControllerCompat.getMediaController(requireActivity())
                if (mediaController != null) {
                    if (mediaController.metadata != null) {
                        // Shares by media URI string; the sharing itself happens in MusicUtils.
                        MusicUtils.shareTrack(
                            requireActivity(),
                            mediaController.metadata.getString(
                                MediaMetadataCompat.METADATA_KEY_MEDIA_URI
                            )
                        )
                    }
                }
            }
            // Shows a dialog built from SongInfoBinding. Fields come from the file's embedded tags
            // when MediaMetadataRetriever can open the path, otherwise from the Track's own
            // fields.
            R.id.play_screen_option_track_info -> {
                val mediaController = MediaControllerCompat.getMediaController(requireActivity())
                if (mediaController != null) {
                    if (mediaController.metadata != null) {
                        val track = TrackLoader.getTrackFromUri(requireActivity(),mediaController.metadata.getString(
                            MediaMetadataCompat.METADATA_KEY_MEDIA_URI
                        ))
                        if (track != null) {
                            val dialog = Dialog(requireActivity())
                            val bindInfo = SongInfoBinding.inflate(layoutInflater)
                            dialog.setContentView(bindInfo.root)
                            dialog.setTitle("Song info")
                            // Lets column 1 of g shrink, so long values wrap instead of widening
                            // the dialog.
                            bindInfo.g.setColumnShrinkable(1, true)
                            bindInfo.j.setOnClickListener { dialog.dismiss() }
                            var retriever = MediaMetadataRetriever()
                            // setDataSource throws IllegalArgumentException for a path it cannot
                            // open, which sends control to the fallback before any field is set.
                            try {
                                //Setup datasource
                                retriever.setDataSource(track.trackPath)
                                bindInfo.h.text = track.trackName
                                bindInfo.c.text = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                                bindInfo.b.text = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)
                                bindInfo.e.text = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)
                                bindInfo.d.text = MusicUtils.formatDuration(track.duration)
                                val file = File(track.trackPath)
                                // File size is read from disk in bytes; File.length returns 0 for
                                // a missing file.
                                bindInfo.f.text = MusicUtils.formatFileSize(file.length())
                                bindInfo.i.text =
                                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)


                            } catch (illegalArgumentException: IllegalArgumentException) {
                                // In the fallback no tags are available, so genre, size and year
                                // stay blank and the other fields come from Track.
                                try {

                                    bindInfo.h.text = track.trackName
                                    bindInfo.c.text = track.artistName
                                    bindInfo.b.text = track.albumName
                                    bindInfo.e.text = ""
                                    bindInfo.d.text = MusicUtils.formatDuration(track.duration)
                                    bindInfo.f.text = ""
                                    bindInfo.i.text = ""

                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            } finally {
                                // release runs on both paths, so the retriever's native resources
                                // are freed before the dialog appears.
                                retriever.release()
                            }


                            dialog.show()
                        }
                        else
                            return false
                    }
                    else
                        return false
                }
                else
                    return false
            }
            // The ringtone is set only when MusicUtils reports the write-settings permission.
            // Otherwise nothing happens, and the item still counts as handled.
            R.id.overflow_track_set_ringtone -> {
                val mediaController = MediaControllerCompat.getMediaController(requireActivity())
                if (mediaController != null) {
                    if (mediaController.metadata != null) {
                        val track = TrackLoader.getTrackFromUri(requireActivity(),mediaController.metadata.getString(
                            MediaMetadataCompat.METADATA_KEY_MEDIA_URI
                        ))
                        if (track != null) {
                            if (MusicUtils.checkWriteSettingsPermission(requireActivity()))
                                MusicUtils.setAsRingtone(
                                    requireActivity(),
                                    track
                                )

                        }
                    }
                }
            }
            else -> menuActionTaken = false
        }
        return menuActionTaken
    }

    /**
     * A PlaybackStateCompat position is valid only at lastPositionUpdateTime, so while playing it
     * is advanced by elapsed time times speed. Example: position 30000 ms, last update 2000 ms
     * ago, speed 1.0 gives 32000 ms.
     */
    private fun updatePlaybackState(state: PlaybackStateCompat) {
        var position: Long = state.position

        if (state.state == PlaybackStateCompat.STATE_PLAYING) {
            // Advance the stored position by the time elapsed since its last update
            val timeDelta: Long = SystemClock.elapsedRealtime() -
                    state.lastPositionUpdateTime
            position += (timeDelta * state.playbackSpeed).toInt()
        }

        // The previous animator is cancelled first, so two animations never drive the bar at once.
        progressAnimator?.cancel()
        progressAnimator = null
        binding.j.progress = position.toInt()
        binding.m.text = MusicUtils.formatDuration(position)

        // When not playing, no animator is started, so the bar stays at the computed position.
        if (state.state == PlaybackStateCompat.STATE_PLAYING) {

            // Animate the progress bar up to the end of the track
            val timeToEnd: Int = ((binding.j.max - position)
                    / state.playbackSpeed).toInt()
            if (timeToEnd < 0)
                binding.j.max / state.playbackSpeed
            else {
                // A linear integer animation from position to max keeps each frame in step with
                // real playback. Frames reach onAnimationUpdate through this fragment.
                progressAnimator = ValueAnimator.ofInt(
                    position.toInt(),
                    binding.j.max
                ).setDuration(timeToEnd.toLong())
                progressAnimator?.interpolator = LinearInterpolator()
                progressAnimator?.addUpdateListener(this)
                progressAnimator?.start()
            }

        }
    }


    /**
     * Fills the toolbar title (album), title, artist, seek max and duration text from metadata. It
     * shows the embedded artwork bitmap on b and loads a blurred album-art background for the
     * fragment's root view.
     */
    private fun updateMetadata(metadata: MediaMetadataCompat) {

        val title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
        binding.n.title = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM)
        binding.p.text = title
        binding.o.text = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
        binding.j.max =
            metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION).toInt()
        binding.l.text =
            MusicUtils.formatDuration(metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
        val sArtworkUri = Uri.parse("content://media/external/audio/albumart")
        val thisArtId = metadata.getString(
            MediaMetadataCompat.METADATA_KEY_MEDIA_ID
        )
        // The album-art content URI gets MEDIA_ID appended as its last path segment, e.g. id 42
        // adds /42. MEDIA_ID must be numeric; null fails at !!, other text at toLong.
        val albumArtUri = ContentUris.withAppendedId(sArtworkUri, thisArtId!!.toLong())
        binding.b.setImageBitmap(metadata.getBitmap(
            MediaMetadataCompat.METADATA_KEY_ALBUM_ART
        ))
        // The blurred default drawable loads as a thumbnail, so something shows while the album
        // art loads; both use the same BlurTransformation(25, 5).
        Glide.with(this)
            .load(
                albumArtUri
            ).thumbnail(
                Glide.with(this).load(R.drawable.ic_default)
                    .apply(RequestOptions.bitmapTransform(BlurTransformation(25, 5)))
            )
            .apply(RequestOptions.bitmapTransform(BlurTransformation(25, 5)))
            .into(object : CustomTarget<Drawable?>() {
                override fun onResourceReady(
                    resource: Drawable,
                    transition: Transition<in Drawable?>?
                ) {
                    // The nullable view getter is used because the load can finish after
                    // onDestroyView, in which case nothing is set.
                    view?.background = resource
                    // MULTIPLY with rgb(123, 123, 123) scales each color channel to about 48% (123
                    // / 255), darkening the background.
                    view?.background?.setColorFilter(
                        Color.rgb(123, 123, 123),
                        PorterDuff.Mode.MULTIPLY
                    )
                }

                // Left empty: the background set earlier stays on the view when Glide clears the
                // target.
                override fun onLoadCleared(placeholder: Drawable?) {
                }


            })
        // The track count goes to the view model only when the metadata carries a media URI.
        if (metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI) != null) {
            viewModel.setNumTracks(
                metadata.getLong(
                    MediaMetadataCompat.METADATA_KEY_NUM_TRACKS
                ).toInt()
            )
        }
    }


    /**
     * Runs once per animator frame. Once a drag has begun, the animator cancels itself so the bar
     * follows the finger, and no animation resumes until updatePlaybackState runs again.
     */
    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        val currentPosition: Int = (valueAnimator.animatedValue as Int)
        if (isSeeking) {
            valueAnimator.cancel()
            return
        } else {
            binding.j.progress = currentPosition
            binding.m.text = MusicUtils.formatDuration(currentPosition.toLong())
        }
    }

    /**
     * Transport actions and the shuffle and repeat toggles are delegated to LauncherActivity.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.bt_playing_play -> (activity as LauncherActivity).playPause()
            R.id.bt_playing_previous -> (activity as LauncherActivity).skipToPrevious()
            R.id.bt_playing_next -> (activity as LauncherActivity).skipToNext()
            R.id.bt_playing_shuffle ->{
                // toggleShuffle returns an Int: 0 tints the button white and 1 tints it cyan. Any
                // other value leaves the tint unchanged.
                val shuffle = (activity as LauncherActivity).toggleShuffle()
                if(shuffle == 0)
                    (view as ImageButton).setColorFilter(
                        Color.WHITE
                    )
                else if(shuffle == 1)
                    (view as ImageButton).setColorFilter(
                        Color.CYAN
                    )
                }
            R.id.im_favorite ->{
                // Asks the session for the current track by custom command. The reply is handled
                // in FavoriteResultReceiver on the looper of the thread running this click.
                val mediaController = MediaControllerCompat.getMediaController(requireActivity())
                if (mediaController != null) {
                    mediaController.sendCommand(
                        "com.zendetor.musicplayer.GET_CURRENT_TRACK",
                        Bundle(),
                        FavoriteResultReceiver(this, binding.h, Handler(Looper.myLooper()!!))
                    )

                }
            }
            R.id.bt_playing_repeat -> {
                val repeat = (activity as LauncherActivity).toggleRepeat()
                // REPEAT_MODE_ONE and REPEAT_MODE_ALL both tint f cyan, with different icons. Any
                // other mode shows the plain repeat icon in white.
                when (repeat) {
                    PlaybackStateCompat.REPEAT_MODE_ONE -> {
                        binding.f.setImageResource(R.drawable.ic_baseline_repeat_one_36)
                        binding.f.setColorFilter(
                            Color.CYAN
                        )
                    }
                    PlaybackStateCompat.REPEAT_MODE_ALL -> {
                        binding.f.setImageResource(R.drawable.ic_baseline_repeat_36)
                        binding.f.setColorFilter(
                            Color.CYAN
                        )
                    }
                    else -> {
                        binding.f.setImageResource(R.drawable.ic_baseline_repeat_36)
                        binding.f.setColorFilter(
                            Color.WHITE
                        )
                    }
                }


            }
        }
    }

    override fun onProgressChanged(seekBar: SeekBar?, i: Int, b: Boolean) {

    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        isSeeking = true
    }

    /**
     * Clears isSeeking first, then sends one seekTo with the release position in milliseconds.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        isSeeking = false
        if (seekBar != null) {
            (activity as LauncherActivity).seekTo(seekBar.progress.toLong())
        }
    }


    /**
     * Handles the reply to the current-track command. Weak references let a pending reply avoid
     * keeping a destroyed fragment or its button alive; if either is gone, its part of the work is
     * skipped.
     */
    private class FavoriteResultReceiver(fragment: PlayFragment,favoriteButton: ImageButton, handler: Handler) : ResultReceiver(handler) {
        private val fragmentRef = WeakReference(fragment)
        private val favoriteButtonRef = WeakReference(favoriteButton)

        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            super.onReceiveResult(resultCode, resultData)
            val fragment = fragmentRef.get()
            // Only result code 12 is acted on; the Track parcelable is then required under the
            // command's key.
            if (resultCode == 12) {
                val favoriteButton = favoriteButtonRef.get()
                val track = resultData.getParcelable<Track>(
                    "com.zendetor.musicplayer.GET_CURRENT_TRACK"
                )!!
                if (fragment != null) {
                    // Nothing is toggled without a current playlist in the view model; its
                    // position serves as the playlist id.
                    val currentPlaylist = fragment.viewModel.currentPlaylist ?: return
                    val playlistId = currentPlaylist.position

                    val id = track.audioId.toInt()
                    val isFavorite = fragment
                        .viewModel.isFavorite(
                            playlistId,
                            id
                        )
                    // The choice uses the favorite state read before the change, so the icon set
                    // afterwards is the opposite of isFavorite: removal shows the outline,
                    // addition the filled heart.
                    if (isFavorite) {
                        fragment.viewModel.removeFromPlaylist(
                            MemberMapper.create(track, playlistId, 0)
                        )
                    } else {
                        // Additions go at the position getNextPosition returns; removal passes
                        // position 0.
                        val position =
                            fragment.viewModel.getNextPosition(playlistId)
                        fragment.viewModel.addToPlaylist(
                            MemberMapper.create(track, playlistId, position)
                        )
                    }

                    favoriteButton?.setImageResource(if (isFavorite) R.drawable.ic_baseline_favorite_border else R.drawable.ic_baseline_favorite)
                }
            }
        }
    }


    /**
     * Argument keys read by onCreate.
     */
    companion object {
        const val ARG_PARAM1 = "param1"
        const val ARG_PARAM2 = "param2"
    }
}
