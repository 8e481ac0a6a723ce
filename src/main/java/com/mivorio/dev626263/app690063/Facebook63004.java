/*
 * Shows web content in a WebView and decides, link by link, whether each one loads in place or
 * goes to another app. The page comes from an intent extra, from saved state, or from a default
 * string resource. WebClient sends every navigation through handleUrl and keeps lastUrl, so a
 * later about:blank can go back to the previous page or run its external link again. onPageStarted
 * and onPageFinished keep currentUrl and loading, which the refresh item, the retry dialog and the
 * progress icon read. ChromeClient keeps a geolocation callback and origin in fields until
 * onRequestPermissionsResult answers request code 1. Pause and resume are passed to the WebView by
 * name and start or stop cookie syncing.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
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

public class Facebook63004 extends MivorioActivity {
      /**
       * Set in onCreate and set to null after a renderer crash, which is why most methods check it
       * for null first.
       */
      WebView webView;
      /**
       * -1 means not yet set; onCreate fills it from ActivityUtils.getActivityId only in that
       * case.
       */
      int colorMode = -1;
      /**
       * Last URL passed to onPageStarted other than about:blank; used by refresh, by Retry and to
       * decide whether a load error concerns the visible page.
       */
      private String currentUrl;
      /**
       * True between onResume and onPause; the error dialog is only built while this is true.
       */
      private boolean resumed;
      MenuItem refreshItem;
      private int pendingCode = -1;
      /**
       * When true, sms and smsto links skip their own branch and, like other unmatched links, fall
       * through to the open-outside branch of handleUrl.
       */
      private boolean externalIntentsDisabled = false;
      /**
       * Lets onCreateOptionsMenu show the progress view if the menu is created while a page is
       * still loading.
       */
      private boolean loading = false;
      private boolean geolocationEnabled = false;
      private boolean zoomEnabled = true;
      /**
       * geoCallback and geoOrigin hold a pending location prompt until the permission result or
       * the rationale dialog answers it.
       */
      private GeolocationPermissions.Callback geoCallback = null;
      private String geoOrigin = null;
      /**
       * Requested together under request code 1, the code onRequestPermissionsResult checks.
       */
      private static String[] permissions = {
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION
      };
      private static ThemeChecker helper = new ThemeChecker();
      /**
       * Looks up a public no-argument WebView method by name and calls it; a missing method or a
       * failing call is caught, so the lifecycle call becomes a no-op.
       */
      private void invokeNoArgMethod(String name) {
      if (webView != null) {
      try {
      Method m = WebView.class.getMethod(name);
      m.invoke(webView);
      } catch (NoSuchMethodException nsme) {
      // Ignore
      } catch (IllegalAccessException e) {
      // Ignore
      } catch (InvocationTargetException e) {
      // Ignore
      }
      }
      }
      final class WebClient extends WebViewClient {
      /**
       * The last URL handled; empty at first, read when about:blank is requested.
       */
      String lastUrl = "";
      private void showErrorDialog(final WebView view, String failingUrl) {
      // Only a failure of the page being shown counts; errors for other resources are ignored.
      // about:blank replaces the broken page, and because onPageStarted never stores about:blank
      // in currentUrl, Retry reloads the failed page.
      if(currentUrl != null && currentUrl.equals(failingUrl)) {
      view.loadUrl("about:blank");
      // A paused or finishing activity gets the blank page but no dialog.
      if(resumed && !isFinishing()) {
      android.support.v7.app.AlertDialog.Builder dlg_builder = new android.support.v7.app.AlertDialog.Builder(Facebook63004.this);
      dlg_builder.setTitle("No Internet connection");
      dlg_builder.setMessage("Please check your connection and try again.");
      dlg_builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
      if (currentUrl != null) {
      view.loadUrl(currentUrl);
      }
      }
      });
      dlg_builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      }
      });
      android.support.v7.app.AlertDialog dlg = dlg_builder.create();
      dlg.show();
      }
      }
      }
      @Override
      public void onLoadResource(WebView view, String url) {
      // Nothing to do
      }
      /**
       * lastUrl is set before the attempt so that a later about:blank can run the same link again;
       * any failure shows a toast and returns false.
       */
      private boolean startIntentForUri(Uri uri, String scheme) {
      lastUrl = uri.toString();
      try {
      Intent friendIntent = IntentHelper.createSmsIntent(uri, scheme);
      startActivity(friendIntent);
      return true;
      } catch (Exception e) {
      Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      return false;
      }
      }
      /**
       * Same pattern for a plain action intent; an errorMessage of 0 means fail without a toast.
       */
      private boolean launchIntent(String action, Uri uri, int errorMessage) {
      lastUrl = uri.toString();
      try {
      Intent intent = new Intent(action, uri);
      startActivity(intent);
      return true;
      } catch (Exception e) {
      if (errorMessage != 0) {
      Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
      }
      return false;
      }
      }
      /**
       * Returns true when the link is taken care of here and the WebView must not load it, false
       * to let the WebView load it. The branches run in order: internal links, then fixed schemes,
       * then the open-outside branch, then two special URLs, then ordinary loading.
       */
      private boolean handleUrl(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      String uriString = uri.toString();
      // Internal links count as handled even when opening fails; the user only sees a toast.
      if(UriChecks.isInternalLink(uri)) {
      if(!IntentHelper.openInternalLink(Facebook63004.this, uri)) {
      Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
      }
      lastUrl = uri.toString();
      return true;
      }
      // tel links always go to the dialer, whatever externalIntentsDisabled says; the result of
      // launchIntent is ignored, as in the other scheme branches.
      if("tel".equals(scheme)) {
      launchIntent(Intent.ACTION_DIAL, UriBuilder.withFlags(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
      return true;
      } else if (!externalIntentsDisabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
      startIntentForUri(UriBuilder.withFlags(uri, 5432), scheme);
      return true;
      } else if ("mailto".equals(scheme)) {
      Uri emailUri = UriBuilder.withFlags(uri, 5418);
      launchIntent(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
      return true;
      } else if ("geo".equals(scheme)) {
      Uri mapUri = UriBuilder.withFlags(uri, 5418);
      launchIntent(Intent.ACTION_VIEW, mapUri, R.string.no_app_found_to_open_map_location);
      return true;
      } else if ("market".equals(scheme)) {
      Uri marketUri = UriBuilder.withFlags(uri, 5432);
      launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
      return true;
      } else if ("vnd.youtube".equals(scheme)) {
      Uri marketUri = UriBuilder.withFlags(uri, 5383);
      launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_url);
      return true;
      } else if (externalIntentsDisabled) {
      // Open the link outside of this activity
      Uri parsedUri = null;
      String reparsedUrl = null;
      boolean parsed;
      try {
      // Links that UriChecks accepts as WebView URLs stay in the WebView; others are converted,
      // and an exception leaves parsed false and parsedUri possibly null.
      if(UriChecks.isWebViewUrl(uri)) {
      lastUrl = uriString;
      return false;
      }
      parsedUri = UriBuilder.toExternalUri(uri);
      reparsedUrl = parsedUri.toString();
      parsed = true;
      } catch (Exception e) {
      parsed = false;
      }
      // A missing browser only gives a toast; the link still counts as handled and lastUrl becomes
      // the converted URL.
      if (parsed) {
      try {
      try {
      IntentHelper.openInBrowser(view.getContext(), reparsedUrl);
      } catch (ActivityNotFoundException ex) {
      // No application can handle this request. Please install a web browser or check your URL.
      Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }
      lastUrl = reparsedUrl;
      return true;
      } catch (Exception e) {
      // nothing to do here
      }
      }
      // If we got this far then we failed to open
      if(UriChecks.isWebViewUrl(uri)) {
      Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatDisplayUrl(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
      lastUrl = uriString;
      return true;
      } else if(parsedUri != null) {
      // The failure message shows the converted URI when conversion worked, and the original URI
      // otherwise.
      Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(parsedUri)), Toast.LENGTH_SHORT).show();
      lastUrl = reparsedUrl;
      return true;
      }
      Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
      lastUrl = uriString;
      return true;
      } else if ("file:///android_asset/webkit/".equals(uriString)) {
      // Let this url load in the WebView
      return false;
      } else if ("about:blank".equalsIgnoreCase(uriString)) {
      // Go back to the previous url; if it was an external link, handle it again
      Uri previousUri = Uri.parse(lastUrl);
      // If the previous link used one of these schemes, it is passed through handleUrl again; any
      // other lastUrl is loaded again in the WebView. Example: lastUrl "tel:123" opens the dialer
      // again instead of loading a page.
      boolean reload = false;
      if (previousUri != null) {
      String externalScheme = previousUri.getScheme();
      reload = "mivorio".equals(externalScheme) ||
      "tel".equals(externalScheme) ||
      "mailto".equals(externalScheme) ||
      "geo".equals(externalScheme) ||
      "market".equals(externalScheme) ||
      "vnd.youtube".equals(externalScheme) ||
      "sms".equals(externalScheme) ||
      "smsto".equals(externalScheme);
      }
      if (reload) {
      handleUrl(view, previousUri);
      } else {
      view.loadUrl(lastUrl);
      }
      return true;
      }
      // Ordinary links are recorded and loaded by the WebView itself.
      lastUrl = uriString;
      return false;
      }
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Older callback; a null or empty URL is blocked and stored as lastUrl. Both overloads end
      // in handleUrl, so link rules live in one place.
      if(url != null && !url.equals("")) {
      Uri uri = Uri.parse(url);
      return handleUrl(view, uri);
      }
      lastUrl = url;
      return true;
      }
      @TargetApi(Build.VERSION_CODES.N)
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      Uri uri = request.getUrl();
      return handleUrl(view, uri);
      }
      @Override
      public void onPageFinished(WebView view, String url) {
      // Clears the spinner set by updateRefreshIcon and flushes cookies. When a blank page such as
      // the one loaded on error finishes, the history is cleared.
      loading = false;
      if (refreshItem != null) {
      refreshItem.setActionView(null);
      }
      CookieSyncManager.getInstance().sync();
      if (url.equals("about:blank")) {
      view.clearHistory();
      }
      }
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {

      // Remember the last real page
      if (!url.equals("about:blank")) {
      currentUrl = url;
      }
      loading = true;
      updateRefreshIcon();
      }
      @TargetApi(Build.VERSION_CODES.N)
      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      error.getErrorCode();
      String failingUrl = request.getUrl().toString();
      showErrorDialog(view, failingUrl);
      }
      @SuppressWarnings("deprecation")  // We need this deprecated method for older OSes
      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      showErrorDialog(view, failingUrl);
      }
      @Override
      public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      // Destroys the dead view and clears the field so later null checks skip it; returning true
      // reports the crash as handled, so the system does not end the app.
      if (Facebook63004.this.webView != null) {
      Facebook63004.this.webView.destroy();
      Facebook63004.this.webView = null;
      }
      return true;
      }
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
      }
      }
      final class ChromeClient extends WebChromeClient {
      /**
       * Grants twice the estimated size; an estimate of 1,048,576 bytes gives a quota of
       * 2,097,152.
       */
      @Override
      public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
      WebStorage.QuotaUpdater quotaUpdater) {
      // Silently double the requested Web Storage size
      quotaUpdater.updateQuota(estimatedSize * 2);
      }
      /**
       * The prompt is answered at once when location access is off or both permissions are held.
       * Otherwise the callback is stored and answered later, by the rationale dialog or by
       * onRequestPermissionsResult.
       */
      @Override
      public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      if (geolocationEnabled) {
      if (ContextCompat.checkSelfPermission(Facebook63004.this,
      Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
      && ContextCompat.checkSelfPermission(Facebook63004.this,
      Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      // Already granted
      callback.invoke(origin, true, false);
      } else {
      // Remember for later
      geoCallback = callback;
      geoOrigin = origin;
      // Should we show an explanation to the user about why we need this?
      if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook63004.this,
      Manifest.permission.ACCESS_FINE_LOCATION) ||
      ActivityCompat.shouldShowRequestPermissionRationale(Facebook63004.this,
      Manifest.permission.ACCESS_COARSE_LOCATION)) {
      // Ask the user for permission (with rationale, if indicated)
      final String message = getString(R.string.location_permission_request);
      // OK requests the permissions under code 1 and leaves the answer to
      // onRequestPermissionsResult; Cancel denies the origin at once.
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dlgInterface, int i) {
      switch (i) {
      case DialogInterface.BUTTON_POSITIVE:
      ActivityCompat.requestPermissions(Facebook63004.this,
      permissions, 1);
      break;
      case DialogInterface.BUTTON_NEGATIVE:
      geoCallback.invoke(geoOrigin, false, false);
      break;
      }
      }
      };
      // Dismissing the dialog without a button also denies, so the page is not left waiting.
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dlgInterface) {
      geoCallback.invoke(geoOrigin, false, false);
      }
      };
      android.support.v7.app.AlertDialog alert = new android.support.v7.app.AlertDialog.Builder(Facebook63004.this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create();
      alert.show();
      } else {
      // Just ask the user for permission
      ActivityCompat.requestPermissions(Facebook63004.this,
      permissions, 1);
      }
      }
      } else {
      // Deny explicitly off the bat
      callback.invoke(origin, false, false);
      }
      }
      }
      protected boolean getHandleCustomWindowColor() {
      return false;
      }
      protected boolean isToolbarEnabled() {
      return true;
      }
      /**
       * Parent navigation is offered only while the helper reports the "material" theme active.
       */
      protected boolean isParentReachable() {
      return helper.isThemeActive(this, "material");
      }
      /**
       * Parent activity class names come from a string array resource.
       */
      public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
      }
      public void onBackPressed() {
      super.onBackPressed();
      }
      @Override
      protected boolean isDetailActivity() {
      return false;
      }
      protected void setContentView() {
      setContentView(R.layout.webview_main);
      }
      protected String getActivityTitleForAnalytics() {
      return getString(R.string.Facebook63004_activity_title);
      }
      protected String getActivityTypeForAnalytics() {
      return "Website";
      }
      @Override
      public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if(colorMode == -1) {
      colorMode = ActivityUtils.getActivityId(this);
      }
      setToolbarTitle(R.string.Facebook63004_activity_title);
      // CookieSyncManager.getInstance, used in onPageFinished, onPause and onResume, needs this
      // instance created first.
      CookieSyncManager.createInstance(this);
      this.webView = (WebView)this.findViewById(R.id.webView1);
      this.webView.setWebChromeClient(new ChromeClient());
      // Enable Geolocation if requested
      if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
      }
      webView.setWebViewClient(new WebClient());
      // Set Java Script Enabled
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      webView.getSettings().setLightTouchEnabled(true);
      // Enable HTML5 Local Storage
      webView.getSettings().setDatabaseEnabled(true);
      // Web database files go under the app's own data directory, built from the package name.
      String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
      this.webView.getSettings().setDatabasePath(databasePath);
      this.webView.getSettings().setDomStorageEnabled(true);
      // These setters only exist from API 21 on, hence the version check.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
      }
      if (Build.VERSION.SDK_INT > 7) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }
      // zoomEnabled drives five settings together; pinch zoom stays while the on-screen zoom
      // buttons are hidden.
      webView.getSettings().setBuiltInZoomControls(zoomEnabled);
      webView.getSettings().setDisplayZoomControls(false);
      webView.getSettings().setSupportZoom(zoomEnabled);
      webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
      webView.getSettings().setUseWideViewPort(zoomEnabled);
      // A download is first offered to any app that views its MIME type; if none exists, the URL
      // goes to a browser.
      android.webkit.DownloadListener downloadListener = new android.webkit.DownloadListener() {
      public void onDownloadStart(String url, String userAgent, String contentDisposition,
      String mimeType, long contentLength) {
      Uri u = Uri.parse(url);
      // Now, ask the system if anything will open this sort of data
      Intent viewIntent = new Intent(Intent.ACTION_VIEW);
      viewIntent.setDataAndType(u, mimeType);
      try {
      startActivity(viewIntent);
      } catch(ActivityNotFoundException e) {
      // No application can handle this request, so open the url in a browser
      IntentHelper.openInBrowser(webView.getContext(), url);
      }
      }
      };
      this.webView.setDownloadListener(downloadListener);
      // Need to figure out what page to load (of the many this activity could handle
      String page = "";
      // First try to get the page from the intent, which would be passed in when the activity is launched
      Intent i = getIntent();
      // Page choice: intent extra first, then saved state, then the default resource. An extra of
      // "/a.html" is added to the end of the asset prefix.
      if (i != null) {
      page = i.getStringExtra("com.mivorio.dev626263.app690063.NAVIGATION_PAGE");
      }
      if (page != null && !page.equals("")) {
      // We have an explicit page for this activity
      String url = "file:///android_asset/Facebook63004" + page;
      webView.loadUrl(url);
      } else {
      // This was a restart probably and we have saved our state.
      if (savedInstanceState != null) {
      // Saved state is used only when no explicit page was passed, so an extra always wins after a
      // restart.
      webView.restoreState(savedInstanceState);
      } else {
      // Just load the URL of the first page as a default
      webView.loadUrl(getString(R.string.Facebook63004_webview_content));
      }
      }
      LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdHelper.loadBanner(this, contentAdLayout);
      }
      @Override
      public void onDelayedAdLoad() {
      // The banner is requested again when the delayed ad load fires.
      super.onDelayedAdLoad();
      LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdHelper.loadBanner(this, contentAdLayout);
      }
      @Override
      public void onDestroy() {
      super.onDestroy();
      }
      @Override
      public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back steps through WebView history first and reaches the activity only when there is none.
      if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
      this.webView.goBack();
      return true;
      }
      return super.onKeyDown(keyCode, event);
      }
      @Override
      public void onPause() {
      super.onPause();
      // With resumed false, load errors no longer open dialogs until onResume.
      invokeNoArgMethod("onPause");
      CookieSyncManager.getInstance().stopSync();
      resumed = false;
      }
      @Override
      public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Handles only code 1 with a stored prompt. An empty result, as on cancel, counts as denied;
      // every entry must be granted, so {GRANTED, DENIED} gives false. The stored prompt is
      // cleared after the answer.
      if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
      // If it is cancelled, the array lengths are 0
      boolean allGranted = grantResults.length > 0;
      for (final int permission : grantResults) {
      allGranted &= (permission == PackageManager.PERMISSION_GRANTED);
      }
      geoCallback.invoke(geoOrigin, allGranted, false);
      geoCallback = null;
      geoOrigin = null;
      } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      }
      @Override
      public void onResume() {
      super.onResume();
      invokeNoArgMethod("onResume");
      CookieSyncManager.getInstance().startSync();
      resumed = true;
      }
      @Override
      public void onSaveInstanceState(Bundle outState) {
      // Stores the WebView back stack so that onCreate can restore it without an explicit page.
      if (webView != null) {
      webView.saveState(outState);
      }
      }
      @Override
      public void onStart() {
      super.onStart();
      }
      @Override
      public void onStop() {
      super.onStop();
      }
      @Override
      public boolean onCreateOptionsMenu(final Menu menu) {
      // Inflate the menu; this adds items to the action bar if it is present.
      getMenuInflater().inflate(R.menu.webview_options_menu, menu);
      // The item is kept for the WebView callbacks; if a load is already running, the progress
      // view is shown at once.
      refreshItem = menu.findItem(R.id.refresh);
      if (loading) {
      updateRefreshIcon();
      }
      return super.onCreateOptionsMenu(menu);
      }
      /**
       * Replaces the refresh icon with a progress layout until onPageFinished removes it.
       */
      protected final void updateRefreshIcon() {
      if (refreshItem != null) {
      refreshItem.setActionView(R.layout.webview_progress);
      }
      }
      @Override
      public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
      case R.id.refresh: {
      // Refresh the current page
      if (webView != null) {
      // Loading currentUrl instead of calling reload matters after an error, when the WebView
      // shows about:blank and reload would only reload the blank page.
      if (currentUrl != null) {
      webView.loadUrl(currentUrl);
      } else {
      webView.reload();
      }
      }
      return true;
      }
      }
      return super.onOptionsItemSelected(item);
      }
}
