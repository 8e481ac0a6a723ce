/*
 * Activity that shows one web page in a WebView, loading a bundled asset page named in the launch
 * intent, saved WebView state, or a default address, in that order of preference. PageClient
 * decides for each link whether the WebView loads it or another app gets it by scheme, and turns
 * load errors for the current page into a blank page plus a retry dialog. ChromeClient answers
 * page geolocation requests, parking the callback in geoCallback and geoOrigin until
 * onRequestPermissionsResult receives request code 1. The clients and the activity share
 * currentUrl, loading, refreshItem and resumed to drive the refresh spinner, the refresh action
 * and when dialogs may appear.
 */
package com.mivorio.dev626263.app690063;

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
import java.lang.reflect.Method;

public class Custompage921667 extends MivorioActivity
{
	/**
	 * Requested with request code 1; onRequestPermissionsResult grants the pending origin only
	 * when every entry here is granted.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION,
													Manifest.permission.ACCESS_COARSE_LOCATION };

	/**
	 * Shared by all instances; used only to decide whether the parent screen is reachable.
	 */
	private static MivorioActivity.ThemeChecker helper = new MivorioActivity.ThemeChecker();
	WebView webView;
	MenuItem refreshItem;
	/**
	 * Last non-blank URL that started loading; refresh and the retry dialog reload it, and
	 * showConnectionError compares failing URLs against it.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause, so the connection error dialog is never built while the
	 * activity is in the background.
	 */
	private boolean resumed;

	/**
	 * -1 means not yet set; onCreate then fills it from ActivityUtils.getActivityId.
	 */
	int themeColor = -1;
	private int savedIndex = -1;

	/**
	 * When true, unknown schemes go to the browser branch of handleUrl, the sms/smsto branch is
	 * skipped so those schemes go there too, and the asset and about:blank branches are never
	 * reached.
	 */
	private boolean handleUnknownSchemes = true;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu created in the middle of a
	 * load can still show the spinner.
	 */
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Geolocation answer waiting for the runtime permission result; it stays null whenever no
	 * request is outstanding.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;


	/**
	 * Looks up a public no-argument WebView method by name and calls it, swallowing a missing
	 * method or a failure inside it. Does nothing once webView is null, for example after the
	 * render process has died.
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if(webView == null)
		{
			return;
		}
		try
		{
			Method m = WebView.class.getMethod(methodName);

			m.invoke(webView);
		}
		catch (NoSuchMethodException e) { }
		catch (IllegalAccessException e) { }
		catch (InvocationTargetException e) { }
	}

	private static boolean staysInAssetFolder(String url)
	{
		for (String segment : Uri.decode(url).split("[/\\\\]"))
		{
			if ("..".equals(segment))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Swaps the refresh icon for a progress layout; does nothing before the menu exists, which is
	 * why onCreateOptionsMenu checks loading again.
	 */
	protected final void startRefreshAnimation()
	{
		if(refreshItem != null)
		{
			refreshItem.setActionView(R.layout.webview_progress);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Custompage921667_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Custom Page";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Parent navigation is offered only while the "material" theme is active.
		return helper.isThemeActive(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Keeps a value that was already set; only the -1 sentinel is replaced.
		if (themeColor == -1)
		{
			themeColor = ActivityUtils.getActivityId(this);
		}

		setToolbarTitle(R.string.Custompage921667_activity_title);

		// The sync manager must exist before onResume, onPause and onPageFinished call
		// CookieSyncManager.getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		// When this flag is off, ChromeClient also denies every geolocation prompt without asking.
		if(geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and third-party cookie settings exist only from Lollipop on.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// All zoom settings follow zoomEnabled, while the on-screen zoom buttons stay hidden even
		// when pinch zoom is on.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads go to whatever app can view the URL with its MIME type; if none exists, the
		// URL opens in a browser instead.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(i);
				}
				catch (ActivityNotFoundException e)
				{
					IntentHelper.openInBrowser(webView.getContext(), url);
				}
			}
		});

		String pageName = "";
		Intent fullIntent = getIntent();
		if(fullIntent != null)
		{
			pageName = fullIntent.getStringExtra("com.mivorio.dev626263.app690063.NAVIGATION_PAGE");
		}

		if((pageName != null) && (!pageName.equals("")) &&
				staysInAssetFolder("file:///android_asset/Custompage921667" + pageName))
		{
			// Load the requested page from the bundled assets
			String path = "file:///android_asset/Custompage921667" + String.valueOf(pageName);
			webView.loadUrl(path);
		}
		else if(savedInstanceState != null)
		{
			// Restores the back history written by onSaveInstanceState.
			webView.restoreState(savedInstanceState);
		}
		else
		{
			webView.loadUrl(getString(R.string.Custompage921667_webview_content));
		}

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Held so startRefreshAnimation and onPageFinished can swap its action view.
		refreshItem = menu.findItem(R.id.refresh);
		if(loading)
		{
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back steps through WebView history first and goes to default key handling only when
		// there is nothing to go back to or the WebView is gone.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				// Uses currentUrl rather than the page on screen, so after an error replaced the
				// page with about:blank, refresh goes back to the page that failed.
				if(webView != null)
				{
					if(currentUrl != null)
					{
						webView.loadUrl(currentUrl);
					}
					else
					{
						webView.reload();	// Just reload current content
					}
				}
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Pauses the WebView, stops cookie syncing and clears resumed so error dialogs are
		// suppressed until onResume.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		boolean isGranted = true;

		// Only request code 1 with a parked callback and origin is answered here; every other
		// result goes to the superclass.
		if(requestCode != 1 || geoCallback == null || geoOrigin == null)
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		else if(grantResults.length > 0)
		{
			// One denial denies the origin, e.g. fine granted and coarse denied gives false; an
			// empty result array is also a denial. The last argument false stops the WebView from
			// retaining the decision.
			for(int granted : grantResults)
			{
				if(granted != PackageManager.PERMISSION_GRANTED)
				{
					isGranted = false;
					break;
				}
			}

			geoCallback.invoke(geoOrigin, isGranted, false);
			// Cleared so a later result cannot answer the same request twice.
			geoCallback = null;
			geoOrigin = null;
		}
		else
		{
			geoCallback.invoke(geoOrigin, false, false);
			geoCallback = null;
			geoOrigin = null;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		if (webView != null)
		{
			// Saves WebView history, which onCreate restores when no page extra is given.
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	final class ChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String database, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimated size, e.g. an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			boolean success = false;

			if(geolocationEnabled)
			{
				// Both location permissions must already be held to grant at once; otherwise the
				// answer waits for the runtime request.
				if(ContextCompat.checkSelfPermission(Custompage921667.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Custompage921667.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					success = true;
					callback.invoke(origin, success, false);
				}
				else
				{
					// Parked for onRequestPermissionsResult and the dialog buttons below.
					geoCallback = callback;
					geoOrigin = origin;

					// Permission check
					// Should we show an explanation?
					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage921667.this,
							Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Custompage921667.this,
							Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						// Shown when the system advises a rationale: OK requests the permissions
						// with code 1, while Cancel or dismissing the dialog denies the origin.
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Custompage921667.this,
																		  locationPermissions,
																		  1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface arg0)
							{
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Custompage921667.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok,
										dialogListener)
								.setNegativeButton(android.R.string.cancel,
										dialogListener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					}
					else
					{
						// No explanation needed, we can request the permission.
						ActivityCompat.requestPermissions(Custompage921667.this,
														  Custompage921667.locationPermissions,
														  1);
					}
				}
			}
			else
			{
				callback.invoke(origin, success, false);
			}
		}
	}

	final class PageClient extends WebViewClient
	{
		/**
		 * Last URL routed by handleUrl or its launch helpers; the about:blank branch replays it.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Stops the spinner and flushes cookies for every finished page.
			loading = false;
			if (refreshItem != null)
			{
				refreshItem.setActionView(null);
			}
			CookieSyncManager.getInstance().sync();

			// about:blank is what showConnectionError loads; clearing the whole history keeps the
			// back key from stepping onto it or behind it.
			if(url.equals("about:blank"))
			{
				// Keep 'about:blank' out of the browsing history
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Blank pages are skipped so currentUrl keeps naming the page that failed.
			if (!url.equals("about:blank"))
			{
				currentUrl = url;
			}
			loading = true;
			startRefreshAnimation();
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl)
		{
			// Both error callbacks end in showConnectionError, which ignores any URL other than
			// currentUrl, such as a failed image or script.
			showConnectionError(view, failingUrl);
		}

		@Override
		@TargetApi(24)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			error.getErrorCode();

			showConnectionError(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			// A dead renderer leaves the WebView unusable, so it is destroyed and nulled;
			// returning true reports the crash as handled, and the null checks elsewhere then skip
			// work.
			if(webView != null)
			{
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			WebResourceResponse response = super.shouldInterceptRequest(view, url);

			return response;
		}

		@Override
		@TargetApi(24)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// Newer request-based callback; the decision is the same handleUrl logic as the string
			// version.
			Uri targetUri = request.getUrl();

			return handleUrl(view, targetUri);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			boolean ret;

			// A null or empty URL is recorded in lastUrl and its load cancelled.
			if ((url != null) && (!url.equals("")))
			{
				Uri uri = Uri.parse(url);
				ret = handleUrl(view, uri);
			}
			else
			{
				lastUrl = url;
				ret = true;
			}
			return ret;
		}

		private void showConnectionError(final WebView view, final String failingUrl)
		{
			// Needs an exact string match with currentUrl, so only a failure of the page itself
			// reacts.
			if (currentUrl != null && currentUrl.equals(failingUrl))
			{
				// Kill the bad page
				view.loadUrl("about:blank");

				// The blank page is still loaded while in the background; only the dialog is
				// skipped.
				if(!resumed || isFinishing())
				{
					return;
				}

				// Only show the dialog while the activity is in the foreground
				AlertDialog.Builder builder = new AlertDialog.Builder(Custompage921667.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");

				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Reads currentUrl at click time, so it retries whatever page last started
						// loading.
						if (currentUrl != null)
						{
							view.loadUrl(currentUrl);
						}
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}

		/**
		 * Returns true when the link is handled outside the WebView and the load is cancelled,
		 * false to let the WebView load it. Checks run in order: internal links, tel, sms/smsto
		 * only when unknown schemes are not handled, mailto, geo, market, vnd.youtube, then either
		 * the browser branch or the asset, about:blank and plain-web fallbacks.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			boolean isSpecialScheme;
			String scheme = uri.getScheme();
			String url = uri.toString();

			// Handled even when opening fails; the failure only shows a toast.
			if (UriChecks.isInternalLink(uri))
			{
				// This is an internal Android Link
				boolean success = IntentHelper.openInternalLink(Custompage921667.this, uri);
				if(!success)
				{
					Toast.makeText(getApplicationContext(),
								   getString(R.string.failed_to_open_url,
											 UriChecks.getDisplayUrl(uri)),
								   Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme))
			{
				// This is a phone call to the URI
				launchActionView(Intent.ACTION_DIAL,
								 UriBuilder.withFlags(UriChecks.toDialUri(uri), 5432),
								 R.string.dialer_not_available);
				// True even when no dialer exists; launchActionView has already shown the toast.
				return true;
			}
			else if (!handleUnknownSchemes && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				// The intent comes from IntentHelper.createSmsIntent, which receives the scheme as
				// well as the URI.
				launchIntent(UriBuilder.withFlags(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme))
			{
				// This is an email to the specified address
				launchActionView(Intent.ACTION_VIEW,
								 UriBuilder.withFlags(uri, 5418),
								 R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme))
			{
				// Open the map location
				launchActionView(Intent.ACTION_VIEW,
								 UriBuilder.withFlags(uri, 5418),
								 R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme))
			{
				// Open the market link
				launchActionView(Intent.ACTION_VIEW,
								 UriBuilder.withFlags(uri, 5432),
								 R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				// Open the YouTube link
				launchActionView(Intent.ACTION_VIEW,
								 UriBuilder.withFlags(uri, 5383),
								 R.string.no_app_found_to_open_url);
				return true;
			}
			else if(handleUnknownSchemes)
			{
				// This should open the uri in the web browser
				String finalString = null;
				Uri finalUri = null;
				try
				{
					// Web links load in the web view itself
					if (UriChecks.isWebViewUrl(uri))
					{
						// Addresses UriChecks accepts as web view URLs stay in the WebView.
						lastUrl = url;
						return false;
					}

					// Anything else is converted and opened in a browser; a missing browser only
					// shows a toast and the link still counts as handled.
					finalUri = UriBuilder.toExternalUri(uri);
					finalString = finalUri.toString();

					try
					{
						IntentHelper.openInBrowser(view.getContext(), finalString);
					}
					catch (android.content.ActivityNotFoundException e)
					{
						Toast.makeText(getApplicationContext(),
										R.string.no_app_found_to_open_url,
										Toast.LENGTH_SHORT).show();
					}

					lastUrl = finalString;
					return true;
				}
				catch (Exception e)
				{
					// Any other exception is reported with the best display URL available: the
					// original for web view URLs, the converted URI if conversion succeeded,
					// otherwise the original.
					if (UriChecks.isWebViewUrl(uri))
					{
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url,
										UriChecks.formatDisplayUrl(UriChecks.getDisplayUrl(uri))),
								Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					}
					else if (finalUri != null)
					{
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url,
										UriChecks.getDisplayUrl(finalUri)),
								Toast.LENGTH_SHORT).show();
						lastUrl = finalString;
						return true;
					}
					else
					{
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url,
										UriChecks.getDisplayUrl(uri)),
								Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					}
				}
			}
			else if("file:///android_asset/webkit/".equals(url))
			{
				// Default web view content; treat it as normal web view content
				return false;
			}
			else if("about:blank".equalsIgnoreCase(url))
			{
				// Handle the previous URL again instead of showing the blank page
				Uri previousUri = Uri.parse(lastUrl);
				// Collects the schemes the earlier branches handle, so a blank page reached from
				// such a link re-dispatches it, e.g. lastUrl "tel:123" reopens the dialer, while
				// anything else is reloaded in the WebView.
				isSpecialScheme = false;
				if(previousUri != null)
				{
					String prevScheme = previousUri.getScheme();
					isSpecialScheme |= "mivorio".equals(prevScheme);
					isSpecialScheme |= "tel".equals(prevScheme);
					isSpecialScheme |= "mailto".equals(prevScheme);
					isSpecialScheme |= "geo".equals(prevScheme);
					isSpecialScheme |= "market".equals(prevScheme);
					isSpecialScheme |= "vnd.youtube".equals(prevScheme);
					isSpecialScheme |= "sms".equals(prevScheme);
					isSpecialScheme |= "smsto".equals(prevScheme);
				}

				if(isSpecialScheme)
				{
					// Non-web links are passed through handleUrl again
					handleUrl(view, previousUri);
				}
				else
				{
					view.loadUrl(lastUrl);
				}
				return true;
			}
			else
			{
				// This is a web page!
				lastUrl = url;
				return false;
			}
		}

		private boolean launchActionView(String action, Uri uri, int noAppMessage)
		{
			// Recorded before launching, so the about:blank branch can retry the link even if this
			// launch fails.
			lastUrl = uri.toString();
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				// A message id of 0 means fail silently.
				if(noAppMessage != 0)
				{
					Toast.makeText(getApplicationContext(),
								   noAppMessage,
								   Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		private boolean launchIntent(Uri uri, String scheme)
		{
			// Recorded first for the same replay reason as in launchActionView.
			lastUrl = uri.toString();
			try
			{
				Intent intent = IntentHelper.createSmsIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(),
							   R.string.no_app_found_to_open_url,
							   Toast.LENGTH_SHORT).show();
			}
			// Reached only after a failure; handleUrl ignores this result and reports the link as
			// handled anyway.
			return false;
		}

	}
}
