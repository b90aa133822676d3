/*
 * Reference-counts named background actions so that one progress bar stays visible while any of
 * them runs. show increments the count for an action and makes the bar visible. hide decrements it
 * and drops the action at zero. When no action is left, the bar is hidden on the UI thread of an
 * activity held only weakly. clear resets everything. hashMap holds the counts, and hashSource
 * holds the last source reported per action.
 */
package org.cydelin.main;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cydelin.cnote.R;
import org.cydelin.share.AxDebug;

public class MainActivityProgress {

    private static final String TAG = MainActivityProgress.class.getSimpleName();
    private static final boolean DEBUG = false;
    
    final private Map<String, Integer> hashMap = new HashMap<>();
    final private Map<String, String> hashSource = new HashMap<>();
    /**
     * Weak, so this tracker does not keep a finished activity in memory.
     */
    private final WeakReference<Activity> wActivity;

    public static final String CREATE_CAL_AGENDA = "tabCalendarAgenda";
    public static final String CREATE_CAL_MONTH = "tabCalendarMonth";
    public static final String DAY_LOAD_EVENTS = "dayLoadEvents";
    public static final String MONTH_LOAD_EVENTS = "mthLoadEvents";
    public static final String CREATE_TASK = "createTask";
    public static final String DOUBLE_CLICK = "doubleClick";
    public static final String DELETE_DUPLICATE = "delteDuplicate";

    public MainActivityProgress(Activity activity) {
        wActivity = new WeakReference<>(activity);
    }

    /**
     * Logs each action's source only when DEBUG is set. The loop condition stops otherwise.
     */
    private void listMap() {
        
        if (hashSource.size() == 0)
            return;

        Iterator<String> it = hashSource.keySet().iterator();
        while (it.hasNext() && DEBUG) {
            Object key = it.next();
            AxDebug.info(TAG,"Action ["+key+"] value="+hashSource.get(key));
        }
    }

    /**
     * Skipped when the activity is gone or finishing. runOnUiThread makes the call usable from any
     * thread.
     */
    private void setVisibility(final boolean visible) {

        final Activity activity = wActivity.get();
        if (activity == null || activity.isFinishing()) {
            if (DEBUG)
                AxDebug.warn(TAG, "Activity is null or finishing");
            return;
        }

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                
                ProgressBar progress = (ProgressBar)activity.findViewById(R.id.xmlProgressBar);
                if (progress == null) {
                    if (DEBUG)
                        AxDebug.warn(TAG, "Progress is null");
                    return;
                }
                progress.setVisibility(visible ? View.VISIBLE : View.GONE);

            }
        });
    }


    public void clear() {
        AxDebug.info(TAG, "Action ... CLEAR");
        setVisibility(false);
        listMap();
        hashMap.clear();
        hashSource.clear();
    }

    /**
     * Example: show("createTask") twice gives a count of 2. The first hide leaves 1 and the bar
     * stays. The second hide removes the key, the map empties and the bar is hidden. An action not
     * in the map leaves nbr at 0.
     */
    public void hide(String action) {

        int nbr = 0;
        
        if (hashMap.size() == 0) {
            if(DEBUG)
                AxDebug.debug(TAG, "Action ["+action+"] nothing to hide");
            return;
        }

        if (hashMap.containsKey(action)) {
            hashMap.put(action, hashMap.get(action) - 1);
            nbr = hashMap.get(action);
            if (nbr == 0) {
                if(DEBUG)
                    AxDebug.debug(TAG, "Action ["+action+"] reduced; no more");
                hashMap.remove(action);
                hashSource.remove(action);
            } else {
                if(DEBUG)
                    AxDebug.debug(TAG, "Action ["+action+"] reduced; "+nbr+" left");
            }
        } else {
            if (DEBUG)
                AxDebug.warn(TAG, "Action ["+action+"] not in stack");
        }

        /* Once we reach 0; remove other actions that are similar */
        if (nbr == 0 && action.startsWith(MONTH_LOAD_EVENTS)) {
            for (Object k : hashMap.keySet()) {
                String key = (String) k;
                if (key.startsWith(MONTH_LOAD_EVENTS)) {
                    if(DEBUG)
                    AxDebug.debug(TAG,"Action ["+key+"] removed <same index nbr>");
                    hashMap.remove(key);
                    hashSource.remove(key);
                }
            }
        }

        if (hashMap.size() == 0) {
            AxDebug.info(TAG, "Action ["+action+"] ... HIDE");
            setVisibility(false);
        } else {
            AxDebug.info(TAG, "Action still running ... size=" + hashMap.size());
            listMap();
        }
    }

    /**
     * Month-load actions are never counted or shown, so a hide for them only triggers the prefix
     * sweep. A repeated action increments its count and replaces its recorded source.
     */
    public void show(String action, String source) {

        if (action.startsWith(MONTH_LOAD_EVENTS)) {
            AxDebug.info(TAG, "Action ["+action+"] too frequent to show");
            return;
        }

        if (hashMap.containsKey(action)) {
            hashMap.put(action, hashMap.get(action) + 1);
            hashSource.put(action, source);
        } else {
            hashMap.put(action, 1);
            hashSource.put(action, source);
        }

        AxDebug.info(TAG, "Action ["+action+"] ... SHOW (source="+source+")");
        setVisibility(true);
    }
}
