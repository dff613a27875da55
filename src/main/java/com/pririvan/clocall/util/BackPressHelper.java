/*
 * Both public entry points come down to one scan of a FragmentManager's own fragments, in list
 * order. The scan stops at the first visible BackHandler that returns true. Nested fragments are
 * reached only if that handler calls handleBackPress(this) itself.
 */
package com.pririvan.clocall.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Offers a back press to the visible fragments that are BackHandlers, until one handles it.
 */
public class BackPressHelper {

    public static boolean handleBackPress(FragmentActivity activity) {
        return handleBackPress(activity.getSupportFragmentManager());
    }

    public static boolean handleBackPress(Fragment fragment) {
        return handleBackPress(fragment.getChildFragmentManager());
    }

    private static boolean handleBackPress(FragmentManager fragmentManager) {
        for (Fragment child : fragmentManager.getFragments()) {
            if (child instanceof BackHandler && child.isVisible() && ((BackHandler) child).onBackPressed()) {
                return true;
            }
        }
        return false;
    }
}
