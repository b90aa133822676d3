/*
 * Shows short on-screen messages for an activity, mostly as SuperCardToast cards that use app
 * colours and a smaller text size. The public toast overloads that take a MsgType all lead to one
 * private method. It maps the type to a colour and duration, then shows a card in the given frame
 * or the activity's card container. If neither is available, it falls back to a platform Toast
 * built around a TextView. Other entry points build cards with a button: a hint that can be hidden
 * permanently through a boolean preference, a message box with an OK button, and a generic card
 * with an optional text button.
 */
package org.cydelin.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.cydelin.share.SuperCardToast.Type;

/**
 * @brief Toast: the beautiful shortcut for toast
 */
public class AxToast {
    /**
     * Log tag used when a card is requested for a missing or finishing activity.
     */
    private static final String TAG = AxToast.class.getSimpleName();

    /**
     * Picks colour and duration in the private toast method; INFO_ALLOW_IGNORE reaches the final
     * else branch, so it shows in the info colour for 2000 ms.
     */
    public enum MsgType {
        INFO, WARN, DETAIL, ERROR, PROGRESS, ENABLE, DISABLE, INFO_ALLOW_IGNORE
    }

    /**
     * Prefix of the per-hint preference key with the string resource id appended, so hint resource
     * 42 uses the key ShowHint42 and each hint is remembered on its own.
     */
    public static final String PREF_SHOW_HINT = "ShowHint";
    /**
     * @brief shows a hint card whose button hides this hint for good
     *
     * @param activity
     * @param resId
     * @param buttonId
     */
    @SuppressWarnings("deprecation")
    public static void hint(final Activity activity, final int resId, final int buttonId) {
        // Defaults to true, so a hint keeps appearing until its button has been pressed once.
        final boolean showHint = AxTools.getPrefBoolean(PREF_SHOW_HINT + resId, true);

        if (!showHint) {
            return;
        }
        if (activity == null) {
            return;
        }

        // Button card lasting 3500 ms; the text size converts the activity's smaller text size
        // from pixels to sp.
        final SuperCardToast toast = new SuperCardToast(activity, Type.BUTTON);
        toast.setDuration(3500);
        toast.setBackgroundResource(R.color.axMsgInfo);
        toast.setTextSize(AxTools.px2sp(AxTools.getSmallerTextSize(activity)));
        toast.setText(activity.getString(resId));
        toast.getTextView().setGravity(Gravity.CENTER);

        // Pressing the button stores false under this hint's key, so later calls return at the
        // check above, and then closes the card at once.
        toast.setButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AxTools.setPrefBoolean(PREF_SHOW_HINT + resId, false);
                toast.dismissImmediately();
            }
        });
        toast.setOnDismissListener(null);

        // The text goes straight onto the button view and its compound drawables are cleared,
        // leaving a text-only button.
        toast.mToastButton.setText(activity.getString(buttonId));
        toast.mToastButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        toast.show();

    }
    /**
     * @brief shows a message card with an OK button
     *
     * @param activity
     * @param msg
     * @param listener
     * @param onDismiss
     * @param tag
     */
    public static SuperCardToast msgBox(final Activity activity, CharSequence msg, final View.OnClickListener listener,
            SuperCardToast.OnDismissListener onDismiss, Object tag) {
        if (activity == null) {
            return null;
        }

        // Computed once so the message and the button text share one size.
        final int textsize = AxTools.px2sp(AxTools.getSmallerTextSize(activity));
        final SuperCardToast toast = new SuperCardToast(activity, Type.BUTTON);
        toast.setDuration(3500);
        toast.setBackgroundResource(R.color.axMsgButton);
        toast.setTextColor(Color.WHITE);
        toast.setTextSize(textsize);
        toast.setText(msg);

        toast.setButtonTextSize(textsize);
        toast.setButtonText(activity.getString(android.R.string.ok));
        // The OK icon is tinted with the yellow app colour and wrapped in a BitmapDrawable that
        // takes its density from the activity's resources.
        Bitmap bitmap = AxGraphics.getColorBitmap(activity.getResources(), R.drawable.img_action_ok_gray, R.color.axYellow);
        Drawable d =  new BitmapDrawable(activity.getResources(), bitmap);
        toast.setButtonDrawable(d);

        // The caller's listener runs first and the card is dismissed afterwards, so a non-null
        // listener must be supplied.
        toast.setButtonOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                listener.onClick(view);
                toast.dismissImmediately();

            }
        });
        // Tag and dismiss listener are applied only when given; otherwise this method leaves them
        // unset.
        if (tag != null)
            toast.setButtonTag(tag);
        if (onDismiss != null) {
            toast.setOnDismissListener(onDismiss);
        }
        toast.show();
        return toast;
    }

    /**
     * @brief shows a card with an optional text button in the default container
     *
     * @param activity
     * @param msg
     * @param buttonMsg
     * @param listener
     * @param onDismiss
     */
    public static SuperCardToast toast(final Activity activity, final String msg, final String buttonMsg, final View.OnClickListener listener,
            final SuperCardToast.OnDismissListener onDismiss) {
        // Delegates with no frame, so the card goes to the default container.
        return toast(activity, (ViewGroup) null, msg, buttonMsg, listener, onDismiss);
    }

    /**
     * @brief shows a card with an optional text button, in the given frame if there is one
     *
     * @param activity
     * @param frame
     * @param msg
     * @param buttonMsg
     * @param listener
     * @param onDismiss
     */
    @SuppressWarnings("deprecation")
    public static SuperCardToast toast(final Activity activity, final ViewGroup frame, final String msg, final String buttonMsg,
            final View.OnClickListener listener, final SuperCardToast.OnDismissListener onDismiss) {

        // A finishing activity counts as a missing one: the message is only logged and null is
        // returned, so callers must handle a null result.
        if (activity == null || activity.isFinishing()) {
            Log.e(TAG, "Toast without context:" + msg);
            return null;
        }

        // An empty message selects the no-text button layout and a translucent grey background, so
        // only the button shows; msg and buttonMsg must be non-null because isEmpty is called on
        // both.
        final boolean isEmpty = msg.isEmpty();
        final SuperCardToast toast = (null != frame)
                ? new SuperCardToast(activity, frame, isEmpty ? Type.BUTTON_NOTEXT : Type.BUTTON)
                : new SuperCardToast(activity, isEmpty ? Type.BUTTON_NOTEXT : Type.BUTTON);
        toast.setDuration(3500);
        toast.setBackgroundResource(isEmpty ? R.color.axGreyTransparent : R.color.axMsgInfo);
        toast.setTextSize(AxTools.px2sp(AxTools.getSmallerTextSize(activity)));
        toast.setText(msg);
        toast.getTextView().setGravity(Gravity.CENTER);

        toast.setButtonOnClickListener(listener);
        toast.setOnDismissListener(onDismiss);

        // With an empty button text the layout's own button content stays; otherwise the button
        // carries the card as its tag, so a click listener can read the card from the view.
        if (!buttonMsg.isEmpty()) {
            toast.mToastButton.setTag(toast);
            toast.mToastButton.setText(buttonMsg);
            toast.mToastButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        toast.show();
        return toast;
    }

    /**
     * @brief shows a message of the given type from a string resource
     *
     * @param type
     * @param activity
     * @param msgId
     */
    public static void toast(final MsgType type, final Activity activity, final int msgId) {
        // Resolves the string on the activity before delegating, so the activity must not be null
        // on this path.
        toast(type, activity, activity.getString(msgId));
    }

    /**
     * @brief shows a message of the given type
     *
     * @param type
     * @param context
     * @param msg
     */
    public static void toast(MsgType type, final Context context, final CharSequence msg) {
        toast(type, context, msg, null);
    }

    /**
     * @brief shows a message of the given type from a string resource in the given frame
     *
     * @param type
     * @param activity
     * @param frame
     * @param msgId
     */
    public static void toast(final MsgType type, final Activity activity, final ViewGroup frame, final int msgId) {
        // The frame moves to the last argument because the private method takes it there.
        toast(type, activity, activity.getString(msgId), frame);
    }

    /**
     * @brief shows a message of the given type in the given frame
     *
     * @param type
     * @param activity
     * @param frame
     * @param msg
     */
    public static void toast(final MsgType type, final Activity activity, final ViewGroup frame, final String msg) {
        toast(type, activity, msg, frame);
    }

    /**
     * @brief shows a message card in the frame or the card container, falling back to a plain Toast
     *
     * @param type
     * @param context
     * @param msg
     * @param frame
     */
    private static void toast(MsgType type, final Context context, final CharSequence msg, final ViewGroup frame) {
        final int colorId;
        // The 3500 ms default is kept for ERROR and WARN only; INFO uses 2000, DETAIL 4000,
        // PROGRESS 2750, and the remaining types 2000.
        int duration = 3500;

        if (type == MsgType.ERROR) {
            colorId = R.color.axMsgError;
        } else if (type == MsgType.INFO ) {
            colorId = R.color.axMsgInfo;
            duration = 2000;
        } else if (type == MsgType.DETAIL) {
            colorId = R.color.axMsgInfo;
            duration = 4000;
        } else if (type == MsgType.WARN) {
            colorId = R.color.axMsgWarn;
        } else if (type == MsgType.PROGRESS) {
            colorId = R.color.axMsgInfo;
            duration = 2750;
        } else {
            // enable or disable
            colorId = (type == MsgType.ENABLE) ? R.color.axMsgEnable
                    : (type == MsgType.DISABLE) ? R.color.axMsgDisable
                            : R.color.axMsgInfo;
            duration = 2000;
        }
        // Only an activity can take the card path; any other context goes straight to the platform
        // Toast below.
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            if (activity == null || activity.isFinishing()) {
                AxDebug.fix(TAG, "Toast without context:" + msg);
                return;
            }
            final boolean isFrame = (null != frame);
            // Without a frame, the container is looked up by id in the activity layout; if the
            // layout lacks it, control falls through to the platform Toast.
            ViewGroup cardContainer = isFrame ? frame : (ViewGroup) activity.findViewById(R.id.card_container);
            if (cardContainer != null) {
                // Moves the container to the end of its parent's child order so the card draws
                // over its siblings.
                cardContainer.bringToFront();
                cardContainer.getParent().bringChildToFront(cardContainer);

                // A PROGRESS type gets the progress card only in the default container; inside a
                // frame every type uses the standard card.
                SuperCardToast toast = isFrame ? new SuperCardToast(activity, frame, Type.STANDARD) :
                        new SuperCardToast(activity, type == MsgType.PROGRESS ? Type.PROGRESS : Type.STANDARD);
                toast.setDuration(duration);
                toast.setTextSize(AxTools.px2sp(AxTools.getSmallerTextSize(activity)));
                toast.setText(msg);
                toast.setTextColor(context.getResources().getColor(android.R.color.white));
                toast.getTextView().setGravity(Gravity.CENTER);

                // Casts the card view's layout params to LinearLayout params; the margins are raw
                // pixels, not dp.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) toast.getView().getLayoutParams();
                params.setMargins(8, 4, 8, 4);
                toast.getView().setLayoutParams(params);

                toast.setBackgroundResource(colorId);
                toast.show();
                return;
            }
        }

        // Fallback view: a centred white-on-colour TextView inside a RelativeLayout, with 6 dp of
        // vertical padding and 6 dp margins on every side.
        final int pad = AxTools.dp2px(6);

        if (context == null) {
            return;
        }
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }

        final TextView t = new TextView(context);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, pad, 0, pad);
        t.setText(msg);
        t.setTextSize(AxTools.px2sp(AxTools.getSmallerTextSize(context)));
        t.setTextColor(context.getResources().getColor(android.R.color.white));
        t.setBackgroundResource(colorId);

        final RelativeLayout r = new RelativeLayout(context);
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(pad, pad, pad, pad);
        r.addView(t, params);
        try {
            Toast toast = new Toast(context);
            toast.setView(r);
            // Placed near the top, 200 px down and centred horizontally.
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
            // Only INFO maps to the short length and every other type gets the long one, so the
            // millisecond durations above do not apply here.
            toast.setDuration(type == MsgType.INFO ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
            toast.show();
        } catch (final Exception e) {
        }
    }
}
