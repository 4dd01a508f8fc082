/*
 * Lets the user pick tracks to add to the playlist passed in the navigation arguments. The view
 * model loads every track into a selectable list, and each tracks emission passes the playlist
 * position to the view model. When the playlist members arrive, tracks already in the playlist are
 * dropped from the list. Clicking c turns the selected tracks into PlaylistMember entries numbered
 * after the playlist's current count, hands them to addMembers, shows a toast and navigates back.
 */
package com.zendetor.musicplayer

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import entity.PlaylistMember
import databinding.FragmentAddTrackBinding
import com.zendetor.musicplayer.model.Track
import viewmodel.PlaylistSongViewModel
import adapter.TrackSelectionAdapter
import args.AddTrackFragmentArgs

class AddTrackFragment : Fragment(), View.OnClickListener {

    private var param1: String? = null
    private var param2: String? = null
    private var binding: FragmentAddTrackBinding? = null
    private val trackViewModel: PlaylistSongViewModel by viewModels()
    private val navArgs: AddTrackFragmentArgs by navArgs()

    private val selectionAdapter = TrackSelectionAdapter()

    /**
     * Rebuilds the list from the adapter's current selection on every call, in the order
     * selectedPositions returns them; onClick calls it three times and gets the same result each
     * time.
     */
    private fun getSelectedTracks(): ArrayList<Track> {
        val selectedTracks = ArrayList<Track>()
        val selectedPositions = selectionAdapter.selectedPositions()
        for (pos in selectedPositions) {
            // Positions index the list the adapter shows, which leaves out the playlist's members.
            selectedTracks.add(selectionAdapter.currentList[pos])
        }
        return selectedTracks
    }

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
        binding = FragmentAddTrackBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    companion object

    /**
     * Binding is only valid between onCreateView and here, and every later use goes through
     * binding!!.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d("KAML", "onViewCreated: ")
        binding!!.c.setOnClickListener(this)
        binding!!.b.setOnClickListener(this)

        binding!!.e.layoutManager = LinearLayoutManager(requireContext())
        binding!!.e.adapter = selectionAdapter

        trackViewModel.loadTracks()
        // Each emission shows the full track list first, then sends the playlist position to the
        // view model.
        trackViewModel.tracks.observe(viewLifecycleOwner, { tracks ->
            Log.d("KAML", "onViewCreated: ${tracks.size}")
            selectionAdapter.submitList(tracks)
            trackViewModel.setPlaylistPosition(navArgs.playlist.position)
        })

        // A members emission that arrives before tracks has a value is ignored and the unfiltered
        // list stays shown.
        trackViewModel.playlistMembers.observe(
            viewLifecycleOwner,
            { playListMemberList: MutableList<PlaylistMember> ->
                if (trackViewModel.tracks.value != null) {
                    // Hide tracks that are already members of the playlist
                    val trackList = trackViewModel.tracks.value!!.toMutableList()
                    // Each member removes only the first track whose audioId, as an Int, matches
                    // its trackId; for example, ids [5, 7, 9] with a member of trackId 7 become
                    // [5, 9].
                    playListMemberList.forEach { playlistMember ->
                        val index =
                            trackList.indexOfFirst { playlistMember.trackId == it.audioId.toInt() }

                        if (index >= 0) {
                            trackList.removeAt(index)
                        }
                    }
                    selectionAdapter.submitList(trackList)
                    Log.d("KAML", "onViewCreated:11 ${trackList.size}")
                }

            })
    }

    override fun onClick(view: View?) {
        Log.d("KAML", "onClick: ")

        when (view?.id) {
            binding!!.c.id -> {
                Log.d("KAML.TAG", "onClick: getSelectedSongList ${getSelectedTracks()}")
                val playlist = navArgs.playlist
                val trackPlaylistCrossRefs = ArrayList<PlaylistMember>()
                // With playlist.count 4 and two tracks selected, the new members get 4 and 5, and
                // addMembers receives the new count 6.
                getSelectedTracks().forEachIndexed { index, it ->
                    trackPlaylistCrossRefs.add(
                        MemberMapper.map(
                            it,
                            playlist.position,
                            playlist.count + index
                        )
                    )
                }
                trackViewModel.addMembers(
                    playlist.position,
                    playlist.count + trackPlaylistCrossRefs.size,
                    trackPlaylistCrossRefs
                )
                // The host activity must be a LauncherActivity, because this cast throws
                // otherwise.
                val launcherActivity = activity as LauncherActivity
                launcherActivity.showAddedToast(getSelectedTracks().size)
                findNavController().navigateUp()
            }
            // Goes back without adding anything.
            binding!!.b.id -> findNavController().navigateUp()
        }
    }
}
