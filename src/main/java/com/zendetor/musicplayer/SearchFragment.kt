/*
 * Lists the tracks from the song view model, filters them when a search is submitted, and plays
 * tracks chosen through the activity-scoped queue view model. Track lists reach the adapter from
 * the tracks LiveData and from query submission. Selections flow from the queue view model to
 * playback. The view binding is usable only between onCreateView and onDestroyView.
 */
package com.zendetor.musicplayer

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.zendetor.musicplayer.model.Track
import adapter.SongAdapter
import databinding.SearchBinding
import viewmodel.SongViewModel
import viewmodel.QueueViewModel

class SearchFragment : Fragment(), SearchView.OnQueryTextListener {
    private var mParam1: String? = null
    private var mParam2: String? = null
    private var adapter: SongAdapter? = null
    private var _binding: SearchBinding? = null
    private val songViewModel: SongViewModel by viewModels()
    /**
     * Scoped to the host activity, so the track picked in the list reaches this fragment.
     */
    private val queueViewModel: QueueViewModel by activityViewModels()

    /**
     * Throws if read before onCreateView or after onDestroyView, because the backing field is null
     * then.
     */
    private val binding get() = _binding!!
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mParam1 = it.getString(ARG_PARAM1)
            mParam2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(

        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        _binding = SearchBinding.inflate(inflater,container,false)
        return binding.root
    }
    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is not held after the view is gone.
        _binding = null
    }

    /**
     * Case-insensitive substring match on track, artist or album name, so the query "beat" keeps a
     * track whose artist is "The Beatles". An empty query keeps every track.
     */
    private fun filterTracks(tracks: ArrayList<Track>, query:String): ArrayList<Track> {
        return ArrayList(tracks.filter {
            it.trackName.contains(query, true) ||
                    it.artistName.contains(query, true) ||
                    it.albumName.contains(query, true)
        })
    }

    override fun onQueryTextSubmit(query: String?):Boolean {
        adapter?.apply {
            // Works on a copy of the current list and does nothing while the tracks LiveData has
            // no value yet; a later emission to the observer below replaces the filtered result
            // with the full list.
            val audioTracks = ArrayList(this@SearchFragment.songViewModel.tracks().value ?: return@apply)
            submitList(filterTracks(audioTracks,query!!))
        }
        return true
    }

    override fun onQueryTextChange(newText: String?): Boolean {

        // Returning false leaves the text change to the SearchView's default handling, so
        // filtering happens only on submit.
        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as LauncherActivity).setupToolbar(binding.queueToolbar.root)
        val layoutManager = LinearLayoutManager(requireActivity())
        binding.recyclerView.layoutManager = layoutManager
        adapter = SongAdapter(requireActivity())
        binding.recyclerView.adapter = adapter


        // Tied to the view lifecycle, so updates stop once the view is destroyed. Each emission
        // shows the full unfiltered list.
        songViewModel.tracks().observe(viewLifecycleOwner){
            adapter?.submitList(it)
        }


        binding.queueToolbar.root.inflateMenu(R.menu.search_menu)

        val menuItem: MenuItem = binding.queueToolbar.root.menu.findItem(R.id.action_search_menu)
        val searchView: SearchView = menuItem.actionView as SearchView
        // Opens the search field expanded instead of as an icon.
        searchView.isIconified = false
        searchView.queryHint = "Music from device"
        searchView.setOnQueryTextListener(this)



        // A null selection is logged but not played. Any other track is handed to the song view
        // model for playback.
        queueViewModel.selectedTrack().observe(viewLifecycleOwner){
            Log.d(TAG, "onViewCreated: $it")
            it?.let { track -> songViewModel.playTrack(track) }
        }
    }

    companion object {
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"
        private const val TAG = "TAG"
    }

}
