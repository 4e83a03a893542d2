/*
 * Keeps one country row's name TextView and flag ImageView together.
 */
package com.elvalio.itelmobiledialer.util;

import android.widget.ImageView;
import android.widget.TextView;

final class CountryRowHolder {
    TextView nameView;
    ImageView flagView;
}
