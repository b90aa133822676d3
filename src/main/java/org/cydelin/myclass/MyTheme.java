/*
 * Builds and applies theme-colored backgrounds, tints and text colors to Android views, using one
 * theme color held in static fields that every helper reads at the moment it is called. setColor
 * should run before any styling helper: it stores the color resource id, resolves it, and derives
 * a black-or-white contrast color and a brightened variant. Most helpers build a StateListDrawable
 * whose pressed state uses that bright color. The public flag sIsWhiteTheme switches the light or
 * dark choices. Where the public API has no setter, private framework fields are reached by
 * reflection, and failures leave the view as it was.
 */
package org.cydelin.myclass;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.cydelin.cnote.MyConst;
import org.cydelin.cnote.R;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxGraphics;
import org.cydelin.share.AxTools;

public class MyTheme {
    /**
     * Read by the color, text and border helpers to choose light or dark variants; true selects
     * the light ones.
     */
    public static boolean sIsWhiteTheme = true;

    private static final int TRANSPARENT_GRAY_BACKGROUND = Color.parseColor("#66454545");
    /**
     * The next three fields are derived from this one in setColor, and views styled before that
     * call keep the colors they were built with.
     */
    private static int sThemeColor;
    private static int sThemeBrightColor;
    private static int sThemeContrastColor;
    /**
     * Resource id passed to setColor; 0 until then, which getColorId treats as unset.
     */
    private static int sThemeColorId;

    /**
     * Walks the view tree depth-first and tints every CheckBox and Switch it reaches; other leaf
     * views are ignored. ListView is tested before ViewGroup because a ListView is also a
     * ViewGroup, and only the first branch dumps each row through AxDebug. A ListView holds only
     * its on-screen rows as children, so rows scrolled out of view are not tinted.
     */
    public static void changePreferenceColor(View v) {
        if (v instanceof ListView) {
            ListView listView = (ListView) v;
            for (int i = 0; i < listView.getChildCount(); i++) {
                View child = listView.getChildAt(i);
                AxDebug.showAllViews(child);
                changePreferenceColor(child);
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                changePreferenceColor(vg.getChildAt(i));
            }
        } else if (v instanceof CheckBox) {
            CheckBox checkBox = (CheckBox) v;
            setCheckbox(checkBox);
        } else if (v instanceof Switch) {
            Switch mySwitch = (Switch) v;
            setSwitch(mySwitch);
        }
    }

    public static int getBrightColor() {
        return sThemeBrightColor;
    }

    public static int getColor(Context context, int cId) {
        return ContextCompat.getColor(context, cId);
    }

    /**
     * On the dark theme each RGB channel is inverted and alpha becomes opaque, e.g. (200, 50, 0)
     * becomes (55, 205, 255).
     */
    public static int getColorByThemeState(Context context, int cId) {
        int color = getColor(context, cId);
        if (sIsWhiteTheme) {
            return color;
        }
        return Color.rgb(255 - Color.red(color), 255 - Color.green(color), 255 - Color.blue(color));
    }

    public static int getColorId() {
        // Falls back to R.color.mainColorBeg while setColor has not been called or was given 0.
        return (sThemeColorId == 0) ? R.color.mainColorBeg : sThemeColorId;
    }

    public static ColorStateList getColorStateList(Context context, int colorId) {
        return ContextCompat.getColorStateList(context, colorId);
    }

    /**
     * Weighted brightness on a 0..255 scale, with black chosen above 186. Pure red gives
     * 255*299/1000 = 76, so WHITE. Yellow gives (76245 + 149685)/1000 = 225, so BLACK.
     */
    public static int getContrastColor(int color) {
        int d = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return (d > 186) ? Color.BLACK : Color.WHITE;
    }

    public static Drawable getDrawable(Context context, int id) {
        return ContextCompat.getDrawable(context, id);
    }

    /**
     * A StateListDrawable uses the first state set that matches, and the empty set matches every
     * state, so the default entry must be added last. A new drawable is made per call, so views
     * never share state.
     */
    public static StateListDrawable getDrawableState() {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(sThemeBrightColor));
        stateListDrawable.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        return stateListDrawable;
    }

    /**
     * mutate() keeps the color filter off the drawable state shared with other users of the same
     * resource. The cast throws if the resource is not a nine-patch.
     */
    private static NinePatchDrawable getDrawableThumb(Context context) {
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.listview_thumb);
        NinePatchDrawable d = (NinePatchDrawable) drawable;
        d.mutate().setColorFilter(sThemeBrightColor, PorterDuff.Mode.SRC_IN);
        return d;
    }

    public static int getTextColor(Context context) {
        return getColor(context, sIsWhiteTheme ? R.color.black : R.color.white);
    }

    public static int getThemeColor() {
        return sThemeColor;
    }

    public static Drawable getVerticalLineDrawable(Context context, boolean nightMode) {
        // Picks the shadow drawable for night or day mode from the caller's flag, not from
        // sIsWhiteTheme.
        return nightMode ? getDrawable(context, R.drawable.gx_shadow_nigh_mode) :
                getDrawable(context, R.drawable.gx_shadow_day_mode);
    }

    /**
     * Maps the stored wallpaper preference to a background color id. Values 3 and 8 share the
     * black color, and any value without a case, such as 2 or 5, keeps gxWallpaperGreen.
     */
    public static int getWallpaperBkgColorId(Context context) {
        int id = R.color.gxWallpaperGreen;  // Default
        switch (MyBasePref.getInt(context, R.string.gxKeyWallpaper, MyConst.DEFAULT_WALLPAPER)) {
            case 1:
                id = R.color.gxWallpaperBlueSky;
                break;
            case 3:
            case 8:
                id = R.color.gxWallpaperBlack;
                break;
            case 4:
                id = R.color.gxWallpaperBrownClothes;
                break;
            case 6:
                id = R.color.gxWallpaperBlueFlower;
                break;
            case 7:
                id = R.color.gxWallpaperBrownLeave;
                break;
            case 9:
                id = R.color.gxWallpaperPink;
                break;
            case 10:
                id = R.color.gxWallpaperBrownStone;
                break;
        }
        return id;
    }

    public static int getWallpaperColor(Context context) {
        return getColor(context, getWallpaperBkgColorId(context));
    }

    /**
     * Pressed state is a flat rounded rectangle in the bright color. Idle state is a gradient from
     * the bright to the theme color, drawn top to bottom by GradientDrawable's default. Both
     * states use the contrast color for text.
     */
    public static void setButton(Button b) {
        int r = AxTools.dp2px(5f);
        GradientDrawable oval = new GradientDrawable();
        oval.setShape(GradientDrawable.RECTANGLE);
        oval.setColor(sThemeBrightColor);
        oval.setCornerRadius(r);
        GradientDrawable gradient = new GradientDrawable();
        gradient.setShape(GradientDrawable.RECTANGLE);
        gradient.setColors(new int[]{sThemeBrightColor, sThemeColor});
        gradient.setCornerRadius(r);
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_pressed}, oval);
        sld.addState(new int[]{}, gradient);
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        };
        int color = sThemeContrastColor;
        ColorStateList csl = new ColorStateList(states, new int[]{color, color});
        int h = AxTools.dp2px(10f);
        int v = AxTools.dp2px(5f);
        b.setPadding(h, v, h, v);
        b.setTextColor(csl);
        // TextView and View keep separate minimums, so both pairs are zeroed to let the 10dp/5dp
        // padding alone set the size.
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setBackground(sld);
    }

    public static void setCheckbox(CheckBox checkBox) {
        try {
            Drawable drawable;
            // The public getter exists from API 23; older releases read CompoundButton's private
            // field instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                drawable = checkBox.getButtonDrawable();
            } else {
                Field field = CompoundButton.class.getDeclaredField("mButtonDrawable");
                field.setAccessible(true);
                drawable = (Drawable) field.get(checkBox);
            }
            if (drawable != null) {
                // On the dark theme, when the theme color equals the black wallpaper color, the
                // dedicated checkbox color is used instead of the theme color.
                if (!sIsWhiteTheme && (getThemeColor() == getColor(checkBox.getContext(), R.color.gxWallpaperBlack))) {
                    drawable.setColorFilter(getColor(checkBox.getContext(), R.color.gxWallpaperBlackCheckbox), PorterDuff.Mode.SRC_IN);
                } else {
                    drawable.setColorFilter(getThemeColor(), PorterDuff.Mode.SRC_IN);
                }
                checkBox.setButtonDrawable(drawable);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Synchronized so the four fields are written together. sThemeColor must be assigned first
     * because the contrast and bright colors are computed from it.
     */
    public static synchronized void setColor(Context context, int color) {
        sThemeColorId = color;
        sThemeColor = getColor(context, color);
        sThemeContrastColor = getContrastColor(sThemeColor);    // Black or White
        sThemeBrightColor = getBrightColor(sThemeColor);
    }

    /**
     * Colors the progress bar from the wallpaper. The background is a lighter version of the
     * wallpaper color, and the reached part is dark gray when that background calls for black
     * text, yellow otherwise.
     */
    public static void setColorLineColor(MyLineProgressBar lb) {
        if (lb == null)
            return;

        int pbColor = getWallpaperColor(lb.getContext());
        int txColor;
        int bkColor = AxGraphics.getColorLighter(pbColor, 0.3f);
        if (getContrastColor(bkColor) != Color.WHITE) {
            txColor = Color.DKGRAY;
        } else {
            txColor = Color.YELLOW;
        }
        lb.setReachedBarColor(txColor);
        lb.setUnreachedBarColor(bkColor);
        lb.setBackgroundColor(bkColor);
        // Progress text is hidden, and invalidate() forces a redraw with the new colors.
        lb.setProgressTextVisibility(MyLineProgressBar.ProgressTextVisibility.Invisible);
        lb.invalidate();
    }

    public static void setEditText(EditText t) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Autofill flags exist from API 26, so older releases skip this.
            t.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        t.setTextColor(getColor(t.getContext(), R.color.dark_gray));
        // OR-ing keeps any flags the field already had while making sure the text class is set.
        t.setInputType(t.getInputType() | InputType.TYPE_CLASS_TEXT);
        t.setTextIsSelectable(true);
        t.setCursorVisible(true);
        // The listener runs for every MotionEvent (down, each move, up), so each event requests
        // focus and queues a keyboard request 200 ms later on the view's message queue.
        t.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                t.requestFocus();
                t.postDelayed(new Runnable() {
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) t.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(t, 0);
                    }
                }, 200);
                // Returning false lets the EditText's own touch handling, such as cursor placement
                // and selection, still run.
                return false;
            }
        });

        // Keeps the soft keyboard in step with focus: shown on gain, hidden on loss.
        t.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                AxDebug.debug(this, view.getClass().getSimpleName() + " hasFocus=" + b);
                if (b) {
                    AxTools.showKeyboard(t);
                } else {
                    AxTools.hideKeyboard(t);
                }
            }
        });

        // Custom cursor drawable via reflection
        try {
            // Writes a private TextView field to swap the cursor drawable; on failure the default
            // cursor stays.
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(t, R.drawable.ax_black_cursor);
        } catch (Exception ignore) {
        }
    }

    public static void setEditTextFilter(EditText et) {
        // SRC_ATOP tints only the visible pixels of the current background; the background must be
        // non-null.
        et.getBackground().setColorFilter(getThemeColor(), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * When b is true (frame mode), the pressed selector is a 4dp outline with a transparent fill,
     * drawn above the items so it stays visible over their content. When false, it is a solid
     * bright fill drawn behind the items. shadow insets the pressed shape by the same 4dp on every
     * side.
     */
    private static void setGridView(GridView gv, boolean shadow, boolean b) {
        int padding = AxTools.dp2px(4f);
        GradientDrawable gdT = new GradientDrawable();
        gdT.setShape(GradientDrawable.RECTANGLE);
        gdT.setColor(Color.TRANSPARENT);
        GradientDrawable gdP = new GradientDrawable();
        if (b) {
            gdP.setStroke(padding, sThemeBrightColor);
            gdP.setShape(GradientDrawable.RECTANGLE);
            gdP.setColor(Color.TRANSPARENT);
        } else {
            gdP.setShape(GradientDrawable.RECTANGLE);
            gdP.setColor(sThemeBrightColor);
        }
        StateListDrawable sld = new StateListDrawable();
        if (shadow) {
            InsetDrawable insetDrawable = new InsetDrawable(gdP, padding, padding, padding, padding);
            sld.addState(new int[]{android.R.attr.state_pressed}, insetDrawable);
        } else {
            sld.addState(new int[]{android.R.attr.state_pressed}, gdP);
        }
        sld.addState(new int[]{}, gdT);
        gv.setSelector(sld);  // Setup of Background
        gv.setDrawSelectorOnTop(b);     // False = Bkg
    }

    public static void setGridViewFrame(GridView gv, boolean shadow) {
        setGridView(gv, shadow, true);
    }

    public static void setGridViewSolid(GridView gv) {
        setGridView(gv, false, false);
    }

    /**
     * In the layout editor preview, isInEditMode is true and raw pixel values are used in place of
     * dp2px. Both states are inset 3 units, so adjacent items keep a gap of twice that.
     */
    public static void setLeftMenuRoundItem(View v) {
        int margin = v.isInEditMode() ? 3 : AxTools.dp2px(3f);
        int r = v.isInEditMode() ? 24 : AxTools.dp2px(24f);
        GradientDrawable gdP = new GradientDrawable();
        gdP.setShape(GradientDrawable.RECTANGLE);
        gdP.setColor(sThemeBrightColor);
        gdP.setCornerRadius(r);
        InsetDrawable idP = new InsetDrawable(gdP, margin, margin, margin, margin);
        GradientDrawable gdT = new GradientDrawable();
        gdT.setShape(GradientDrawable.RECTANGLE);
        // The idle state uses this translucent color, unlike the transparent idle state of the
        // other list helpers.
        gdT.setColor(TRANSPARENT_GRAY_BACKGROUND);
        gdT.setCornerRadius(r);
        InsetDrawable idT = new InsetDrawable(gdT, margin, margin, margin, margin);
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_pressed}, idP);
        sld.addState(new int[]{}, idT);
        v.setBackground(sld);
    }

    /**
     * The selector shows a bright fill on press and nothing otherwise, drawn behind the row
     * content.
     */
    public static void setListView(ListView lv, boolean fixedSeekBar) {
        GradientDrawable gdP = new GradientDrawable();
        gdP.setShape(GradientDrawable.RECTANGLE);
        gdP.setColor(sThemeBrightColor);
        GradientDrawable gdT = new GradientDrawable();
        gdT.setShape(GradientDrawable.RECTANGLE);
        gdT.setColor(Color.TRANSPARENT);
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_pressed}, gdP);
        sld.addState(new int[]{}, gdT);
        lv.setSelector(sld);
        lv.setDrawSelectorOnTop(false);

        if (fixedSeekBar) {
            // The fast-scroll thumb is enabled but shown only while scrolling, not kept always
            // visible.
            lv.setFastScrollEnabled(true);
            lv.setFastScrollAlwaysVisible(false);
            // Replace the scrollbar and fast-scroll thumbs via reflection
            try {
                Context context = lv.getContext();
                // Reaches the private scrollbar object, View.mScrollCache to scrollBar, and swaps
                // its thumb drawable. mScrollCache can be null if scrollbars were never set up;
                // the exception is then caught, and the fast-scroll part below is skipped as well.
                Field f = View.class.getDeclaredField("mScrollCache");
                f.setAccessible(true);
                Object scrollabilityCache = f.get(lv);
                f = scrollabilityCache.getClass().getDeclaredField("scrollBar");
                f.setAccessible(true);
                Object scrollBarDrawable = f.get(scrollabilityCache);
                Method m = scrollBarDrawable.getClass().getDeclaredMethod("setVerticalThumbDrawable", Drawable.class);
                m.setAccessible(true);
                m.invoke(scrollBarDrawable, getDrawableThumb(context));
                // Replaces the fast-scroll thumb image. getDrawableThumb is called again so the
                // two thumbs get separate mutated drawables.
                f = AbsListView.class.getDeclaredField("mFastScroll");
                f.setAccessible(true);
                Object fastScroller = f.get(lv);
                f = fastScroller.getClass().getDeclaredField("mThumbImage");
                f.setAccessible(true);
                ImageView thumb = (ImageView) f.get(fastScroller);
                thumb.setImageDrawable(getDrawableThumb(context));
            } catch (Exception e) {
                AxDebug.error("#", "No [useThumbDrawable] method");
            }
        }
    }

    /**
     * Gives a menu item 10dp horizontal and 5dp vertical padding, a bright rounded highlight on
     * press, and a transparent background otherwise.
     */
    public static void setRichTextMenu(View v) {
        int h = AxTools.dp2px(10f);
        int v2 = AxTools.dp2px(5f);
        int r = AxTools.dp2px(5f);
        GradientDrawable gdP = new GradientDrawable();
        gdP.setShape(GradientDrawable.RECTANGLE);
        gdP.setColor(sThemeBrightColor);
        gdP.setCornerRadius(r);
        GradientDrawable gdT = new GradientDrawable();
        gdT.setShape(GradientDrawable.RECTANGLE);
        gdT.setColor(Color.TRANSPARENT);
        gdT.setCornerRadius(r);
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_pressed}, gdP);
        sld.addState(new int[]{}, gdT);
        v.setPadding(h, v2, h, v2);
        v.setBackground(sld);
    }

    public static void setRoundEditText(View v) {
        // Default corner radius of 15dp.
        setRoundEditText(v, 15);
    }

    /**
     * borderColor fills the whole idle state, and the pressed state is filled with the bright
     * color. style picks which corners get a 10dp radius; any value other than CORNER_TOP or
     * CORNER_BOTTOM leaves square corners, like CORNER_NONE.
     */
    public static void setRoundPanel(int borderColor, View v, int style) {
        int r = AxTools.dp2px(10f);
        GradientDrawable gdP = new GradientDrawable();
        gdP.setShape(GradientDrawable.RECTANGLE);
        gdP.setColor(sThemeBrightColor);
        switch (style) {
            case MyTheme.CORNER_NONE:
                break;
            case MyTheme.CORNER_TOP:
                // setCornerRadii takes x/y pairs for top-left, top-right, bottom-right and
                // bottom-left, so the first four values round the top two corners.
                gdP.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});  // TopLeftRadius, TopRightRadius
                break;
            case MyTheme.CORNER_BOTTOM:
                gdP.setCornerRadii(new float[]{0, 0, 0, 0, r, r, r, r});
                break;
        }
        GradientDrawable gdT = new GradientDrawable();
        gdT.setShape(GradientDrawable.RECTANGLE);
        gdT.setColor(borderColor);
        switch (style) {
            case MyTheme.CORNER_NONE:
                break;
            case MyTheme.CORNER_TOP:
                gdT.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
                break;
            case MyTheme.CORNER_BOTTOM:
                gdT.setCornerRadii(new float[]{0, 0, 0, 0, r, r, r, r});
                break;
        }
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_pressed}, gdP);
        sld.addState(new int[]{}, gdT);
        v.setBackground(sld);
    }

    public static void setRoundSquareMenuItem(View v) {
        int margin = AxTools.dp2px(10f);
        int r = AxTools.dp2px(10f);
        GradientDrawable gdP = new GradientDrawable();
        gdP.setShape(GradientDrawable.RECTANGLE);
        // The stroke width is 2 raw pixels, not dp, in the bright color at alpha 128 of 255.
        gdP.setStroke(2, Color.argb(128, Color.red(sThemeBrightColor), Color.green(sThemeBrightColor), Color.blue(sThemeBrightColor)));
        gdP.setColor(sThemeBrightColor);
        gdP.setCornerRadius(r);
        // Idle state is a vertical gradient from black to dark gray with a dark gray outline.
        GradientDrawable gdT = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.BLACK, Color.DKGRAY});
        gdT.setShape(GradientDrawable.RECTANGLE);
        gdT.setStroke(2, Color.DKGRAY);
        gdT.setCornerRadius(r);
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_pressed}, gdP);
        sld.addState(new int[]{}, gdT);
        v.setPadding(margin, margin, margin, margin);
        v.setBackground(sld);
    }

    /**
     * Tints the thumb with the theme color. Below API 23 the thumb is read from Switch's private
     * field, and any failure leaves the switch unchanged. Setting the drawable back makes the
     * switch redraw with the tint.
     */
    public static void setSwitch(Switch sw) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Drawable thumbDrawable = sw.getThumbDrawable();
                thumbDrawable.setColorFilter(getThemeColor(), PorterDuff.Mode.SRC_IN);
                sw.setThumbDrawable(thumbDrawable);
            } else {
                Field field = Switch.class.getDeclaredField("mThumbDrawable");
                field.setAccessible(true);
                Drawable thumbDrawable = (Drawable) field.get(sw);
                thumbDrawable.setColorFilter(getThemeColor(), PorterDuff.Mode.SRC_IN);
                sw.setThumbDrawable(thumbDrawable);
            }
        } catch (Exception e) {
        }
    }

    public static void setTextView(TextView t) {
        t.setBackground(getDrawableState());
    }

    /**
     * Two layers: the memo color fills the whole view, and the state layer is inset 8 raw pixels
     * from the left so that strip of memo color shows as a left border. The state layer is bright
     * when pressed and otherwise white or black by theme.
     */
    public static void setTextViewLeftBorder(TextView t) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(ContextCompat.getColor(t.getContext(), sIsWhiteTheme ? R.color.bxMemoColorWhite : R.color.bxMemoColorBlack));
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE);
        g.setColor(sThemeBrightColor);
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_pressed}, g);
        sld.addState(new int[]{}, new ColorDrawable(sIsWhiteTheme ? Color.WHITE : Color.BLACK));
        int w = 8;
        InsetDrawable insetDrawable = new InsetDrawable(sld, w, 0, 0, 0);
        Drawable[] layers = {gd, insetDrawable};
        t.setBackground(new LayerDrawable(layers));
    }

    public static void setViewGroup(ViewGroup vg) {
        // Same pressed-bright, otherwise-transparent background as setTextView, applied to a
        // container.
        vg.setBackground(getDrawableState());
    }

    // Corner styles for setRoundPanel
    public static final int CORNER_NONE = 0;
    /**
     * Corner styles read by setRoundPanel; values outside these three also give square corners.
     */
    public static final int CORNER_TOP = 1;
    public static final int CORNER_BOTTOM = 2;

    /**
     * Keeps hue and saturation but sets the HSV value to 0.95 and alpha to opaque. For example, a
     * dark blue at value 0.5 becomes the same blue at 0.95, and a color already at 0.95 is
     * unchanged.
     */
    private static int getBrightColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = 0.95f;  // Value 0 -> 1
        return Color.HSVToColor(0xff, hsv);
    }

    /**
     * The pressed state gets the brightened variant of the given color, and every other state gets
     * the color as passed.
     */
    public static ColorStateList getColorStateList(int colorBright) {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        };
        int colorBright2 = getBrightColor(colorBright);
        int[] colors = new int[]{colorBright2, colorBright};
        return new ColorStateList(states, colors);
    }

    /**
     * r is in dp; 0 keeps square corners. Pressed and focused share the 2dp bright border, and
     * both entries precede the empty default, which shows a 1dp light gray border.
     */
    public static void setRoundEditText(View v, int r) {
        int radius = AxTools.dp2px(r);
        GradientDrawable gdP = new GradientDrawable();   // [Focus, Press] mode
        gdP.setShape(GradientDrawable.RECTANGLE);
        gdP.setColor(Color.WHITE);
        gdP.setStroke(AxTools.dp2px(2f), sThemeBrightColor);   // Border Line
        if (r != 0)
            gdP.setCornerRadius(radius);
        GradientDrawable gdT = new GradientDrawable();   // [Idle] mode
        gdT.setShape(GradientDrawable.RECTANGLE);
        gdT.setColor(ContextCompat.getColor(v.getContext(), R.color.littleWhite));
        gdT.setStroke(AxTools.dp2px(1f), Color.LTGRAY);
        if (r != 0)
            gdT.setCornerRadius(radius);
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_pressed}, gdP);
        sld.addState(new int[]{android.R.attr.state_focused}, gdP);
        sld.addState(new int[]{}, gdT);
        v.setBackground(sld);
    }

    /**
     * Same as setSwitch but tints the thumb with the caller's color instead of the theme color.
     */
    public static void setSwitch(Switch sw, int colorBright) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Drawable thumbDrawable = sw.getThumbDrawable();
                thumbDrawable.setColorFilter(colorBright, PorterDuff.Mode.SRC_IN);
                sw.setThumbDrawable(thumbDrawable);
            } else {
                Field field = Switch.class.getDeclaredField("mThumbDrawable");
                field.setAccessible(true);
                Drawable thumbDrawable = (Drawable) field.get(sw);
                thumbDrawable.setColorFilter(colorBright, PorterDuff.Mode.SRC_IN);
                sw.setThumbDrawable(thumbDrawable);
            }
        } catch (Exception e) {
        }
    }
}
