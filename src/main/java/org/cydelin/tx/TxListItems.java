/*
 * Wraps a list of TxListItem so a whole list can pass through a Parcel. Each element uses
 * TxListItem.CREATOR. The list reference is final, so callers fill and clear it in place.
 */
package org.cydelin.tx;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TxListItems implements Parcelable {
	public final ArrayList<TxListItem> items = new ArrayList<TxListItem>();
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flag) {
		dest.writeTypedList(items);
	}
	
	private TxListItems(Parcel in) {
		in.readTypedList(items, TxListItem.CREATOR);
	}

	public TxListItems() {
		
	}
	
	public static final Parcelable.Creator<TxListItems> CREATOR = 
			new Parcelable.Creator<TxListItems> () {
		@Override
		public TxListItems createFromParcel(Parcel source) {
			return new TxListItems(source);
		}
		
		@Override
		public TxListItems[] newArray(int size) {
			return new TxListItems[size];
		}
	};
}
