/*
 * Both methods read the launcher's parallel string arrays of classes and titles, which must share
 * their order so that an index from resolveIndex picks the matching title.
 */
package com.mivorio.dev872461.app995822;

import android.content.Context;

import java.util.Arrays;

/**
 * A screen's place in the launcher's list and its label there.
 */
public class ColorUtils
{
    /**
     * The position of the screen in the launcher's list, or -1 when it is not listed.
     */
    public static int resolveIndex(Context context)
    {
        // Matches the context's exact class name, so a subclass or a non-activity context gives
        // -1, and getLabel then falls back to the app name.
        return Arrays.asList(context.getResources().getStringArray(R.array.launcher_screen_classes))
                .indexOf(context.getClass().getName());
    }

    /**
     * The title the launcher lists at index; the app's name for an index outside the list.
     */
    public static String getLabel(Context context, int index)
    {
        String[] titles = context.getResources().getStringArray(R.array.launcher_screen_titles);
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }
}
