package org.cydelin;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the account token of Google sign-in (a sign-in service that is not rebuilt): GoogleAccountCredential
 * asks GoogleAuthUtil for an OAuth token of the selected account; this gives a fixed token of that account, which the
 * Gmail stand-in (stubs/org/cydelin/stubs/GmailHostServer) takes as that account's key to its mailbox.
 */
@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {

	@Implementation
	public static String getToken(Context context, String accountName, String scope) {
		return "stand-in-token." + accountName;
	}
}
