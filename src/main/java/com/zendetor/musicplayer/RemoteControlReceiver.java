package com.zendetor.musicplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class RemoteControlReceiver extends BroadcastReceiver {

    /**
     * Static so the last press time is shared by every receiver instance in the process; a
     * per-instance field would reset each time a new receiver handles a broadcast. Starting at 0
     * makes the first press always count as play.
     */
    static long lastClickTime = 0;
    private boolean doubleClicked = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if(Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event==null) return;
            // Only key-down is handled, so each press sends one command rather than one on press
            // and another on release.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        Intent i = new Intent(context, NotService.class);
                        i.setAction("com.touch.widget.next");
                        context.startService(i);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        Intent i1 = new Intent(context, NotService.class);
                        i1.setAction("com.touch.widget.previous");
                        context.startService(i1);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        Intent i3 = new Intent(context, NotService.class);
                        i3.setAction("com.touch.widget.play");
                        context.startService(i3);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        Intent i4 = new Intent(context, NotService.class);
                        i4.setAction("com.touch.widget.fast.forward");
                        context.startService(i4);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        Intent i5 = new Intent(context, NotService.class);
                        i5.setAction("com.touch.widget.rewind");
                        context.startService(i5);
                        break;
                    case KeyEvent.KEYCODE_HEADSETHOOK:

                        // a second press within 500 ms skips to the next track
                        long clickTime = System.currentTimeMillis();
                        Intent i2;
                        // The first press has already sent play, so a quick double press sends
                        // play and then next.
                        if (clickTime - lastClickTime < 500) {
                            doubleClicked = true;
                            i2 = new Intent(context, NotService.class);
                            i2.setAction("com.touch.widget.next");
                            context.startService(i2);
                        } else {
                            i2 = new Intent(context, NotService.class);
                            i2.setAction("com.touch.widget.play");
                            context.startService(i2);
                        }

                        // Updated on both branches, so presses at 1000, 1400 and 1800 ms give
                        // play, next, next.
                        lastClickTime = clickTime;
                        break;
                }
            }
        }

    }
}
