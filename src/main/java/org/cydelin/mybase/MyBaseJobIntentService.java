/*
 * Job service whose work handler ignores every intent it receives.
 */
package org.cydelin.mybase;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

/**
 * Our base of {@link JobIntentService}
 */
public class MyBaseJobIntentService extends JobIntentService{

    @Override
    protected void onHandleWork(@NonNull Intent intent) {}

}
