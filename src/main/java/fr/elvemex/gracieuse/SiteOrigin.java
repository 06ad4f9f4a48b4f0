/*
 * Accepts a URI only when its scheme is https and its host exactly equals HOST; anything else,
 * including null, is rejected.
 */
package fr.elvemex.gracieuse;

import android.net.Uri;

final class SiteOrigin {

    static final String HOST = "app.example";

    private SiteOrigin() {}

    static boolean isTrusted(Uri uri) {
        if (uri == null) {
            return false;
        }

        if (!"https".equals(uri.getScheme())) {
            return false;
        }

        // Exact comparison, so subdomains or a missing host fail.
        return HOST.equals(uri.getHost());
    }
}
