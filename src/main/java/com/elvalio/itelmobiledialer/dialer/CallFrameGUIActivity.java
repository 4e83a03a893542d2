package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;

/** The call screen; RingtonePlayer reads whether it keeps the speaker on. */
public final class CallFrameGUIActivity extends Activity {

	public static boolean speakerEnabled;
}
