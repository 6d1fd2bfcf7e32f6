/*
 * Posts one log entry per intent to "account/log.json" for the stored account, with "action" and
 * "detail" parameters taken from the intent's extras. Nothing is sent when no account is stored,
 * and errors from the request are swallowed.
 */
package com.torneza.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.torneza.model.Account;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.HttpHelper;
import com.torneza.utils.HttpMethod;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class LoggingService extends IntentService {

	public LoggingService() {
		super("LoggingService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Account account = Account
				.load(this.getApplicationContext());

		if (account == null) {
			Log.e("Orbitly", "No account, sync stop");
			return;
		}

		try {
			ArrayList postParams = new ArrayList();
			String action = intent
					.getStringExtra("com.torneza.LoggingService.EXTRA_ACTION");
			// A null or empty action is sent as "default". The detail is sent as given, even when
			// it is null.
			if (action == null || action.equals("")) {
				action = "default";
			}
			postParams.add(new BasicNameValuePair("action", action));
			String detail = intent
					.getStringExtra("com.torneza.LoggingService.EXTRA_DETAIL");
			postParams.add(new BasicNameValuePair("detail", detail));

			HttpHelper.fetchForAccount(
					new ApiPathRequest(HttpMethod.POST, "account/log.json")
					.addParams(postParams).build(), this, account);
		} catch (Exception e) {
			// Logging failures are ignored
		}

	}
}
