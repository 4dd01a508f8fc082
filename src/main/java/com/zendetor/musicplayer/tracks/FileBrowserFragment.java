/*
 * Browses device folders, listing only the entries that lead to MP3 files MediaStore has indexed
 * as audio, with folders before files. The static currentPath outlives the view and is shared by
 * every instance. navigateUp and openItem change currentPath, update the path label and call
 * loadDirectory. loadDirectory re-queries MediaStore, rebuilds items and installs a new
 * FileAdapter. openItem indexes the same sorted items list the adapter was given, so a position
 * from the adapter maps straight to its entry. Tapping the path label goes up one level.
 */
package com.zendetor.musicplayer.tracks;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendetor.musicplayer.CustomClass.Metadata;
import com.zendetor.musicplayer.R;
import com.zendetor.musicplayer.adapter.FileAdapter;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileBrowserFragment extends Fragment {
    /**
     * Null means nothing has been opened yet, and onCreateView then starts at primary external
     * storage.
     */
    public static String currentPath = null;
    private RecyclerView recyclerView;
    private FileAdapter adapter;
    private TextView pathText;
    private ArrayList<Metadata> items;
    /**
     * Reset and refilled from MediaStore on each loadDirectory call.
     */
    private ArrayList<String> mp3Paths;

    // Accepts directories and MP3 files only
    FileFilter fileFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            if (file.isDirectory()) {
                return true;
            } else if (file.getName().endsWith(".mp3"))
                return true;
            return false;
        }
    };

    public FileAdapter getAdapter() {
        return adapter;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.m_file_view, viewGroup, false);

        pathText = view.findViewById(R.id.file_par_text);
        TextView emptyText = view.findViewById(R.id.empty_text_track);
        emptyText.setVisibility(View.GONE);
        // applyIconTint reads pathText, so it must come after pathText is looked up.
        applyIconTint();
        recyclerView = view.findViewById(R.id.my_recycler_view);

        if (currentPath == null) currentPath = Environment.getExternalStorageDirectory().getPath();
        pathText.setText(currentPath);
        // loadDirectory calls recyclerView.setAdapter, so recyclerView has to be looked up first.
        loadDirectory(currentPath, null);


        pathText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The returned flag is ignored here; at "/" the call changes nothing.
                navigateUp();
            }
        });
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity());
        recyclerView.setLayoutManager(layoutManager);
        return view;

    }

    @Override
    public void onDestroyView() {
        pathText = null;
        recyclerView.setAdapter(null);
        recyclerView = null;
        super.onDestroyView();
    }

    private void applyIconTint() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        // An unset preference counts as dark, which tints the icons white; light tints them black.
        boolean isDarkTheme = prefs.getBoolean("theme_main_dark_white", true);
        Drawable[] compoundDrawables = pathText.getCompoundDrawables();
        for (Drawable compoundDrawable : compoundDrawables)
            if (compoundDrawable != null)
                compoundDrawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(pathText.getContext(), isDarkTheme ? android.R.color.white : android.R.color.black), PorterDuff.Mode.MULTIPLY));
    }

    // Shows only the entries of the folder that contain indexed MP3 files, folders first
    private void loadDirectory(String dirPath, Parcelable state) {
        items = new ArrayList<>();
        mp3Paths = new ArrayList<String>();
        // loadMp3Paths appends to the mp3Paths field and checks duplicates against it, so the
        // reset just above must come first.
        loadMp3Paths();
        File f = new File(dirPath);
        ArrayList<File> files = new ArrayList<>();

        // An entry is kept when some indexed MP3 path is it or lies beneath it.
        // files.contains prevents duplicates when several paths match one folder.
        File[] fList = f.listFiles(fileFilter);
        if (fList != null)
            for (int i = 0; i < fList.length; i++) {
                for (int j = 0; j < mp3Paths.size(); j++) {
                    // Adding a separator to both sides keeps a folder such as /a/Music from
                    // matching /a/Music2/x.mp3. "/a/Music/x.mp3/" contains "/a/Music/", while
                    // "/a/Music2/x.mp3/" does not. Each listed entry is compared with every
                    // indexed path.
                    if ((mp3Paths.get(j) + File.separator).contains(fList[i].getAbsolutePath() + File.separator)) {
                        if (!files.contains(fList[i]))
                            files.add(fList[i]);
                    }
                }
            }

        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            // Entries that matched are still dropped if they are hidden or unreadable.
            if (!file.isHidden() && file.canRead()) {
                if (file.isDirectory()) {
                    Metadata folderItem = new Metadata();
                    // The path is where openItem navigates to. resolveStorageRoot is applied only
                    // on API 17 and above.
                    folderItem.setPath((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) ? resolveStorageRoot(file.getAbsolutePath()) : file.getAbsolutePath());
                    folderItem.setName(file.getName());
                    // list is used only to check whether the folder can be listed.
                    File[] list = file.listFiles();
                    int counter = 0;
                    // The subtitle becomes the count of indexed MP3 paths beneath this folder at any
                    // depth; for example, three matching paths give "3". It is left unset when
                    // listFiles returns null.
                    for (int j = 0; j < mp3Paths.size(); j++) {
                        if (mp3Paths.get(j).contains(file.getAbsolutePath() + File.separator))
                            counter++;
                    }
                    // A folder whose listing returns null still appears, but isFolder stays unset,
                    // so openItem will not enter it and the folder-first sort puts it among the
                    // files.
                    if (list != null) {
                        folderItem.setFolder(true);
                        if (counter == 1)
                            folderItem.setSubtitle("" + counter);
                        else
                            folderItem.setSubtitle("" + counter);
                    }
                    items.add(folderItem);
                } else {
                    Metadata item = new Metadata();
                    try {
                        // A file whose canonical path cannot be resolved is skipped with continue
                        // and never added.
                        item.setPath(file.getCanonicalPath());
                    } catch (IOException e) {
                        continue;
                    }
                    item.setName(file.getName());
                    String filePath = "";
                    try {
                        filePath = file.getCanonicalPath();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The extension comes from the canonical path, and every branch below marks
                    // the entry as a file with an empty subtitle.
                    if (getFileExtension(filePath).equalsIgnoreCase("mp3")
                            || getFileExtension(filePath).equalsIgnoreCase("3gp")
                            || getFileExtension(filePath).equalsIgnoreCase("mp4")
                            || getFileExtension(filePath).equalsIgnoreCase("m4a")
                            || getFileExtension(filePath).equalsIgnoreCase("aac")
                            || getFileExtension(filePath).equalsIgnoreCase("ts")
                            || getFileExtension(filePath).equalsIgnoreCase("flac")
                            || getFileExtension(filePath).equalsIgnoreCase("mid")
                            || getFileExtension(filePath).equalsIgnoreCase("xmf")
                            || getFileExtension(filePath).equalsIgnoreCase("mxmf")
                            || getFileExtension(filePath).equalsIgnoreCase("midi")
                            || getFileExtension(filePath).equalsIgnoreCase("rtttl")
                            || getFileExtension(filePath).equalsIgnoreCase("rtx")
                            || getFileExtension(filePath).equalsIgnoreCase("ota")
                            || getFileExtension(filePath).equalsIgnoreCase("imy")
                            || getFileExtension(filePath).equalsIgnoreCase("ogg")
                            || getFileExtension(filePath).equalsIgnoreCase("mkv")
                            || getFileExtension(filePath).equalsIgnoreCase("wav")
                    ) {
                        item.setFolder(false);
                        item.setSubtitle("");
                    } else if (getFileExtension(filePath).equalsIgnoreCase("jpg")
                            || getFileExtension(filePath).equalsIgnoreCase("gif")
                            || getFileExtension(filePath).equalsIgnoreCase("png")
                            || getFileExtension(filePath).equalsIgnoreCase("bmp")
                            || getFileExtension(filePath).equalsIgnoreCase("webp")

                    ) {
                        item.setFolder(false);
                        item.setSubtitle("");
                    } else if (getFileExtension(filePath).equalsIgnoreCase("3gp")
                            || getFileExtension(filePath).equalsIgnoreCase("mp4")
                            || getFileExtension(filePath).equalsIgnoreCase("3gp")
                            || getFileExtension(filePath).equalsIgnoreCase("ts")
                            || getFileExtension(filePath).equalsIgnoreCase("webm")
                            || getFileExtension(filePath).equalsIgnoreCase("mkv")) {
                        item.setFolder(false);
                        item.setSubtitle("");
                    } else {
                        item.setFolder(false);
                        item.setSubtitle("");
                    }
                    items.add(item);
                }
            }
        }

        // Collections.sort is stable, so sorting by name and then by folder flag puts folders
        // first and keeps each group in name order. String.compareTo is case-sensitive, so "Zed"
        // sorts before "abc".
        Collections.sort(items, new Comparator() {
            @Override
            public int compare(Object o, Object o1) {
                return compareNames((Metadata) o, (Metadata) o1);
            }

            public int compareNames(Metadata first, Metadata second) {
                return first.getName().compareTo(second.getName());
            }
        });

        Collections.sort(items, new Comparator() {
            @Override
            public int compare(Object o, Object o1) {
                return compareFolders((Metadata) o, (Metadata) o1);
            }

            public int compareFolders(Metadata first, Metadata second) {
                if (first.isFolder() == second.isFolder()) {
                    return 0;
                }
                return (first.isFolder() && !second.isFolder()) ? -1 : 1;
            }

        });
        // Each load creates a new adapter, so an adapter obtained earlier through getAdapter stops
        // backing the list.
        adapter = new FileAdapter(requireActivity(), items);
        recyclerView.setAdapter(adapter);
    }

    public boolean navigateUp() {
        // Returns true at "/" and changes nothing; otherwise it moves up and returns false.
        if (currentPath.equals("/"))
            return true;
        File f = new File(currentPath);
        String folder = "";
        try {
            // getCanonicalPath resolves "." and ".." and symbolic links, so the label can show a
            // different spelling of the parent than currentPath had.
            folder = f.getParentFile().getCanonicalPath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        currentPath = folder;
        pathText.setText(currentPath);
        loadDirectory(folder, null);
        return false;
    }

    public void openItem(int position) {
        String folderPath = items.get(position).getPath();
        // Only entries flagged as folders navigate; tapping a file does nothing here.
        if (items.get(position).isFolder()) {
            currentPath = folderPath;
            pathText.setText(currentPath);
            loadDirectory(folderPath, null);
        }
    }

    // Collects the paths of all MP3 files that MediaStore indexes as audio
    public void loadMp3Paths() {
        String[] mCursorCols = new String[]{
                MediaStore.Files.FileColumns.PARENT,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATE_MODIFIED
        };
        Uri uri = MediaStore.Files.getContentUri("external");
        String selection = "media_type=2";
        String sortOrder = MediaStore.Files.FileColumns.TITLE;
        ContentResolver mContentResolver = requireActivity().getContentResolver();
        Cursor cur = mContentResolver.query(uri, null, selection, null, sortOrder);
        if (cur != null) {
            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    // The DATA column holds the file's path, which the caller matches against
                    // folder paths.
                    String mp3Path = cur.getString(cur.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    // The ".mp3" suffix check is case-sensitive, and contains scans the whole
                    // list, so deduplication costs grow with the square of the path count.
                    if (mp3Path != null && mp3Path.endsWith(".mp3") && !mp3Paths.contains(mp3Path)) {
                        mp3Paths.add(mp3Path);
                    }
                }
            }
            // The cursor is closed whether or not it had rows.
            cur.close();
        }
    }

    public String getFileExtension(String str) {
        // Splits on literal dots and returns the last piece: "a.b.MP3" gives "MP3", and a name
        // without a dot comes back whole.
        String[] arr = str.split("\\.");
        return arr[arr.length - 1];
    }

    // Maps the known aliases of the primary storage to its actual path
    @SuppressLint("SdCardPath")
    private String resolveStorageRoot(String path) {
        // equals is exact, so each form is listed with and without a trailing slash.
        if (path.equals("/storage/emulated/0") ||
                path.equals("/storage/emulated/0/") ||
                path.equals("/storage/emulated/legacy") ||
                path.equals("/storage/emulated/legacy/") ||
                path.equals("/storage/sdcard0") ||
                path.equals("/storage/sdcard0/") ||
                path.equals("/sdcard") ||
                path.equals("/sdcard/") ||
                path.equals("/mnt/sdcard") ||
                path.equals("/mnt/sdcard/")) {
            return Environment.getExternalStorageDirectory().toString();
        }
        return path;
    }
}
