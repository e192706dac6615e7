/*
 * Finds a test view by class with a depth-first walk over a view tree, checking each view before
 * its children in index order.
 */
package com.zenlario.app;

import android.view.View;
import android.view.ViewGroup;

final class TestViews {
    private TestViews() {}

    /** The first view of the given class under v, depth first. */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        // Null when nothing matches.
        return null;
    }
}
