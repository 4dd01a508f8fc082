/*
 * Shows the tracks of one playlist, passed in as a navigation argument, in a RecyclerView whose
 * rows can be dragged to reorder. The view model is pointed at the playlist's position, and its
 * playlistTracks LiveData feeds the adapter; ItemTouchCallback performs drags that the adapter
 * starts through onStartDrag. Taps and overflow choices turn playlist members into Track objects
 * for LauncherActivity, while removal goes through the view model. onPause writes the adapter's
 * current list back, storing the playlist size and member order.
 */
package com.zendetor.musicplayer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendetor.musicplayer.database.Playlist
import com.zendetor.musicplayer.model.Track
import adapter.PlaylistSongAdapter
import args.PlaylistSongFragmentArgs
import databinding.PlaylistSongFragmentBinding
import entity.PlaylistMember
import touch.ItemMoveListener
import touch.ItemTouchCallback
import viewmodel.PlaylistSongViewModel

class PlaylistSongFragment : Fragment(), ItemMoveListener,
    PlaylistSongAdapter.PlaylistSongAdapterListener {

    private var binding: PlaylistSongFragmentBinding? = null
    private var adapter: PlaylistSongAdapter? = null
    /**
     * Assigned in onViewCreated; a drag started before that would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var mItemTouchHelper: ItemTouchHelper
    /**
     * Scoped to this fragment, so the view model survives view recreation but not removal of the
     * fragment.
     */
    private val viewModel: PlaylistSongViewModel by viewModels()
    private val navArgs: PlaylistSongFragmentArgs by navArgs()

    private val requireBinding get() = binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding =
            PlaylistSongFragmentBinding.inflate(inflater, container, false)
        return requireBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val launcherActivity = activity as LauncherActivity
        launcherActivity.setToolbar(requireBinding.myToolbar)
        // The Playlist argument supplies the title, the adapter's playlist position and the view
        // model key.
        val thisPlaylist = navArgs.playlist
        requireBinding.myToolbar.title = thisPlaylist.name
        requireBinding.recyclerView.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(requireActivity())
        requireBinding.recyclerView.layoutManager = layoutManager
        // This fragment serves as both listener interfaces the adapter calls back into.
        adapter = PlaylistSongAdapter(this, this, thisPlaylist.position)
        requireBinding.recyclerView.adapter = adapter
        val callback: ItemTouchHelper.Callback = ItemTouchCallback(adapter, false)
        mItemTouchHelper = ItemTouchHelper(callback)
        mItemTouchHelper.attachToRecyclerView(requireBinding.recyclerView)
        requireBinding.fastScroller.setRecyclerView(requireBinding.recyclerView)
        requireBinding.fastScroller.setHandle(
            R.layout.fastscroller,
            R.id.fastscroller_handle
        )
        // The playlist must be set before observing, so playlistTracks loads the right playlist.
        viewModel.setPlaylist(thisPlaylist.position)
        observeSongs()
        requireBinding.playButton.setOnClickListener { v: View? ->
            if (findNavController().currentDestination?.id == R.id.playlistSongFragment) {
                val action =
                    PlaylistSongFragmentDirections.actionPlaylistSongFragmentToPlayerFragment(
                        navArgs.playlist
                    )
                requireBinding.root.findNavController().navigate(action)
            }
        }
    }

    /**
     * Nothing is saved per move; the final order is taken from the adapter's list in onPause.
     */
    override fun onItemMoved(from: Int, to: Int) {}

    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder) {
        mItemTouchHelper.startDrag(viewHolder)
    }

    override fun onPause() {
        super.onPause()
        // store playlist size and track order when leaving the view
        val playlist: Playlist? = adapter?.list?.let {
            Playlist(navArgs.playlist.name, it.size)
        }
        playlist?.position = navArgs.playlist.position
        playlist?.let { viewModel.updatePlaylist(it) }
        // The whole current list, in its dragged order, is handed to the view model.
        adapter?.list?.let { viewModel.reorderInPlaylist(0, 0, it) }
    }

    private fun observeSongs() {
        // Observing with viewLifecycleOwner stops updates once the view is destroyed; each
        // emission goes to both submitList and setTracks.
        viewModel.playlistTracks.observe(viewLifecycleOwner) { members: List<PlaylistMember> ->
            adapter?.submitList(members)
            adapter?.setTracks(members)
        }
    }

    /**
     * The queue is built from the adapter's list, in the order shown after any drags; nothing
     * plays while it is null or empty.
     */
    override fun onSongClicked(position: Int) {
        // Each member is converted with toTrack, preserving list order.
        val songs = ArrayList<Track>()
        val members: List<PlaylistMember>? = adapter?.list
        if (members != null)
            for (member in members) songs.add(member.toTrack)
        if (songs.isEmpty()) return
        val bundle: Bundle = Bundle()
        bundle.putInt("com.zendetor.musicplayer.POSITION", position)
        // Example: a playlist named "Rock" at position 3 yields the queue name "Rock3".
        bundle.putString(
            "com.zendetor.musicplayer.CURRENT_QUEUE_NAME",
            navArgs.playlist.name + navArgs.playlist.position
        )
        bundle.putParcelableArrayList(
            "com.zendetor.musicplayer.TRACK_QUEUE_NAME",
            songs
        )
        // The queue size is sent alongside the list itself.
        bundle.putInt("com.zendetor.musicplayer.TRACK_QUEUE_SIZE", songs.size)
        (activity as LauncherActivity).songClicked(bundle)
    }

    override fun onOverflowItemSelected(
        member: PlaylistMember,
        item: MenuItem?, trackId: Long,
        position: Int
    ) {
        // Play-next and add-to-queue both act on a one-track list built from the tapped member.
        val songs = ArrayList<Track>()
        songs.add(member.toTrack)
        val id = item?.itemId
        if (id == R.id.overflow_playlist_play_next) {
            (activity as LauncherActivity).playNext(songs)
        } else if (id == R.id.overflow_playlist_add_to_queue) {
            (activity as LauncherActivity).addToQueue(songs)
        } else if (id == R.id.overflow_playlist_remove_from_playlist) {
            // No list is edited here; the LiveData observer refreshes the rows after removal.
            viewModel.removeFromPlaylist(member)
        }
    }
}
