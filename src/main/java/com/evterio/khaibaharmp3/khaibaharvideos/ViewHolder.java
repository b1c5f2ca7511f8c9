package com.evterio.khaibaharmp3.khaibaharvideos;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds one row's subviews, found once when the row is inflated and reused when the row is
 * recycled.
 */
final class ViewHolder {
	TextView titleView;
	TextView descriptionView;
	ImageView playMarkerView;
	TextView statusView;
	TextView dateView;
}
