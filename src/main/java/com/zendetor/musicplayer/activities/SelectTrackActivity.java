/*
 * Lets the user tick several device songs, sorted by title, and adds them to the playlist whose id
 * arrives in the launching intent's PLAYLIST_ID extra. onCreate loads the songs into a
 * SelectMultipleAdapter. OK maps the adapter's selected positions back to tracks, adds them
 * through MediaUtils and finishes with RESULT_OK; Cancel finishes with RESULT_CANCELED and changes
 * nothing.
 */
package com.zendetor.musicplayer.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendetor.musicplayer.MediaQueries;
import com.zendetor.musicplayer.MediaUtils;
import com.zendetor.musicplayer.R;
import com.zendetor.musicplayer.CustomClass.Track;
import com.zendetor.musicplayer.adapter.SelectMultipleAdapter;

import java.util.ArrayList;
import java.util.List;

public class SelectTrackActivity extends AppCompatActivity implements View.OnClickListener {

	private static final String TAG = SelectTrackActivity.class.getSimpleName();

	private SelectMultipleAdapter adapter;

	long playlistId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isDarkTheme = settings.getBoolean("theme_main_dark_white",true);

		if(isDarkTheme)
			setTheme(R.style.AppTheme);
		else
			setTheme(R.style.AppThemeLight);

		setContentView(R.layout.select_activity);
		// getExtras is dereferenced directly, so this activity must be started with extras; a
		// missing PLAYLIST_ID reads as 0.
		Bundle bundle = getIntent().getExtras();
		 playlistId = bundle.getLong("PLAYLIST_ID");

		Log.d(TAG, "onCreate: playlistID " + playlistId);

		Button ok = findViewById(R.id.btn_ok);
		Button cancel = findViewById(R.id.btn_cancel);
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);

		RecyclerView recyclerView = findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		adapter = new SelectMultipleAdapter(MediaQueries.querySongs(this,"title ASC"));

		recyclerView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_ok:
				Log.d(TAG, "onClick: getSelectedSongList "+getSelectedTracks());
				MediaUtils.addTracksToPlaylist(playlistId,getSelectedTracks(),this);

				setResult(RESULT_OK);
				finish();
				break;
			case R.id.btn_cancel:
				setResult(RESULT_CANCELED);
				finish();
				break;
			default:
				break;
		}
	}

	/**
	 * Each selected position indexes into adapter.getTracks(), and the tracks come out in the
	 * order the positions do; positions [2, 0] yield the third track, then the first.
	 */
	public ArrayList<Track> getSelectedTracks() {
		List<Integer> positions = adapter.getSelectedItems();
		ArrayList<Track> selectedTracks = new ArrayList<>();
		for (Integer position : positions) {
			selectedTracks.add(adapter.getTracks().get(position));
		}
		return selectedTracks;
	}
}
