/*
 * Opens the system folder picker so the user can grant a document tree; no starting folder is set,
 * and the activity's onActivityResult receives the tree that was picked.
 */
package com.zendetor.musicplayer;

import android.app.Activity;
import android.content.Intent;

/**
 * Asks the user for write access to a storage tree, which deleting a song needs. The result
 * arrives in the activity's onActivityResult under request code 921, where the screen persists
 * the grant.
 */
public class PermissionHelper {

    public static void requestStorageAccess(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        activity.startActivityForResult(intent, 921);
    }
}
