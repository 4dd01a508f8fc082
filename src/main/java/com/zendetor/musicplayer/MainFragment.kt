/*
 * Hosts the main library screen: a toolbar, a tabbed ViewPager2 of library pages and a floating
 * play button. On view creation it hands the toolbar to LauncherActivity, then builds the pager
 * only if audio-read permission is already held; otherwise it asks the activity for runtime
 * permissions and leaves the pager empty until showPager is called. The toolbar opens search, or a
 * sort popup whose choice goes to the visible page fragment, found in the child fragment manager
 * by its "f"+position tag. A page callback registered from onStart to onStop toggles the play
 * button and sort action, and the play button sends the visible page's list to the activity as a
 * queue bundle.
 */
package com.zendetor.musicplayer

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.navigation.fragment.findNavController
import androidx.preference.PreferenceManager
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import adapter.MainPagerAdapter
import databinding.MainFragmentBinding
import r0.c0_2
import tabs.AlbumListFragment
import tabs.TrackListFragment

class MainFragment : Fragment() {
    // TODO: Rename and change types of parameters
    private var firstArg: String? = null
    private var secondArg: String? = null
    /**
     * Non-null only from onCreateView until onDestroyView; every requireBinding access outside
     * that window throws.
     */
    private var binding: MainFragmentBinding? = null
    /**
     * Stays null until showPager runs, so the play button does nothing while permission is
     * missing.
     */
    private var pagerAdapter: MainPagerAdapter? = null

    /**
     * The !! throws NullPointerException if used before onCreateView or after onDestroyView.
     */
    private val requireBinding get() = binding!!

    // whether the permission to read audio files is granted
    private val hasStoragePermission: Boolean
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.READ_MEDIA_AUDIO
            ) == PackageManager.PERMISSION_GRANTED)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED)
        } else true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both values are null when the fragment was created without an arguments bundle.
        arguments?.let {
            firstArg = it.getString(ARG_PARAM1)
            secondArg = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToParent is false because the fragment manager attaches the returned root itself.
        binding =
            MainFragmentBinding.inflate(inflater, container, false)
        return requireBinding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        // The view references are already cleared in onDestroyView, so these assignments only
        // repeat that reset.
        binding = null
        pagerAdapter = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The adapter is tied to viewLifecycleOwner, so it is dropped together with the view.
        pagerAdapter = null
        binding = null
    }

    override fun onStart() {
        super.onStart()
        // Registering here, and removing the callback in onStop, keeps page events from reaching
        // the binding once the view is gone.
        requireBinding.pager.registerOnPageChangeCallback(pageChangeCallback)
    }

    override fun onStop() {
        super.onStop()
        requireBinding.pager.unregisterOnPageChangeCallback(pageChangeCallback)
    }

    /**
     * handle page changes: hide/ show play button and sort action
     */
    private val pageChangeCallback: ViewPager2.OnPageChangeCallback =
        object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Example: page 0 shows the button and sort, page 1 hides the button but keeps
                // sort, and page 4 shows the button but hides sort.
                if (position == 0 || position == 4)
                    requireBinding.playButton.show()
                else requireBinding.playButton.hide()
                // findItem relies on main_menu being inflated in onViewCreated, which always runs
                // before onStart.
                requireBinding.myToolbar.menu.findItem(R.id.action_sort).isVisible =
                    position == 0 || position == 1
            }
        }

    // the pager adapter tags its fragments with "f" followed by the page position
    private fun findCurrentFragment(pager: ViewPager2, fragmentManager: FragmentManager): Fragment? =
        fragmentManager.findFragmentByTag("f" + pager.currentItem)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws ClassCastException if the fragment is hosted by any other activity.
        val launcherActivity = activity as LauncherActivity
        launcherActivity.setToolbar(requireBinding.myToolbar)
        c0_2.b(view)
        // Without permission the pager is left without an adapter here; the request below does not
        // call showPager itself.
        if (hasStoragePermission) showPager()
        else {
            val sdk = Build.VERSION.SDK_INT
            // Example: SDK 30 asks for READ_EXTERNAL_STORAGE and ACCESS_MEDIA_LOCATION, SDK 34 for
            // READ_MEDIA_AUDIO and ACCESS_MEDIA_LOCATION, and SDK below 24 falls to the last
            // branch.
            val permissions = if (sdk in 24..28) {
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            } else if (sdk in 29..32) {
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_MEDIA_LOCATION
                )
            } else if (sdk >= 33) {
                arrayOf(
                    Manifest.permission.READ_MEDIA_AUDIO,
                    Manifest.permission.ACCESS_MEDIA_LOCATION
                )
            } else {
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            }
            // The request is made on the activity, so the result goes to the activity's callback,
            // not this fragment's.
            ActivityCompat.requestPermissions(
                requireActivity(),
                permissions,
                12
            )
        }
        requireBinding.myToolbar.inflateMenu(R.menu.main_menu)
        requireBinding.myToolbar.setOnMenuItemClickListener { item: MenuItem? ->
            when (item!!.itemId) {
                R.id.action_search -> {
                    // Checking the current destination skips a second navigate when a quick repeat
                    // tap arrives after leaving this screen.
                    if (findNavController().currentDestination?.id == R.id.mainFragment) {
                        findNavController().navigate(R.id.action_mainFragment_to_searchFragment)
                    }
                    true
                }
                R.id.action_sort -> {
                    // Returning false leaves the sort click unhandled, so no popup opens without
                    // permission.
                    if (!hasStoragePermission) return@setOnMenuItemClickListener false
                    // The popup is anchored to the toolbar view of the sort action.
                    val v = requireBinding.myToolbar.findViewById<View>(R.id.action_sort)
                    val popupMenu = PopupMenu(requireActivity(), v)
                    // Sort is visible only on pages 0 and 1, so any other page is treated as the
                    // album page.
                    if (requireBinding.pager.currentItem == 0) {
                        popupMenu.menuInflater.inflate(R.menu.sort_menu_track, popupMenu.menu)
                        // The stored value is used directly as a menu index: 2 checks the third
                        // item, and it must be below the item count or getItem throws.
                        val id = PreferenceManager.getDefaultSharedPreferences(requireActivity())
                            .getInt("TRACK_SORT_ID", 0)
                        popupMenu.menu.getItem(id).isChecked = true
                    } else {
                        popupMenu.menuInflater.inflate(R.menu.sort_menu_album, popupMenu.menu)
                        val id = PreferenceManager.getDefaultSharedPreferences(requireActivity())
                            .getInt("SORT_ALBUM_ID", 0)
                        popupMenu.menu.getItem(id).isChecked = true
                    }
                    popupMenu.setOnMenuItemClickListener { sortItem: MenuItem ->
                        val frag = findCurrentFragment(requireBinding.pager, childFragmentManager)
                        if (frag is TrackListFragment) frag.sortSongs(sortItem.order) else if (frag is AlbumListFragment) frag.sortAlbums(
                            sortItem.order
                        )
                        // mark the chosen sort order
                        sortItem.isChecked = true
                        (activity as LauncherActivity).updateLibrary()
                        true
                    }
                    popupMenu.show()
                    true
                }

                else -> false
            }
        }
        requireBinding.playButton.setOnClickListener { v: View? ->
            if (pagerAdapter == null) return@setOnClickListener
            val frag = findCurrentFragment(requireBinding.pager, childFragmentManager)
            if (frag is TrackListFragment) {
                // An empty track list starts nothing.
                if (frag.getSongList().isEmpty()) return@setOnClickListener
                val bundle = Bundle()
                // Playback always begins at the first item of the list.
                bundle.putInt("com.zendetor.musicplayer.POSITION", 0)
                bundle.putString(
                    "com.zendetor.musicplayer.CURRENT_QUEUE_NAME",
                    "com.zendetor.musicplayer.QUEUE_TRACK"
                )
                bundle.putParcelableArrayList("com.zendetor.musicplayer.TRACK_QUEUE_NAME", frag.getSongList())
                (activity as LauncherActivity).playAll(bundle)
            } else if (frag is AlbumListFragment) {
                if (frag.albumList?.isEmpty() == true) return@setOnClickListener
                val bundle = Bundle()
                bundle.putInt("com.zendetor.musicplayer.POSITION", 0)
                bundle.putString(
                    "com.zendetor.musicplayer.CURRENT_QUEUE_NAME",
                    "com.zendetor.musicplayer.QUEUE_TRACK"
                )
                bundle.putParcelableArrayList("com.zendetor.musicplayer.TRACK_QUEUE_NAME", frag.albumList)
                (activity as LauncherActivity).playAll(bundle)
            }
        }
    }

    /**
     * Reading this throws whenever the view does not exist.
     */
    val currentPage: Int
        get() = requireBinding.pager.currentItem

    /**
     * If storage permission is granted, this method sets up the pages
     */
    fun showPager() {
        Log.d("TAGPag", "showPager: ")
        // create adapter and connect tabs to the pager
        pagerAdapter = MainPagerAdapter(childFragmentManager, viewLifecycleOwner.lifecycle)
        requireBinding.pager.adapter = pagerAdapter
        TabLayoutMediator(
            requireBinding.tabs,
            requireBinding.pager
        ) { tab, position -> configureTab(tab, position) }.apply {
            // attach() fills the tabs from the adapter and keeps tab selection and pager position
            // in sync.
            detach()
            attach()
        }
        // Scrollable mode lets all six labels fit on narrow screens.
        requireBinding.tabs.tabMode = TabLayout.MODE_SCROLLABLE
    }

    /**
     * set text of tabs
     */
    private fun configureTab(tab: TabLayout.Tab, position: Int) {
        // Example: position 4 gets "Recently added", and every position from 5 on falls through to
        // "FILES".
        tab.text = when (position) {
            0 -> "TRACKS"
            1 -> "ALBUMS"
            2 -> "ARTISTS"
            3 -> "PLAYLISTS"
            4 -> "Recently added"
            else -> "FILES"
        }
    }

    /**
     * Keys read from the arguments bundle in onCreate.
     */
    companion object {
        // TODO: Rename parameter arguments, choose names that match
        // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"
    }
}
