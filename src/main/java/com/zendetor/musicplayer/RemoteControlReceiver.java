/*
 * Turns media-button broadcasts into service commands: each key-down of a recognised media key
 * starts NotService with a matching action string. The headset hook key is timed against the
 * previous press, held in a static field so the time survives across broadcasts, and chooses
 * between the play and next actions.
 */
package com.zendetor.musicplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class RemoteControlReceiver extends BroadcastReceiver {

    /**
     * Static so the last press time is shared by every receiver instance; 0 means no press yet, so
     * the first press always falls in the single-click branch.
     */
    static long lastClickTime = 0;
    private boolean doubleClicked = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if(Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // A media-button broadcast without a key event carries nothing to act on.
            if (event==null) return;
            // Only key-down is handled, so one physical press sends one command rather than a
            // second on release.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Key codes with no case here are ignored.
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        Intent nextIntent = new Intent(context, NotService.class);
                        nextIntent.setAction("com.touch.widget.next");
                        context.startService(nextIntent);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        Intent previousIntent = new Intent(context, NotService.class);
                        previousIntent.setAction("com.touch.widget.previous");
                        context.startService(previousIntent);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        Intent playIntent = new Intent(context, NotService.class);
                        playIntent.setAction("com.touch.widget.play");
                        context.startService(playIntent);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        Intent fastForwardIntent = new Intent(context, NotService.class);
                        fastForwardIntent.setAction("com.touch.widget.fast.forward");
                        context.startService(fastForwardIntent);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        Intent rewindIntent = new Intent(context, NotService.class);
                        rewindIntent.setAction("com.touch.widget.rewind");
                        context.startService(rewindIntent);
                        break;
                    case KeyEvent.KEYCODE_HEADSETHOOK:

                        // a second press within 500 ms skips to the next track
                        long clickTime = System.currentTimeMillis();
                        Intent headsetIntent;
                        // Example: presses at 10000 and 10300 ms differ by 300, which is under
                        // 500, so the second sends next; a press 500 ms or more after the last
                        // sends play.
                        if (clickTime - lastClickTime < 500) {
                            doubleClicked = true;
                            headsetIntent = new Intent(context, NotService.class);
                            headsetIntent.setAction("com.touch.widget.next");
                            context.startService(headsetIntent);
                        } else {
                            headsetIntent = new Intent(context, NotService.class);
                            headsetIntent.setAction("com.touch.widget.play");
                            context.startService(headsetIntent);
                        }

                        // Updated after either branch, so each press is timed against the one just
                        // before it, and a third quick press also sends next.
                        lastClickTime = clickTime;
                        break;
                }
            }
        }

    }
}
