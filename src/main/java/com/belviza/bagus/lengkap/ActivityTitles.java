/*
 * Looks up a screen title by its index in a string-array resource.
 */
package com.belviza.bagus.lengkap;

import android.content.Context;

/** Screen titles, parallel to the screen classes in activity_000_classes. */
final class ActivityTitles {
    private ActivityTitles() {
    }

    static String getTitle(Context context, int activityIndex) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // Out-of-range indexes, negative or past the end, give an empty string instead of an
        // exception.
        return activityIndex >= 0 && activityIndex < titles.length ? titles[activityIndex] : "";
    }
}
