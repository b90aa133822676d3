/*
 * Shows a TimePickerDialog that starts at a stored hour and minute, in 24-hour or 12-hour mode,
 * and passes the chosen time to the listener given to newInstance. newInstance, setStartTime and
 * setArguments can each set the start time, and whichever runs last before onCreateDialog wins.
 */
package org.cydelin.myclass;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class MyTimePicker extends DialogFragment {
	private int hourOfDay, minute;
	private boolean is24hours = true;

	private TimePickerDialog.OnTimeSetListener ondateSet;

	public static MyTimePicker newInstance(TimePickerDialog.OnTimeSetListener callBack,
													   int hourOfDay, int minute, boolean is24hours) {
		MyTimePicker ft = new MyTimePicker();
		ft.setOnTimeSetListener(callBack);		
		ft.hourOfDay=hourOfDay;
		ft.minute=minute;
		ft.is24hours=is24hours;
		return ft;
	} 

	private void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener callBack) {
		ondateSet = callBack;		
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new TimePickerDialog(getActivity(), ondateSet, hourOfDay,
									minute, is24hours);
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		if (args == null) {
			return;
		}
		// Missing keys read as 0 through Bundle.getInt, and the 24-hour flag is not taken from the
		// bundle.
		hourOfDay = args.getInt("hourOfDay");
		minute = args.getInt("minute");
	}

	public void setStartTime(int hour,int minute){
		hourOfDay=hour;
		this.minute=minute;
	}
	
}
