/*
 * Edits a track's title, album and artist, writes them into the audio file with jaudiotagger, and
 * returns the new values to the caller. The track arrives as the SONG parcelable. Pressing done
 * either asks for a document tree (request 92) and resumes in onActivityResult, or starts
 * SaveTagsTask directly. The task shows a spinner, calls saveTags off the UI thread, and falls
 * back to updating only the media database when saveTags throws NullPointerException or
 * IllegalStateException. It then puts TITLE, ALBUM and ARTIST into the result with code 94 and
 * finishes. Files outside primary external storage are edited through a temporary copy written
 * back by document calls, and others in place.
 */
package com.zendetor.musicplayer.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.zendetor.musicplayer.MediaUtils;
import com.zendetor.musicplayer.R;
import com.zendetor.musicplayer.CustomClass.Track;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

public class TrackEditActivity extends AppCompatActivity {


    Track track;
    ProgressDialog progressDialog;
    private AppCompatEditText titleEdit,albumEdit,artistEdit;
    boolean isDestroyed;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isDarkTheme = settings.getBoolean("theme_main_dark_white",true);

        if(isDarkTheme)
            setTheme(R.style.AppTheme);
        else
            setTheme(R.style.AppThemeLight);

        setContentView(R.layout.track_edit_screen);
        // A launch without extras fails here, and one without SONG fails at the first getTitle
        // call below.
        track  = getIntent().getExtras().getParcelable("SONG");

        Toolbar myChildToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myChildToolbar);
        ActionBar ab = getSupportActionBar();
        ab.setTitle("Edit track");
        ab.setDisplayHomeAsUpEnabled(true);


        titleEdit = findViewById(R.id.title_edit);
        albumEdit = findViewById(R.id.album_edit);
        artistEdit = findViewById(R.id.artist_edit);

        titleEdit.setText(track.getTitle());
        albumEdit.setText(track.getAlbum());
        artistEdit.setText(track.getArtist());


        AppCompatButton cancel = findViewById(R.id.cancel_tag);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discarding finishes without setResult, so the caller gets no data and keeps its
                // track unchanged.
                new AlertDialog.Builder(TrackEditActivity.this)
                        .setTitle("Confirm ?")
                        .setMessage("Are you sure you want to discard the changes?")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                finish();
                            }
                        })
                        .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .create()
                        .show();
            }
        });


        // theme_index picks an entry of theme_array as the action bar colour, and an entry with no
        // resource id falls back to button_transparent. The TypedArray is recycled once the colour
        // has been read.
        int themeIndex = PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_index",0);
        TypedArray arrayColors = getResources().obtainTypedArray(R.array.theme_array);
        int backgroundColorId = arrayColors.getResourceId(themeIndex, R.color.button_transparent);
        ab.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, backgroundColorId)));
        arrayColors.recycle();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tag_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up leaves without a result, the same as discarding.
        if(item.getItemId()== android.R.id.home){
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_done) {

            // Saving waits until at least one document-tree permission has been persisted, and for
            // a file outside primary storage one for its volume's root. Without it, the user is
            // asked to pick a tree first (request 92), and the save resumes in onActivityResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (getContentResolver().getPersistedUriPermissions().isEmpty()
                    || !track.getPath().contains(Environment.getExternalStorageDirectory().toString()) && MediaUtils.getVolumeTreeUri(this, track.getPath()) == null)) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent, 92);
            } else {
                // The three field texts go in as title, album, artist, which writeTags reads as
                // data[0], data[1], data[2].
                new SaveTagsTask(this).execute(new String[]{titleEdit.getText().toString(), albumEdit.getText().toString(), artistEdit.getText().toString()});
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result, including a cancelled tree picker, leaves the editor open without
        // saving.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 92 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Uri treeUri = data.getData();
            DocumentFile.fromTreeUri(this, treeUri);
            //noinspection WrongConstant
            grantUriPermission(getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            //noinspection WrongConstant
            getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The chosen tree's read and write grant is persisted first, so later saves pass the
            // check in onOptionsItemSelected without the picker, and then the save runs with the
            // current field texts.
            new SaveTagsTask(this).execute(new String[]{titleEdit.getText().toString(), albumEdit.getText().toString(), artistEdit.getText().toString()});
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Holds the activity only weakly so it can be collected while the write runs, and each step
     * re-reads the reference and stops quietly once it is gone. Because the class is a raw
     * AsyncTask, execute receives the String[] itself as its varargs array, which is why the cast
     * back to String[] in doInBackground holds.
     */
    private static class SaveTagsTask extends AsyncTask {

        WeakReference<TrackEditActivity> activityRef;

        SaveTagsTask(TrackEditActivity activity){
            activityRef = new WeakReference<TrackEditActivity>(activity);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            TrackEditActivity activity = activityRef.get();
            if (activity !=null)
                activity.showProgress(activity);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return writeTags((String[]) params);
        }


        @Override
        protected void onPostExecute(Object o) {
            finishSave((Void) o);
        }

        /**
         * Runs on the background thread. A NullPointerException or IllegalStateException from
         * saveTags turns the save into a database-only update, and a toast posted to the UI thread
         * reports that; other runtime exceptions are not caught here. Always returns null.
         */
        protected Void writeTags(String... data) {
            TrackEditActivity activity = activityRef.get();
            if (activity == null)
                return null;
            try {
                activity.saveTags(activity, activity.track, data[0], data[1], data[2]);
            } catch (NullPointerException | IllegalStateException e) {
                MediaUtils.updateSongInfo(activity,activity.track,data[0],data[1],data[2]);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity,
                                "Failed to update music file. Successfully updated the database.",
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return null;
        }

        /**
         * Runs on the UI thread through onPostExecute. It closes the spinner, then returns the
         * field texts under TITLE, ALBUM and ARTIST with 94 as the result code; SearchActivity
         * matches on its request code 94 and does not look at this code.
         */
        protected void finishSave(Void result){

                super.onPostExecute(result);
                TrackEditActivity activity = activityRef.get();
                if (activity==null)
                    return;
            activity.dismissProgress();

            Intent intent = new Intent();
            intent.putExtra("TITLE", activity.titleEdit.getText().toString());
            intent.putExtra("ALBUM",activity.albumEdit.getText().toString());
            intent.putExtra("ARTIST",activity.artistEdit.getText().toString());
            activity.setResult(94, intent);
            activity.finish();

        }
    }

    /**
     * Writes the three tags, then rescans the path so the media store reads them. It throws
     * IllegalStateException whenever the commit did not complete, which writeTags turns into a
     * database-only update.
     */
    private void saveTags(Activity context, Track track, String title, String album, String artist) {
        boolean written = false;

        // Code for SD Card writing
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !track.getPath().contains(Environment.getExternalStorageDirectory().toString())) {
            DocumentFile treeFile = DocumentFile.fromTreeUri(context, MediaUtils.getVolumeTreeUri(context, track.getPath()));
            // Splitting "/storage/VOL/Music/a.mp3" on '/' gives ["", "storage", "VOL", "Music",
            // "a.mp3"]. Starting at index 3 skips the empty head, storage and the volume name,
            // which the tree root already stands for, so the walk finds Music and then a.mp3. Once
            // a name is not found, treeFile stays null.
            String[] parts = track.getPath().split("\\/");
            // walk down from the tree root to the track's file
            for (int i = 3; i < parts.length; i++) {
                if (treeFile != null) {
                    treeFile = treeFile.findFile(parts[i]);
                }
            }

            // jaudiotagger works on java.io.File, so the document is copied to a local file,
            // tagged there, and later written back into parentFolder. A null treeFile fails by
            // getParentFile at the latest, with a NullPointerException that writeTags handles.
            File file = MediaUtils.copyFile(context, treeFile);
            DocumentFile parentFolder = treeFile.getParentFile();
            try {
                AudioFile audioFile = AudioFileIO.read(file);
                Tag tag = audioFile.getTag();
                tag.setField(FieldKey.TITLE, title);
                tag.setField(FieldKey.ALBUM, album);
                tag.setField(FieldKey.ARTIST, artist);
                audioFile.commit();
                written = true;
                // The document is replaced only by a copy that took the new tags.
                treeFile.delete();
                MediaUtils.overWriteFile(context, file, parentFolder);
            } catch (CannotReadException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TagException e) {
                e.printStackTrace();
            } catch (ReadOnlyFileException e) {
                e.printStackTrace();
            } catch (InvalidAudioFrameException e) {
                e.printStackTrace();
            } catch (CannotWriteException e) {
                e.printStackTrace();
            }
            // The local copy is removed whether or not tagging succeeded.
            file.delete();
            MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{track.getPath()}, null, null);

        } else {
            // Before Lollipop, every path takes this branch wherever the file lives.
            try {
                AudioFile audioFile = AudioFileIO.read(new File(track.getPath()));
                Tag tag = audioFile.getTag();
                tag.setField(FieldKey.TITLE, title);
                tag.setField(FieldKey.ALBUM, album);
                tag.setField(FieldKey.ARTIST, artist);
                audioFile.commit();
                written = true;
            } catch (CannotReadException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TagException e) {
                e.printStackTrace();
            } catch (ReadOnlyFileException e) {
                e.printStackTrace();
            } catch (InvalidAudioFrameException e) {
                e.printStackTrace();
            } catch (CannotWriteException e) {
                e.printStackTrace();
            }
            // Files under primary external storage are edited in place.
            MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{track.getPath()}, null, null);
        }
        // A file that did not take the tags leaves them to the media store (writeTags).
        if (!written) {
            throw new IllegalStateException("Tags not written to " + track.getPath());
        }
    }

    /**
     * The spinner cannot be cancelled, so the user waits for the write; it is closed in finishSave
     * or onDestroy.
     */
    private void showProgress(Activity context) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please wait...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {

        // Dismissing here keeps the dialog from staying attached to a destroyed window when the
        // activity ends while the task still runs.
        dismissProgress();
        isDestroyed = true;

        super.onDestroy();
    }
}
