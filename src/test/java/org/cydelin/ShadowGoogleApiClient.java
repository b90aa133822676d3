package org.cydelin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the connection of a GoogleApiClient to Google Play services (the client GoogleApiClient.Builder builds,
 * play-services-base 18's com.google.android.gms.common.api.internal.zabe): connect() connects at once,
 * disconnect() disconnects.
 */
@Implements(className = "com.google.android.gms.common.api.internal.zabe")
public class ShadowGoogleApiClient {
	private boolean connected;

	@Implementation
	protected void connect() {
		connected = true;
	}

	@Implementation
	protected void disconnect() {
		connected = false;
	}

	@Implementation
	protected boolean isConnected() {
		return connected;
	}
}
