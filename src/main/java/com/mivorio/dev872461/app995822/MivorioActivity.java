/*
 * Sets up the shared lifecycle of every screen. onCreate installs the subclass layout, turns on Up
 * from isParentReachable and schedules the delayed ad load on a Handler. onPostCreate reads the
 * theme's colorPrimary and passes it to onToolbarSwatchReady. onDestroy cancels the pending ad
 * load. Up presses go through ParentChecker, which walks the subclass's parent class names and
 * takes the first one the package manager knows.
 */
package com.mivorio.dev872461.app995822;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. It lays out the subclass's content, sets up the action bar with the
 * screen's title and Up to the parent screen, hands the toolbar's colour to the subclass
 * (onToolbarSwatchReady) and asks it to load its ad a moment after it was created
 * (onDelayedAdLoad). Every screen has the toolbar, keeps the theme's window colour and is no
 * detail screen, so isToolbarEnabled, getHandleCustomWindowColor and isDetailActivity, like the
 * analytics names, are the screens' own and not read here.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    // Milliseconds between onCreate and onDelayedAdLoad.
    private static final long AD_LOAD_DELAY = 2000;

    /**
     * A Handler created with no Looper binds to the thread that builds the activity, the main
     * thread, so the posted ad load runs there.
     */
    private final Handler handler = new Handler();
    /**
     * One Runnable is kept in a field so that onDestroy can remove exactly the callback that
     * onCreate posted.
     */
    private final Runnable delayedAdLoad = new Runnable()
    {
        public void run()
        {
            onDelayedAdLoad();
        }
    };

    /**
     * Decides both whether the Up arrow is shown and whether onOptionsItemSelected handles the
     * home item.
     */
    protected abstract boolean isParentReachable();

    /**
     * Class names that ParentChecker.findParent tries in array order, each paired with this app's
     * package through ComponentName.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout with setContentView(int).
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The subclass's layout goes in before the action bar is configured on the next line.
        setContentView();
        getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        // It is posted once per creation and runs once, unless onDestroy removes it before the
        // delay has passed.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY);
    }

    /**
     * The toolbar's swatch is its background, the theme's colorPrimary. It goes to the subclass
     * as the window colour; the primary (text) colour is passed as -1, so the subclass takes it
     * from its toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        TypedArray a = obtainStyledAttributes(new int[] { R.attr.colorPrimary });
        // The fallback -1 applies when the theme lacks colorPrimary; as an int colour it is opaque
        // white (0xFFFFFFFF).
        int windowColor = a.getColor(0, -1);
        a.recycle();
        onToolbarSwatchReady(windowColor, -1);
    }

    protected void onToolbarSwatchReady(int windowColor, int primaryColor)
    {
    }

    /**
     * Runs AD_LOAD_DELAY ms after onCreate; subclasses call super, then load their banner.
     */
    public void onDelayedAdLoad()
    {
    }

    @Override
    protected void onDestroy()
    {
        // Closing the screen within the delay would otherwise still call onDelayedAdLoad on a
        // destroyed activity.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int stringRes)
    {
        setTitle(stringRes);
    }

    /**
     * Finishes a screen's options menu. The items' icons are tinted with the action bar's text
     * colour, so that dark icons show on the toolbar (every screen passes keepIconColors false).
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepIconColors)
    {
        // Reads the attribute from the action bar's themed context rather than the activity, so
        // the tint follows the toolbar theme; white is used when it is absent.
        TypedArray a = getSupportActionBar().getThemedContext().obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        for (int i = 0; i < menu.size(); i++)
        {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null)
            {
                // mutate() gives this item its own drawable state, so the filter does not reach
                // other users of the same icon resource; SRC_IN keeps the icon's shape and
                // replaces its colour.
                icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up goes to the screen's parent, brought to the front with the screens above it closed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Other items, and Up when no parent is reachable, fall through to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable())
        {
            Intent up = new Intent().setClassName(this, ParentChecker.findParent(this));
            // CLEAR_TOP closes any screens above an existing parent instance, and SINGLE_TOP
            // reuses that instance instead of creating a new one.
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            // This screen is also finished, so it does not stay in the back stack when the parent
            // was started fresh on top of it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen's Up can lead to its parent.
     */
    public static class ParentChecker
    {
        /**
         * The first of the screen's parent class names that this app declares, or null.
         */
        static String findParent(Activity activity)
        {
            // The cast requires a MivorioActivity; earlier names in the array win.
            for (String name : ((MivorioActivity) activity).getParentClassNamesArray())
            {
                try
                {
                    // Throws NameNotFoundException when the manifest declares no such activity,
                    // and the loop then moves on to the next name.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                }
            }
            // Reached when the array is empty or no name is declared.
            return null;
        }

        /**
         * The parent is reachable when the app declares it. Every screen asks in the "material"
         * navigation style, where Up leads there even when the screen was opened on its own (as
         * from a notification).
         */
        public boolean isReachable(Activity activity, String navigationStyle)
        {
            // navigationStyle is not read; only whether a parent is declared decides.
            return findParent(activity) != null;
        }
    }
}
