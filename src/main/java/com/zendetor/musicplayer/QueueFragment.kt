/*
 * Displays the media session's playback queue and sends the user's reorder, play and track actions
 * back to it. When started with a non-empty session queue, the fragment asks the session for the
 * queue through a custom command. The nested receiver gets the reply on the main thread, builds or
 * refreshes the adapter, scrolls to the current index and wires up drag support. Moves and taps
 * arrive through the listener callbacks and leave as custom transport actions, while playlist,
 * delete, share, ringtone and edit requests go to the view model, the utility helpers or
 * navigation. Binding and adapter exist only while the view does, so later replies are ignored.
 */
package com.zendetor.musicplayer

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import adapter.QueueAdapter

import com.zendetor.musicplayer.database.Playlist
import com.zendetor.musicplayer.model.Track

import databinding.FragmentQueueBinding

import touchhelper.ItemMoveListener
import touchhelper.ItemTouchCallback

import utils.TrackUtils

import viewmodel.MainViewModel

import java.lang.ref.WeakReference

/**
 * Shows the current playback queue and lets the user reorder, play and manage its tracks.
 */
class QueueFragment : Fragment(), ItemMoveListener, QueueAdapter.OnQueueItemListener {
    private var param1: String? = null
    private var param2: String? = null
    private var _binding: FragmentQueueBinding? = null
    /**
     * Non-null view of _binding, valid only between onCreateView and onDestroyView; reading it
     * outside that window throws, which is why the receiver checks _binding first.
     */
    private val binding: FragmentQueueBinding get() = _binding!!
    /**
     * Scoped to the hosting activity, so this fragment shares one MainViewModel instance with
     * anything else using that activity's view models.
     */
    private val viewModel: MainViewModel by activityViewModels()
    /**
     * Created by the first full queue reply after each view creation and cleared in onDestroyView;
     * the nested receiver reaches it only through getQueueAdapter and setQueueAdapter.
     */
    private var queueAdapter: QueueAdapter? = null
    /**
     * Assigned in onViewCreated, which runs before onStart sends the command, so it is set when a
     * reply arrives and scrolls to the index.
     */
    private lateinit var mLayoutManager: LinearLayoutManager
     override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }
    }

     override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentQueueBinding.inflate(inflater, container, false)
        return binding.root
    }

     override fun onDestroyView() {
        super.onDestroyView()
        // Dropped so the view hierarchy can be freed while the fragment stays on the back stack;
        // the next queue reply builds a fresh adapter and attaches it to the new view.
        queueAdapter = null
        _binding = null
    }


    override fun hasMediaController(): Boolean {
      // True once the hosting LauncherActivity holds a media controller.
      return  (activity as LauncherActivity).getMediaController2() !=null
    }

    /**
     * Replaced on every full queue reply; until the first reply attaches one, onStartDrag does
     * nothing.
     */
    private var itemTouchHelper: ItemTouchHelper? = null

     override fun onStart() {
        super.onStart()
        val mediaControllerCompat = MediaControllerCompat.getMediaController(
            requireActivity()
        )
        if (mediaControllerCompat?.queue != null && !mediaControllerCompat.queue
                .isEmpty()
        ) {
            // The reply handler runs on the main looper, so the adapter and RecyclerView can be
            // touched directly. With no controller yet or a null or empty queue nothing is sent,
            // and no adapter is created.
            mediaControllerCompat.sendCommand(
                "com.zendetor.musicplayer.COMMAND_GET_QUEUE_DATA", Bundle(),
                QueueResultReceiver(this, Handler(Looper.getMainLooper()))
            )
        }
    }

    private class QueueResultReceiver(fragment: QueueFragment, handler: Handler) :
        ResultReceiver(
            handler
        ) {
        /**
         * Held weakly so a pending reply doesn't keep a destroyed fragment in memory; once it is
         * collected, or its view is destroyed, replies are dropped at the early returns below.
         */
        private val fragmentRef: WeakReference<QueueFragment?> =
            WeakReference<QueueFragment?>(fragment)

        /**
         * Result code 123 delivers the whole queue plus the current index, while 124 and 888 only
         * move the playing marker, each reading its index from a different key.
         */
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            super.onReceiveResult(resultCode, resultData)
            Log.d(TAG, "onReceiveResult: B $resultCode")
            val fragment = fragmentRef.get() ?: return
            if (fragment._binding == null) return
            Log.d(TAG, "onReceiveResult: a ")

            if (resultCode == 123) {
                val mediaController = (fragment.activity as LauncherActivity).getMediaController2()
                // A paused or stopped session, or no controller at all, leaves this false, so the
                // marker set at the end becomes -1 and no row is highlighted.
                val isPlaying = mediaController?.playbackState?.state == PlaybackStateCompat.STATE_PLAYING
                // Falls back to 0 when the key is absent, so the list then scrolls to the first
                // track.
                val queueIndex = resultData.getInt("com.zendetor.musicplayer.QUEUE_INDEX", 0)
                // The list is copied into a new ArrayList; the !! throws if the reply carries no
                // queue data.
                val queueData = ArrayList<Track>(resultData.getParcelableArrayList<Track>("com.zendetor.musicplayer.QUEUE_DATA")!!)
                // The first reply after a view is created builds the adapter and attaches it to
                // the RecyclerView; later replies only hand new data to the existing adapter.
                if (fragment.getQueueAdapter() == null) {
                    Log.d(TAG, "onReceiveResult: null adap ")
                    fragment.setQueueAdapter(QueueAdapter(fragment))

                    fragment.binding.queueRecyclerView.adapter = fragment.getQueueAdapter()
                    fragment.getQueueAdapter()?.submitList(queueData)
                    fragment.getQueueAdapter()?.setTracks(queueData)
                } else {
                    Log.d(TAG, "onReceiveResult: not null adap ")
                    fragment.getQueueAdapter()?.setTracks(queueData)
                    fragment.getQueueAdapter()?.submitList(queueData)
                }

                // An offset of 0 puts the current track at the top edge; for example, index 5
                // makes the sixth track the first visible row.
                fragment.mLayoutManager.scrollToPositionWithOffset(queueIndex, 0)

                // The helper of an earlier reply is detached first, so only one acts on the list.
                fragment.itemTouchHelper?.attachToRecyclerView(null)
                fragment.itemTouchHelper = ItemTouchHelper(
                    ItemTouchCallback(
                        fragment.getQueueAdapter(),
                        true
                    )
                )
                fragment.itemTouchHelper?.attachToRecyclerView(fragment.binding.queueRecyclerView)
                // For example, queueIndex 3 while playing marks row 3; the same reply while paused
                // passes -1.
                fragment.getQueueAdapter()?.setPlayingIndex(if (isPlaying) queueIndex else -1)
            } else if (resultCode == 124) {
                // If no full reply has built an adapter yet, the safe call skips this update
                // silently.
                fragment.getQueueAdapter()?.setPlayingIndex(
                    resultData.getInt("com.zendetor.musicplayer.QUEUE_INDEX", 0)
                )
            } else if (resultCode == 888) {
                // getInt without a default yields 0 when the key is missing, which marks the first
                // row.
                val queueIndex = resultData.getInt("com.zendetor.musicplayer.POSITION_NEW")
                fragment.getQueueAdapter()?.setPlayingIndex(queueIndex)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = activity as LauncherActivity
        activity.setupToolbar(binding.queueToolbar.root)
        mLayoutManager = LinearLayoutManager(requireActivity())
        binding.queueRecyclerView.layoutManager = mLayoutManager

        // The observer is tied to viewLifecycleOwner, so it stops with the view. Tracks are
        // matched by trackPath, not by identity, and only the first entry with that path is
        // removed.
        viewModel.queueRemove.observe(viewLifecycleOwner) { track: Track? ->
            Log.d("TAGDEL", "removeSongFromAdapter: queueFragment $track")
            if (track == null) return@observe
            val index =
                queueAdapter?.getTracks()?.indexOfFirst { it.trackPath == track.trackPath }
            if (index != null) queueAdapter?.removeTrackAt(index)
        }
    }

    /**
     * The session receives the move as a custom action; the argument order is to, then from, and
     * the playNext flag is passed through unchanged.
     */
    override fun onQueueChanged(to: Int, from: Int, playNext: Boolean) {
        val mediaController = (activity as LauncherActivity).getMediaController2()
        val extras = Bundle()
        extras.putInt("com.zendetor.musicplayer.POSITION_TO", to)
        extras.putInt("com.zendetor.musicplayer.POSITION_FROM", from)
        extras.putBoolean("com.zendetor.musicplayer.PLAY_NEXT", playNext)
        mediaController?.transportControls
            ?.sendCustomAction("com.zendetor.musicplayer.ACTION_QUEUE_CHANGE", extras)
    }

    /**
     * Only the tapped adapter position is sent; the session decides what to play from it.
     */
    override fun onItemPlay(position: Int) {
        val mediaController = (activity as LauncherActivity).getMediaController2()
        val extras = Bundle()
        extras.putInt("com.zendetor.musicplayer.POSITION", position)
        mediaController?.transportControls
            ?.sendCustomAction("com.zendetor.musicplayer.ACTION_QUEUE_ITEM_PLAY", extras)
    }

    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder) {
        // Safe-called because the helper exists only after a full queue reply.
        itemTouchHelper?.startDrag(viewHolder)
    }

    override fun onTrackPlayNext(track: Track) {
        viewModel.addToPlayNext(track)
    }

    override fun onTrackOverflowItemClick(
        trackItem: Track,
        item: MenuItem?,
        view: View?,
        position: Int,
    ) {
        // A null menu item matches no branch and does nothing.
        when (item?.itemId) {
            R.id.overflow_track_add_to_playlist -> {
                val menu = PopupMenu(requireActivity(), view)
                val playlists = viewModel.getPlaylists()
                // Prepended so that menu id 0 means a new playlist; each existing playlist shifts
                // to an id one higher, which still equals its index in this same list.
                playlists.add(0, Playlist("NEW",0))
                // Each menu item's id is its list index, and its title is the playlist name.
                for (i in playlists.indices) menu.menu.add(0, i, 0, playlists[i].name)

                menu.setOnMenuItemClickListener {
                    when (it.itemId) {
                        0 -> viewModel.createPlaylist(mutableListOf(trackItem))
                        else -> {
                            // The playlist is looked up by its stored position field, not by the
                            // menu index; its current track count goes to the mapper together with
                            // that position.
                            val trackCount = viewModel.getPlaylistTrackCount(playlists[it.itemId].position)
                            viewModel.insertPlaylistEntry(
                                MemberMapper.toPlaylistEntry(trackItem,
                                    playlists[it.itemId].position,
                                    trackCount
                                )
                            )
                            (activity as LauncherActivity).showAddedToast(1)
                        }
                    }
                    // Returning true marks the menu click as handled.
                    true
                }

                menu.show()

            }
            R.id.overflow_track_delete -> {
                y4.b_2(requireActivity()).apply {
                    n("Confirm delete?")
                    x(trackItem.trackName + " will be permanently deleted from the storage directory.")
                    u(true)
                    C("OK"){di, _ ->
                        viewModel.deleteTrack(trackItem)
                        di.dismiss()
                    }
                    z("CANCEL", null)
                    p()
                }

            }
            R.id.overflow_track_share_song -> {
                TrackUtils.shareSong(requireActivity(), trackItem.trackPath)
            }
            R.id.overflow_track_set_ringtone -> {
                // Without the system write permission the tap is dropped and no ringtone is set.
                if (TrackUtils.hasSystemWritePermission(requireActivity()))
                    TrackUtils.setRingtone(requireActivity(), trackItem)
            }
            R.id.overflow_edit_track ->{
                val current = findNavController().currentDestination
                // Navigation happens only while the queue screen is the current destination, so a
                // second tap after navigation has started doesn't fire this action from a
                // destination that lacks it.
                if (current?.id == R.id.queueFragment) {
                    val action = QueueFragmentDirections.actionQueueFragmentToEditTrackFragment(trackItem)
                    findNavController().navigate(action)
                }
            }
        }
    }

    /**
     * Accessors through which the nested QueueResultReceiver reads and replaces the adapter.
     */
    fun setQueueAdapter(queueAdapter: QueueAdapter?) {
        this.queueAdapter = queueAdapter
    }

    fun getQueueAdapter(): QueueAdapter? {
        return queueAdapter
    }

    companion object {
        private const val TAG = "QUEUEFRAGMENT"
    }
}
