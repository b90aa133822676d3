/*
 * Shows a fixed list of five sharing and feedback actions and runs the action for whichever row is
 * tapped, chosen by its position. The actions are: share a text through a chooser (the text is
 * also copied to the clipboard), open the store page, email a problem report that includes device
 * details, email an idea, and send a crash report. loadRecords builds the rows in the same order
 * that the switch in onListItemClick expects, so the two must change together. The static
 * getDeviceInfo gathers device, app and memory details into one multi-line string. When a result
 * with REQUEST_SHOW_STACK_TRACE comes back, the user is asked whether to remove the stored error
 * report.
 */
package org.cydelin.cnote;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.cydelin.myclass.MyAlert;
import org.cydelin.myclass.MyDefaultExceptionHandler;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxToast;
import org.cydelin.share.AxTools;

public class ShareActivity extends MyListViewActivity {



    /**
     * Request code matched in onActivityResult; a result carrying it triggers the prompt that
     * offers to remove the stored error report.
     */
    private static final int REQUEST_SHOW_STACK_TRACE = 941;

    public ShareActivity() {
        // The callback returns cell text only for column 1, taken from each row's "Type" value
        // built in loadRecords, and returns null for any other column. It reports no row as
        // selected, returns false for image clicks and ignores check changes.
        super(false, false, 1, new MyListViewAdapter.CallBack() {
            @Override
            public String getString(Object myObject, ContentValues entity, int columnIndex) {
                if (columnIndex==1)  {
                    return entity.getAsString("Type");
                }
                return null;
            }

            @Override
            public boolean getSelected(Object myObject, int position) {
                return false;
            }

            @Override
            public boolean onItemImageClick(Object myObject, View view, int position) {
                return false;
            }

            @Override
            public void onItemChecked(Object myObject, View view, int position, boolean isChecked) {

            }
        });
    }

    /**
     * Opens the app's page in the store
     */
    private void encouragement( ) {

        // Any failure to start the view intent, for example when no installed app handles the
        // market scheme, is caught and shown as a short toast instead of ending the activity.
        try {
            Intent vit = new Intent(Intent.ACTION_VIEW);
            vit.setData(Uri.parse("market://details?id=org.cydelin.cnote"));
            startActivity(vit);
        }
        catch (Exception e) {
            Toast.makeText(this, R.string.ShopErrorOpen, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Builds "Key:value" lines separated by newlines. Each lookup that may throw is wrapped in its
     * own try, so a failure leaves that field empty ("" or lastRun of -1) and the rest of the
     * report is still built.
     */
    public static String getDeviceInfo(Activity activity) {
        String info      = "";
        String appVer    = "";
        String density   = "";
        String layout    = "";
        String firstInst = "";
        String lastUpd   = "";
        long   lastRun   = -1;
        try {
            PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            appVer = pinfo.versionName;
        }
        catch (Exception e) {

        }

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The density text starts as the dpi number and gets a suffix for known buckets, e.g. 240
        // (DENSITY_HIGH) gives "240 high". Medium gets no suffix, and any unlisted dpi stays as
        // the bare number.
        densityDpi : {
            density = String.valueOf(dm.densityDpi);
            switch (dm.densityDpi) {
                case DisplayMetrics.DENSITY_HIGH:
                    density += " high";
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    break;
                case DisplayMetrics.DENSITY_LOW:
                    density += " low";
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    density += " xhigh";
                    break;
                case DisplayMetrics.DENSITY_XXHIGH:
                    density += " xxhigh";
                    break;
                case DisplayMetrics.DENSITY_XXXHIGH:
                    density += " xxxhigh";
                default:
                    break;
            }
        }

        // Puts the density next to the dimens_location string resolved for this device, in
        // parentheses.
        layout = density + " " +
                "(" + activity.getResources().getString(R.string.dimens_location) + ")";

        try {
            // lastRun stays -1 if the preference read throws; otherwise it holds the stored value,
            // defaulting to 0, and appears in parentheses on the Days line.
            lastRun = AxTools.getPrefLong("prefNbrOfAppExit", 0L);
        } catch (Exception e) {

        }

        // The Density line uses the system scaledDensity factor, a float, unlike the dpi value
        // shown in Layout.
        info = "Brand:" + Build.BRAND +
                "\nModel:" + Build.MODEL +
                "\nAndroid Version:" + Build.VERSION.RELEASE +
                "\nApp Version:" + appVer +
                "\nSDK:" + Build.VERSION.SDK_INT +
                "\nDensity:" + Resources.getSystem().getDisplayMetrics().scaledDensity +
                "\nScreen:" + AxTools.getScreenWidth() + "x" + AxTools.getScreenHeight()+
                "\nLayout:" + layout +
                "\nDays:" + MyLicense.nbrOfDaysRemain(activity) + "(" + lastRun + ")" +
                "\n";

        try {
            // Locale.US keeps the digits and pattern the same whatever the device locale is. Both
            // PackageInfo times are epoch milliseconds, rendered as "yyyy-MM-dd HH:mm".
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            Calendar cal = Calendar.getInstance();
            PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            cal.setTimeInMillis(pinfo.lastUpdateTime);
            lastUpd = dateFormat.format(cal.getTime());
            cal.setTimeInMillis(pinfo.firstInstallTime);
            firstInst = dateFormat.format(cal.getTime());
        }
        catch (Exception e) {

        }

        info += "First Install:" + firstInst + "\n" +
                "Last Update:" + lastUpd + "\n" +
                "Free Internal Mem:" + AxTools.getFreeInternalMemory() + "\n" +
                "Free External Mem:" + AxTools.getFreeExternalMemory() + "\n" +
                "Free System Mem:" + AxTools.getFreeSystemMemory() + "\n";
        return info;
    }

    /**
     * The body is left empty. The subject resource is a format string that takes the app name as
     * its argument.
     */
    private void ideaToCydelin() {
        String strBody = "";
        String strSubject = getResources().getString(R.string.TxtIdeaSubjectIdea);

        strSubject = String.format(strSubject, getResources().getString(R.string.app_name) );

        prepareToSend(strSubject, strBody);
    }

    private void prepareToSend(String strSubject, String strBody) {

        // Uri.encode percent-encodes the subject and body, so spaces and the newlines of the
        // device report survive inside the mailto query string. The recipient is fixed.
        Intent vit = new Intent(Intent.ACTION_VIEW);
        vit.setData(Uri.parse(
                "mailto:?subject=" + Uri.encode(strSubject) +
                        "&body=" + Uri.encode(strBody) +
                        "&to=" + "feedback@mail.example"));
        try {
            startActivity(vit);
        }
        catch (ActivityNotFoundException exptn)
        {
            // Only ActivityNotFoundException is caught, meaning no app can handle mailto, and a
            // toast tells the user.
            Toast.makeText(this, R.string.MsgNoEmail, Toast.LENGTH_SHORT).show();
        }

    }

    private void reportProblemToCydelin() {
        String subject = getResources().getString(R.string.TxtIdeaSubjectIssues);
        // The body carries the full getDeviceInfo report, so the mail opens already holding the
        // device details.
        String body = getDeviceInfo(this);

        subject = String.format(subject, getResources().getString(R.string.app_name) );

        prepareToSend(subject, body);
    }



    private void shareWithFriends() {
        String title = getString(R.string.MainBtnShare);
        String text = getResources().getString(R.string.TxtIdeaSubjectShare);
        text = String.format(text, getResources().getString(R.string.app_name) );

        // The text is put on the clipboard before sending, so it is still available if the chooser
        // is dismissed or the target app ignores the extras.
        MyTool.setClipboardText(this, title, text);

        Intent intent = new Intent( Intent.ACTION_SEND );

        intent.setType( "text/plain" );
        // The same formatted text goes into both the subject and the body.
        intent.putExtra( Intent.EXTRA_SUBJECT, text );
        intent.putExtra( Intent.EXTRA_TEXT, text );

        int resId = R.string.TxtIdeaTitleShare;
        try {
            // createChooser shows the picker on every call, titled by TxtIdeaTitleShare. Any
            // exception is shown as a toast with its message.
            startActivity(Intent.createChooser(intent,getResources().getString(resId)));
        }
        catch(Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }




    @Override
    protected void onListItemClick(AdapterView<?> l, View v, int position, long id) {
        // Positions follow the row order in loadRecords: 0 share, 1 store page, 2 problem report,
        // 3 idea, 4 crash report. Any other position does nothing.
        switch (position) {
            case 0:
                shareWithFriends();
                break;
            case 1:
                encouragement();
                break;
            case 2:
                reportProblemToCydelin();
                break;
            case 3:
                ideaToCydelin();
                break;
            case 4:
                MyDefaultExceptionHandler.sendCrashMessage(ShareActivity.this);
                break;
        }
    }

    @Override
    protected int getSelectedPosition() {
        // Always -1, so no list position is reported as selected.
        return -1;
    }

    @Override
    protected List<ContentValues> loadRecords() {
            // Sets the activity title each time the records are loaded.
            setTitle(R.string.MainBtnShare);

            Resources res = getResources();


            // Each row is a ContentValues holding a single "Type" key, which the constructor's
            // callback reads for column 1.
            List<ContentValues> shareList = new ArrayList<ContentValues>();

            ContentValues values = new ContentValues();
            values.put("Type", res.getString(R.string.TxtIdeaShareWithFriend));
            shareList.add(values);

            values = new ContentValues();
            values.put("Type", res.getString(R.string.TxtIdeaEncouragement));
            shareList.add(values);

            values = new ContentValues();
            values.put("Type", res.getString(R.string.TxtIdeaBugAndProblem));
            shareList.add(values);

            values = new ContentValues();
            values.put("Type", res.getString(R.string.TxtIdeaAdvice));
            shareList.add(values);

            values = new ContentValues();
            values.put("Type", res.getString(R.string.gxSendErrorReport));
            shareList.add(values);

            return shareList;
    }

    @Override
    protected TextWatcher getTextWatcher() {
        // Returns null, so the base list gets no text watcher.
        return null;
    }

    @Override
    protected int getStyleId() {
        // Style id 1, the same value this class passes to its super constructor.
        return 1;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass handles the result first; only then is this activity's request code
        // checked.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_SHOW_STACK_TRACE) {
            // The first listener clears the stored error report through AxDebug and confirms with
            // an info toast. The second does nothing, which leaves the report in place.
            MyAlert.show(
                    this,
                    getString(R.string.gxRemoveErrorReport),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AxDebug.clearErrorReport(ShareActivity.this);
                            AxToast.toast(AxToast.MsgType.INFO,ShareActivity.this, R.string.gxRemoved);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }
            );
        }
    }

}
