/*
 * Base activity that gives each screen a custom title bar, either overlaid on the content or
 * placed in the system action bar, depending on the constructor flag. onCreate calls
 * onCreateSetup, which inflates the subclass layout from getLayoutId and schedules
 * runnableAfterViewCreated. It then looks up the title buttons into public fields for subclasses.
 * Back finishes the activity, and finish plays a reverse exit animation taken from the launching
 * intent; MyWidgetCaller decodes intents sent by home-screen widgets.
 */
package org.cydelin.myclass;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import org.cydelin.cnote.R;
import org.cydelin.main.MainActivity;
import org.cydelin.mybase.MyBaseActivity;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

public abstract class MyActivityWithCustomBar extends MyBaseActivity {
    private final static String TAG = MyActivityWithCustomBar.class.getSimpleName();
    /**
     * Read when the post fires 200 ms after setContentView, not when it is posted, so a subclass
     * may assign it after super.onCreate returns.
     */
    public Runnable runnableAfterViewCreated = null;
    /**
     * Set only in auto-hide mode, as the xmlRoot RelativeLayout the bar is added into.
     */
    public ViewGroup layoutRoot;
    public LinearLayout title;
    public LinearLayout titleUserPanel;
    public ImageButton btnAdd, btnBack, btnOk, btnCancel, btnRefresh,
            btnTrash, btnMore;
    public Button titleBtnMenu;
    private TextView titleTextView;
    /**
     * True removes the window title and overlays the bar, starting invisible; false puts the bar
     * in the system action bar.
     */
    private final boolean isAutoHideTitle;

    public static class MyWidgetCaller {
        public final int actionID, id;
        public String eventId;
        public final Calendar calendar;
        public final String extra;

        public MyWidgetCaller(final int widgetId, final int actionId, final String extra) {
            // Starts at the current time and stays there if the date parse below throws, since
            // parse fails before setTime runs.
            this.calendar = Calendar.getInstance();
            AxDebug.debug(this, "Widget id=" + widgetId + " action=" + actionId + " extra=" + extra);
            this.id = widgetId;
            this.actionID = actionId;
            this.extra = extra;
            // For an add request the extra is a date parsed with MyTime.sdf_YYYYMMDD and cut to
            // midnight.
            if (actionId == R.id.CALL_EVENT_ADD) {
                try {
                    this.calendar.setTime(MyTime.sdf_YYYYMMDD.parse(extra));
                    this.calendar.set(Calendar.HOUR_OF_DAY, 0);
                    this.calendar.set(Calendar.MINUTE, 0);
                    this.calendar.set(Calendar.SECOND, 0);
                    this.calendar.set(Calendar.MILLISECOND, 0);
                } catch (Exception ignored) {
                }
            } else if (actionId == R.id.CALL_EVENT_EDIT) {
                // For an edit request the extra is the event id; other actions leave eventId null.
                this.eventId = extra;
            }
        }
    }

    public MyActivityWithCustomBar(final boolean isAutoHideTitle) {
        this.isAutoHideTitle = isAutoHideTitle;
    }

    protected abstract int getLayoutId();

    /**
     * Returns a caller only when the intent has a widget id other than -1 and its "customExtras"
     * int equals one of actions; e.g. actions {ADD, EDIT} with customExtras ADD gives an add
     * caller, while a missing widget id or an unlisted action gives null.
     */
    public static MyWidgetCaller getWidgetCaller(final Intent intent, final int[] actions) {
        int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        int actionID = intent.getIntExtra("customExtras", -1);
        if (id != -1) {
            for (final int action : actions) {
                if (actionID == action) {
                    return new MyWidgetCaller(id, actionID, intent.getStringExtra("customInfo"));
                }
            }
        }
        return null;
    }

    private boolean isCallFromWidget() {
        return this.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1) != -1;
    }

    /**
     * Needs title set; any id absent from the bar layout leaves its field null.
     */
    private void onCreateBtn() {
        this.btnBack = (ImageButton) title.findViewById(R.id.title_btn_back);
        this.btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickBack(v);
            }
        });
        this.btnBack.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return onClickHome(true);
            }
        });
        this.titleTextView = (TextView) title.findViewById(R.id.title_txt);
        this.btnAdd = (ImageButton) title.findViewById(R.id.title_btn_add);
        this.btnOk = (ImageButton) title.findViewById(R.id.title_btn_ok);
        this.btnCancel = (ImageButton) title.findViewById(R.id.title_btn_cancel);
        this.btnMore = (ImageButton) title.findViewById(R.id.title_btn_more);
        this.btnTrash = (ImageButton) title.findViewById(R.id.title_btn_trash);
        this.btnRefresh = (ImageButton) title.findViewById(R.id.title_btn_refresh);
        this.titleBtnMenu = (Button) title.findViewById(R.id.title_btn_menu);
    }

    /**
     * Runs from onCreate because requestWindowFeature is only accepted before setContentView.
     */
    private void onCreateSetup() {
        if (this.isAutoHideTitle) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            title = (LinearLayout) MyApp.getLayout(this, R.layout.gx_action_bar);
            // getLayout inflates without a parent, so the bar gets no layout params from XML; full
            // width and 44 dp high are set here.
            title.setLayoutParams(
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            AxTools.dp2px(44.0F)));
            title.setBackgroundColor(MyTheme.getWallpaperColor(this));
            title.setTag(R.id.TAG_POSITION, "G");
            title.findViewById(R.id.xmlActionBarHorizontalLine).setBackgroundColor(
                    MyTheme.getColor(title.getContext(), R.color.gxWallpaperBlackLightLine));
            try {
                final View v = LayoutInflater.from(this).inflate(this.getLayoutId(), null);
                setContentView(v);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (runnableAfterViewCreated != null) {
                            runnableAfterViewCreated.run();
                        }
                    }
                }, 200L);
                // The subclass layout must contain a RelativeLayout with id xmlRoot; adding the
                // bar last draws it above the content.
                this.layoutRoot = (RelativeLayout) findViewById(R.id.xmlRoot);
                this.layoutRoot.addView(title);
            } catch (Exception e) {
                AxDebug.fix(this, "getLayoutId=" + e.getMessage());
                Toast.makeText(this, "Unexpected Error " +
                        "in your device; Please report to us.", Toast.LENGTH_SHORT).show();
                this.finish();
            }
            // Nothing in this class makes the bar visible again.
            title.setVisibility(View.INVISIBLE);
        } else {
            // Null when the activity has no action bar; then no buttons are bound and setTitle
            // does nothing.
            title = (LinearLayout) MyApp.getActionBarTitle(getActionBar());
            final View v = LayoutInflater.from(this).inflate(this.getLayoutId(), null);
            setContentView(v);
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (runnableAfterViewCreated != null) {
                        runnableAfterViewCreated.run();
                    }
                }
            }, 200L);
        }

        if (title != null) {
            onCreateBtn();
            this.setUserPanel();
        }
    } // onCreateSetup()

    /**
     * Reverses the entry animation in "extraAnimation": slide_in_left exits with
     * slide_in_right/slide_out_left, slide_in_right with the mirror pair, zoom_enter with
     * zoom_exit; 0 or other values keep the default.
     */
    private void setExitAnimation(final Intent i) {
        if (i != null) {
            switch (i.getIntExtra("extraAnimation", 0)) {
                case R.anim.slide_in_left:
                    this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    break;
                case R.anim.slide_in_right:
                    this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    break;
                case R.anim.zoom_enter:
                    this.overridePendingTransition(0, R.anim.zoom_exit);
                    break;
            }
        }
    }

    private void setUserPanel() {
            titleUserPanel = title.findViewById(R.id.title_panel_user);
    }

    /**
     * The transition override must follow super.finish to apply to this exit; it is skipped while
     * MyApp.mMainActivity is null.
     */
    @Override
    public void finish() {
        super.finish();
        if (MyApp.mMainActivity != null) {
            this.setExitAnimation(getIntent());
        }
    }

    public void onClickBack(final View view) {
        AxDebug.debug(TAG, "OnClickBack");
        if (this.isMainActivity() || this.isCallFromWidget()) {
            finish();
        } else {
            finish();
        }
    }

    @SuppressLint(value = "InlinedApi")
    public boolean onClickHome(boolean longPress) {
        if (longPress) {
            AxDebug.debug(this, "Vibrate");
            AxTools.vibrate(this);
        }
        AxTools.restartProcessWithDelay(this.getApplicationContext(), MainActivity.class);
        return true;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AxDebug.debug(this);
        this.onCreateSetup();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Titles go to the custom bar's text view; with no bar, or before onCreateBtn, the call is
     * dropped.
     */
    @Override
    public void setTitle(int resId) {
        if (titleTextView != null) {
            titleTextView.setText(this.getResources().getText(resId));
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        if (titleTextView != null) {
            titleTextView.setText(title);
        }
    }

    private boolean isMainActivity() {
        return false;
    }

}
