/*
 * Shows a full-screen, no-title page that dims the display to save energy and restores the
 * previous brightness on a double tap. screenOff starts it with an action extra; onResume reads
 * that extra and, for ACTION_SCREEN_BLANK, calls actionScreenOff, which saves the system
 * brightness and schedules the dimming. The static isScreenOff flag and the volatile waitDouble
 * flag carry state between resumes and between the UI thread and the tap-timer thread. wakeup ends
 * every path by restoring brightness and finishing.
 */
package org.cydelin.cnote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.cydelin.mybase.MyBaseActivity;
import org.cydelin.myclass.MyTheme;

public class BlankActivity extends MyBaseActivity {
	// Screen Off action
	public final static int ACTION_SCREEN_BLANK=0;

	private RelativeLayout touchPanel;
	private TextView textView;
	private volatile boolean waitDouble=true;
	private static final int DOUBLE_CLICK_TIME=350;
	/**
	 * Static, so it survives between instances; onCreate resets it to false and actionScreenOff
	 * toggles it on each resume.
	 */
	private static boolean isScreenOff;
	private float oldBrightness=0;


	/* screenOff 關閉畫面用 */
	public static void screenOff(Context context, int action) {
		Intent intent=new Intent(context, BlankActivity.class);
		intent.putExtra("extraAction", action);
		context.startActivity(intent);
		((Activity)context).overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_not_move);
	}

	@Override public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_blank);
		isScreenOff=false;

	}

	// 禁用後退鍵
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallows the back key so the dimmed page can only be left by a double tap.
		if( keyCode==KeyEvent.KEYCODE_BACK) return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override public void onResume() {
		super.onResume();

		Intent intent=getIntent();
		// A missing extra defaults to ACTION_SCREEN_BLANK, so a plain launch still dims.
		int action=intent.getIntExtra("extraAction", ACTION_SCREEN_BLANK);

		touchPanel=(RelativeLayout)findViewById(R.id.blankTouchPanel);
		textView=(TextView)findViewById(R.id.xmlBlankMessage);
		switch (action) {
			case ACTION_SCREEN_BLANK:
					actionScreenOff();
				break;
		}
	}

	private void actionScreenOff() {
		textView.setText(R.string.BlankSaveEnergy);
		touchPanel.setClickable(true);
		touchPanel.setOnClickListener(listener);

		String s=android.provider.Settings.System.getString(getContentResolver(),
                                                            android.provider.Settings.System.SCREEN_BRIGHTNESS);
		// Converts the 0–255 system value to the 0–1 window scale, e.g. 128 becomes about 0.502.
		oldBrightness=Float.parseFloat(s)/255f;
		Log.i("#","ScreenOff:"+s+","+oldBrightness);
		// A second resume while the flag is still set restores brightness and closes instead of
		// dimming again.
		if (isScreenOff) {
			isScreenOff=false;
			wakeup();
		}
		else {
			isScreenOff=true;
			// Dims to 0.1 only after 3.5 seconds, keeping the screen on meanwhile.
			new Handler().postDelayed(new Runnable() {
					@Override public void run() {
						WindowManager.LayoutParams lp=getWindow().getAttributes();
						lp.screenBrightness=0.1f;
						lp.flags|=WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
						getWindow().setAttributes(lp);
						textView.setTextColor(MyTheme.getColor(BlankActivity.this, R.color.dialogTransparentBkg));
					}}, 3500);
		}

	}

    final private View.OnClickListener listener=new View.OnClickListener() {
			@Override public void onClick(View v) {
				// The first tap clears the flag and starts a 350 ms timer; a second tap in that
				// window finds it cleared and wakes up.
				if (waitDouble) {
					waitDouble=false;
					new Thread() {
						@Override public void run() {
							try {
								Thread.sleep(DOUBLE_CLICK_TIME);
								// Only a tap left unanswered reaches singleClick, and that call
								// runs on the timer thread, not the UI thread.
								if (!waitDouble) {
									waitDouble=true;
									singleClick();
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}.start();
				}
				else {
					waitDouble=true;
					doubleClick();
				}
			}
		};

	private void singleClick() {
		// do nothing
	}

	private void doubleClick() {
		wakeup();
	}

	private void wakeup() {
		WindowManager.LayoutParams lp=getWindow().getAttributes();
		lp.screenBrightness=oldBrightness;
		lp.flags|=WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		getWindow().setAttributes(lp);
		// The keep-on flag is set with the brightness and then cleared, so the screen can time out
		// again once this page is gone.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		finish();
	}

}
