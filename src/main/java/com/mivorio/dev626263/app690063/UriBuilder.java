package com.mivorio.dev626263.app690063;

import android.net.Uri;

/**
 * Turns a link the web screens hand on into the address the other app is given.
 */
public final class UriBuilder {
    private UriBuilder() {
    }

    /**
     * The link with the handling code of its kind (5432 tel/sms/market, 5418 mailto/geo, 5383
     * vnd.youtube); none of them changes the address in this app, so it is handed on as it is.
     */
    public static Uri withFlags(Uri uri, int flags) {
        return uri;
    }

    /** The address for another app, its scheme in lower case as intent filters match it. */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
