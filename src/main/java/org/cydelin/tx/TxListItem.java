/*
 * Holds one task row and its descriptive text, which is built from the task logs parsed out of
 * originalFieldStr. getLogsDesc caches that text and rebuilds it when the cache is empty or the
 * refresh flag is set. The Parcelable pair writes and reads fourteen fields in the same order.
 * fSort and the two log-cache fields are not carried across a Parcel.
 */
package org.cydelin.tx;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TxListItem implements Parcelable {
	public long 	fEventId; 
	public long 	dtstart; 
	public int 		calendarId;
	public int 		fLevel; 
	public double 	fTotal;
	public boolean  fChecked;
	public String 	fTitle; 
	public int 		fShowAmt; 
	public String 	originalFieldStr; 
	public String 	fDueDate;
	public int    	fSyncFlag;
	public int	 	tag; 
	public int 		fColorIndex; 
	public int    	fType;
	public boolean 	fSort; 
	/**
	 * Starts true, so getLogsDesc rebuilds on every call until setForceRefreshLogs(false) is
	 * called.
	 */
	private boolean mForceRefreshLogs = true; 
	private String mLogsDesc = null;
	
	public TxListItem() {
		
	}
	
	public String getLogsDesc() {
		if( (mLogsDesc == null) || (mForceRefreshLogs) ) {		
			// The amount prefix comes first, with no separator before the first log, e.g. fShowAmt
			// 1 and fTotal 12.5 with logs "a","b" give "[12.5]a,b".
			String idesc = (fShowAmt>0 ?"["+String.valueOf(fTotal)+"]":"");  
			TxTaskJson ti = new TxTaskJson(originalFieldStr);
			ArrayList<TxTaskJson.TaskLog> logs = ti.fTaskLogs;
			int n = logs.size();
			// the following 4 lines is to indicate original status not checked
			boolean originalChecked = false;
			// When fChecked is true, originalChecked stays false, so only the leading run of
			// unchecked logs is collected.
			if( !fChecked ) {
				if( n > 0 ) {
					originalChecked= logs.get(0).checked; 
				}
			}
			
			// Only logs are collected until the first one whose checked state differs, e.g. states
			// [true,true,false] with fChecked false give "a,b".
			for(int i=0;i<n;i++ ) {
				if( originalChecked != logs.get(i).checked ) break;
				idesc += (i==0?"":",") + logs.get(i).desc;
			}
			mLogsDesc = idesc;
		}
		return mLogsDesc;
	}
	
	public boolean isFirstLogsIsChecked() {
		// The JSON is parsed again on every call, without using the cache. An empty log list
		// yields false.
		ArrayList<TxTaskJson.TaskLog> logs= new TxTaskJson(originalFieldStr).fTaskLogs;
		boolean firstIsChecked = false;
		if( logs.size()>0 )  {
			TxTaskJson.TaskLog fi = logs.get(0);
			firstIsChecked= fi.checked;
		}	
		return firstIsChecked;
	}
	
	public void setForceRefreshLogs(boolean f) {
		mForceRefreshLogs = f;
	}
	
	public int describeContents() {
		return 0;
	}

	/**
	 * The order here must match the private Parcel constructor field for field, or every later
	 * value is read into the wrong field.
	 */
	public void writeToParcel(Parcel dest, int flag) {
		dest.writeLong(fEventId);
		dest.writeLong(dtstart);
		dest.writeInt(calendarId);
		dest.writeInt(fLevel);
		dest.writeDouble(fTotal);
		dest.writeInt(fChecked?1:0);
		dest.writeString(fTitle);
		dest.writeInt(fShowAmt);
		dest.writeString(originalFieldStr);
		dest.writeString(fDueDate);
		dest.writeInt(fSyncFlag);
		dest.writeInt(tag);
		dest.writeInt(fColorIndex);
		dest.writeInt(fType);
	}
	
	private TxListItem(Parcel in) {
		fEventId       = in.readLong();
		dtstart        = in.readLong();
		calendarId     = in.readInt();
		fLevel         = in.readInt();
		fTotal         = in.readDouble();
		// The boolean travels as an int, and only 1 reads back as true.
		fChecked       = (in.readInt()==1);
		fTitle         = in.readString(); 
		fShowAmt       = in.readInt();
		originalFieldStr = in.readString();
		fDueDate       = in.readString();
		fSyncFlag      = in.readInt();    
		tag            = in.readInt();
		fColorIndex    = in.readInt();
		fType		   = in.readInt();
	}
	
	static final Parcelable.Creator<TxListItem> CREATOR = new Parcelable.Creator<TxListItem>() {
		@Override
		public TxListItem createFromParcel(Parcel source) {
			return new TxListItem(source);
		}
		@Override
		public TxListItem[] newArray(int size) {
			return new TxListItem[size];
		}
	};
}
