/*
 * Robolectric shadow that replaces FirebaseAnalytics.logEvent, turning each logged event into one
 * string that tests read.
 */
package com.synolix.niraliprakashan;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Records the events logged to FirebaseAnalytics, whose service doesn't run under Robolectric.
 * Tests that use it name com.google.firebase.analytics in their instrumentedPackages.
 */
@Implements(FirebaseAnalytics.class)
public class EventLog {

    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected void logEvent(String name, Bundle params) {
        // The format is "name value_1 value_2". A missing key prints "null" and an empty value
        // leaves a double space. Params must not be null.
        events.add(name + " " + params.getString("value_1") + " " + params.getString("value_2"));
    }
}
