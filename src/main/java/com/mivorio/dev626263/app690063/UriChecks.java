/*
 * Classifies a link by its scheme and formats links for display.
 */
package com.mivorio.dev626263.app690063;

import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * What kind of link a web screen is asked to follow, and how it reads in a message.
 */
public final class UriChecks {
    private static final List<String> WEB_VIEW_SCHEMES = Arrays.asList("http", "https", "file", "about", "data", "javascript");

    private UriChecks() {
    }

    /** A link to a screen of this app: mivorio://ClassName/page. */
    public static boolean isInternalLink(Uri uri) {
        // Compared case-sensitively, unlike isWebViewUrl.
        return "mivorio".equals(uri.getScheme());
    }

    /** A link the WebView shows itself (web pages, the bundled pages, about:blank, ...). */
    public static boolean isWebViewUrl(Uri uri) {
        // A uri with no scheme is never a WebView url.
        return uri.getScheme() != null && WEB_VIEW_SCHEMES.contains(uri.getScheme().toLowerCase());
    }

    public static String getDisplayUrl(Uri uri) {
        return uri.toString();
    }

    /** The address without its scheme and trailing slash, e.g. "example.com/page". */
    public static String formatDisplayUrl(String url) {
        return url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", "").replaceFirst("/$", "");
    }

    /** A tel: link as the dialer takes it: tel://123 becomes tel:123. */
    public static Uri toDialUri(Uri uri) {
        // tel:123 has the part 123 and passes unchanged.
        return Uri.parse("tel:" + uri.getSchemeSpecificPart().replaceFirst("^//", ""));
    }
}
