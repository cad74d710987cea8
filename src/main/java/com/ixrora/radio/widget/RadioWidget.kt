/*
 * Home screen widget that shows the current station and stream title from RadioPlayer; tapping it
 * opens MainActivity.
 */
package com.ixrora.radio.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.ixrora.radio.R
import com.ixrora.radio.main.MainActivity
import com.ixrora.radio.models.Radio
import unnamed.RadioPlayer

class RadioWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        val player = RadioPlayer.getInstance(context.applicationContext)
        // Every widget id gets the same content, read from the player once per id.
        ids.forEach { updateWidget(context, manager, it, player.getCurrentRadioValue(), player.currentMetadata()) }
    }

    companion object {
        /**
         * Lives in the companion so code outside an update broadcast can redraw one widget with a
         * given radio and title.
         */
        fun updateWidget(context: Context, manager: AppWidgetManager, id: Int, radio: Radio?, title: String?) {
            val views = RemoteViews(context.packageName, R.layout.widget)
            // With no radio the app name shows; a null title leaves the title text empty.
            views.setTextViewText(R.id.widgetName, radio?.name ?: context.getString(R.string.app_name))
            views.setTextViewText(R.id.widgetTitle, title)
            // The request code and intent are the same for every widget, so all widgets share one
            // PendingIntent.
            views.setOnClickPendingIntent(R.id.widgetRoot, PendingIntent.getActivity(context, 0,
                Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
            manager.updateAppWidget(id, views)
        }
    }
}
