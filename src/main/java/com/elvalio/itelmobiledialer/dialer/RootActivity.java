/*
 * Starts DialerService on launch and shows whatever number arrives in a "shownumber" extra, both
 * at creation and on later intents while the activity is on top.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.service.DialerService;

/** The launcher: starts DialerService and shows the number it is handed. */
public final class RootActivity extends Activity {

	private TextView numberView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		numberView = new TextView(this);
		setContentView(numberView);
		startService(new Intent(this, DialerService.class));
		showNumber(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored so that later getIntent() calls see this intent and not the one that first
		// created the activity.
		setIntent(intent);
		showNumber(intent);
	}

	private void showNumber(Intent intent) {
		String number = intent.getStringExtra("shownumber");
		// Intents without the extra, such as a plain launch, leave the shown text unchanged.
		if (number != null) {
			numberView.setText(number);
		}
	}
}
