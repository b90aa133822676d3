/*
 * Remote-views service that attaches MyApp.mLangContextWrapper as its base context and runs
 * MyApp.init on create; it hands out no factory for any intent.
 */
package org.cydelin.mybase;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

import org.cydelin.myclass.MyApp;

@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
public class MyBaseRemoteViewsService extends RemoteViewsService {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyApp.mLangContextWrapper);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MyApp.init(this);
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return null;
    }
}
