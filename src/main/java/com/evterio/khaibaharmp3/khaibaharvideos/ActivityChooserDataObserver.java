/*
 * Forwards each data set change to the held view's onDataChanged, after the base DataSetObserver
 * handling runs.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.database.DataSetObserver;

final class ActivityChooserDataObserver extends DataSetObserver {
	final ActivityChooserView view;

	ActivityChooserDataObserver(final ActivityChooserView view) {
		this.view = view;
	}

	@Override
	public final void onChanged() {
		super.onChanged();
		view.onDataChanged();
	}
}
