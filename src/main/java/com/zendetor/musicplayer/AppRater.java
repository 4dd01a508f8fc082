/*
 * Decides on each call whether to show a rate-the-app dialog, keeping a launch counter, a
 * first-launch timestamp and an opt-out flag in the private SharedPreferences file "apprater".
 * maybeShowRatePrompt adds one to the counter on every call and stamps the first-launch time when
 * none is stored. Once at least seven calls have been made and a day has passed since the stamp,
 * it hands its editor to showRatePrompt. The dialog's buttons write through that same editor:
 * "Rate now" sets the opt-out flag and opens a store listing, and "Remind later" zeroes the
 * counter and the stamp so the wait starts over.
 */
package com.zendetor.musicplayer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

public class AppRater {
    public static void maybeShowRatePrompt(final Context context) {
        // These key strings are repeated as literals in showRatePrompt's button handlers, so a
        // rename must be made in both places.
        final String KEY_DONT_SHOW_AGAIN = "dontshowagain";
        final String KEY_LAUNCH_COUNT = "launch_count";
        final String KEY_DATE_FIRST_LAUNCH = "date_firstlaunch";
        final long MIN_NUMBER_OF_LAUNCH = 7;
        final long MIN_NUMBER_OF_DAYS = 1;

        SharedPreferences prefs;
        prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // The flag is only ever set by the "Rate now" button; once it is set, the counter and
        // stamp are no longer touched and no prompt appears again.
        if (prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false))
            return;
        //rate dialog has been shown

        SharedPreferences.Editor editor = prefs.edit();

        // A missing key reads as 0, so the first call stores 1.
        long launch_count = prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1;
        editor.putLong(KEY_LAUNCH_COUNT, launch_count);

        Long date_firstLaunch = prefs.getLong(KEY_DATE_FIRST_LAUNCH, 0);
        // Zero means no stamp yet, or one cleared by "Remind later", so the one-day wait restarts
        // from this call.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong(KEY_DATE_FIRST_LAUNCH, date_firstLaunch);
        }

        // The day term is long arithmetic because MIN_NUMBER_OF_DAYS is long: 1 * 24 * 60 * 60 *
        // 1000 = 86,400,000 ms. A prompt appears on the seventh or a later call made at least that
        // long after the stamp.
        if (launch_count < MIN_NUMBER_OF_LAUNCH
                || System.currentTimeMillis() < date_firstLaunch + MIN_NUMBER_OF_DAYS * 24 * 60 * 60 * 1000) {
            // The staged counter and stamp are saved even when no prompt is shown.
            editor.apply();
            return;
        }
        //launch count and number of days satisfied

        showRatePrompt(context, editor);
        // show() returns before any button is pressed, so this apply saves the new counter now;
        // the button handlers write through the same editor later.
        editor.apply();
    }

    /**
     * editor may be null; the buttons then only open the store or dismiss, and nothing is saved.
     */
    public static void showRatePrompt(final Context context, final SharedPreferences.Editor editor) {

        new AlertDialog.Builder(context)
                .setMessage("If you enjoy using Music player, please take a moment to rate it. Thanks for your support!")
                .setIcon(R.drawable.ic_default_album)
                .setTitle("Rate Music player")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }
                        // The boolean resource picks the store. Either branch first tries the
                        // store's own URI scheme and falls back to a web URL when no activity can
                        // handle it.
                        if (!context.getResources().getBoolean(R.bool.amazon_console)) {
                            try {
                                context.startActivity(new Intent(
                                        Intent.ACTION_VIEW, Uri
                                        .parse("market://details?id="
                                                + "com.example.musicplayer")));
                            } catch (ActivityNotFoundException e) {
                                context.startActivity(new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("http://play.google.com/store/apps/details?id="
                                                + "com.example.musicplayer")));
                            }
                        } else {
                            try {
                                context.startActivity(new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("amzn://apps/android?p="
                                                + "com.example.musicplayer")));
                            } catch (ActivityNotFoundException e) {
                                context.startActivity(new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("http://www.amazon.com/gp/mas/dl/android?p="
                                                + "com.example.musicplayer")));
                            }
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Remind later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        //reset the first launch date and the launch count
                        if (editor != null) {
                            // With both values zeroed, the next maybeShowRatePrompt call re-stamps
                            // the first launch and counts from 1, so the seven-launch and one-day
                            // thresholds apply again.
                            editor.putLong("date_firstlaunch", 0);
                            editor.putLong("launch_count", 0);
                            editor.apply();
                        }

                    }
                }).setCancelable(false).create().show();
    }
}
