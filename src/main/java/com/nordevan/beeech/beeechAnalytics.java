/*
 * Sends screen views and events as hit maps through one Tracker, owned by a lazily created,
 * process-wide instance. Each call builds a fresh map that holds the hit type under "&t" and the
 * fields for that type.
 */
package com.nordevan.beeech;

import com.google.analytics.tracking.android.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * 画面表示とイベントを解析サービスへ送る
 */
public class beeechAnalytics {

	private static beeechAnalytics instance;
	private final Tracker tracker = new Tracker();

	/**
	 * Synchronized, so that two threads calling it for the first time still create only one
	 * instance.
	 */
	public static synchronized beeechAnalytics getInstance() {
		if (instance == null) {
			instance = new beeechAnalytics();
		}
		return instance;
	}

	public void trackActivity(String screen) {
		Map<String, String> hit = new HashMap<String, String>();
		// A screen view is an "appview" hit, with the screen name under "&cd".
		hit.put("&t", "appview");
		hit.put("&cd", screen);
		tracker.send(hit);
	}

	public void trackEvent(String category, String action, String label) {
		Map<String, String> hit = new HashMap<String, String>();
		// An event carries its category, action and label under "&ec", "&ea" and "&el".
		hit.put("&t", "event");
		hit.put("&ec", category);
		hit.put("&ea", action);
		hit.put("&el", label);
		tracker.send(hit);
	}
}
