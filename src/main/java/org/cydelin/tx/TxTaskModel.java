/*
 * Holds task state alongside a wrapped EventModel, which one of the two constructors creates and
 * nothing replaces; clear resets both.
 */
package org.cydelin.tx;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;

import org.cydelin.calendar.EventModel;

/**
 * Task data model wrapping an {@link EventModel}.
 */
public class TxTaskModel implements Serializable {
    private static final long serialVersionUID = 7143719747051878034L;
    private final EventModel mEventModel;
    
    private boolean mTaskChecked;
    private String mTaskDate;
    private int mTaskLevel;
    private boolean mTaskShowAmt;
    private boolean mTaskSort;
    private String mTaskTitle;
    private double mTaskTotal;
    
    private final ArrayList<TxTaskJson.TaskLog> mTaskLogs = new ArrayList<TxTaskJson.TaskLog>();
    private final ArrayList<TxTaskJson.TaskEvent> mTaskEvents = new ArrayList<TxTaskJson.TaskEvent>();

    public TxTaskModel() {
        mEventModel = new EventModel();
    }

    public TxTaskModel(Context context, Intent intent) {
        mEventModel = new EventModel(context, intent);
    }
    
    /**
     * The log and event lists are final, so they are emptied in place. mTaskSort resets to true,
     * while the other flags reset to false.
     */
    public void clear() {
        mEventModel.clear();
        mTaskChecked = false;
        mTaskLevel = 0;
        mTaskTotal = 0;
        mTaskTitle = "";
        mTaskShowAmt = false;
        mTaskSort = true;
        mTaskDate = "";
        mTaskLogs.clear();
        mTaskEvents.clear();        
    }
  
}
