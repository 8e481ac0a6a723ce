/*
 * Hosts one WebView screen. onCreate configures the view, picks what to load and adds a banner ad:
 * first a bundled asset page named by an intent extra, then saved state, then a string resource
 * URL. PageViewClient tracks loading through the shared pageLoading and currentUrl fields, which
 * drive the toolbar refresh indicator and the refresh action. It also replaces a failed main page
 * with about:blank and a retry dialog, and routes links through handleUrl. ChromeClient grants
 * geolocation only after runtime permissions, parking its callback in fields that
 * onRequestPermissionsResult completes. Lifecycle methods pause and resume the view and cookie
 * syncing and record whether the activity is in the foreground.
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
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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

/**
 * Fills in MivorioActivity's hooks for analytics naming, toolbar, content layout and parent
 * navigation, and holds the state shared with the two inner client classes.
 */
public class Custompage921661 extends MivorioActivity {
/**
 * Set in onCreate and nulled by onRenderProcessGone, so refresh, the back key and saveState each
 * check it for null.
 */
WebView webView;
/**
 * Null until onCreateOptionsMenu runs; startRefreshIndicator and onPageFinished skip it while
 * null.
 */
MenuItem refreshItem;

/**
 * URL of the last page that began loading, other than about:blank; refresh and the error retry
 * reload it, and handleLoadError compares failures against it.
 */
private String currentUrl;

/**
 * True between onResume and onPause; handleLoadError shows its dialog only while it is true.
 */
private boolean resumed;

/**
 * -1 means not yet assigned; onCreate fetches an id from ActivityUtils.getActivityId only in that
 * case.
 */
int sessionId = -1;
private int savedPosition = -1;
@Override
protected String getActivityTitleForAnalytics() {
 return getString (R.string.Custompage921661_activity_title);
}
@Override
protected String getActivityTypeForAnalytics() {
 return "Custom Page";
}

@Override
protected boolean getHandleCustomWindowColor() {
    return false;
}

@Override
protected boolean isToolbarEnabled() {
    return true;
}
@Override
public void onBackPressed() {
    super.onBackPressed();
}
@Override
public void onCreate(Bundle savedInstanceState)
{
  super.onCreate(savedInstanceState);
  if (sessionId == -1)
   sessionId = ActivityUtils.getActivityId(this);

 setToolbarTitle (R.string.Custompage921661_activity_title);

  // WebView's android API can use cookies - enable sync manager.
  CookieSyncManager.createInstance(this);

  webView = (WebView)findViewById(R.id.webView1);

  // Capture window functions
  webView.setWebChromeClient(new ChromeClient());

  // geolocationEnabled is false as declared, so this branch and the ChromeClient location flow
  // stay inactive unless the field is changed.
  if (geolocationEnabled)
  {
    webView.getSettings().setGeolocationEnabled(true);
  }

  // Capture page navigation events and pass external urls to the native intent handler
  webView.setWebViewClient(new PageViewClient());

  // Allow javascript
  webView.getSettings().setJavaScriptEnabled(true);
  webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

  webView.getSettings().setLightTouchEnabled(true);

  // Enable databases
  webView.getSettings().setDatabaseEnabled(true);
  // The path is built from the package name, e.g. a package a.b gives /data/data/a.b/databases/.
  webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

  // Enable DOM storage
  webView.getSettings().setDomStorageEnabled(true);

  // Support mixed mode content
  if (Build.VERSION.SDK_INT >= 21)
  {
    // Both calls exist only from API 21, hence the version guard; compatibility mode lets some
    // insecure content load inside secure pages.
    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
  }
  if (Build.VERSION.SDK_INT > 7)
  {
    webView.getSettings().setPluginState(WebSettings.PluginState.ON);
  }

  // Zoom settings
  webView.getSettings().setBuiltInZoomControls(zoomEnabled);
  // Built-in zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden, leaving pinch
  // gestures only.
  webView.getSettings().setDisplayZoomControls(false);
  webView.getSettings().setSupportZoom(zoomEnabled);
  // Overview mode and wide viewport also follow zoomEnabled, so with it true pages lay out at
  // their declared viewport width and start zoomed out to fit.
  webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
  webView.getSettings().setUseWideViewPort(zoomEnabled);

    // Enable downloads
    webView.setDownloadListener(new DownloadListener() {
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype,
                                    long contentLength) {
            // Downloads are offered to an app that handles the URL and MIME type. If none can,
            // openInBrowser is used with the URL alone.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse(url), mimetype);
            try {
                Custompage921661.this.startActivity(i);
            } catch (ActivityNotFoundException e) {
                com.mivorio.dev626263.app690063.IntentHelper.openInBrowser(webView.getContext(), url);
            }
        }
    });

  // An intent extra naming an asset page wins over saved state and over the default URL; a null or
  // empty extra falls through to the next case.
  String navPage = "";
  Intent intent = getIntent();
  if (intent != null)
  {
    navPage = intent.getStringExtra("com.mivorio.dev626263.app690063.NAVIGATION_PAGE");
  }

  if (navPage != null && !navPage.equals(""))
  {
    String baseUrl;
    baseUrl = "file:///android_asset/Custompage921661" + navPage;

    webView.loadUrl(baseUrl);
  }
  else if (savedInstanceState != null)
  {
    // Restore previous webview state
    webView.restoreState(savedInstanceState);
  }
  else
  {
    // Load url
    String url;
    url = getString(R.string.Custompage921661_webview_content);
    webView.loadUrl(url);
  }

  LinearLayout adlayout = (LinearLayout)findViewById(R.id.contentAdLayout);
  AdHelper.loadBanner(this, adlayout);
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);
    refreshItem = menu.findItem(R.id.refresh);
    // A page may have started loading before the menu existed, when startRefreshIndicator found no
    // item; this brings the indicator up to date.
    if (pageLoading)
      startRefreshIndicator();
    return super.onCreateOptionsMenu(menu);
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
     switch (item.getItemId()) {
        case R.id.refresh:
            if (webView != null)
            {
              // Reload current url
              if (currentUrl != null)
              {
                // Loading currentUrl rather than calling reload matters after an error: the view
                // then shows about:blank, which onPageStarted never records, so reload would only
                // reload the blank page.
                webView.loadUrl(currentUrl);
              }
              else
              {
                webView.reload();
              }
            }
            // The item counts as handled even when webView is null, for instance after the render
            // process was lost.
            return true;

        default:
            return super.onOptionsItemSelected(item);
    }
}

@Override
public void onDelayedAdLoad()
{
  super.onDelayedAdLoad();
  LinearLayout adlayout = (LinearLayout)findViewById(R.id.contentAdLayout);
  AdHelper.loadBanner(this, adlayout);
}

/**
 * Looks up a public no-argument WebView method by name at runtime and calls it; lookup and
 * invocation failures are swallowed, so an unavailable method makes the call a no-op.
 */
@SuppressWarnings({ "UnusedDeclaration" })
private void callWebViewMethod(String name)
{
    if (webView != null)
    {
        try
        {
            Method m = WebView.class.getMethod(name);
            m.invoke(webView);
        } catch (NoSuchMethodException ignored) {
        } catch (IllegalAccessException ignored) {
        } catch (InvocationTargetException ignored) {
        }
    }
}


/**
 * Shares pageLoading, currentUrl, refreshItem and resumed with the activity and keeps
 * lastLoadedUrl for itself.
 */
final class PageViewClient extends WebViewClient
{
  /**
   * Last URL that handleUrl or its helpers settled on; the about:blank branch uses it to send the
   * user back to a viewable page or to fire an external intent again.
   */
  String lastLoadedUrl = "";

  @Override
  public void onLoadResource(WebView view, String url)
  {
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, String url)
  {
    return super.shouldInterceptRequest(view, url);
  }

  @Override
  public void onPageFinished(WebView view, String url)
  {
    // flag no page loading
    pageLoading = false;
    // Clearing the action view removes the progress layout that startRefreshIndicator put there.
    if (Custompage921661.this.refreshItem != null)
      Custompage921661.this.refreshItem.setActionView(null);

    // Save any new cookies
    CookieSyncManager.getInstance().sync();

    if (url.equals("about:blank"))
    {
      // Clear history so back button doesn't try to return here
      view.clearHistory();
    }
  }
  @Override
  public void onPageStarted(WebView view, String url, Bitmap icon)
  {
    // Save current page url for use in reloads
    if (!url.equals("about:blank"))
      currentUrl = url;

    // The indicator shows only if the menu already exists; otherwise onCreateOptionsMenu starts it
    // later.
    pageLoading = true;
    startRefreshIndicator();
  }
  
  /**
   * Both onReceivedError overloads reduce to handleLoadError with the failing URL, so only the URL
   * decides what happens.
   */
  @Override
  @TargetApi(24)
  public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
  {
    int errorCode = error.getErrorCode();
    Uri uri = request.getUrl();

    String url = uri.toString();
    handleLoadError(view, url);
  }
  @Override
  @TargetApi(8)
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
  {
    handleLoadError(view, failingUrl);
  }
  private void handleLoadError(final WebView view, String failingUrl)
  {
    if (currentUrl != null && currentUrl.equals(failingUrl))
    {
      // Load blank page to stop failing url
      view.loadUrl("about:blank");
      // The blank page still loads, but no dialog is built while the activity is paused or
      // finishing.
      if (!resumed || isFinishing())
      {
        return;
      }

      android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Custompage921661.this);
      alert.setTitle("No Internet connection");
      alert.setMessage("Please check your connection and try again.");
      alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton)
        {
          // Retry current url
          if (currentUrl != null)
          {
            // currentUrl is read at click time; because onPageStarted skips about:blank, it still
            // holds the page that failed.
            view.loadUrl(currentUrl);
          }
        }
      });
      alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton)
        {
          dialog.dismiss();
        }
      });

      alert.create().show();
    }
  }
  
  @Override
  @TargetApi(26)
  public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail)
  {
    // Returning true reports the render process loss as handled, so the app process is not killed
    // with it. The view is destroyed and nulled, and the refresh menu and saved state code skip a
    // null webView.
    // Release resources and report the render process loss as handled
    if (webView != null)
    {
      webView.destroy();
      webView = null;
    }
    return true;
  }

  /**
   * Both overloads end in handleUrl; returning true keeps the WebView from loading the URL, and
   * false lets it load.
   */
  @Override
  @TargetApi(24)
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
  {
    Uri uri = request.getUrl();
    return handleUrl(view, uri);
  }

  @SuppressWarnings("deprecation")
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url)
  {
    // A null or empty URL is consumed so nothing loads, and lastLoadedUrl takes that value.
    if (url == null || url.equals(""))
    {
      lastLoadedUrl = url;
      return true;
    }
    else
    {
        Uri uri = Uri.parse(url);
        return handleUrl(view, uri);
    }
  }
  
  /**
   * Checks run in order and the first match wins: internal links, tel, sms when external opening
   * is off, mailto, geo, market, the remaining app scheme, then the external-open branch. With
   * externalOpenEnabled true as declared, that branch returns for every URL left, so sms links
   * pass through it and the webkit and about:blank cases are reached only when the field is false.
   */
  private boolean handleUrl(WebView view, Uri uri)
  {
      String linkScheme = uri.getScheme();
      String loadUrl = uri.toString();

      // Internal links are checked before any scheme test and are always consumed, even when no app
      // opens them.
      if (UriChecks.isInternalLink(uri))
      {
        // Handle intent url
        if (!IntentHelper.openInternalLink(Custompage921661.this, uri))
        {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
        }
        lastLoadedUrl = uri.toString();
        return true;
      }
      if ("tel".equals(linkScheme))
      {
          // tel links are rewritten by UriChecks.toDialUri and opened with ACTION_DIAL, which
          // fills in the dialer rather than placing the call.
          Uri link = UriBuilder.withFlags(UriChecks.toDialUri(uri), 5432);
          launchIntent(Intent.ACTION_DIAL, link, R.string.dialer_not_available);
          return true;
      }
      else if (!externalOpenEnabled && ("sms".equals(linkScheme) || "smsto".equals(linkScheme)))
      {
          Uri link = UriBuilder.withFlags(uri, 5432);
          // Goes through startIntentActivity so the intent is built by
          // IntentHelper.createSmsIntent for the given scheme.
          startIntentActivity(link, linkScheme);
          return true;
      }
      else if("mailto".equals(linkScheme))
      {
          Uri link = UriBuilder.withFlags(uri, 5418);
          launchIntent(Intent.ACTION_VIEW, link, R.string.no_email_clients_configured);
          return true;
      }
      else if("geo".equals(linkScheme))
      {
          Uri link = UriBuilder.withFlags(uri, 5418);
          launchIntent(Intent.ACTION_VIEW, link, R.string.no_app_found_to_open_map_location);
          return true;
      }
      else if ("market".equals(linkScheme))
      {
          Uri link = UriBuilder.withFlags(uri, 5432);
          launchIntent(Intent.ACTION_VIEW, link, R.string.no_app_found_to_open_market_link);
          return true;
      }
      else if ("vnd.youtube".equals(linkScheme))
      {
          Uri link = UriBuilder.withFlags(uri, 5383);
          launchIntent(Intent.ACTION_VIEW, link, R.string.no_app_found_to_open_url);
          return true;
      }
      else if (externalOpenEnabled)
      {
          String dataUrl = null;
          Uri link = null;
          try
          {
            // URLs that UriChecks accepts for in-view display are loaded by the WebView itself.
            if (UriChecks.isWebViewUrl(uri))
            {
                lastLoadedUrl = loadUrl;
                return false;
            }

            // Anything else is converted and handed to the browser; a missing browser produces a
            // toast, but the URL still counts as handled.
            link = UriBuilder.toExternalUri(uri);
            dataUrl = link.toString();

            try
            {
              IntentHelper.openInBrowser(view.getContext(), dataUrl);
            }
            catch (ActivityNotFoundException e)
            {
              Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            lastLoadedUrl = dataUrl;
            return true;
          }
          catch (Exception e)
          {
            // Ignore failures and fall back to an error message
          }          
          
          // Reached only when an exception escaped the block above. link is non-null only if the
          // conversion succeeded before the failure, and that case is treated as handled with the
          // converted URL remembered.
          if (UriChecks.isWebViewUrl(uri))
          {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
            		UriChecks.formatDisplayUrl(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
          }
          else if (link != null)
          {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(link)), Toast.LENGTH_SHORT).show();
            lastLoadedUrl = dataUrl;
            return true;
          }
          else
          {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
            		UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
          }

          // Each failure path ends consumed, so the WebView never loads a URL that this branch
          // could not open.
          lastLoadedUrl = loadUrl;
          return true;
      }
      else if ("file:///android_asset/webkit/".equals(loadUrl))
      {
        // Suppress reloads of boilerplate 'webkit' asset page
        return false;
      }
      else if ("about:blank".equalsIgnoreCase(loadUrl))
      {
        // If attempting to load about:blank, then the current page is failing to load
        // Redirect user to last viewable page
        boolean reverseLastUrl = false;
        // Example: if lastLoadedUrl was tel:123, handleUrl launches the dialer again instead of
        // leaving the view on about:blank; an http URL is loaded back into the view.
        Uri last = Uri.parse(lastLoadedUrl);
        if (last != null)
        {
          String scheme = last.getScheme();
          reverseLastUrl =
                  "mivorio".equals(scheme) ||
                  "tel".equals(scheme) ||
                  "mailto".equals(scheme) ||
                  "geo".equals(scheme) ||
                  "market".equals(scheme) ||
                  "vnd.youtube".equals(scheme) ||
                  "sms".equals(scheme) ||
                  "smsto".equals(scheme);
        }

        if (reverseLastUrl)
        {
          handleUrl(view, last);
        }
        else
        {
          view.loadUrl(lastLoadedUrl);
        }
        return true;
      }
      // Plain loads end here; remembering them gives the about:blank branch a page to return to.
      lastLoadedUrl = loadUrl;

      // Do not override
      // Webview will load link
      return false;
  }

  /**
   * Records the link first so that a following about:blank request fires it again. Returns false
   * and shows a toast when building or starting the intent throws.
   */
  @SuppressWarnings("ConstantConditions")
  private boolean startIntentActivity(Uri link, String protocol)
  {
    // Replace last loaded url so we don't attempt to reverse with 'about:blank' url
    lastLoadedUrl = link.toString();

    try
    {
      Intent nextActivity = IntentHelper.createSmsIntent(link, protocol);
      startActivity(nextActivity);
      return true;
    }
    catch (Exception e)
    {
      // No application installed to open the link
      Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
    }
    return false;
  }
    /**
     * Works like startIntentActivity but with a plain action intent; a noAppMessage of 0
     * suppresses the toast when no app handles it.
     */
    private boolean launchIntent(String action, Uri link, int noAppMessage)
    {
      lastLoadedUrl = link.toString();

      try
      {
        Intent nextActivity = new Intent(action, link);
        startActivity(nextActivity);
        return true;
      }
      catch (Exception e)
      {
        // No application installed to open the link
        if (noAppMessage != 0)
          Toast.makeText(getApplicationContext(), noAppMessage, Toast.LENGTH_SHORT).show();
      }
      return false;
    }
}

/**
 * Grants storage quota requests and runs the geolocation permission flow whose result comes back
 * through onRequestPermissionsResult.
 */
final class ChromeClient extends WebChromeClient
{
  @Override
  public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
  {
    // Grants twice the size the page estimated, e.g. an estimate of 5 MB yields a 10 MB quota.
    quotaUpdater.updateQuota(estimatedSize * 2);
  }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
    {
      if (geolocationEnabled)
      {
        // Verify permissions required to access location
        // The app needs both location permissions.
        final int fineLocationCheck = android.support.v4.content.ContextCompat.checkSelfPermission(Custompage921661.this, Manifest.permission.ACCESS_FINE_LOCATION);
        final int coarseLocationCheck = android.support.v4.content.ContextCompat.checkSelfPermission(Custompage921661.this, Manifest.permission.ACCESS_COARSE_LOCATION);

        // The third argument false tells the WebView not to retain the decision, so the same
        // origin can prompt again later.
        if (fineLocationCheck == PackageManager.PERMISSION_GRANTED && coarseLocationCheck == PackageManager.PERMISSION_GRANTED)
        {
          // If both location permissions are granted then report success
          callback.invoke(origin, true, false);
        }
        else
        {
          // Store the pending callback and request permission
          pendingLocationCallback = callback;
          // Only one pending request is kept; a second prompt that arrives before the result
          // replaces the first.
          pendingLocationOrigin = origin;

          if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage921661.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                  ActivityCompat.shouldShowRequestPermissionRationale(Custompage921661.this, Manifest.permission.ACCESS_COARSE_LOCATION))
          {
            String message = getString(R.string.location_permission_request);

            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int which)
              {
                // OK starts the system request, whose answer arrives in
                // onRequestPermissionsResult; Cancel denies at once, and dismissing the dialog
                // reaches cancelListener with the same denial.
                switch (which)
                {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Custompage921661.this, locationPermissions, PERMISSION_REQUEST_LOCATION_COARSE_FINE);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                    break;
                }
              }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
              }
            };

            new android.support.v7.app.AlertDialog.Builder(Custompage921661.this).setMessage(message).
                    setPositiveButton(android.R.string.ok, clickListener).
                    setNegativeButton(android.R.string.cancel, clickListener).
                    setOnCancelListener(cancelListener).
                    create().
                    show();
          }
          else
          {
            // Show standard permission request dialog
            ActivityCompat.requestPermissions(Custompage921661.this, locationPermissions, PERMISSION_REQUEST_LOCATION_COARSE_FINE);
          }
        }
      }
      else
      {
        // Location services not enabled so deny access
        callback.invoke(origin, false, false);
      }
    }
}

@Override
protected void setContentView()
{
  setContentView(R.layout.webview_main);
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event)
{
  // Back first walks the WebView history; the activity handles it only when there is no history or
  // the view is gone.
  if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack())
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
public void onPause(){
 super.onPause();
	// Pairs with onResume: WebView work and cookie syncing stop while backgrounded, and resumed
	// turns false so error dialogs are held back.
	callWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  resumed = false;
}
@Override
public void onResume(){
 super.onResume();
 callWebViewMethod("onResume");
  CookieSyncManager.getInstance().startSync();
  resumed = true;
}
@Override
public void onSaveInstanceState(Bundle outState)
{
  // The saved history is what onCreate restores when no navigation extra is present; nothing is
  // saved once the render process loss has nulled webView.
  if (webView != null)
    webView.saveState(outState);
}

@Override
public void onStart(){
  super.onStart();
}
@Override
public void onStop(){
  super.onStop();
}

@Override
protected boolean isDetailActivity()
{
 return false;
}

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * One static checker shared by every instance of this activity.
   */
  private static MivorioActivity.ThemeChecker reachabilityChecker =
          new MivorioActivity.ThemeChecker();
  @Override
  protected boolean isParentReachable()
  {
    String theme = "material";
    // The parent counts as reachable only when ThemeChecker reports the material theme as active.
    return reachabilityChecker.isThemeActive(this, theme);
  }

  @Override
  public void onDestroy()
	{
	  super.onDestroy();
	}

  /**
   * Swaps the refresh item for the webview_progress layout; onPageFinished clears it again.
   */
  protected final void startRefreshIndicator()
  {
    if (refreshItem != null)
    {
      refreshItem.setActionView(R.layout.webview_progress);
    }
  }

  /**
   * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it to restore
   * the indicator.
   */
  private boolean pageLoading = false;

  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;
  private boolean externalOpenEnabled = true;

  /**
   * Tags the location request so onRequestPermissionsResult can tell its result from other
   * requests.
   */
  private static final int PERMISSION_REQUEST_LOCATION_COARSE_FINE = 1;
  private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

  // Location pending permission
  private GeolocationPermissions.Callback pendingLocationCallback = null;
  private String pendingLocationOrigin = null;

  // Support for location access permission callback
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
  {
    // Results for other requests, or arriving with nothing pending, go to the superclass.
    if (requestCode != PERMISSION_REQUEST_LOCATION_COARSE_FINE || pendingLocationCallback == null || pendingLocationOrigin == null)
    {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    else
    {
      // Access is granted only when the result array is non-empty and every entry is granted:
      // [GRANTED, GRANTED] allows, [GRANTED, DENIED] denies, and an empty array, as from an
      // interrupted request, denies.
      boolean success = true;
      if (grantResults.length > 0)
      {
        for (int result : grantResults)
        {
          if (result != PackageManager.PERMISSION_GRANTED)
          {
            success = false;
            break;
          }
        }
      }
      else
      {
        success = false;
      }

      pendingLocationCallback.invoke(pendingLocationOrigin, success, false);
      // Clearing the pending pair sends any repeated result for this request to the superclass.
      pendingLocationCallback = null;
      pendingLocationOrigin = null;
    }
  }
}
