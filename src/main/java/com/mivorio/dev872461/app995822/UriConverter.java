/*
 * convert rewrites a URI by one of three mode constants, treating the part before the first '?'
 * and the query separately. normalize only trims the URI and fixes the case of its scheme.
 */
package com.mivorio.dev872461.app995822;

import android.net.Uri;

/**
 * Cleans a link before it goes to another app, by the kind of payload its scheme carries.
 */
public class UriConverter
{
    /**
     * Numbers and ids (tel, sms, market): white space, raw or escaped, is dropped before the query.
     */
    static final int STRIP_SPACES = 5432;
    /**
     * Free text in the query (mailto subject and body, geo search): raw white space and
     * form-style '+' become %20, so that mail and map apps show spaces.
     */
    static final int ENCODE_SPACES = 5418;
    /**
     * A video link reduced to scheme:id, the id being the last segment of its path.
     */
    static final int VIDEO_ID = 5383;

    public static Uri convert(Uri uri, int mode)
    {
        String link = uri.toString().trim();
        // This is the index of the first '?', or the length when there is none, in which case the
        // query part is empty.
        int query = link.indexOf('?') < 0 ? link.length() : link.indexOf('?');
        switch (mode)
        {
            case STRIP_SPACES:
                // For example, tel:12 34%2056 becomes tel:123456, and the query is kept as it is.
                return Uri.parse(link.substring(0, query).replaceAll("\\s|%20", "") + link.substring(query));
            case ENCODE_SPACES:
                // For example, subject=Hi+there becomes subject=Hi%20there; the part before the
                // query is untouched.
                return Uri.parse(link.substring(0, query) + link.substring(query).replaceAll("\\s|\\+", "%20"));
            case VIDEO_ID:
                // Works on the original URI, not the trimmed text: a path ending in /videos/abc
                // followed by ?t=5 gives scheme:abc.
                String path = uri.getSchemeSpecificPart().split("\\?")[0];
                return Uri.parse(uri.getScheme() + ":" + path.substring(path.lastIndexOf('/') + 1));
            default:
                // An unknown mode returns the URI unchanged, not even trimmed.
                return uri;
        }
    }

    /**
     * The link trimmed and with its scheme in lower case, as apps match it.
     */
    public static Uri normalize(Uri uri)
    {
        return Uri.parse(uri.toString().trim()).normalizeScheme();
    }
}
