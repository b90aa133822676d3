package org.cydelin.cnote;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.cydelin.share.AxDebug;

/**
 * Runtime permissions behind the request codes the screens use:
 * 3 map (location), 4 calendar, 5 Gmail sync (accounts and calendar), 6 note insert (camera,
 * contacts and, up to API 28, storage).
 */
public class MyPermission {
    private static final String TAG = "MyPermission";
    private static MyPermission instance = null;

    public interface Callback {
        void onRequestResult(int requestCode, boolean isGranted);
    }

    public static synchronized MyPermission getInstance() {
        if (instance == null)
            instance = new MyPermission();
        return instance;
    }

    /** The permissions of a request code, or null for a code that is not one of ours. */
    private static String[] getPermissions(int requestCode) {
        switch (requestCode) {
            case 3:
                return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            case 4:
                return new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
            case 5:
                return new String[]{Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_CALENDAR};
            case 6:
                // The manifest holds WRITE_EXTERNAL_STORAGE up to API 28 only; later it is never granted.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
                    return new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                return new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS};
            default:
                return null;
        }
    }

    /**
     * True when every permission of the request code is held. Otherwise, unless noRequest is true,
     * an Activity asks for the missing ones; the answer comes back to its
     * onRequestPermissionsResult with the same request code.
     */
    public boolean checkPermission(Context context, int requestCode, boolean noRequest) {
        String[] permissions = getPermissions(requestCode);
        if (permissions == null)
            return true;

        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        if (missing.isEmpty())
            return true;

        AxDebug.info(TAG, "Missing permission(s) for request " + requestCode + ": " + missing);
        if (!noRequest && context instanceof Activity)
            ActivityCompat.requestPermissions((Activity) context, missing.toArray(new String[0]), requestCode);
        return false;
    }

    /**
     * Hands the result of a request made by checkPermission to callback.onRequestResult, granted
     * when every asked permission was granted. Returns false when the request code was ours and
     * has been handled, true when it was not ours, so the caller passes it on to super.
     */
    public boolean onNoPermission(int requestCode, String[] permissions, int[] grantResults, Callback callback) {
        if (getPermissions(requestCode) == null)
            return true;

        // An empty result means the request was cancelled.
        boolean granted = grantResults.length > 0;
        if (granted) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        AxDebug.info(TAG, "Request " + requestCode + " granted=" + granted);
        callback.onRequestResult(requestCode, granted);
        return false;
    }
}
