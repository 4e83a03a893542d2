/*
 * Shows a non-cancellable dialog titled with the "phonenumber" extra that offers two ways to place
 * the call. The positive button has DialerService call the number through the app with a
 * "startcall" command broadcast. The other button hands the number to the native dialer. Both
 * paths close the activity.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.geovoiz.naztel_66430.R;

/** Asks how to place a native call that the service stopped. */
public final class OutgoingCallDialogue extends Activity implements DialogInterface.OnClickListener {

	private String number;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		number = getIntent().getStringExtra("phonenumber");
		// Because the dialog cannot be cancelled, the user must press one of the two buttons, and
		// each button leads to finish().
		new AlertDialog.Builder(this).setTitle(number).setPositiveButton(R.string.call_with_app, this)
				.setNegativeButton(R.string.call_with_phone, this).setCancelable(false).show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			Intent intent = new Intent(DialerService.ACTION_DIALER_COMMAND);
			intent.putExtra("startcall", number);
			sendBroadcast(intent);
		} else {
			// The flag is set before the native call intent fires, so it is already true when that
			// outgoing call is seen again.
			DialerService.bypassNextOutgoingCall = true;
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		finish();
	}
}
