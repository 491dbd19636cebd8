/*
 * Holds the shared millisecond intervals for the trial-length checks and for the short back-press
 * and spinner timeouts.
 */
package com.teltator.music314;

public class Constants {
	static final long DAY_MILLIS = 86400000; // 24 * 60 * 60 * 1000;
	static final long QUIT_VISIBLE_MILLIS = 2000;
	static final String GOOGLE_PLUS_SUPPORT_URL =
		"https://support.example/community";
}
