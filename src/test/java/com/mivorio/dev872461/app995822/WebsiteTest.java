/*
 * Checks with Robolectric that Website758611's WebViewClient hands link schemes to other apps or
 * to its own screens, answers load errors with a blank page and a retry dialog, and keeps the
 * refresh item in step with loading. Each test builds a fresh screen through setup(), takes its
 * webView field and the client that the shadow recorded, then calls the client's callbacks in the
 * order a loading WebView would. Started intents, toasts and dialogs are read back from
 * Robolectric's shadows.
 */
package com.mivorio.dev872461.app995822;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The test plays the WebView's host: Robolectric's WebView loads nothing, so the test calls the
 * screen's WebViewClient as a loading WebView would.
 */
@RunWith(RobolectricTestRunner.class)
public class WebsiteTest
{
    /**
     * The top-level page that the error and refresh tests treat as loaded; the retry and refresh
     * checks expect exactly this string to be loaded again.
     */
    private static final String PAGE = "https://example.com/";

    private Website758611 website;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void openWebsite()
    {
        website = Robolectric.buildActivity(Website758611.class).setup().get();
        webView = website.webView;
        // The client is only reachable through the shadow, so setup() must already have installed
        // it on the WebView.
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void linksGoToTheAppsThatTakeThem()
    {
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+1%20(555)%20010-0000"));
        Intent dial = shadowOf(website).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The expected number is the link's digits with the decoded spaces and parentheses gone,
        // so "+1%20(555)%20010-0000" becomes "+15550100000".
        assertEquals("+15550100000", dial.getData().getSchemeSpecificPart());

        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@example.com?subject=Hello+there"));
        Intent mail = shadowOf(website).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        // The '+' in the query is expected back as %20, so a mail app reads it as a space rather
        // than a literal plus.
        assertEquals("mailto:info@example.com?subject=Hello%20there", mail.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "sms:555%20010?body=Hi%20there"));
        Intent sms = shadowOf(website).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("555010", sms.getData().getSchemeSpecificPart());
        // The body query is expected to move out of the URI into the sms_body extra, decoded,
        // while the number keeps only its digits.
        assertEquals("Hi there", sms.getStringExtra("sms_body"));

        // A scheme the screen doesn't know is left to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, "foo:bar"));
        assertNull(shadowOf(website).getNextStartedActivity());
    }

    @Test
    public void linksNoAppTakesShowTheirToast()
    {
        // With this on, a started intent that no installed activity resolves fails, which drives
        // the screen into its no-app toast path.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);

        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@example.com"));
        assertEquals("No email clients configured", ShadowToast.getTextOfLatestToast());

        assertTrue(client.shouldOverrideUrlLoading(webView, "vnd.youtube://abc123?t=10"));
        assertEquals("No app found to open the URL", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inAppLinkOpensTheScreenWithItsPage()
    {
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://Website758611/links.html"));
        Intent opened = shadowOf(website).getNextStartedActivity();
        Website758611 page = Robolectric.buildActivity(Website758611.class, opened).setup().get();
        // The host names the screen class and the rest is expected under android_asset/<host>, so
        // the new screen loads the local file.
        assertEquals("file:///android_asset/Website758611/links.html", shadowOf(page.webView).getLastLoadedUrl());

        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://NoSuchScreen"));
        assertEquals("Failed to open mivorio://NoSuchScreen", ShadowToast.getTextOfLatestToast());
        // An unknown screen gives only a toast, and no intent is left queued.
        assertNull(shadowOf(website).getNextStartedActivity());
    }

    @Test
    public void loadErrorShowsBlankPageAndDialogWhoseRetryReloads()
    {
        // Starting the page first lets the client tell the failed main page apart from a failing
        // resource.
        client.onPageStarted(webView, PAGE, null);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", PAGE);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please check your connection and try again.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reload after Retry is checked only once the main looper has run its queued work.
        ShadowLooper.idleMainLooper();
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());

        // An error of another URL (a part of the page) leaves the page alone.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "", "https://ads.example.com/x.js");
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backAfterTheRendererIsGoneIsLeftToTheScreen()
    {
        // Returning true reports that the crash was handled; back must still be consumed by the
        // screen instead of reaching the dead WebView.
        assertTrue(client.onRenderProcessGone(webView, null));
        assertTrue(website.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void refreshShowsProgressWhileLoadingAndReloadsTheFailedPage()
    {
        assertNotNull(website.refreshItem);
        client.onPageStarted(webView, PAGE, null);
        assertNotNull(website.refreshItem.getActionView());
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "", PAGE);
        // The blank error page starting and finishing must not replace PAGE as the page that
        // refresh reloads.
        client.onPageStarted(webView, "about:blank", null);
        client.onPageFinished(webView, "about:blank");
        // The action view is expected to be set while a page loads and cleared once loading
        // finishes.
        assertNull(website.refreshItem.getActionView());

        assertTrue(website.onOptionsItemSelected(website.refreshItem));
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }
}
