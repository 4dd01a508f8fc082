/*
 * Sets every placed instance of the widget to the same layout and sends one RemoteViews to all ids
 * in a single call. A tap anywhere on the layout's root opens MainActivity.
 */
package com.zendetor.musicplayer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * The home screen widget (layout widget_lay). PlaybackService fills it in while it plays; until
 * then a tap on it opens the app.
 */
public class TouchPlayAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_lay);
        // Request code 0 is used on every update, so each update asks for the same pending intent
        // to MainActivity.
        PendingIntent appActivity = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), 0);
        remoteViews.setOnClickPendingIntent(R.id.widget_layout, appActivity);
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
    }
}
