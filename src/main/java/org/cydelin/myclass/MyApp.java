/*
 * Application class holding app-wide static state: the Application instance, the locale-configured
 * context, the chosen app locale, theme flags and service run state. attachBaseContext swaps in a
 * context set to the language saved in preferences, and onConfigurationChanged re-applies it.
 * onCreate sets mMyApp, installs the crash handler and then calls init, which takes any context,
 * sets the language, starts the helper singletons and picks a light or dark style for that
 * context. The other static helpers build the action bar title view, inflate layouts, read strings
 * and derive version and id values.
 */
package org.cydelin.myclass;

import android.app.ActionBar;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.LocaleList;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import java.util.Locale;
import java.util.UUID;

import net.time4j.android.ApplicationStarter;

import org.cydelin.calendar.ExtensionsFactory;
import org.cydelin.calendar.month.CalendarStyle;
import org.cydelin.cnote.BuildConfig;
import org.cydelin.cnote.R;
import org.cydelin.cx.CxHelper;
import org.cydelin.main.MainActivity;
import org.cydelin.main.TabCalendar;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;
import org.cydelin.tx.TxDueDateActivity;

public class MyApp extends MultiDexApplication {

    private final static String TAG = MyApp.class.getSimpleName();
    public static boolean mIsDebug = true;
    private static final boolean mIsShowWarnLevelOnly = false;
    private static int lastThemeId = -1;
    private static Context mContext;
    public static Locale mAppLocale;
    public static MainActivity mMainActivity;
    public static MyAppContextWrapper mLangContextWrapper;
    public static MyApp mMyApp;
    public static boolean isSyncMyVerseWorking, isServiceRunning;

    public static PowerManager.WakeLock serviceRunningWakeLock;

    public static boolean isAllMainThemesReady;

    /**
     * Replaces the action bar contents with gx_action_bar and returns its xmlActionRootView group
     * for button lookup; null with no action bar.
     */
    public static ViewGroup getActionBarTitle(final ActionBar actionBar) {
        if (actionBar != null) {
            Context context = actionBar.getThemedContext();
            actionBar.setBackgroundDrawable(new ColorDrawable(MyTheme.getThemeColor()));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            // Only DISPLAY_SHOW_CUSTOM is set out of the four masked flags, so the title, home
            // icon and up arrow are hidden.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                    ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME
                            | ActionBar.DISPLAY_HOME_AS_UP);
            View customNav = LayoutInflater.from(context).inflate(R.layout.gx_action_bar, new LinearLayout(context),
                    false);
            customNav.setBackground(new ColorDrawable(MyTheme.getThemeColor()));
            actionBar.setCustomView(customNav);

            ViewGroup liner = (ViewGroup) customNav.findViewById(R.id.xmlActionRootView);
            liner.setBackgroundColor(MyTheme.getWallpaperColor(context));
            liner.findViewById(R.id.xmlActionBarHorizontalLine).setBackgroundColor(
                    MyTheme.getColor(liner.getContext(), R.color.gxWallpaperBlackLightLine));
            return liner;
        }
        return null;
    }

    /**
     * Prefers the locale wrapper so strings come out in the app language; without one it needs
     * mMyApp, set in onCreate.
     */
    public static Context getAppContext() {
        return mLangContextWrapper == null ? mMyApp.getApplicationContext() : mLangContextWrapper;
    }

    /**
     * Uses the second dot-separated part of versionName, e.g. "3.12.1" gives 12; a name with no
     * dot or a non-numeric part gives 0.
     */
    public static int getAppDBVersion(Context c) {
        int recode = 0;
        try {
            final String versionString = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
            recode = Integer.valueOf(versionString.split("\\.")[1]);
        } catch (Exception ignored) {
        }
        return recode;
    }

    @SuppressWarnings("deprecation")
    public static Locale getCurrentLocale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Needs init to have set mContext; on API 24 and up the first locale of the list is
            // used.
            return mContext.getResources().getConfiguration().getLocales().get(0);
        } else {
            return mContext.getResources().getConfiguration().locale;
        }
    }

    /**
     * Each call gives a new random UUID string.
     */
    public static synchronized String getGlobalID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Tries the context's inflater, then the LAYOUT_INFLATER_SERVICE one; returns null on a null
     * context or when both fail. With no parent the root's layout_* attributes are dropped, so
     * callers set layout params themselves.
     */
    public static View getLayout(final Context c, final int layoutId) {
        if (c == null) {
            AxDebug.fix(TAG, "Context is NULL");
            return null;
        }
        View view;
        try {
            view = LayoutInflater.from(c).inflate(layoutId, null);
        } catch (Exception e) {
            AxDebug.fix(TAG, "LayoutId=" + layoutId + " " + e.getMessage());
            try {
                final LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater == null) {
                    AxDebug.fix(TAG, "LayoutInflater is NULL");
                    return null;
                }
                view = inflater.inflate(layoutId, null);
            } catch (Exception e1) {
                AxDebug.fix(TAG, "Layout id=" + layoutId + " " + e1.toString());
                return null;
            }
        }
        return view;
    }

    public static String getStr(final int strId) {
        return MyApp.getAppContext().getString(strId);
    }

    /**
     * Skips a null context and one equal to getAppContext; otherwise records it and reruns the
     * whole setup. Any exception silently stops the remaining steps.
     */
    public static void init(final Context mContext) {
        if (mContext == null) {
            return;
        }
        try {
            if (MyApp.mContext != null) {
                if (MyApp.getAppContext().equals(mContext)) {
                    return;
                }
            }
            MyApp.mContext = mContext;

            // Lang
            setLocaleLang(mContext);

            AxDebug.info(TAG, "*** init [START] *** "+ mContext.toString());
            AxTools.init(mContext);
            AxDebug.init(mContext);
            MyDB.init(mContext);

            // Theme preference 0, also the default, means light; any other value means dark.
            boolean isLight = MyBasePref.getInt(mContext, R.string.gxKeyTheme, 0) == 0;
            MyTheme.sIsWhiteTheme = isLight;
            // MainActivity gets a no-action-bar style, TxDueDateActivity a dialog style, any other
            // context the standard one.
            if (mContext instanceof MainActivity) {
                mContext.setTheme((isLight ? R.style.MyTheme_White_NoActionBar : R.style.MyTheme_Black_NoActionBar));
            } else if (mContext instanceof TxDueDateActivity) {
                mContext.setTheme((isLight ? R.style.MyTheme_White_Dialog : R.style.MyTheme_Black_Dialog));
            } else {
                mContext.setTheme((isLight ? R.style.MyTheme_White : R.style.MyTheme_Black));
            }
            MyTheme.setColor(mContext, MyTheme.getWallpaperBkgColorId(mContext));
        } catch (Exception ignored) {
        }
    }

    /**
     * Needs setLocaleLang to have run, since mAppLocale starts null.
     */
    public static boolean isSimplifiedChinese() {
        return mAppLocale.equals(Locale.SIMPLIFIED_CHINESE);
    }

    public static void releasePendingInputEvents(View v) {
        // Recurse into groups; only leaf views cancel their pending input events
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View child = ((ViewGroup) v).getChildAt(i);
                releasePendingInputEvents(child);
            }
        } else {
            v.cancelPendingInputEvents();
        }
    }

    /**
     * Maps the saved code to a locale: HK and TW to traditional Chinese, CN to simplified Chinese,
     * anything else to English. With no saved code the device country is used if it is HK, TW or
     * CN, else HK, and it is stored; e.g. a US device stores HK and gets traditional Chinese. Any
     * exception returns baseContext.
     */
    public static Context setLocaleLang(final Context baseContext) {
        try {
            String lang = MyBasePref.getString(baseContext, R.string.gxKeyLang, "");
            Locale locale = Locale.getDefault();
            if (lang.equals("")) {
                lang = (locale.getCountry().equalsIgnoreCase("HK") ||
                        locale.getCountry().equalsIgnoreCase("TW") ||
                        locale.getCountry().equalsIgnoreCase("CN")) ?
                        locale.getCountry() : "HK";
                AxDebug.info(TAG, "*** set Lang=" + lang);
                MyBasePref.setString(baseContext, R.string.gxKeyLang, lang);
            }

            Locale targetLocale;
            if (lang.equalsIgnoreCase("HK")) {
                targetLocale = Locale.TRADITIONAL_CHINESE;
            } else if (lang.equalsIgnoreCase("TW")) {
                targetLocale = Locale.TRADITIONAL_CHINESE;
            } else if (lang.equalsIgnoreCase("CN")) {
                targetLocale = Locale.SIMPLIFIED_CHINESE;
            } else {
                targetLocale = Locale.ENGLISH;
            }

            // Reference comparison holds here because targetLocale is always one of the Locale
            // constants; an unchanged locale returns baseContext and keeps the previous wrapper.
            if (mAppLocale == null || mAppLocale != targetLocale) {
                mAppLocale = targetLocale;
            } else {
                return baseContext;
            }

            mLangContextWrapper = MyAppContextWrapper.wrap(baseContext, targetLocale);
            // Returns the locale-configured context inside the wrapper, which attachBaseContext
            // uses as the application's base.
            return mLangContextWrapper.getBaseContext();
        } catch (Exception e) {
            return baseContext;
        }
    }

    public static void setReloadAllCache() {
        CxHelper.mReloadCalendarsInfo = true;
    }

    /**
     * Clears the running flag, then releases and drops the wake lock; a second call finds it null.
     */
    public static void setServiceStop(Context context) {
        isServiceRunning = false;
        if (serviceRunningWakeLock != null) {
            serviceRunningWakeLock.release();
        }
        serviceRunningWakeLock = null;
    }

    @Override
    protected void attachBaseContext(final Context base) {
        try {
            // The base carries the app locale; MultiDex.install runs after the base is attached,
            // as it works on this context.
            super.attachBaseContext(MyApp.setLocaleLang(base));
        } catch (Exception e) {
        }
        MultiDex.install(this);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Reapplies the app locale over the new system configuration so a device language
            // change does not replace the chosen language in these resources.
            MyApp.setLocaleLang(this);
            Configuration config = new Configuration(newConfig);
            config.setLocale(mAppLocale);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so getAppContext has an instance when init runs below.
        mMyApp = this;
        // Common library initialization
        ApplicationStarter.initialize(this, true);

        Log.e(TAG, "####### Application onCreate.Start ####### ");
        mIsDebug = BuildConfig.DEBUG_CYDELIN;
        // Installed before the rest of startup so later uncaught exceptions reach it.
        Thread.setDefaultUncaughtExceptionHandler(new MyDefaultExceptionHandler(this, false, true));
        try {
            if (this.getResources() == null) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            ExtensionsFactory.init(this.getAssets());
        } catch (Exception e) {
        }

        // The application context is neither activity type, so init picks the standard White or
        // Black style.
        MyApp.init(this.getApplicationContext());

        AxDebug.setIsDebugMode(mIsDebug, false);

        TabCalendar.gStyle = new CalendarStyle(this.getApplicationContext());

        Log.e(TAG, "####### Application onCreate.End (debug=" + mIsDebug + ")####### ");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        AxTools.mPreferences = null;
    }

    /**
     * Together these start the target in a new task and clear any existing one, leaving it the
     * only activity.
     */
    public static int getTopActivityFlags() {
        return Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    }

    public static class MyAppContextWrapper extends ContextWrapper {
        public MyAppContextWrapper(Context base) {
            super(base);
        }

        public static Context unwrap(MyAppContextWrapper contextWrapper) {
            return contextWrapper.getBaseContext();
        }

        /**
         * On API 24 and up also sets the process default LocaleList and the layout direction;
         * older versions set only the single locale.
         */
        public static MyAppContextWrapper wrap(Context context, Locale targetLocale) {
            Configuration configuration = context.getResources().getConfiguration();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList localeList = new LocaleList(targetLocale);
                LocaleList.setDefault(localeList);
                configuration.setLocale(targetLocale);
                configuration.setLocales(localeList);
                configuration.setLayoutDirection(targetLocale);
                context = context.createConfigurationContext(configuration);
            } else {
                configuration.setLocale(targetLocale);
                context = context.createConfigurationContext(configuration);
            }
            return new MyAppContextWrapper(context);
        }
    }
}
