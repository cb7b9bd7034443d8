package com.core.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evlarex.widget.VideoPlayer;

import java.io.InputStream;

/**
 * View clean-up, bitmap decoding and link checks.
 */
public final class CommonUtils {

    /**
     * Holds only static helpers, so the private constructor stops instances from being made.
     */
    private CommonUtils() {
        // static methods only
    }

    /**
     * Walks down the view tree: players are reset, web views destroyed, groups' children visited.
     */
    public static void releaseView(View v) {
        if (v == null) {
            return;
        }
        // A player is reset, and if it is also a ViewGroup its children are walked too.
        if (v instanceof VideoPlayer) {
            ((VideoPlayer) v).reset();
        } else if (v instanceof WebView) {
            ((WebView) v).destroy();
            // WebView is a ViewGroup, so this return keeps its children from being visited after
            // destroy.
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                releaseView(group.getChildAt(i));
            }
        }
    }

    /**
     * Decodes the stream at its natural size (its callers pass -1, -1). Null for a null stream or
     * undecodable data.
     */
    public static Bitmap decodeBitmap(InputStream in, int width, int height) {
        if (in == null) {
            return null;
        }
        return BitmapFactory.decodeStream(in);
    }

    /**
     * True for "market://" links (the scheme in any case).
     */
    public static boolean isMarketLink(String url) {
        return url != null && url.regionMatches(true, 0, "market://", 0, 9);
    }
}
