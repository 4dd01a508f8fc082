/*
 * Lets the user edit a track's title, album and artist, with the fields prefilled from the track
 * passed as a navigation argument. Tapping the done action builds an EditTrack from the three
 * fields. Only if at least one field differs from the original does it hand both the original and
 * the EditTrack to the activity-scoped TrackViewModel. The view model may answer with an
 * IntentSender, which is launched as a system request; a RESULT_OK result triggers refreshTrack.
 * When updatedTrack emits a track, the fragment forwards it to the activity in a Bundle and
 * navigates back.
 */
package com.zendetor.musicplayer

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zendetor.musicplayer.databinding.EditTrackBinding
import com.zendetor.musicplayer.model.EditTrack
import com.zendetor.musicplayer.viewmodel.TrackViewModel

class EditTrackFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    private var _binding: EditTrackBinding? = null
    /**
     * Valid only between onCreateView and the view's destruction; reading it outside that window
     * throws.
     */
    private val binding get() = _binding!!
    private val trackViewModel by activityViewModels<TrackViewModel>()
    private val navArgs by navArgs<EditTrackFragmentArgs>()
    /**
     * Registered as a property initializer so registration happens while the fragment is being
     * created, which the Activity Result API requires. A cancelled or failed result leaves the
     * track unrefreshed.
     */
    private val saveTrackLauncher = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()) {
        if (it.resultCode == Activity.RESULT_OK) {
            // Handle the success
            trackViewModel.refreshTrack()
        }
    }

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
         _binding= EditTrackBinding.inflate(inflater,container,false)
        // Inflate the layout for this fragment
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as LauncherActivity).setupToolbar(binding.toolbar)
        val track=navArgs.track
        binding.trackNameEdit.setText(track.trackName)
        binding.albumNameEdit.setText(track.albumName)
        binding.artistNameEdit.setText(track.artistName)

        binding.discardButton.setOnClickListener {
            // OK dismisses the dialog and leaves without saving; Cancel only dismisses it and
            // keeps the edits on screen.
            MaterialAlertDialogBuilder(requireActivity())
                .setTitle("Confirm ?")
                .setMessage("Are you sure you want to discard the changes?")
                .setPositiveButton(getString(android.R.string.ok)){ dialog, which ->
                    dialog.cancel()
                    findNavController().navigateUp()

                }
                .setNegativeButton(getString(android.R.string.cancel)){ dialog, which ->
                    dialog.cancel()

                }
                .create()
                .show()

        }

        // The listener returns true only for action_done, marking it handled; any other item
        // returns false so it can be handled elsewhere.
        binding.toolbar.inflateMenu(R.menu.tag_menu)
        binding.toolbar.setOnMenuItemClickListener {
            if (it.itemId==R.id.action_done){

                val editTrack=
                    EditTrack(
                        binding.trackNameEdit.text.toString(),
                        binding.albumNameEdit.text.toString(),
                        binding.artistNameEdit.text.toString()
                    )
                // Strings are compared exactly, so a changed case or an added space counts as an
                // edit. If all three match, nothing is sent and the screen stays open.
                if(binding.trackNameEdit.text.toString() == track.trackName && binding.albumNameEdit.text.toString() == track.albumName &&
                    binding.artistNameEdit.text.toString() == track.artistName
                ){

                }else {
                    trackViewModel.updateTrack(track, editTrack)
                }
                true

            } else {
                false
            }
        }

        // A non-null IntentSender is wrapped in a request and launched; its outcome arrives in
        // saveTrackLauncher.
        trackViewModel.intentSender.observe(viewLifecycleOwner) {
            it?.let {
                val intentSenderRequest = IntentSenderRequest.Builder(it).build()
                saveTrackLauncher.launch(intentSenderRequest)
            }
        }
        trackViewModel.updatedTrack.observe(viewLifecycleOwner){
            it?.let {updatedTrack->
                val bundle=Bundle()
                // The updated track travels to the activity as a Parcelable under this fixed key.
                bundle.putParcelable("com.zendetor.musicplayer.SONG_METADATA_ITEM_REPLACED",updatedTrack)
                (activity as LauncherActivity).queueItemReplacedAction(bundle)
                findNavController().navigateUp()
            }
        }

    }


    companion object
}
