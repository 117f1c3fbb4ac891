package android.support.v4.view;

import android.view.MenuItem;

import com.mivorio.dev872461.app995822.R;

/**
 * Stand-in for android.support.v4.view.g, the support library's MenuItemCompat under its
 * obfuscated name, as the screens use it for their refresh item: b(item) starts the item's
 * progress (its action view becomes the app's refresh_progress spinner), a(item) stops it. Both
 * hand on to MenuItemCompat.setActionView.
 */
public class g
{
    public static MenuItem a(MenuItem item)
    {
        return MenuItemCompat.setActionView(item, null);
    }

    public static MenuItem b(MenuItem item)
    {
        return MenuItemCompat.setActionView(item, R.layout.refresh_progress);
    }
}
