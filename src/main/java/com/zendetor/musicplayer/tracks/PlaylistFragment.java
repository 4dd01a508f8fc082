/*
 * Lists the device's playlists from MediaQueries.queryPlaylists and offers a button that opens a
 * dialog to name and create one. After creation, reloadPlaylists queries again, installs a new
 * PlaylistAdapter and updates the empty-state text as onCreateView does. The dialog forces the
 * soft keyboard up when it opens, and either button hides it again.
 */
package com.zendetor.musicplayer.tracks;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendetor.musicplayer.CustomClass.Playlist;
import com.zendetor.musicplayer.MediaQueries;
import com.zendetor.musicplayer.MediaUtils;
import com.zendetor.musicplayer.R;
import com.zendetor.musicplayer.adapter.PlaylistAdapter;

import java.util.ArrayList;

public class PlaylistFragment extends Fragment {

    private RecyclerView recyclerView;
    private PlaylistAdapter adapter;
    private ArrayList<Playlist> playlists;
    private TextView emptyText;

    public PlaylistAdapter getAdapter() {
        return adapter;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        View view = layoutInflater.inflate(R.layout.playlist_frag, viewGroup, false);
        emptyText = view.findViewById(R.id.empty_text_track);
        AppCompatButton playlistButton = view.findViewById(R.id.playlist_button);
        recyclerView = view.findViewById(R.id.my_recycler_view);

        recyclerView.setHasFixedSize(true);

        // The query runs synchronously on the main thread each time the view is created.
        playlists = MediaQueries.queryPlaylists(requireActivity());

        LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new PlaylistAdapter(requireActivity(), playlists);
        recyclerView.setAdapter(adapter);
        if (adapter.getItemCount() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(getResources().getString(R.string.no_playlist));
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        playlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireActivity());
                alertDialog.setTitle("Create playlist");
                alertDialog.setMessage("Enter playlist name:");
                alertDialog.setCancelable(true);
                // The dialog attaches the inflated view itself, so no parent is given here.
                View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.playlist_dialog, null);
                alertDialog.setView(dialogView);
                final EditText nameText = dialogView.findViewById(R.id.editText);
                // The text is passed to MediaUtils.createPlaylist unchanged, so pressing OK
                // without editing creates "New Playlist".
                nameText.setText("New Playlist");
                nameText.setHint("Enter playlist name");
                nameText.requestFocus();
                final InputMethodManager mgr = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, which each
                // button does with the field's window token.
                mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String newPlaylistName = nameText.getText().toString();
                        // The playlist is created before reloadPlaylists so the new query already
                        // includes it.
                        MediaUtils.createPlaylist(requireActivity(), newPlaylistName);
                        mgr.hideSoftInputFromWindow(nameText.getWindowToken(), 0);
                        reloadPlaylists();
                        dialog.dismiss();
                    }
                });

                alertDialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mgr.hideSoftInputFromWindow(nameText.getWindowToken(), 0);
                        dialog.dismiss();
                    }
                });

                alertDialog.show();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        emptyText = null;
        recyclerView.setAdapter(null);
        recyclerView = null;
        super.onDestroyView();
    }

    /**
     * Only valid while the view exists: recyclerView is null before onCreateView and after onDestroyView().
     */
    public void reloadPlaylists() {
        playlists = null;
        adapter = null;
        playlists = MediaQueries.queryPlaylists(requireActivity());
        // Each reload creates a new adapter, so an adapter obtained earlier through getAdapter
        // stops backing the list.
        adapter = new PlaylistAdapter(requireActivity(), playlists);
        recyclerView.setAdapter(adapter);
        // The list shows once there is a playlist, no_playlist once there is none.
        emptyText.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
    }

}
