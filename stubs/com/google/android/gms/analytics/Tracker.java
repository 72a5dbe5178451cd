// Stand-in for the analytics tracker: keeps the fields set on it and the hits sent, and sends nothing anywhere.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    final Map<String, String> fields = new HashMap<>();
    final List<Map<String, String>> hits = new ArrayList<>();

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(fields);
        sent.putAll(hit);
        hits.add(sent);
    }
}
