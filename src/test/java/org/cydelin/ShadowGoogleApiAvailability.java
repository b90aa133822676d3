package org.cydelin;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the device's Google Play services (a device matter): they are there and up to date. */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

	@Implementation
	public int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
