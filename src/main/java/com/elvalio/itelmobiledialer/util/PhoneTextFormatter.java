/*
 * Wraps text in a SpannableString without spans; null text gives an empty one.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

public final class PhoneTextFormatter {

    private PhoneTextFormatter() {
    }

    public static Spannable toSpannable(Context context, String text) {
        return new SpannableString(text == null ? "" : text);
    }
}
