/*
 * Static helpers that build or start intents from a url or Uri; openInAppLink checks that the
 * target screen resolves before starting it.
 */
package com.mivorio.dev872461.app995822;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links in other apps or in the app's own screens.
 */
public class IntentLauncher
{
    /**
     * Shows the link in the app that views it; throws ActivityNotFoundException when none does.
     */
    public static void openUrl(Context context, String url)
    {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * The intent for an sms or smsto link (schemeType): a message to the link's number, with the
     * link's body= text.
     */
    public static Intent createIntent(Uri uri, String schemeType)
    {
        // The limit of 2 keeps any later '?' inside the query. Example: "smsto:123?body=hi" splits
        // into "123" and "body=hi".
        String[] parts = uri.getSchemeSpecificPart().split("\\?", 2);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(schemeType, parts[0], null));
        if (parts.length > 1)
        {
            for (String parameter : parts[1].split("&"))
            {
                if (parameter.startsWith("body="))
                {
                    // substring(5) drops "body="; when body= appears twice, the last one wins, and
                    // other parameters are ignored.
                    intent.putExtra("sms_body", parameter.substring(5));
                }
            }
        }
        return intent;
    }

    /**
     * Opens the screen an in-app link names, mivorio://ScreenClass, handing it the link's path as
     * the asset page to show (mivorio://Website758611/links.html). False when the app has no such
     * screen.
     */
    public static boolean openInAppLink(Activity activity, Uri uri)
    {
        // The host is taken as a class name directly under the app's package.
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
        // Checking resolution first returns false instead of letting startActivity throw
        // ActivityNotFoundException.
        if (intent.resolveActivityInfo(activity.getPackageManager(), 0) == null)
        {
            return false;
        }
        String page = uri.getPath();
        // A path of "/" or none passes no page.
        if (page != null && page.length() > 1)
        {
            intent.putExtra("com.mivorio.dev872461.app995822.NAVIGATION_PAGE", page);
        }
        activity.startActivity(intent);
        return true;
    }
}
