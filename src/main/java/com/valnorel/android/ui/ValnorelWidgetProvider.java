/*
 * Keeps home screen account widgets in step with stored settings. Each update rebuilds the views
 * of every listed widget through AccountWidget. On deletion, the account stored for each removed
 * widget id is cleared before the base class handles the deletion.
 */
package com.valnorel.android.ui;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import valnorel.AccountWidget;

public class ValnorelWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // update each of the widgets
        for (int i = 0; i < appWidgetIds.length; ++i) {
            appWidgetManager.updateAppWidget(appWidgetIds[i],
                    AccountWidget.buildWidgetViews(context, appWidgetIds[i]));
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Delete the references to the widget id's
        for (int i : appWidgetIds) {
            AccountWidget.clearAccountId(context, i);
        }
        super.onDeleted(context, appWidgetIds);
    }
}
