package org.cydelin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for Google sign-in (Auth.GoogleSignInApi, play-services-auth 20.7.0's
 * com.google.android.gms.auth.api.signin.internal.zbd), a sign-in service that is not rebuilt. The sign-in intent
 * opens the sign-in screen (ACTION below); its answer names the chosen account in AccountManager.KEY_ACCOUNT_NAME, and
 * that account stays signed in for silent sign-in until sign-out or revoke.
 */
@Implements(className = "com.google.android.gms.auth.api.signin.internal.zbd")
public class ShadowGoogleSignInApi {
	/** The action of the sign-in screen's intent. */
	public static final String ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
	private static String signedIn;

	@Implementation
	protected Intent getSignInIntent(GoogleApiClient client) {
		return new Intent(ACTION);
	}

	@Implementation
	protected GoogleSignInResult getSignInResultFromIntent(Intent data) {
		String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		if (name == null) return new GoogleSignInResult(null, new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
		signedIn = name;
		return result();
	}

	@Implementation
	protected OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
		return PendingResults.immediatePendingResult(result());
	}

	@Implementation
	protected PendingResult<Status> revokeAccess(GoogleApiClient client) {
		signedIn = null;
		return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
	}

	@Implementation
	protected PendingResult<Status> signOut(GoogleApiClient client) {
		signedIn = null;
		return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
	}

	private static GoogleSignInResult result() {
		if (signedIn == null) return new GoogleSignInResult(null, new Status(CommonStatusCodes.SIGN_IN_REQUIRED));
		return new GoogleSignInResult(GoogleSignInAccount.fromAccount(new Account(signedIn, "com.google")), Status.RESULT_SUCCESS);
	}

	@Resetter
	public static void reset() {
		signedIn = null;
	}
}
