/*
 * Shows a full-screen month-view picker dialog that reports a chosen date, a set of dates or a
 * tapped event to an OnEventSetListener. newInstance stores the purpose, start time, mode and
 * listener. onCreateView adds a MonthFragment as a child, wires the buttons, the slider and the
 * lower event panel, and schedules the first panel load. Navigation clicks send CalendarController
 * events tagged with indexNbr, and handleEvent accepts only events carrying that index to refresh
 * the panel or report a date. onResume registers the dialog with the controller and onPause
 * deregisters it. The dialog is dismissed only when a listener callback returns true.
 */
package org.cydelin.cx;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.cydelin.calendar.CalendarController;
import org.cydelin.calendar.Event;
import org.cydelin.calendar.Utils;
import org.cydelin.calendar.month.MonthAdapter;
import org.cydelin.calendar.month.MonthFragment;
import org.cydelin.cnote.R;
import org.cydelin.main.MainActivity;
import org.cydelin.mybase.MyBaseFragment;
import org.cydelin.myclass.MyTabInterface;
import org.cydelin.myclass.MyTheme;
import org.cydelin.myclass.MyTime;
import org.cydelin.myclass.MyTopicPrefInterface;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxImageView;
import org.cydelin.share.AxToast;
import org.cydelin.share.AxTools;

public class CxDialog extends DialogFragment implements View.OnClickListener, CalendarController.EventHandler,
        MyTabInterface,View.OnLongClickListener{

    /**
     * Selects which list showSubMenu fills into the extra menu panel; NONE fills nothing and is
     * what the back button passes when hiding the panel.
     */
    public enum SubMenuType {NONE,CALENDARS,SCALE_TEXT,GROUPS}

    /**
     * Result callbacks; each returns true to have the dialog dismissed or false to keep it open.
     * The month passed to onDateSet comes from Calendar.MONTH, so it is zero-based, and the view
     * argument is null when the date arrives through handleEvent.
     */
    public interface OnEventSetListener {
        boolean onDateSet(View v, int year, int month, int dayOfMonth);
        boolean onEventSet(Event event, int index);
        boolean onMultiSelectSet(View v, ArrayList<Calendar> selectedTimes);
    }
    /**
     * Fills the selectable list in the extra menu panel for calendars, groups or text scale.
     */
    private final CxMenuHelper mMenuHelper = new CxMenuHelper();

    public CxSliderHelper mSliderHelper;
    /**
     * True by default; picks the title, and when true hides the OK button, so the result only
     * comes from tapping an event in the lower panel.
     */
    private boolean mPickEvent = true;
    private View mRootView;
    /**
     * Day whose events the lower panel lists; updatePanel stores a clone, so later changes to the
     * caller's Calendar do not move it.
     */
    private Calendar mSelectedTime;
    private MonthFragment mMonthFragment;
    private CxPanelHelper mPanelHelper;
    private long mInitialTime;
    private MonthFragment.PURPOSE mPurpose;
    private OnEventSetListener mOnEventSetListener;

    /**
     * Kept as a field so the deferred runnable at the end of showSubMenu can start the animation
     * built earlier in the same call.
     */
    private ObjectAnimator anim;
    /**
     * Looked up on the first showSubMenu call and reused afterwards.
     */
    private HorizontalScrollView mSubMenuSelectBar;

    /**
     * Fixed tab index stamped on every event this dialog sends, checked in handleEvent and used as
     * the key for its CxTopicPref instance.
     */
    private static final int indexNbr = 999;
    private CxTopicPref getDefaultPref(){return CxTopicPref.getInstance(getActivity(), getIndexNbr());}
    @Override
    public int getIndexNbr() { return indexNbr;}

    /**
     * Sends a go-to event for the given day through CalendarController; days in year 2037 or later
     * are dropped without any message.
     */
    private void gotoDate(Calendar calendar) {
        if (calendar.get(Calendar.YEAR) >= 2037) return;
        CalendarController.getInstance(getActivity()).sendEvent(getIndexNbr(), this, 32L, calendar, null, calendar,
                -1, CxTopicPref.ViewStyle.NONE, 2L, null, null);
    }
    /**
     * Fields are set directly on the new instance; mInitialTime seeds both the month view and
     * mSelectedTime in onCreateView.
     */
    public static CxDialog newInstance(MonthFragment.PURPOSE purpose, long initialTime, boolean pickEvent,
                                       OnEventSetListener onEventSetListener){
        CxDialog d = new CxDialog();
        d.mPurpose = purpose;
        d.mOnEventSetListener = onEventSetListener;
        d.mPickEvent = pickEvent;
        d.mInitialTime = initialTime;
        return d;
    }
    /**
     * Writes today's day of month, taken in the configured time zone, onto the go-today icon, so
     * on the 7th it shows "7". Runs from onResume so the number is refreshed on return, and does
     * nothing when the layout has no such icon.
     */
    private void setTodayTextOnMenuBar(){

        AxImageView xmlMenuGoToday = mRootView.findViewById(R.id.xmlMenuGoToday);
        if ( null == xmlMenuGoToday) return;

        int textSize = (int) getActivity().getResources().getDimension(R.dimen.today_icon_text_size);

        TimeZone timeZone = TimeZone.getTimeZone(Utils.getTimeZone(getActivity(), null));
        Calendar todayCal = Calendar.getInstance(timeZone);

        int todayDate = todayCal.get(Calendar.DAY_OF_MONTH);

        int color = MyTheme.getColor(getActivity(), R.color.white);
        xmlMenuGoToday.setTextAndTextSize( "" + todayDate, textSize, color);

    }

    /**
     * Syncs the all-calendars toggle icon with the stored flag for either the lower panel or the
     * menu bar. When toggle is true it first flips and saves that flag and afterwards notifies the
     * controller. When toggle is false it only repaints the icon, which is how onCreateView
     * restores the state. A null icon is looked up by location; the panel uses black images and
     * the menu bar white ones. Returns the resulting flag.
     */
    private boolean setToggleAllCalendars( boolean toggle, AxImageView cal, boolean atPanel){
        CxTopicPref pref = CxTopicPref.getInstance(getActivity(), getIndexNbr());
        boolean isAll;

        if ( null == cal ){
            cal = atPanel ? mRootView.findViewById(R.id.xmlPanelToggleCalendar) : mRootView.findViewById(R.id.xmlMenuToggleAllCalendars) ;
        }
        isAll = atPanel ? pref.getPanelToggleAllCalendars() : pref.getViewToggleAllCalendars() ;

        if ( toggle ) {
            isAll = !isAll;
            if ( atPanel ){
                pref.setPanelToggleAllCalendars(isAll);
            }else{
                pref.setViewToggleAllCalendars(isAll);
            }
        }

        if ( atPanel ){
            cal.setToggleImage(isAll ? R.drawable.svg_toggle_calendar_all_black : R.drawable.svg_toggle_calendar_selected_black);
        }else{
            cal.setToggleImage(isAll ? R.drawable.svg_toggle_calendar_all_white : R.drawable.svg_toggle_calendar_selected_white);
        }

        if ( toggle) {
            CalendarController.getInstance(getActivity()).sendEvent(getIndexNbr(), getActivity(), 128L);
        }
        return isAll;
    }
    /**
     * Same flow as setToggleAllCalendars for the single menu-bar group toggle: flip and save only
     * when toggle is true, always repaint, notify the controller only after a flip.
     */
    private boolean setToggleAllGroups(boolean toggle, AxImageView group){
        CxTopicPref pref = CxTopicPref.getInstance(getActivity(), getIndexNbr());
        boolean all;

        if ( null == group ){
            group = mRootView.findViewById(R.id.xmlMenuToggleAllGroups);
        }
        all = pref.getViewToggleAllGroups();

        if ( toggle ) {
            all = !all;
            pref.setViewToggleAllGroups(all);
        }

        group.setToggleImage(all ? R.drawable.svg_toggle_group_all_white : R.drawable.svg_toggle_group_selected_white);

        if ( toggle) {
            CalendarController.getInstance(getActivity()).sendEvent(getIndexNbr(), getActivity(), 128L);
        }
        return all;
    }
    /**
     * Any stored value above 0 counts as on, so both 1 and the 2 written by a long press read as
     * enabled; a toggle writes only 0 or 1. Without a toggle, only the off state repaints the icon
     * gray.
     */
    private boolean setXmlScaleCell(boolean toggle){
        AxImageView xmlScaleCell = mRootView.findViewById(R.id.xmlMenuScaleCell);
        CxTopicPref pref = getDefaultPref();

        boolean scale = pref.getMonthScaleCell()>0;
        if ( toggle ){
            scale = !scale;
            pref.setMonthScaleCell(scale ? 1 : 0);
            int imgId = scale ? R.drawable.img_zoom_white : R.drawable.img_zoom_gray;
            xmlScaleCell.setToggleImage(imgId);
        }else{
            if ( !scale ) {
                xmlScaleCell.setToggleImage(R.drawable.img_zoom_gray);
            }
        }
        return scale;
    }

    /**
     * Slides the extra menu panel over the basic bar. Showing animates y from the basic bar's
     * bottom to its top, and hiding animates back from top to bottom. The panel is made invisible
     * before the list is filled, and becomes visible again only in onAnimationStart.
     */
    private void showSubMenu(boolean show,SubMenuType type){
        View prefBar = mRootView.findViewById(R.id.xmlCxMenuBasicPanel);
        final View subBar = (ViewGroup)mRootView.findViewById(R.id.xmlCxMenuExtraPanel);
        if ( show) {
            subBar.setVisibility(View.INVISIBLE);
        }

        if ( mSubMenuSelectBar == null ) {
            mSubMenuSelectBar = subBar.findViewById(R.id.xmlCxMenuSelectText);
        }

        float y0 = show ? prefBar.getBottom() : prefBar.getTop();
        float y1 = show ? prefBar.getTop() : prefBar.getBottom();
        anim = ObjectAnimator.ofFloat(subBar, "y", y0,y1 );
        anim.addListener( new Animator.AnimatorListener(){
            // Hiding leaves the panel invisible after the slide ends; showing leaves it visible.
            private void onFinish(){
                if ( !show ){
                    subBar.setVisibility(View.INVISIBLE);
                }
            }
            // Routes a cancel through the end handler so a cancelled hide still ends with the
            // panel invisible.
            public void onAnimationCancel(Animator animation) {
                onAnimationEnd(animation);
            }

            public void onAnimationEnd(Animator animation) {
                AxTools.runFollow(new Runnable() {
                    public void run() {
                        onFinish();
                    }
                });
            }

            public void onAnimationRepeat(Animator animation) {}

            public void onAnimationStart(Animator animation) {
                subBar.setVisibility(View.VISIBLE);
            }
        });

        // NONE matches no case, so the list is left as it is while the panel slides away.
        switch (type){
            case SCALE_TEXT:{
                mSubMenuSelectBar.setVisibility(View.VISIBLE);
                mMenuHelper.onClickSetScaleText(getActivity(),(LinearLayout) mSubMenuSelectBar.findViewById(R.id.xmlCxMenuSelectTextList),this);
            }break;
            case CALENDARS:{
                mSubMenuSelectBar.setVisibility(View.VISIBLE);
                mMenuHelper.onClickSetCalendars(getActivity(),(LinearLayout) mSubMenuSelectBar.findViewById(R.id.xmlCxMenuSelectTextList),this,
                        CxMenuHelper.SelectType.MULTIPLE);
            }break;
            case GROUPS:{
                mSubMenuSelectBar.setVisibility(View.VISIBLE);
                mMenuHelper.onClickSetSelectGroups(getActivity(),(LinearLayout) mSubMenuSelectBar.findViewById(R.id.xmlCxMenuSelectTextList),this);
            }break;
        }

        // The 300 ms animation is started through runFollow, after the list for the chosen type
        // has been filled.
        AxTools.runFollow(new Runnable() {
            public void run() {
                anim.setDuration(300).start();
            }
        });
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only a placeholder layout; the real content is the view returned by onCreateView. The
        // window gets no title, a black background, and -1 by -1, which is MATCH_PARENT in both
        // directions, so it fills the screen.
        final RelativeLayout  layout = new RelativeLayout(getActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog builder = new Dialog(getActivity());

        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setContentView(layout);

        // getWindow can return null, so the window styling is skipped in that case.
        if ( builder.getWindow()!=null ) {
            builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            builder.getWindow().setLayout(-1, -1);
        }

        return builder;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.ex_picker, container, false);
        // The Calendar object is reused if the view is rebuilt, but it is always reset to
        // mInitialTime here.
        if ( null == mSelectedTime ){
            mSelectedTime = Calendar.getInstance();
        }
        mSelectedTime.setTimeInMillis(mInitialTime);
        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction ft = childFragmentManager.beginTransaction();
        // The child month view gets the same indexNbr, so the events it raises pass the tab filter
        // in handleEvent.
        mMonthFragment = MonthFragment.newInstance(mRootView.getContext(), mPurpose, mInitialTime, indexNbr,null );
        ft.add(R.id.fragment_container, mMonthFragment);
        ft.commit();

        int background = MyTheme.getColor(getActivity(),R.color.gx_popup_background);
        mRootView.findViewById(R.id.xmlPickerHeader).setBackgroundColor(background );

        TextView title = (TextView) mRootView.findViewById(R.id.xmlPickerTitle);
        title.setBackgroundColor(background);
        title.setText(getString(mPickEvent ? R.string.cxPickerSelectEvent : R.string.cxPickerSelectDate ) );

        mRootView.findViewById(R.id.xmlPickerCancelButton).setOnClickListener(this);

        AxImageView ok = (AxImageView) mRootView.findViewById(R.id.xmlPickerOkButton);
        // In event mode there is no OK button; the panel's click listener below delivers the
        // result instead.
        ok.setVisibility( mPickEvent ? View.GONE : View.VISIBLE );
        ok.setOnClickListener(this);

        // onChangeListener saves each slider move to the preferences and restores the saved
        // position on first layout.
        mSliderHelper = new  CxSliderHelper( getActivity(),null,
                (LinearLayout) mRootView.findViewById(R.id.xmlMonthCellsContainer),
                null,
                mRootView.findViewById(R.id.xmlMonthRightEdge ),
                mRootView.findViewById(R.id.xmlMonthSlider),
                mRootView.findViewById(R.id.xmlMonthTop),
                mRootView.findViewById(R.id.xmlMonthBottom),
                mRootView.findViewById(R.id.xmlViewOpenLowerPanelButton),
                mRootView.findViewById(R.id.xmlViewLowerPanelHideEvents),
                onChangeListener);

        mRootView.findViewById(R.id.xmlPanelToggleCalendar).setOnClickListener(this);
        mRootView.findViewById(R.id.xmlViewLowerPanelHideEvents).setOnClickListener(this);
        mRootView.findViewById(R.id.xmlViewOpenLowerPanelButton).setOnClickListener(this);
        mRootView.findViewById(R.id.xmlEventGroupTextView).setVisibility(View.GONE);
        mRootView.findViewById(R.id.xmlViewLowerPanelHeader).setOnClickListener(this);

        mRootView.findViewById(R.id.xmlMenuScaleCell).setOnLongClickListener(this);

        // The lower event panel. A click reads the Event from the view's tag and its index from
        // the tag keyed by androidx.media.R.id.time, then dismisses if onEventSet returns true.
        // The long-click listener returns false, so long presses are not consumed.
        mPanelHelper = new CxPanelHelper( getDefaultPref(), CxPanelHelper.CallFrom.FROM_EX_PICKER,
                (RelativeLayout) mRootView.findViewById(R.id.xmlMainLowerBar),
                mRootView.findViewById(R.id.xmlViewLowerPanelHeader),
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Event event = (Event) v.getTag();
                        int index = (Integer) v.getTag(androidx.media.R.id.time);
                        if (mOnEventSetListener.onEventSet( event,index)) {
                            getDialog().dismiss();
                        }
                    }
                },
                new View.OnLongClickListener(){
                    public boolean onLongClick(View v) {
                        return false;
                    }
                });

        // Routes a click on any child of the easy box into onClick.
        final ViewGroup easyBoxContent = mRootView.findViewById(R.id.xmlEasyBoxContent);
        int childCount = easyBoxContent.getChildCount();
        for ( int k=0; k < childCount; ++k ){
            View g = easyBoxContent.getChildAt(k);
            g.setOnClickListener(this);
        }
        mRootView.findViewById(R.id.xmlCxMenuBack).setOnClickListener(this);

        // Called with toggle false, so the icons are matched to the stored preferences without
        // saving, notifying the controller or showing a toast.
        setXmlScaleCell(false);

        setToggleAllCalendars(false,null,false);
        setToggleAllCalendars(false,null,true);
        setToggleAllGroups(false,null);
        setToggleAllGroups(false,null);

        // Removing the callback before posting leaves only one pending panel load. The delay comes
        // from the calendar_controls_animation_time resource.
        mRootView.removeCallbacks(mRunLoadEventPanel);
        mRootView.postDelayed(mRunLoadEventPanel,getResources().getInteger(R.integer.calendar_controls_animation_time));
        return mRootView;
    }

    private final Runnable mRunLoadEventPanel = new Runnable() {
        public void run() {
            mPanelHelper.setEventsPanel(getActivity(),mSelectedTime);
        }
    };

    /**
     * A long press on the scale-cell button stores 2, which setXmlScaleCell still treats as
     * enabled. It then shows a toast and sends the same event type that the last case of
     * handleEvent handles.
     */
    @Override
    public boolean onLongClick(View v) {
        if ( v.getId() == R.id.xmlMenuScaleCell){
            getDefaultPref().setMonthScaleCell(2);
            AxToast.toast(AxToast.MsgType.INFO,getActivity(),getString(R.string.cxMonthAutoHeight));
            CalendarController.getInstance(getActivity()).sendEvent(getIndexNbr(), this, 65536L);
            return true;
        }
        return false;
    }
    @Override
    public void onClick(View v) {

        Log.e("?","v="+v.getClass().getSimpleName());
        switch (v.getId()) {
            // Shows a toast with today's date, then moves to today in the configured time zone
            // unless the year is 2037 or later.
            case R.id.xmlMenuGoToday:{
                String msg = getResources().getString(R.string.goto_today ) + " : "+ MyTime.getYYYYMMDDEEE(new Date());
                AxToast.toast(AxToast.MsgType.INFO,getActivity(),msg);

                TimeZone timeZone = TimeZone.getTimeZone(Utils.getTimeZone(getActivity(), null));
                Calendar calendar = Calendar.getInstance(timeZone);
                if ( calendar.get(Calendar.YEAR) >= 2037 ) {
                    return;
                }
                CalendarController.getInstance(getActivity()).sendEvent(getIndexNbr(), this, 32L, calendar, null, calendar, -1, CxTopicPref.ViewStyle.NONE, 6L, null, null);
            }break;
            case R.id.xmlMenuRefresh:{
                CalendarController.refreshCalendars(getActivity());
            }break;
            case R.id.xmlMenuToggleAllCalendars:{
                 showSubMenu(true,SubMenuType.CALENDARS);
            }break;
            case R.id.xmlMenuToggleAllGroups:{
                 showSubMenu(true,SubMenuType.GROUPS);
            }break;
            case R.id.xmlMenuScaleText:{
                 showSubMenu(true,SubMenuType.SCALE_TEXT);
            }break;
            case R.id.xmlMenuScaleCell:{
                boolean all = setXmlScaleCell(true);
                AxToast.toast(AxToast.MsgType.INFO,getActivity(),(all ? getString(R.string.gxWordEnabled) : getString(R.string.gxWordDisabled ))+":"+getString(R.string.cxStyleScaleCell));
                CalendarController.getInstance(getActivity()).sendEvent(indexNbr, this, 65536L);
            }break;
            // If the selected day is already the 1st, it steps back one day into the previous
            // month before setting day 1; otherwise it goes to the 1st of the current month.
            // Examples: March 1 becomes Feb 28 and then Feb 1, while March 15 becomes March 1.
            case R.id.xmlMenuGoLastMth:{
                Calendar newSelected = (Calendar) mMonthFragment.getSelectDay().clone();
                if ( newSelected.get( Calendar.DAY_OF_MONTH ) == 1 ){
                    newSelected.add(Calendar.DAY_OF_MONTH,-1);
                    newSelected.set( Calendar.DAY_OF_MONTH,1);
                }else{
                    newSelected.set( Calendar.DAY_OF_MONTH,1);
                }
                gotoDate(newSelected);
            }break;
            case R.id.xmlMenuGoLastDay:{
                // Works on a clone, so the month view's own selected day is changed only through
                // the go-to event.
                Calendar newSelected = (Calendar) mMonthFragment.getSelectDay().clone();
                newSelected.add(Calendar.DAY_OF_MONTH,-1);
                gotoDate(newSelected);
            }break;
            case R.id.xmlMenuGoNextDay:{
                Calendar newSelected = (Calendar) mMonthFragment.getSelectDay().clone();
                newSelected.add(Calendar.DAY_OF_MONTH,1);
                gotoDate(newSelected);
            }break;
            // Calendar.add pins the day to the new month's last day (Jan 31 becomes Feb 28), and
            // day 1 is then set, so the result is Feb 1.
            case R.id.xmlMenuGoNextMth:{
                Calendar newSelected = (Calendar) mMonthFragment.getSelectDay().clone();
                newSelected.add(Calendar.MONTH,1);
                newSelected.set( Calendar.DAY_OF_MONTH,1);
                gotoDate(newSelected);
            }break;
            case R.id.xmlPanelToggleCalendar:{
                onClickToggleAllCalendars(true,v,true);
            }break;
            // Tapping the date header or the panel header sends a go-to event for the day the
            // panel shows.
            case R.id.xmlSelectedDatePicture:
            case R.id.xmlSelectedDateTitle:
            case R.id.xmlViewLowerPanelHeader:{
                CalendarController.getInstance(getActivity()).sendEvent(getIndexNbr(), this, 32L, mSelectedTime, null, mSelectedTime, -1, CxTopicPref.ViewStyle.NONE,
                        2L, null, null);
            }break;
            case R.id.xmlPickerCancelButton:{
                getDialog().dismiss();
            }break;
            case R.id.xmlPickerOkButton:{

                // In multi-select mode an empty selection gets the current instant added, so the
                // listener never receives an empty list; this adds to the adapter's own list.
                if (mPurpose == MonthFragment.PURPOSE.FOR_MULTIPLE_PICKER) {

                    if (( (MonthAdapter) mMonthFragment.getListAdapter()).mSelectedTimes.size() == 0) {
                        ((MonthAdapter) mMonthFragment.getListAdapter()).mSelectedTimes.add(Calendar.getInstance());
                    }
                    if (mOnEventSetListener.onMultiSelectSet(v, ((MonthAdapter) mMonthFragment.getListAdapter()).mSelectedTimes)) {
                        if (getDialog() != null) getDialog().dismiss();
                    }
                } else {
                    // Single-date mode reports the month view's selected day with a zero-based
                    // month.
                    Calendar sel = mMonthFragment.getSelectDay();
                    if (mOnEventSetListener.onDateSet(v,sel.get(Calendar.YEAR), sel.get(Calendar.MONTH), sel.get(Calendar.DATE))) {
                        if ( getDialog() != null) getDialog().dismiss();
                    }
                }

            }break;
            case R.id.xmlViewOpenLowerPanelButton:{
                mSliderHelper.showRightPanelByPhrase();
            }break;
            case R.id.xmlViewLowerPanelHideEvents:{
                mSliderHelper.showLeftPanelByPhrase();
            }break;
            case R.id.xmlCxMenuBack:{
                showSubMenu( false, SubMenuType.NONE);
            }break;
        }
    }

    /**
     * Saves the slider state: the snap states MIN, MID and MAX are stored as 0, -1 and -2, and any
     * other state is stored as the raw x position. onFirstLayout passes the saved value back to
     * the slider.
     */
    private final CxSliderHelper.OnChangeListener onChangeListener = new CxSliderHelper.OnChangeListener() {
        public void onChangeSliderPos(CxSliderHelper.STATE state, int x) {
            CxTopicPref pref = getDefaultPref();
            switch (state) {
                case MIN:{
                    pref.setMonthSliderPos(0);
                }break;
                case MID:{
                    pref.setMonthSliderPos(-1);
                }break;
                case MAX:{
                    pref.setMonthSliderPos(-2);
                }break;
                default:{
                    pref.setMonthSliderPos(x);
                }break;
            }
        }

        public void onFirstLayout() {
            mSliderHelper.setSliderPos(getDefaultPref().getMonthSliderPos());
        }
    };
    // 核取 calendar 用
    public void onClickToggleAllCalendars(boolean notify, View v, boolean atPanel) {
        // A toast reporting "enabled" or "disabled" for all calendars appears only when notify is
        // true, which also makes setToggleAllCalendars flip and save the flag.
        boolean all = setToggleAllCalendars( notify, (AxImageView)v, atPanel);
        if ( notify ) {
            AxToast.toast(AxToast.MsgType.INFO, getActivity(), (all ? getString(R.string.gxWordEnabled) : getString(R.string.gxWordDisabled)) + ":" + getString(R.string.cxStyleAllCalendars));
        }
    }

    /**
     * Toggles the group filter when notify is true and reports the new state in a toast; with
     * notify false it only repaints the icon.
     */
    public void onClickToggleAllGroups(boolean notify, View v) {
        boolean all = setToggleAllGroups(notify, (AxImageView)v);
        if ( notify ) {
            AxToast.toast(AxToast.MsgType.INFO, getActivity(), (all ? getString(R.string.gxWordEnabled) : getString(R.string.gxWordDisabled)) + ":" + getString(R.string.cxStyleAllGroups));
        }
    }
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // mPanelHelper was created in onCreateView, which runs before this callback, so it is
        // non-null here.
        mPanelHelper.setActivity(getActivity(),indexNbr);
    }

    /**
     * Dismisses the dialog whenever it pauses, so the picker does not outlive leaving the screen.
     * It then stops the panel's background work and deregisters the handler under
     * R.id.fragment_container, undoing what onResume set up.
     */
    @Override
    public void onPause() {
        if ( getDialog() != null && getDialog().isShowing()) {
            getDialog().dismiss();
        }
        super.onPause();
        mPanelHelper.stopBackground();
        CalendarController.getInstance(getActivity()).deregisterEventHandler( R.id.fragment_container  );
        MainActivity.progressClear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers under the same R.id.fragment_container key that onPause deregisters.
        mPanelHelper.startBackground();
        CalendarController.getInstance(getActivity()).registerEventHandler(R.id.fragment_container, this);
        setTodayTextOnMenuBar();
    }

    @Override
    public long getSupportedEventTypes() {
        return 78050L;
    }
    private void updatePanel(Calendar day){
        // Clones the day so the panel's date does not move with the sender's Calendar.
        mSelectedTime = (Calendar) day.clone();
        mPanelHelper.setEventsPanel(getActivity(),mSelectedTime);
    }

    @Override
    public void handleEvent(CalendarController.EventInfo event) {
        AxDebug.debug(this);
        // Drops events from other tabs, so only events tagged with this dialog's indexNbr are
        // acted on.
        if ( event.tabIndex != indexNbr ) {
            return;
        }
        // Events can arrive before onCreateView has created the panel helper; those are ignored.
        if (mPanelHelper == null) {
            return;
        }

        // event type bit flags of CalendarController
        switch ((int) event.eventType) {
            case 32:
            case 64:
            case 128:
            case 4096:{
                updatePanel(event.selectedTime);
            }break;

            // Reports the month view's selected day as a date with a null view, and dismisses the
            // dialog if the listener accepts it.
            case 8192:{
                Calendar day = mMonthFragment.getSelectDay();
                if (mOnEventSetListener.onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE))) {
                    getDialog().dismiss();
                }
            }break;

            // Adopts the event's selected time when one is given. Then, on the UI thread, it
            // re-attaches the month fragment through its parent's child fragment manager and
            // reloads the panel.
            case 65536:{
                if ( event.selectedTime != null ){
                    mSelectedTime = (Calendar) event.selectedTime.clone();
                }
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        mMonthFragment.dxReAttach();
                        MyBaseFragment.reAttach(mMonthFragment, mMonthFragment.getParentFragment().getChildFragmentManager());
                        updatePanel(mSelectedTime);
                    }
                });
            }break;
        }
    }

    @Override
    public void eventsChanged() {}

    @Override
    public MyTopicPrefInterface getTopicPref() {
        return CxTopicPref.getInstance(getActivity(), getIndexNbr());
    }
}
