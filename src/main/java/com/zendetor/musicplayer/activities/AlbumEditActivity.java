/*
 * Lets the user rename an album and replace its cover art, then writes the change into each
 * track's audio tags and into MediaStore. onCreate fills the form from the album_name and album_id
 * extras and loads the current cover. Picking an image records its URI and file path, and the done
 * action either requests a storage tree grant or starts AlbumUpdateTask. The task runs
 * writeAlbumTags for every track of the album off the main thread, falls back to a MediaStore
 * rename when a NullPointerException escapes, and calls setAlbumArt when a new image was chosen.
 * On completion it returns the new name as the activity result, drops Picasso's cached cover and
 * finishes, unless onDestroy has already set destroyed.
 */
package com.zendetor.musicplayer.activities;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.squareup.picasso.Picasso;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zendetor.musicplayer.CustomClass.Track;
import com.zendetor.musicplayer.MediaQueries;
import com.zendetor.musicplayer.MediaUtils;
import com.zendetor.musicplayer.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

public class AlbumEditActivity extends AppCompatActivity {
    /**
     * File path of the picked image, read from its DATA column. It stays null until a picture with
     * a resolvable path is chosen, and a non-null value is what marks the art as changed for the
     * done action and the task.
     */
    private String artworkPath = null;
    private String artworkUri = null;
    private ImageView albumImage;
    private AppCompatEditText albumEditText;
    /**
     * Name received in the intent, compared with the edit text to tell whether a rename happened.
     */
    String albumName;
    /**
     * Defaults to 0 when the extra is absent. It keys both the per-album track query and the
     * albumart URI.
     */
    long albumId;

    /**
     * Set by AlbumUpdateTask when tag writing ended in a NullPointerException.
     */
    boolean tagWriteFailed;
    ProgressDialog progressDialog;
    /**
     * Set in onDestroy so handleResult can skip touching a finished activity.
     */
    boolean destroyed;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout picks it up; with no
        // stored preference the dark theme is used.
        SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(this);
        boolean isDarkTheme=preferences.getBoolean("theme_main_dark_white",true);
        if(isDarkTheme){
            setTheme(R.style.AppTheme);
        }else{
            setTheme(R.style.AppThemeLight);
        }
        setContentView(R.layout.tag_album);
        albumName = getIntent().getStringExtra("album_name");
        albumId = getIntent().getLongExtra("album_id", 0);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("Edit Album");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        albumEditText = findViewById(R.id.album_edit);
        albumImage = findViewById(R.id.album_image);
        AppCompatButton cancelButton = findViewById(R.id.cancel_tag);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder aDialog=new AlertDialog.Builder(AlbumEditActivity.this)
                        .setTitle("Confirm ?")
                        .setMessage("Are you sure you want to discard the changes?");
                aDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                });
                aDialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                aDialog.create().show();
            }
        });
        FloatingActionButton fab = findViewById(R.id.photo_fab);
        albumEditText.setText(albumName);
        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        Uri uri = ContentUris.withAppendedId(sArtworkUri, albumId);
        Picasso.with(this)
                .load(uri)
                .placeholder(R.drawable.ic_default)
                .error(R.drawable.ic_default)
                .into(albumImage);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pickImageIntent = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Request code 93 routes the picked image to the artwork branch of
                // onActivityResult.
                startActivityForResult(pickImageIntent, 93);
            }
        });
        // themeIndex selects parallel entries in theme_array and theme_array_accent. Both typed
        // arrays are recycled right after reading.
        int themeIndex=preferences.getInt("theme_index", 0);
        TypedArray themeColors= getResources().obtainTypedArray(R.array.theme_array);
        // An index past the array end falls back to button_transparent here, and to 0 for the
        // accent below.
        int backgroundColorId= themeColors.getResourceId(themeIndex, R.color.button_transparent);
        ColorDrawable colorDrawable=new ColorDrawable(ContextCompat.getColor(this,backgroundColorId));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        themeColors.recycle();
        TypedArray accentColors= getResources().obtainTypedArray(R.array.theme_array_accent);
        int accentColorId= accentColors.getResourceId(themeIndex, 0);
        fab.setBackgroundTintList(ContextCompat.getColorStateList(this,accentColorId));
        accentColors.recycle();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tag_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_done) {
            // With no new picture and an unchanged name there is nothing to save, so the item is
            // reported as unhandled.
            if (artworkPath == null && albumEditText.getText().toString().equals(albumName)) {
                return false;
            } else {
                // On Lollipop and later, a document tree is requested before the first save. The
                // task is then started from onActivityResult once the grant arrives, so it does
                // not run twice.
                // A track outside primary storage needs a grant for its volume's root.
                boolean treeMissing = getContentResolver().getPersistedUriPermissions().isEmpty();
                for (Track track : MediaQueries.querySongsByAlbum(this, albumId)) {
                    // Once any track sets the flag, |= keeps it true. For example, with primary
                    // storage at /storage/emulated/0, a track at /storage/card/Music/a.mp3 is
                    // outside it, and if no tree URI is known for its volume a grant is requested.
                    treeMissing |= !track.getPath().contains(Environment.getExternalStorageDirectory().toString()) && MediaUtils.getVolumeTreeUri(this, track.getPath()) == null;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && treeMissing) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(intent, 92);
                } else {
                    // Below Lollipop, or when grants already cover the tracks, the current text
                    // goes straight to the task as params[0].
                    new AlbumUpdateTask(this).execute(albumEditText.getText().toString());
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // A cancelled tree or image picker returns here, leaving artworkPath and the form as they
        // were.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 92) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Uri treeUri = resultIntent.getData();
                DocumentFile.fromTreeUri(this, treeUri);
                this.grantUriPermission(this.getPackageName(), treeUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                // Persisting the grant makes getPersistedUriPermissions non-empty, so later saves
                // skip the tree request unless a track's volume still has no tree URI.
                getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                new AlbumUpdateTask(this).execute(albumEditText.getText().toString());
            }
        } else if (requestCode == 93) {
            Uri selectedImage = resultIntent.getData();
            artworkUri = selectedImage.toString();
            Picasso.with(this)
                    .load(selectedImage)
                    .placeholder(R.drawable.ic_default)
                    .error(R.drawable.ic_default)
                    .into(albumImage);
            // The DATA column supplies a file path, which ArtworkFactory and setAlbumArt need
            // instead of a content URI. The cursor is closed in both branches.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                artworkPath = cursor.getString(columnIndex);
                cursor.close();
            } else {
                // With no row, the preview is cleared and artworkPath keeps its previous value,
                // null if nothing was picked before.
                albumImage.setImageDrawable(null);
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    /**
     * Writes the edited album name and, when given, the new artwork into one track's tag, then
     * asks the media scanner to re-read the file. Any read or write exception from the tag library
     * is printed and swallowed, so the caller's loop goes on to the next track.
     */
    private void writeAlbumTags(Track track,Artwork artwork) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !track.getPath().contains(Environment.getExternalStorageDirectory().toString())) {
            // Files outside primary storage are edited through a temporary copy and written back via the granted tree
            DocumentFile document = DocumentFile.fromTreeUri(AlbumEditActivity.this, MediaUtils.getVolumeTreeUri(AlbumEditActivity.this, track.getPath()));
            // The path is split into segments and the walk starts at index 3. For
            // /storage/card/Music/a.mp3 the parts are "", "storage", "card", "Music", "a.mp3", so
            // the tree root stands for the volume and the walk descends into Music and then a.mp3.
            String[] parts = (track.getPath()).split("\\/");
            for (int i = 3; i < parts.length; i++) {
                // A missing segment leaves document null, and later segments are skipped.
                if (document != null) {
                    document = document.findFile(parts[i]);
                }
            }
            // Produces a local File holding the document's content, which the tag library can open
            // directly.
            File mediaFile = MediaUtils.copyFile(AlbumEditActivity.this, document);
            // Keep a handle from the document before it is acted on below. The edited copy is
            // written back through parentFolder.
            DocumentFile parentFolder = document.getParentFile();
            try {
                AudioFile af = AudioFileIO.read(mediaFile);
                Tag tag = af.getTag();
                // The album field is set only when it differs from the track's current album, so
                // an artwork-only edit leaves it alone.
                if (!albumEditText.getText().toString().equals(track.getAlbum()))
                    tag.setField(FieldKey.ALBUM, albumEditText.getText().toString());
                if (artwork != null) {
                    // Old artwork is removed before the new one is set. Failures here are ignored,
                    // so the album change is still committed.
                    try {
                        tag.deleteArtworkField();
                        tag.setField(artwork);
                    } catch (Exception er) {
                    }
                }
                // Read and write failures below are only logged, leaving the document as it was.
                // The loop in doInBackground moves on to the next track, and the media scan still
                // runs for this path.
                af.commit();
                // The original is deleted only after commit returns, since any exception above
                // jumps past this line.
                document.delete();
                MediaUtils.overWriteFile(AlbumEditActivity.this, mediaFile, parentFolder);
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
            // The temporary copy is removed whether or not the write succeeded.
            mediaFile.delete();
            // Scanning makes MediaStore re-read the file so its album entry follows the new tag.
            MediaScannerConnection.scanFile(AlbumEditActivity.this, new String[]{track.getPath()}, null, null);
        } else {
            try {
                // Files on primary storage are opened and committed in place, with no copy.
                AudioFile af = AudioFileIO.read(new File(track.getPath()));
                Tag tag = af.getTag();
                if (!albumEditText.getText().toString().equals(track.getAlbum()))
                    tag.setField(FieldKey.ALBUM, albumEditText.getText().toString());
                if (artwork != null) {
                    try {
                        tag.deleteArtworkField();
                        tag.setField(artwork);
                    } catch (Exception er) {
                    }
                }
                af.commit();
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
            MediaScannerConnection.scanFile(AlbumEditActivity.this, new String[]{track.getPath()}, null, null);

        }
    }

    public void setAlbumArt(Context context, long album_Id, String imagepath) {
        Uri sArtworkUri = Uri
                .parse("content://media/external/audio/albumart");
        Uri uri = ContentUris.withAppendedId(sArtworkUri, album_Id);
        ContentResolver res = context.getContentResolver();
        // Any existing cover row for this album is removed before the new one is inserted.
        res.delete(uri, null, null);
        ContentValues values = new ContentValues();
        values.put("album_id", album_Id);
        values.put(
                "_data",
                imagepath);
        Uri newuri = context.getContentResolver().insert(Uri.parse("content://media/external/audio/albumart"),
                values);
        if (newuri != null) {
            context.getContentResolver().notifyChange(
                    Uri.parse("content://media"), null);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AlbumEditActivity.this, "UPDATED", Toast.LENGTH_LONG).show();
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AlbumEditActivity.this, "FAILED", Toast.LENGTH_LONG).show();
                }
            });
        }
    }
    /**
     * The dialog cannot be cancelled, so it stays up until handleResult or onDestroy dismisses it.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }
    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog window from outliving the activity, and the flag stops
        // handleResult from acting afterwards.
        dismissProgressDialog();
        destroyed=true;
        super.onDestroy();
    }

    /**
     * Static, holding the activity only through a WeakReference, so the running task does not keep
     * a finished activity alive. params[0] carries the new album name.
     */
    private static class AlbumUpdateTask extends AsyncTask<String, Void, Void> {
        WeakReference<AlbumEditActivity> activityRef;

        public AlbumUpdateTask(AlbumEditActivity context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AlbumEditActivity activity = activityRef.get();
            if (activity != null) {
                activity.showProgressDialog();
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            AlbumEditActivity activity = activityRef.get();
            // If the activity has already been collected, nothing is written.
            if (activity == null) return null;
            ArrayList<Track> trackArrayList = MediaQueries.querySongsByAlbum(activity.getApplicationContext(), activity.albumId);
            Artwork newArt=null;
            try {
                // The artwork is built once and shared by every track. On IOException newArt stays
                // null, so tags keep their art, while setAlbumArt below still runs because
                // artworkPath is set.
                if(activity.artworkPath!=null) {
                    newArt = ArtworkFactory.createArtworkFromFile(new File(activity.artworkPath));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                // The loop sits inside the try, so a NullPointerException from any track ends it
                // and the remaining tracks are not written.
                for (final Track track : trackArrayList) {
                    activity.writeAlbumTags(track,newArt);
                }
            } catch (NullPointerException npe){
                Log.d("AlbumEditActivity", "doInBackground: "+npe.toString());
                // In that case only the MediaStore album name is changed, using the name passed to
                // execute.
                MediaUtils.renameAlbum(activity,activity.albumId,params[0]);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "Successfully updated MediaStore, failed to update tag files!", Toast.LENGTH_SHORT).show();
                    }
                });
                activity.tagWriteFailed=true;
            }
            if (activity.artworkPath != null) {
                activity.setAlbumArt(activity, activity.albumId, activity.artworkPath);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            handleResult(aVoid);
        }

        /**
         * Runs on the main thread after the background work, returning the edited name to the
         * caller and refreshing the cover cache before finishing.
         */
        protected void handleResult(Void aVoid) {
            super.onPostExecute(aVoid);
            AlbumEditActivity activity = activityRef.get();
            if (activity == null) return;
            if (activity.destroyed) return;
            activity.dismissProgressDialog();
            // The result code 93 carries the edited text under "_album_name".
            activity.setResult(93, new Intent().putExtra("_album_name", activity.albumEditText.getText().toString()));
            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
            Uri uri = ContentUris.withAppendedId(sArtworkUri, activity.albumId);
            // Invalidating the cover URI makes the next Picasso load fetch the new art instead of
            // a cached copy.
            Picasso.with(activity).invalidate(uri);
            activity.finish();
        }
    }
}
