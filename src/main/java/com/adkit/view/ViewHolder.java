package com.adkit.view;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Holds a view weakly, so keeping the holder does not keep the view alive.
 */
public class ViewHolder {
    private final WeakReference<View> ref;

    private ViewHolder(View view) {
        // The view can be collected while the holder is still in use.
        this.ref = new WeakReference<View>(view);
    }

    public static ViewHolder wrap(View v) {
        return new ViewHolder(v);
    }

    /**
     * Wraps the child of parent with the id (the holder is empty when there is none).
     */
    public static ViewHolder find(View parent, int id) {
        // The holder is empty from the start when no child has the id. A null parent throws
        // NullPointerException.
        return new ViewHolder(parent.findViewById(id));
    }

    /**
     * The view, or null once it has been collected.
     */
    public View getView() {
        return ref.get();
    }
}
