/*
 * Shows one artist's songs in a vertical list and albums in a horizontal strip, using the id and
 * name from the navigation arguments. Once the view exists, it asks the fragment-scoped
 * SongsViewModel to fetch songs and albums for that id. It then observes both LiveData streams and
 * passes each emission to the matching adapter. It also observes the activity-scoped
 * TrackViewModel, so that a track removal reported elsewhere in the activity is applied to this
 * fragment's song list.
 */
package com.zendetor.musicplayer

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import com.zendetor.musicplayer.adapter.AlbumAdapter
import com.zendetor.musicplayer.adapter.SongAdapter
import com.zendetor.musicplayer.databinding.ArtistSongBinding
import com.zendetor.musicplayer.viewmodel.SongsViewModel
import com.zendetor.musicplayer.viewmodel.TrackViewModel

class ArtistSongFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    private var _binding: ArtistSongBinding? = null
    /**
     * Non-null accessor that throws if it is read before onCreateView or after onDestroyView has
     * cleared the backing field.
     */
    private val binding get() = _binding!!
    private val songsViewModel by viewModels<SongsViewModel>()
    /**
     * Scoped to the activity, so it is the same instance other fragments use, and their removal
     * events reach this screen.
     */
    private val trackViewModel by activityViewModels<TrackViewModel>()
    private var songAdapter: SongAdapter? = null
    private  val navArgs by navArgs<ArtistSongFragmentArgs>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        _binding=ArtistSongBinding.inflate(inflater,container,false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the destroyed view hierarchy; any later binding access
        // throws.
        _binding=null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as LauncherActivity).setupToolbar(binding.artistToolbar.root)

        val name=navArgs.name
        val id= navArgs.id



        binding.artistToolbar.root.title=name
        // Runs on every view creation, including a return from the back stack, so the lists are
        // fetched again each time.
        songsViewModel.fetchSongs(id)
        songsViewModel.fetchAlbums(id)
        binding.songsRecycler.layoutManager=
            LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL,false)
        songAdapter=  SongAdapter(requireActivity())
        binding.songsRecycler.adapter= songAdapter
        // Observers are bound to viewLifecycleOwner, so they stop with the view and never write
        // into a cleared binding.
        songsViewModel.songs.observe(viewLifecycleOwner){
            songAdapter?.submitList(it)
        }
        binding.albumsRecycler.layoutManager=
            LinearLayoutManager(requireActivity(), LinearLayoutManager.HORIZONTAL,false)
        val albumAdapter=  AlbumAdapter(requireActivity(),10)
        binding.albumsRecycler.adapter= albumAdapter
        songsViewModel.albums.observe(viewLifecycleOwner){
            albumAdapter.submitList(it)
        }



        // Null emissions are skipped by the let, so only a real track is removed from the song
        // list.
        trackViewModel.removedTrack.observe(viewLifecycleOwner){


                Log.d("TAG", "removeSongFromAdapter: artistSongFragment $it")
            it?.let {
                songsViewModel.removeSong(it)
            }

        }


    }

    companion object
}
