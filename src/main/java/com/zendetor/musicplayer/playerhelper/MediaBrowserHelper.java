/*
 * Holds one MediaBrowserCompat between onStart and onStop, and the MediaControllerCompat made once
 * it connects. The connection callback attaches every registered controller callback, then calls
 * the onConnected hook, then subscribes to the browser root so that onChildrenLoaded can follow.
 * onConnected and onChildrenLoaded do nothing here, and subclasses override them. isDisconnected
 * and getTransportControls both depend on the controller, which exists only from connection until
 * onStop; callers check the first before using the second, which throws otherwise.
 */
package com.zendetor.musicplayer.playerhelper;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.util.Log;

import androidx.media.MediaBrowserServiceCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects a screen to a MediaBrowserServiceCompat: onStart() connects, onStop() disconnects.
 * Once connected it makes a MediaControllerCompat from the session token, registers the
 * callbacks given to registerCallback and hands them the current metadata and state.
 */
public abstract class MediaBrowserHelper {

    private static final String TAG = "MediaBrowserHelper";

    private final Context context;
    private final Class<? extends MediaBrowserServiceCompat> serviceClass;
    private final Bundle rootHints;
    /**
     * Outlives each connection: the entries are registered again with every new controller, and
     * this class never removes them.
     */
    private final List<MediaControllerCompat.Callback> callbacks = new ArrayList<>();

    private MediaBrowserCompat mediaBrowser;
    private MediaControllerCompat mediaController;

    private final MediaBrowserCompat.ConnectionCallback connectionCallback =
            new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {
                    // The controller is built from this browser's session token; every control
                    // call made through the helper goes through it.
                    mediaController = new MediaControllerCompat(context, mediaBrowser.getSessionToken());
                    for (MediaControllerCompat.Callback callback : callbacks) {
                        mediaController.registerCallback(callback);
                        // Each callback gets the current metadata and state at once, instead of
                        // waiting for the next change.
                        callback.onMetadataChanged(mediaController.getMetadata());
                        callback.onPlaybackStateChanged(mediaController.getPlaybackState());
                    }
                    // The subclass hook runs after the callbacks have their first values and
                    // before the subscription starts.
                    MediaBrowserHelper.this.onConnected(mediaController);
                    mediaBrowser.subscribe(mediaBrowser.getRoot(), subscriptionCallback);
                }
            };

    private final MediaBrowserCompat.SubscriptionCallback subscriptionCallback =
            new MediaBrowserCompat.SubscriptionCallback() {
                @Override
                public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                    MediaBrowserHelper.this.onChildrenLoaded(parentId, children);
                }
            };

    public MediaBrowserHelper(Context context, Class<? extends MediaBrowserServiceCompat> serviceClass,
                              Bundle rootHints) {
        this.context = context;
        this.serviceClass = serviceClass;
        this.rootHints = rootHints;
    }

    public void onStart() {
        // A second onStart without an onStop keeps the existing browser and does not connect
        // again.
        if (mediaBrowser == null) {
            mediaBrowser = new MediaBrowserCompat(context, new ComponentName(context, serviceClass),
                    connectionCallback, rootHints);
            mediaBrowser.connect();
        }
    }

    public void onStop() {
        // The callbacks are unregistered before the controller is dropped, so the old session no
        // longer calls into a stopped screen.
        if (mediaController != null) {
            for (MediaControllerCompat.Callback callback : callbacks) {
                mediaController.unregisterCallback(callback);
            }
            mediaController = null;
        }
        if (mediaBrowser != null && mediaBrowser.isConnected()) {
            // Only a connected browser is told to disconnect; either way the reference is dropped
            // on the next line.
            mediaBrowser.disconnect();
        }
        // Cleared so that the next onStart builds and connects a fresh browser.
        mediaBrowser = null;
    }

    public void registerCallback(MediaControllerCompat.Callback callback) {
        if (callback != null) {
            callbacks.add(callback);
            // A callback registered while connected is attached at once and given the current
            // values; otherwise onConnected attaches it later.
            if (mediaController != null) {
                mediaController.registerCallback(callback);
                callback.onMetadataChanged(mediaController.getMetadata());
                callback.onPlaybackStateChanged(mediaController.getPlaybackState());
            }
        }
    }

    /** True until the connection has made the controller. */
    public boolean isDisconnected() {
        return mediaController == null;
    }

    public MediaControllerCompat.TransportControls getTransportControls() {
        if (mediaController == null) {
            Log.d(TAG, "getTransportControls: not connected");
            // Thrown instead of returning null, so callers must check isDisconnected first.
            throw new IllegalStateException("MediaController is null");
        }
        return mediaController.getTransportControls();
    }

    protected void onConnected(MediaControllerCompat mediaController) {
    }

    protected void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
    }
}
