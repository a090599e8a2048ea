/*
 * Keeps a per-device count of views for the current day in shared preferences, storing the day
 * string beside the count so that a count left from an earlier day reads as zero, and compares
 * that count with the configured daily limit.
 */
package com.draratix.mediate;

import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class DailyViewTracker {
    static int getTodayViewCount() {
        MainThreadChecker.getInstance().assertMainThread();
		SharedPreferences preferences = AppConfigManager.getInstance().getPreferences();
		int viewCount = 0;

		// A stored day that differs from today, or no stored day, yields 0, which also restarts
		// the count on the next increment.
		if(getTodayDate().equals(preferences.getString("VIEW_DAY", null))) {
			viewCount = preferences.getInt("VIEW_COUNT", 0);
		}

		return viewCount;
	}

	static void incrementViewCount() {
        MainThreadChecker.getInstance().assertMainThread();
		// Day and count are written together; on a new day the count restarts at 1.
		int viewCount = getTodayViewCount() + 1;
		String viewDay = getTodayDate();

        SharedPreferences.Editor editor = AppConfigManager.getInstance().getPreferences().edit();
        editor.putString("VIEW_DAY", viewDay);
		editor.putInt("VIEW_COUNT", viewCount);
        editor.apply();
	}

	static boolean isDailyLimitReached() {
        MainThreadChecker.getInstance().assertMainThread();
        boolean dailyLimitReached = false;

		Number dailyViewLimit = AppConfigManager.getInstance().getDailyViewLimit();
		HyprMediateLog.d("dailyViewLimit is " + ((dailyViewLimit != null) ? dailyViewLimit.toString() : "unlimited") +
				", todaysViewCount is " + getTodayViewCount());

		if(dailyViewLimit != null) {
			// The limit is reached when today's count is at or above it: a limit of 3 with 3 views
			// returns true. A null limit means unlimited.
			if(dailyViewLimit.intValue() <= getTodayViewCount()) {
				dailyLimitReached = true;
				HyprMediateLog.d("This device is at the daily limit.");
			} else {
				HyprMediateLog.d("This device has not reached the daily limit.");
			}
		} else {
			HyprMediateLog.d("There is no daily view limit.");
		}

		return dailyLimitReached;
	}

	static String getTodayDate() {
		// Formatted in the default time zone, so the day rolls over at local midnight.
		return new SimpleDateFormat("MMddyy", Locale.US).format(new Date());
	}
}
