/*
 * Shows one web page in a WebView inside a toolbar activity. On creation it loads a bundled asset
 * page named by an intent extra, or else restores saved WebView state, or else loads a URL from
 * string resources. The WebViewClient subclass records the last page URL, shows a progress view on
 * the refresh action while a page loads, and offers a retry dialog when the shown page fails. It
 * also sends links with non-web schemes to other activities instead of loading them. The
 * WebChromeClient subclass grows database quotas and turns web geolocation prompts into runtime
 * location permission requests: it keeps the callback and origin in fields until
 * onRequestPermissionsResult answers them under request code 1.
 */
package com.mivorio.dev872461.app995822;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website758611 extends MivorioActivity
{
    /**
     * Set in onCreate and nulled by onRenderProcessGone, so later uses in state saving, Back,
     * refresh and the reflective lifecycle calls check for null first.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, so every use checks it before swapping the action view.
     */
    MenuItem refreshItem;
    /**
     * URL of the latest page start other than about:blank. handleLoadError compares failing URLs
     * with it, and refresh reloads it, so it keeps pointing at a failed page after the blank page
     * replaces it.
     */
    private String lastUrl;
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this holds.
     */
    private boolean resumed;
    /**
     * Starts at -1, meaning unresolved; onCreate resolves it only in that case.
     */
    int parentIndex = -1;
    private int pendingCode = -1;
    /**
     * Private and never assigned here, so it stays false: sms links use their own branch, and the
     * generic intent branch in handleUrlScheme is not taken.
     */
    private boolean useIntentHandling = false;
    /**
     * Lets onCreateOptionsMenu show the progress view when the menu is built after a load has
     * already started.
     */
    private boolean pageLoading = false;
	
	/**
	 * When false, onCreate leaves WebView geolocation off and the chrome client denies every
	 * prompt at once.
	 */
	private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
	
    
	
    //-----------------------------------------------------------------------------------------------------------
    // Custom Helper for calculating reachability of parent Activity
    //-----------------------------------------------------------------------------------------------------------
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    /**
     * Delegates to the shared static checker, passing this activity and a fixed key.
     */
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    //-----------------------------------------------------------------------------------------------------------
    // Component methods
    //-----------------------------------------------------------------------------------------------------------
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Website758611_activity_title);
    }

    protected String getActivityTypeForAnalytics()
    {
        return "Website";
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected void setContentView()
    {
        setContentView(R.layout.webview_main);
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		// The field starts at -1, so it is resolved only the first time, before the toolbar title
		// is set.
		if (parentIndex == -1)
		{
			parentIndex = ColorUtils.resolveIndex(this);
		}
		setToolbarTitle(R.string.Website758611_activity_title);
		// CookieSyncManager needs createInstance before getInstance, which onPageFinished, onPause
		// and onResume call later.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		
		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		webView.setWebViewClient(new WebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Points WebView databases at the app's own databases directory, built from the package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

		webView.getSettings().setDomStorageEnabled(true);

		// Mixed content mode and third-party cookie control exist only from API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden in every
		// case.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to an ACTION_VIEW intent with the server's MIME type. If no
        // activity accepts it, IntentLauncher.openUrl gets the bare URL.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(i);
                }
                catch (ActivityNotFoundException anfe)
                {
                    IntentLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

		// getStringExtra returns null when the extra is absent, so the check below covers both
		// null and empty.
		String fileName = "";
		
		Intent baseIntent = getIntent();
		if (baseIntent != null)
		{
			fileName = baseIntent.getStringExtra("com.mivorio.dev872461.app995822.NAVIGATION_PAGE");
		}

		if (fileName != null && !fileName.equals(""))
		{
			webView.loadUrl("file:///android_asset/Website758611" + fileName);
		}
		else if (savedInstanceState != null)
		{
			// Reached only without an asset extra, so an explicit page wins over restored history.
			webView.restoreState(savedInstanceState);
		}
		else
		{
			webView.loadUrl(getString(R.string.Website758611_webview_content));
		}

        // onDelayedAdLoad loads the same banner slot again later.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the WebView's back/forward state for the restore branch in onCreate; skipped once the
     * renderer loss has nulled the view.
     */
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (webView != null)
        {
            webView.saveState(outState);
        }
    }

    //-----------------------------------------------------------------------------------------------------------
    // Runtime Permissions support
    //-----------------------------------------------------------------------------------------------------------

	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Both location permissions are always requested together under request code 1.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };


	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
		// Only code 1 with a pending callback and origin is answered here; every other result goes
		// to the superclass.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null)
        {
            boolean granted = false;
            
			// An empty result array, as after an interrupted request, leaves granted false. One
			// denied entry denies all: {GRANTED, DENIED} gives false.
			if (grantResults.length > 0)
			{
				granted = true;
				
				for (int permResult : grantResults)
				{
					if (permResult != PackageManager.PERMISSION_GRANTED)
					{
						granted = false;
						break;
					}
				}
			}
			// Passing false for retain makes the WebView ask again next time. Clearing both fields
			// stops a later result from reusing this callback.
			geoCallback.invoke(geoOrigin, granted, false);
            geoCallback = null;
            geoOrigin = null;
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    //-----------------------------------------------------------------------------------------------------------
    // Helpers
    //-----------------------------------------------------------------------------------------------------------
	
	final class WebClient extends WebViewClient
	{
		/**
		 * Last URL routed through shouldOverrideUrlLoading or a launch helper; the about:blank
		 * branch replays it.
		 */
		String lastLoadedUrl = "";

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			// The WebView cannot be used after its renderer is gone. It is destroyed and the field
			// nulled, and the null checks in refresh, Back, state saving and the lifecycle calls depend
			// on that. Returning true reports the crash as handled, so the app process is not
			// killed.
			if (webView != null)
			{
				webView.destroy();
				webView = null;
			}

			return true;
		}

		/**
		 * Called by both onReceivedError variants with the failing URL.
		 */
		private void handleLoadError(final WebView view, final String url)
		{
			// Only a failure of the page being shown counts, so failed subresources with other
			// URLs are ignored. about:blank replaces the error page, and onPageStarted skips it,
			// so lastUrl still holds the failed URL for Retry.
			if (lastUrl != null && lastUrl.equals(url))
			{
				view.loadUrl("about:blank");

				// The dialog is skipped while paused or finishing so no window is shown over an
				// activity that is not in the foreground.
				if (resumed && !isFinishing())
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(Website758611.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (lastUrl != null)
							{
								view.loadUrl(lastUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}


		public void onLoadResource(WebView view, String url)
		{
		}

		/**
		 * Starts the refresh progress view; onPageFinished removes it.
		 */
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			if (!url.equals("about:blank"))
			{
				lastUrl = url;
			}
			pageLoading = true;
			refreshMenuItem();
		}

		/**
		 * Clears pageLoading and the refresh action view, then flushes cookies to storage.
		 */
		public void onPageFinished(final WebView view, final String url)
		{
			pageLoading = false;
			if (refreshItem != null)
			{
				MenuItemCompat.setActionView(refreshItem, null);
			}
			CookieSyncManager.getInstance().sync();

			// Clearing history on the blank error page leaves it as the only entry, so Back leaves
			// the activity instead of returning to the failed page.
			if (url.equals("about:blank"))
			{
				view.clearHistory();
			}
		}

		/**
		 * The request-based callback also reports subresource failures; the lastUrl comparison in
		 * handleLoadError filters those out.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			handleLoadError(view, request.getUrl().toString());
		}

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			handleLoadError(view, failingUrl);
		}

		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * A true result means the WebView does not load the URL itself.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return handleUrlScheme(view, request.getUrl());
		}


		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is consumed, so the WebView loads nothing.
			if (url == null || url.equals(""))
			{
				lastLoadedUrl = url;
				return true;
			}

			return handleUrlScheme(view, Uri.parse(url));
		}

		/**
		 * Records the URI before launching so the about:blank branch can replay it. Returns false
		 * on any launch exception, with a toast only when errorMessageId is non-zero; callers here
		 * still report the URL as handled.
		 */
		private boolean launchIntentAction(final String action, final Uri uri, final int errorMessageId)
		{
			lastLoadedUrl = uri.toString();
			boolean retValue = true;

			try
			{
				startActivity(new Intent(action, uri));
			}
			catch (Exception ex)
			{
				retValue = false;
				if (errorMessageId != 0)
				{
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
			}

			return retValue;
		}

		/**
		 * Same pattern with a typed intent from IntentLauncher, always showing the generic no-app
		 * toast on failure.
		 */
		private boolean launchIntentWithType(final Uri uri, final String schemeType)
		{
			lastLoadedUrl = uri.toString();
			boolean retValue = true;

			try
			{
				startActivity(IntentLauncher.createIntent(uri, schemeType));
			}
			catch (Exception ex)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				retValue = false;
			}

			return retValue;
		}

		/**
		 * Branches are checked in order, and the first match decides. For example, a mailto link
		 * reaches the mailto branch, is launched with its spaces encoded, and returns true, so the
		 * WebView never loads it. Only web-style URLs reaching the final else, or the webkit asset
		 * URL, return false.
		 */
		private boolean handleUrlScheme(WebView view, Uri parsedUri)
		{
            final String scheme = parsedUri.getScheme();
			String url = parsedUri.toString();
			boolean retValue = false;


            // In-app links are consumed even when opening them fails; the toast shows the link's
            // display text.
            if (UriUtils.isInAppLink(parsedUri))
            {
                if (!IntentLauncher.openInAppLink(Website758611.this, parsedUri))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(parsedUri)), Toast.LENGTH_SHORT).show();
                }
                lastLoadedUrl = parsedUri.toString();
                retValue = true;
            }
            else if ("tel".equals(scheme))
			{
                launchIntentAction(Intent.ACTION_DIAL, UriConverter.convert(UriUtils.toDialUri(parsedUri), UriConverter.STRIP_SPACES), R.string.dialer_not_available);
                retValue = true;
            }
            else if (!useIntentHandling && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
                launchIntentWithType(UriConverter.convert(parsedUri, UriConverter.STRIP_SPACES), scheme);
                retValue = true;
            }
            else if ("mailto".equals(scheme))
			{
                launchIntentAction(Intent.ACTION_VIEW, UriConverter.convert(parsedUri, UriConverter.ENCODE_SPACES), R.string.no_email_clients_configured);
                retValue = true;
            }
            else if ("geo".equals(scheme))
			{
                launchIntentAction(Intent.ACTION_VIEW, UriConverter.convert(parsedUri, UriConverter.ENCODE_SPACES), R.string.no_app_found_to_open_map_location);
                retValue = true;
            }
            else if ("market".equals(scheme))
			{
                launchIntentAction(Intent.ACTION_VIEW, UriConverter.convert(parsedUri, UriConverter.STRIP_SPACES), R.string.no_app_found_to_open_market_link);
                retValue = true;
            }
            else if ("vnd.youtube".equals(scheme))
			{
                launchIntentAction(Intent.ACTION_VIEW, UriConverter.convert(parsedUri, UriConverter.VIDEO_ID), R.string.no_app_found_to_open_url);
                retValue = true;
            }
            else if (useIntentHandling)
            {
                String normalizedUri = null;
                Uri fixedUri = null;

				boolean done = false;

                try
                {
                    if (UriUtils.isWebUrl(parsedUri))
					{
						lastLoadedUrl = url;
						return false;
					}
					else
					{
                        fixedUri = UriConverter.normalize(parsedUri);
                        normalizedUri = fixedUri.toString();

                        try
                        {
                            IntentLauncher.openUrl(view.getContext(), normalizedUri);
                        }
                        catch (final ActivityNotFoundException e)
                        {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastLoadedUrl = normalizedUri;
                        done = true;
                    }
                }
                catch (Exception ex)
                {
					done = false;
                }

				if (!done)
				{
					if (UriUtils.isWebUrl(parsedUri))
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayText(UriUtils.getDisplayText(parsedUri))), Toast.LENGTH_SHORT).show();
						lastLoadedUrl = url;
					}
					else if (fixedUri != null)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(fixedUri)), Toast.LENGTH_SHORT).show();
						lastLoadedUrl = normalizedUri;
					}
					else
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(parsedUri)), Toast.LENGTH_SHORT).show();
						lastLoadedUrl = url;
					}
				}
                retValue = true;
            }
            else if ("file:///android_asset/webkit/".equals(url))
			{
				retValue = false;
			}
			else if ("about:blank".equalsIgnoreCase(url))
			{
				Uri lastUri = Uri.parse(lastLoadedUrl);
				boolean handledScheme = false;

				// Replay the last URL through the scheme handling if it used one of the handled schemes
				if (lastUri != null)
				{
					String lastScheme = lastUri.getScheme();
					handledScheme = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
							|| "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
							|| "sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}

				// The recursive call's result is ignored; this branch reports true either way.
				if (handledScheme)
				{
					handleUrlScheme(view, lastUri);
				}
				else
				{
					view.loadUrl(lastLoadedUrl);
				}
				retValue = true;
            }
            else
            {
                lastLoadedUrl = url;
                retValue = false;
            }

            return retValue;
        }
    }

    final class ChromeClient extends WebChromeClient
    {
        /**
         * Grants twice the estimated size: an estimate of 5 MB gets a 10 MB quota.
         */
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            quotaUpdater.updateQuota(estimatedSize * 2);
        }


		public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback)
		{
			// With geolocation off, every origin is refused without being remembered.
			if (!geolocationEnabled)
			{
				callback.invoke(origin, false, false);
				return;
			}

			// With both permissions already granted, the origin is allowed at once without
			// retaining the decision.
			if (ContextCompat.checkSelfPermission(Website758611.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(Website758611.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				callback.invoke(origin, true, false);
			}
			else
			{
				// Kept for onRequestPermissionsResult or the dialog listeners below, which answer
				// the web page later.
				geoCallback = callback;
				geoOrigin = origin;

				// With no rationale needed, the system request is made directly. Otherwise an
				// explanation dialog comes first: OK requests the permissions, while Cancel or
				// dismissing it denies.
				if (!ActivityCompat.shouldShowRequestPermissionRationale(Website758611.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
						!ActivityCompat.shouldShowRequestPermissionRationale(Website758611.this, Manifest.permission.ACCESS_COARSE_LOCATION))
				{
					ActivityCompat.requestPermissions(Website758611.this, locationPermissions, 1);
				}
				else
				{
					String message = getString(R.string.location_permission_request);

					DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialogInterface, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;

								// The fields stay set here so onRequestPermissionsResult can
								// answer the callback with the user's choice.
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Website758611.this, locationPermissions, 1);
									break;
							}
						}
					};

					DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialogInterface)
						{
							geoCallback.invoke(geoOrigin, false, false);
						}
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(Website758611.this);
					builder.setMessage(message);
					builder.setPositiveButton(android.R.string.ok, onClickListener);
					builder.setNegativeButton(android.R.string.cancel, onClickListener);
					builder.setOnCancelListener(onCancelListener);
					builder.create().show();
				}
			}
		}

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through WebView history; only when none is left, or the view is gone,
        // does the default handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    public void onStart()
    {
		super.onStart();
    }

    public void onStop()
    {
        super.onStop();
    }

	/**
	 * Swaps the refresh icon for a progress layout; onPageFinished restores it by clearing the
	 * action view.
	 */
	protected final void refreshMenuItem()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// The menu can be built after onPageStarted has already run, so the progress view is
		// applied here if a load is in progress.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading)
		{
			refreshMenuItem();
		}

		return super.onCreateOptionsMenu(menu);
	}

    public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.refresh)
		{
			if (webView != null)
			{
				// Loading lastUrl instead of reloading retries a failed page after about:blank has
				// replaced it; reload is used only when no page has started yet.
				if (lastUrl != null)
				{
					webView.loadUrl(lastUrl);
				}
				else
				{
					webView.reload();
				}
			}

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

    public void onPause()
    {
        super.onPause();

		// Pauses the WebView and cookie syncing, and clears resumed so load errors stop raising
		// dialogs.
		invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    public void onDestroy()
    {
        super.onDestroy();
    }

    public void onResume()
    {
        super.onResume();
		// Reverses onPause: resumes the WebView and cookie syncing, and allows error dialogs
		// again.
		invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    /**
     * Calls a public no-argument WebView method by name through reflection. A missing method,
     * access failure or exception thrown inside it is ignored, so lifecycle handling continues
     * either way.
     */
    private void invokeWebViewMethod(String name)
    {
        if (webView != null)
        {
            try
            {
                WebView.class.getMethod(name).invoke(webView);
            }
            catch (NoSuchMethodException e)
            {
            }
            catch (IllegalAccessException e)
            {
            }
            catch (InvocationTargetException e)
            {
            }
        }
    }
}
