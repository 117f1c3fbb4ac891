/*
 * Static helpers that classify a URI by its scheme and turn it into text for people, or into a
 * cleaned tel: URI.
 */
package com.mivorio.dev872461.app995822;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tests and display forms of the links a web page follows.
 */
public class UriUtils
{
    /**
     * Links to the app's own screens: mivorio://ScreenClass[/asset page].
     */
    public static boolean isInAppLink(Uri uri)
    {
        // The scheme match ignores case, so MIVORIO also counts.
        return "mivorio".equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isWebUrl(Uri uri)
    {
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * The link as a person reads it, with its escapes decoded.
     */
    public static String getDisplayText(Uri uri)
    {
        // Percent escapes are decoded, so %20 shows as a space.
        return Uri.decode(uri.toString());
    }

    /**
     * Shortens a web address for a message: no http(s):// in front, no slash at the end.
     */
    public static String formatDisplayText(String text)
    {
        String shown = text.replaceFirst("^(?i)https?://", "");
        return shown.endsWith("/") ? shown.substring(0, shown.length() - 1) : shown;
    }

    /**
     * A tel: link with the number alone, as a dialer takes it: slashes, spaces, dashes and
     * brackets dropped; digits, +, *, #, pauses and waits kept.
     */
    public static Uri toDialUri(Uri uri)
    {
        // fromParts escapes the cleaned number as a scheme-specific part, so characters such as #
        // are encoded in the URI's string form.
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }
}
