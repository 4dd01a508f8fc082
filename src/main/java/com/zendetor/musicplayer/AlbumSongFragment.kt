/*
 * Shows the tracks of one album, chosen by the album name and id in the navigation arguments, in a
 * list under a collapsing toolbar headed by the album art. When the view is created, it asks a
 * fragment-scoped view model to load the tracks and feeds each emitted list to the adapter. An
 * activity-scoped queue view model reports tracks removed elsewhere, and those are dropped from
 * this list too. Glide loads the album art; once a bitmap arrives, a Palette built from it colors
 * the toolbar scrims, and the play-all button hands the track list to the host activity.
 */
package com.zendetor.musicplayer

import android.content.ContentUris
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.navArgs
import androidx.palette.graphics.Palette
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.zendetor.musicplayer.adapter.TrackAdapter
import com.zendetor.musicplayer.databinding.FragmentAlbumSongBinding
import com.zendetor.musicplayer.model.Track
import com.zendetor.musicplayer.viewmodel.AlbumSongViewModel
import com.zendetor.musicplayer.viewmodel.QueueViewModel

class AlbumSongFragment : Fragment() {

    private var param1: String? = null
    private var param2: String? = null

    /**
     * Set in onCreateView and cleared in onDestroyView, so each binding!! below is valid only
     * while the view exists; callbacks that can outlive the view check it for null first.
     */
    private var binding: FragmentAlbumSongBinding? = null
    private var adapter: TrackAdapter? = null
    private val navArgs by navArgs<AlbumSongFragmentArgs>()
    /**
     * Scoped to this fragment, whereas queueViewModel is shared through the activity with other
     * screens.
     */
    private val albumSongViewModel by viewModels<AlbumSongViewModel>()
    private val queueViewModel: QueueViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentAlbumSongBinding.inflate(inflater, container, false)
        return binding!!.root

    }

    override fun onDestroyView() {
        super.onDestroyView()
        adapter = null
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val albumName = navArgs.albumName
        val albumId = navArgs.albumId
        // The host must be a LauncherActivity; any other host makes this cast throw.
        val activity = this.activity as LauncherActivity
        activity.setupToolbar(binding!!.secToolbar)
        binding!!.collapsingToolbar.title = albumName
        binding!!.collapsingToolbar.setExpandedTitleColor(Color.WHITE)
        binding!!.recyclerView.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(requireActivity())
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        binding!!.recyclerView.layoutManager = layoutManager
        adapter = TrackAdapter(requireActivity())
        binding!!.recyclerView.adapter = adapter
        // Loading is requested on every view creation, so the list is filled again when the
        // fragment's view is recreated.
        albumSongViewModel.loadTracks(albumId)
        // Observing with viewLifecycleOwner stops delivery once the view is destroyed, so updates
        // never reach the adapter after it is nulled.
        albumSongViewModel.getTracks().observe(viewLifecycleOwner) { tracks ->
            Log.d("TAG", "albumSong: albumSongFragment " + tracks.size)
            adapter?.setTracks(tracks)
            tracks.forEach {
                Log.d("TAG", "onViewCreated: ${it.trackName}")
            }
        }
        // A track removed from the queue is also removed from this album's list; a null value is
        // ignored.
        queueViewModel.getRemovedTrack().observe(viewLifecycleOwner) { removedTrack ->
            Log.d("TAG", "removeSongFromAdapter: albumSongFragment $removedTrack")
            removedTrack?.let { albumSongViewModel.removeTrack(it) }
        }
        Glide.with(this)
            .load(
                ContentUris.withAppendedId(
                    Uri.parse("content://media/external/audio/albumart"),
                    albumId
                )
            )
            .placeholder(R.drawable.ic_default)
            .error(R.drawable.ic_default)
            // The palette is taken from the loaded album art, not from the placeholder.
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean
                ): Boolean = false

                override fun onResourceReady(
                    resource: Drawable?, model: Any?, target: Target<Drawable>?,
                    dataSource: DataSource?, isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide still put the image into albumArt itself.
                    updatePalette(resource)
                    return false
                }
            })
            .into(binding!!.albumArt)
        binding!!.playAll.setOnClickListener { view: View ->
            onPlayAllClicked(
                view
            )
        }
    }

    private fun onPlayAllClicked(v: View) {
        val list = albumSongViewModel.getTracks().value
        // Only a loaded but empty list stops playback
        if (list != null && list.isEmpty()) {
            return
        }
        val bundle = Bundle()
        // Playback starts at position 0, with the whole album list as the queue under the
        // QUEUE_TRACK name.
        bundle.putInt("com.zendetor.musicplayer.POSITION", 0)
        bundle.putString("com.zendetor.musicplayer.CURRENT_QUEUE_NAME", "com.zendetor.musicplayer.QUEUE_TRACK")
        bundle.putParcelableArrayList("com.zendetor.musicplayer.TRACK_QUEUE_NAME", albumSongViewModel.getTracks().value)
        (activity as LauncherActivity).playShuffleAction(bundle)
    }

    // Tints the collapsing toolbar with colors taken from the album art
    private fun updatePalette(drawable: Drawable?) {
        // Only a BitmapDrawable yields a bitmap; any other drawable type leaves the toolbar colors
        // unchanged.
        val bitmap = (drawable as? BitmapDrawable)?.bitmap
        if (bitmap != null) {
            // generate works asynchronously and calls applyPalette later, possibly after the view
            // is gone.
            Palette.from(bitmap)
                .generate { palette: Palette? ->
                    applyPalette(
                        palette
                    )
                }
        }
    }

    private fun applyPalette(palette: Palette?) {
        // With no palette, the toolbar keeps its current scrim colors; once the view is gone there
        // is no toolbar left to tint.
        if (palette == null || binding == null) return
        val typedValue = TypedValue()
        requireActivity().theme.resolveAttribute(R.attr.colorPrimary, typedValue, true)
        // The theme's primary color is the fallback for both swatches when the art has no vibrant
        // or dark vibrant color.
        val defaultColor = typedValue.data
        requireActivity().theme.resolveAttribute(R.attr.colorAccent, typedValue, true)
        val vibrantColor: Int = palette.getVibrantColor(defaultColor)
        val darkVibrantColor: Int = palette.getDarkVibrantColor(defaultColor)
        // The lighter swatch colors the collapsed toolbar, and the darker one colors the status
        // bar scrim.
        binding!!.collapsingToolbar.setContentScrimColor(vibrantColor)
        binding!!.collapsingToolbar.setStatusBarScrimColor(darkVibrantColor)

    }


    companion object {
        /**
         * Argument keys read in onCreate.
         */
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"
    }


}
