/*
 * Shows a number with a text field and a send button, built in code, and hands the typed text to
 * DialerService when the button is pressed. The "number" extra gives the recipient, and the "im"
 * extra chooses the route. An IM is started as a service intent carrying "outgoingmessage". An SMS
 * goes as a dialer-command broadcast. Either way the screen closes after one send.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.geovoiz.naztel_66430.R;

/** Writes an SMS or an IM to one number. */
public final class ComposeActivity extends Activity implements View.OnClickListener {

	private EditText textField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView numberView = new TextView(this);
		numberView.setText(getIntent().getStringExtra("number"));
		textField = new EditText(this);
		Button sendButton = new Button(this);
		sendButton.setText(R.string.send);
		sendButton.setOnClickListener(this);
		layout.addView(numberView);
		layout.addView(textField);
		layout.addView(sendButton);
		setContentView(layout);
	}

	@Override
	public void onClick(View view) {
		// The number is read again from the intent rather than from the view, so it is always the
		// one the activity was started with.
		String number = getIntent().getStringExtra("number");
		String text = textField.getText().toString();
		// Without the "im" extra the default false picks the SMS route.
		if (getIntent().getBooleanExtra("im", false)) {
			Intent intent = new Intent(this, DialerService.class);
			intent.putExtra("outgoingmessage", new String[] { number, text });
			startService(intent);
		} else {
			Intent intent = new Intent(DialerService.ACTION_DIALER_COMMAND);
			intent.putExtra("sendsms", true);
			// The recipient goes as a one-element array under "to1", with the text under
			// "compose".
			intent.putExtra("to1", new String[] { number });
			intent.putExtra("compose", text);
			sendBroadcast(intent);
		}
		finish();
	}
}
