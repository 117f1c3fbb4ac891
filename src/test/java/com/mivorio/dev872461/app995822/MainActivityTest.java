/*
 * Builds the launcher activity, checks the four rows of its list and taps the first row. It then
 * builds the started Website758611 from the very intent the launcher produced and checks its title
 * and loaded page. Last it presses Up and checks that the activity returns to the launcher and
 * finishes.
 */
package com.mivorio.dev872461.app995822;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void launcherListsTheScreensAndOpensTheWebsiteWhoseUpLeadsBack()
    {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher's list is taken as the first child of the content view, so a different
        // layout would break this cast.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(4, list.getCount());
        assertEquals("Website", list.getItemAtPosition(0));
        assertEquals("Audio 3", list.getItemAtPosition(3));

        // Tapping position 0 starts the activity; the shadow queues the intent instead of
        // launching it.
        list.performItemClick(null, 0, 0);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Website758611.class.getName(), opened.getComponent().getClassName());

        // Built from the captured intent, so any extras the launcher put on it reach the website
        // screen.
        Website758611 website = Robolectric.buildActivity(Website758611.class, opened).setup().get();
        assertEquals("Website", website.getSupportActionBar().getTitle());
        assertEquals("https://example.com/", shadowOf((WebView) website.findViewById(R.id.webView1)).getLastLoadedUrl());

        assertTrue(website.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(website).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP must be set, so Up returns to the existing launcher rather than stacking a new
        // one.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(website.isFinishing());
    }
}
