/*
 * Forwards each widget broadcast to the framework, then, while the static flag is still false,
 * runs MyApp.init with the receiving context on an AsyncTask and sets the flag once that call
 * returns.
 */
package org.cydelin.mybase;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import org.cydelin.myclass.MyApp;

/**
 * Widget provider
 */
public class MyAppWidgetProvider extends AppWidgetProvider {

    /**
     * Static, so one flag is shared by every provider instance in the process.
     */
    public static boolean isMyAppInitFinish = false;//initial MyApp.init

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        /**
         * MyApp.init in AsyncTask
         */
        if (!isMyAppInitFinish)
            new AsyncTask() {

                @Override
                protected Object doInBackground(Object[] params) {
                    MyApp.init(context);
                    isMyAppInitFinish = true;
                    return null;
                }
            }.execute();
    }
}
