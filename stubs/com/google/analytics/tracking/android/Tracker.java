/* Stand-in for the analytics service that beeechAnalytics reports to: keeps each hit in HITS, sends none. */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Tracker {

    public static final List<Map<String, String>> HITS = Collections.synchronizedList(new ArrayList<>());

    public void send(Map<String, String> hit) {
        HITS.add(hit);
    }
}
