package org.cydelin.cnote;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ViewConfiguration;
import android.widget.ZoomControls;

/**
 * Zoom buttons that MyWebView triggers through showAndAutoHide 50 ms after a touch drag ends. They
 * show, and hide again once the zoom controls timeout has passed since the last call.
 */
public class MyZoomControl extends ZoomControls {
    private Runnable myRun;
    public Handler handler;

    public MyZoomControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyZoomControl(Context context) {
        super(context);
    }

    private void turnOff() {
        this.hide();
    }

    public void showAndAutoHide() {
        this.show();
        if (handler == null) handler = new Handler();
        if (myRun == null) myRun = new Runnable() {
            @Override
            public void run() {
                turnOff();
            }
        };
        handler.removeCallbacks(myRun);
        handler.postDelayed(myRun, ViewConfiguration.getZoomControlsTimeout());
    }
}
