package com.qualator.tiltr.util;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.microsoft.windowsazure.mobileservices.MobileServiceClient;
import com.qualator.tiltr.MainLoginMenu;

import java.io.IOException;

/**
 * Signs the user in while the sign-in screen is shown: the token comes from the device's Google
 * account, and errors are shown in an alert.
 */
public class GetNameInForeground extends AbstractGetNameTask {

	public GetNameInForeground(MainLoginMenu activity, String email, String scope, MobileServiceClient client) {
		super(activity, email, scope, client);
	}

	@Override
	protected String fetchToken() throws IOException {
		try {
			return GoogleAuthUtil.getToken(mActivity, mEmail, mScope);
		} catch (GoogleAuthException e) {
			onError("Unable to sign in with Google: " + e.getMessage(), e);
		}
		return null;
	}

	@Override
	protected void onError(final String msg, Exception e) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Utilities.createAlert("Error", msg, "Back", mActivity).show();
			}
		});
	}
}
