/*
 * Robolectric tests of Plot.requestContextualPage. The shared callback adds each answer to
 * answers, either the page data or the text "not found", and each test waits until that list
 * fills. setUp resets the SDK, initializes it on an activity and drains pending work before each
 * request.
 */
package com.calravik.retail.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlotContextualPageTest {
    final List<String> answers = new ArrayList<>();
    /**
     * Both callback methods append to the same list, so answers.get(0) tells which path the
     * request took.
     */
    final RequestContextualPageCallback callback = new RequestContextualPageCallback() {
        @Override
        public void handleContextualPageResponse(String data) {
            answers.add(data);
        }

        @Override
        public void handleContextualPageNotFound() {
            answers.add("not found");
        }
    };

    @Before
    public void setUp() {
        PlotTesting.reset();
        Plot.init(Robolectric.buildActivity(Activity.class).setup().get());
        PlotTesting.drain();
    }

    @Test
    public void aStoredPageIsTheAnswer() {
        // A row inserted straight into contextual_page with the current timestamp is the page the
        // request finds; its data column is the expected response.
        PlotTesting.execute("INSERT INTO contextual_page(data, region_type, timestamp, notification_id, match_payload) VALUES (?, ?, ?, ?, ?)",
                "https://example.com/page", "geofence", System.currentTimeMillis(), "page;office", "{}");
        Plot.requestContextualPage(callback);
        PlotTesting.await(() -> !answers.isEmpty());
        assertEquals("https://example.com/page", answers.get(0));
    }

    @Test
    public void withoutAPageAMatchRunAnswersNotFound() {
        // With no stored row the request ends in handleContextualPageNotFound.
        Plot.requestContextualPage(callback);
        PlotTesting.await(() -> !answers.isEmpty());
        assertEquals("not found", answers.get(0));
    }
}
