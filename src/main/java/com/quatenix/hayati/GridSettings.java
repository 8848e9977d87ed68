package com.quatenix.hayati;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The grid's settings in the app's default SharedPreferences.
 */
final class GridSettings {

	static final String PREF_ADAPTIVE = "grid_adaptive";
	static final String PREF_BASE_WIDTH = "grid_base_width";

	private GridSettings() {
	}

	/** Whether the column count follows the grid's width. */
	static boolean isAdaptive(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_ADAPTIVE, true);
	}

	/** The width, in pixels, that the default column count is meant to fill. */
	static int getBaseWidth(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_BASE_WIDTH, 1200);
	}
}
