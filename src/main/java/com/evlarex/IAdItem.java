package com.evlarex;

import android.view.View;

/**
 * One ad of a loaded ad list.
 */
public interface IAdItem {
    interface ISize {
        int getWidth();

        int getHeight();
    }

    boolean isAvailable();

    boolean has(String key);

    ISize getImageSize(String key);

    int getIndex();

    void bind(String[] keys, View[] views);

    void bind(View parent, String[] keys, int[] ids);

    /**
     * Runs a named command on the item; items without commands answer null.
     */
    default Object execute(String command, Object[] args) {
        return null;
    }
}
