/*
 * Holds the pixel sizes, text sizes, colours and Paint objects that month rows draw with, all
 * worked out once in the constructor. They come from the display density, the font scale and the
 * current theme. The row metrics are read from the paints after their text sizes are set, so the
 * order of steps in the constructor matters. Most fields are public and mutable. The two scratch
 * paints are instead handed out by getters that reset them on every call, so a caller must finish
 * with one before asking for it again. The remaining methods derive heights and paddings from
 * these values.
 */
package org.cydelin.calendar.month;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import org.cydelin.cnote.R;
import org.cydelin.myclass.MyTheme;

/**
 * Sizes, colours and paints the month rows draw with. One instance is shared by all month views
 * (TabCalendar.gStyle); pixel sizes are taken from dp and sp at construction.
 */
public class CalendarStyle {
    // Sizes in pixels
    public int DAY_MARGIN_RIGHT;
    /**
     * Each size here is a dp value rounded to whole pixels by dp(); the two that are zero add no
     * spacing.
     */
    public int DAY_SEPARATOR_INNER_WIDTH;
    public int DEFAULT_EDGE_SPACING;
    public int DNA_ALL_DAY_HEIGHT;
    public int DNA_MARGIN;
    public int DNA_MIN_SEGMENT_HEIGHT;
    public int DNA_SIDE_PADDING;
    public int DNA_WIDTH;
    public int EVENT_BOTTOM_PADDING;
    public int EVENT_LINE_PADDING;
    public int EVENT_RIGHT_PADDING;
    public int EVENT_SQUARE_BORDER;
    public int EVENT_SQUARE_WIDTH;
    public int EVENT_X_OFFSET_LANDSCAPE;
    public int EVENT_Y_OFFSET_PORTRAIT;
    public int LISTVIEW_LEFT_RIGHT_MARGIN;
    public int SPACING_WEEK_NUMBER;
    public int TODAY_HIGHLIGHT_WIDTH;
    public int WEEK_MARGIN_TOP;
    // Text sizes in pixels
    public float TEXT_SIZE_EVENT;
    /**
     * Text sizes are sp values times scaledDensity, not rounded, so they follow the user's font
     * scale.
     */
    public float TEXT_SIZE_EVENT_TITLE;
    public float TEXT_SIZE_MONTH_PANEL_EVENT;
    public float TEXT_SIZE_MONTH_PANEL_TITLE;
    public float TEXT_SIZE_MONTH_TITLE;
    private float TEXT_SIZE_MONTH_NUMBER;
    private float TEXT_SIZE_WEEK_NUM;
    // Colours
    public int colorBackgroundBlank;
    /**
     * Colours are fixed by MyTheme.sIsWhiteTheme when the instance is built, so a theme change
     * only shows through a new instance.
     */
    public int colorBackgroundClickedDay;
    public int colorBackgroundFuture;
    public int colorBackgroundMonthTitle;
    public int colorBackgroundPast;
    public int colorBackgroundToday;
    public int colorBackgroundWeekNum;
    public int colorMonthEvent;
    public int colorMonthNum;
    public int colorMonthNumOthers;
    public int colorMonthTitle;
    public int colorStroke;
    // Row metrics
    public int mDefaultHeight;
    /**
     * mDefaultHeight and mMinRowHeight are dp values set in the constructor; the ascent and height
     * values below are measured from the paints at its end.
     */
    public int mMinRowHeight;
    public int mScaleStrokeWidth;
    public int mEventAscent;
    public int mEventHeight;
    public int mExtrasAscent;
    public int mExtrasDescent;
    public int mExtrasHeight;
    public int mWeekNumAscentHeight;
    // Paints
    public final Paint mDummyTextPaint = new Paint();
    public final Paint mMonthNumPaint = new Paint();
    public final TextPaint mEventPaint = new TextPaint();
    public final Paint mSolidBackgroundEventPaint = new Paint();
    public final Paint mFramedEventPaint = new Paint();
    public final Paint mDeclinedEventPaint = new Paint();
    public final TextPaint mEventExtrasPaint = new TextPaint();
    public final TextPaint mEventDeclinedExtrasPaint = new TextPaint();
    public final Paint mEventSquarePaint = new Paint();
    private final Paint mWeekNumPaint = new Paint();
    /** Scratch paints handed out by get_dPaint and get_dPaintFrame; reset on every call. */
    private final Paint dPaint = new Paint();
    private final Paint dPaintFrame = new Paint();

    public CalendarStyle(Context context) {
        // density turns dp into pixels; scaledDensity also includes the user's font scale and is
        // used only for text sizes.
        float density = context.getResources().getDisplayMetrics().density;
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;

        DAY_MARGIN_RIGHT = dp(4, density);
        DAY_SEPARATOR_INNER_WIDTH = dp(1, density);
        DEFAULT_EDGE_SPACING = 0;
        DNA_ALL_DAY_HEIGHT = dp(4, density);
        DNA_MARGIN = dp(4, density);
        DNA_MIN_SEGMENT_HEIGHT = dp(4, density);
        DNA_SIDE_PADDING = dp(6, density);
        DNA_WIDTH = dp(8, density);
        EVENT_BOTTOM_PADDING = dp(3, density);
        EVENT_LINE_PADDING = dp(2, density);
        EVENT_RIGHT_PADDING = dp(2, density);
        EVENT_SQUARE_BORDER = dp(2, density);
        EVENT_SQUARE_WIDTH = dp(8, density);
        EVENT_X_OFFSET_LANDSCAPE = dp(28, density);
        EVENT_Y_OFFSET_PORTRAIT = dp(2, density);
        LISTVIEW_LEFT_RIGHT_MARGIN = 0;
        SPACING_WEEK_NUMBER = dp(24, density);
        TODAY_HIGHLIGHT_WIDTH = dp(2, density);
        WEEK_MARGIN_TOP = dp(4, density);

        TEXT_SIZE_EVENT = 10 * scaledDensity;
        TEXT_SIZE_EVENT_TITLE = 12 * scaledDensity;
        TEXT_SIZE_MONTH_PANEL_EVENT = 14 * scaledDensity;
        TEXT_SIZE_MONTH_PANEL_TITLE = 16 * scaledDensity;
        TEXT_SIZE_MONTH_TITLE = 14 * scaledDensity;
        TEXT_SIZE_MONTH_NUMBER = 16 * scaledDensity;
        TEXT_SIZE_WEEK_NUM = 10 * scaledDensity;

        // Each colour picks a resource by theme, except the today background, which is an ARGB
        // literal for either theme.
        boolean white = MyTheme.sIsWhiteTheme;
        colorBackgroundBlank = MyTheme.getColor(context, white ? R.color.whiteBkgColor : R.color.blackBkgColor);
        colorBackgroundFuture = MyTheme.getColor(context, white ? R.color.white : R.color.blackBkgColor);
        colorBackgroundPast = MyTheme.getColor(context, white ? R.color.greyWhite : R.color.darkGrey);
        colorBackgroundToday = white ? 0xFFFFF9C4 : 0xFF5D4037;
        colorBackgroundClickedDay = MyTheme.getColor(context, R.color.grey);
        colorBackgroundMonthTitle = MyTheme.getColor(context, white ? R.color.littleWhite : R.color.darkGrey);
        colorBackgroundWeekNum = MyTheme.getColor(context, white ? R.color.littleWhite : R.color.blackBkgColor);
        colorMonthEvent = MyTheme.getColor(context, white ? R.color.darkGrey : R.color.greyWhite);
        colorMonthNum = MyTheme.getColor(context, white ? R.color.black : R.color.white);
        colorMonthNumOthers = MyTheme.getColor(context, R.color.grey);
        colorMonthTitle = MyTheme.getColor(context, white ? R.color.darkGrey : R.color.greyWhite);
        colorStroke = MyTheme.getColor(context, white ? R.color.lightGrey : R.color.darkGrey);

        mDefaultHeight = dp(64, density);
        mMinRowHeight = dp(24, density);
        // dp(1) rounds to 0 below density 0.5, so the max keeps cell lines at least one pixel
        // wide.
        mScaleStrokeWidth = Math.max(1, dp(1, density));

        mMonthNumPaint.setAntiAlias(true);
        mMonthNumPaint.setTextSize(TEXT_SIZE_MONTH_NUMBER);
        mMonthNumPaint.setColor(colorMonthNum);
        mMonthNumPaint.setStyle(Paint.Style.FILL);
        // With right alignment, the x a day number is drawn at is its right edge.
        mMonthNumPaint.setTextAlign(Paint.Align.RIGHT);
        mMonthNumPaint.setTypeface(Typeface.DEFAULT);

        mWeekNumPaint.setAntiAlias(true);
        mWeekNumPaint.setTextSize(TEXT_SIZE_WEEK_NUM);
        mWeekNumPaint.setColor(colorMonthNumOthers);
        mWeekNumPaint.setStyle(Paint.Style.FILL);
        // Week numbers are centred on the x they are drawn at.
        mWeekNumPaint.setTextAlign(Paint.Align.CENTER);

        mEventPaint.setAntiAlias(true);
        mEventPaint.setTextSize(TEXT_SIZE_EVENT_TITLE);
        mEventPaint.setColor(colorMonthEvent);
        mEventPaint.setTextAlign(Paint.Align.LEFT);

        mSolidBackgroundEventPaint.setAntiAlias(true);
        mSolidBackgroundEventPaint.setTextSize(TEXT_SIZE_EVENT_TITLE);
        mSolidBackgroundEventPaint.setTextAlign(Paint.Align.LEFT);

        mFramedEventPaint.setAntiAlias(true);
        mFramedEventPaint.setTextSize(TEXT_SIZE_EVENT_TITLE);
        mFramedEventPaint.setTextAlign(Paint.Align.LEFT);

        mDeclinedEventPaint.setAntiAlias(true);
        mDeclinedEventPaint.setTextSize(TEXT_SIZE_EVENT_TITLE);
        mDeclinedEventPaint.setColor(colorMonthNumOthers);
        mDeclinedEventPaint.setTextAlign(Paint.Align.LEFT);

        mEventExtrasPaint.setAntiAlias(true);
        mEventExtrasPaint.setTextSize(TEXT_SIZE_EVENT);
        mEventExtrasPaint.setColor(colorMonthNumOthers);
        mEventExtrasPaint.setTextAlign(Paint.Align.LEFT);

        mEventDeclinedExtrasPaint.setAntiAlias(true);
        mEventDeclinedExtrasPaint.setTextSize(TEXT_SIZE_EVENT);
        mEventDeclinedExtrasPaint.setColor(colorMonthNumOthers);
        mEventDeclinedExtrasPaint.setTextAlign(Paint.Align.LEFT);

        mEventSquarePaint.setAntiAlias(true);
        // Only anti-aliasing and the stroke width are set; the style and colour stay at the Paint
        // defaults here.
        mEventSquarePaint.setStrokeWidth(EVENT_SQUARE_BORDER);

        // These must follow the setTextSize calls above, because ascent and descent depend on the
        // text size. ascent is negative, so it is negated, and adding 0.5 before the int cast
        // rounds to the nearest pixel: an ascent of -11.3 gives 11.
        mWeekNumAscentHeight = (int) (-mWeekNumPaint.ascent() + 0.5f);
        mEventAscent = (int) (-mEventPaint.ascent() + 0.5f);
        mEventHeight = (int) (mEventPaint.descent() - mEventPaint.ascent() + 0.5f);
        mExtrasAscent = (int) (-mEventExtrasPaint.ascent() + 0.5f);
        mExtrasDescent = (int) (mEventExtrasPaint.descent() + 0.5f);
        mExtrasHeight = (int) (mEventExtrasPaint.descent() - mEventExtrasPaint.ascent() + 0.5f);
    }

    private static int dp(float value, float density) {
        // Rounds to the nearest pixel for non-negative input: 4 dp at density 1.5 is 6.0 + 0.5,
        // cast to 6, and 1 dp at 1.5 gives 2.
        return (int) (value * density + 0.5f);
    }

    /**
     * A shared paint for cell backgrounds and borders, drawn with the stroke width of the cells.
     */
    public Paint get_dPaint(Paint.Style style, int color, int alpha) {
        // reset clears whatever an earlier caller set, such as anti-aliasing, so only the style,
        // colour, alpha and width given here apply. The same object is returned every time.
        dPaint.reset();
        dPaint.setStyle(style);
        dPaint.setColor(color);
        // Called after setColor, so this alpha replaces the colour's own alpha.
        dPaint.setAlpha(alpha);
        dPaint.setStrokeWidth(mScaleStrokeWidth);
        return dPaint;
    }

    /**
     * A shared paint for the frame around the selected day, drawn with the highlight width.
     */
    public Paint get_dPaintFrame(Paint.Style style, int color, int alpha) {
        dPaintFrame.reset();
        // Unlike get_dPaint, the frame paint is anti-aliased.
        dPaintFrame.setAntiAlias(true);
        dPaintFrame.setStyle(style);
        dPaintFrame.setColor(color);
        dPaintFrame.setAlpha(alpha);
        dPaintFrame.setStrokeWidth(TODAY_HIGHLIGHT_WIDTH);
        return dPaintFrame;
    }

    public Paint get_mWeekNumPaint() {
        return mWeekNumPaint;
    }

    public int get_mWeekNumPaintAscent() {
        // Returns the raw ascent, which is negative and truncated, unlike the positive rounded
        // mWeekNumAscentHeight.
        return (int) mWeekNumPaint.ascent();
    }

    public int getMonthNumAscentHeight() {
        // Measured from the paint on each call rather than stored like the event metrics.
        return (int) (-mMonthNumPaint.ascent() + 0.5f);
    }

    public int getMonthNumHeight() {
        return (int) (mMonthNumPaint.descent() - mMonthNumPaint.ascent() + 0.5f);
    }

    /**
     * Height of the month title band above the first week of a month.
     */
    public int getMonthTitleHeight() {
        // The title text size times 1.8, truncated: at scaledDensity 2 that is 28 * 1.8 = 50.4, so
        // 50 pixels.
        return (int) (TEXT_SIZE_MONTH_TITLE * 1.8f);
    }

    /**
     * Top of the selected-day frame, so the frame line lies fully inside the cell.
     */
    public int getRectTop() {
        // A stroke is centred on its line, so the frame's top sits half the stroke width down,
        // rounded up: a width of 3 gives 1.5, so 2.
        return (int) Math.ceil(TODAY_HIGHLIGHT_WIDTH / 2f);
    }

    /**
     * The day number sits lower when the cell shows no event details, to centre it in the cell.
     */
    public int getTopPaddingMonthNbrIfNoDetails(boolean showDetails) {
        // At density 2, this gives 2 + 4 = 6 pixels with details and 8 * 2 = 16 pixels without.
        return showDetails ? DAY_SEPARATOR_INNER_WIDTH + EVENT_Y_OFFSET_PORTRAIT : WEEK_MARGIN_TOP * 2;
    }
}
