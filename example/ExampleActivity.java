package com.evlarex.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evlarex.IAdService;
import com.evlarex.IBannerAd;
import com.evlarex.ICallback;
import com.evlarex.INativeAd;
import com.evlarex.ServicesManager;

/**
 * A screen of an app that uses the ad library: a banner, a native ad shown in the app's own views
 * and a button that pops up an interstitial.
 */
public class ExampleActivity extends Activity {
    IBannerAd banner;
    View bannerView;
    INativeAd nativeAd;
    TextView titleView;
    ImageView iconView;
    RatingBar ratingBar;
    Button ctaButton;
    Button popupButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final IAdService ads = ServicesManager.get(IAdService.class, this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        banner = ads.getBannerAd("example.banner");
        // The banner's view is added to the layout before load is called on it.
        bannerView = banner.create();
        layout.addView(bannerView);
        banner.load();

        titleView = new TextView(this);
        iconView = new ImageView(this);
        ratingBar = new RatingBar(this);
        ctaButton = new Button(this);
        layout.addView(iconView, new LinearLayout.LayoutParams(96, 96));
        layout.addView(titleView);
        layout.addView(ratingBar);
        layout.addView(ctaButton);
        nativeAd = ads.getNativeAd("example.native", 320, 250, 1, null);
        nativeAd.setOnLoadLisenter(new ICallback() {
            @Override
            public void call(Object status) {
                // Only status 2 binds the ad. Comparing from the Integer side also means a null
                // status just skips binding.
                if (Integer.valueOf(2).equals(status)) {
                    // The two arrays pair up by position, so "title" goes to titleView and "cta"
                    // goes to ctaButton. Keep them the same length and in the same order.
                    nativeAd.getAdItem(0).bind(new String[] {"title", "icon", "rate", "cta"},
                            new View[] {titleView, iconView, ratingBar, ctaButton});
                }
            }
        });
        nativeAd.load();

        popupButton = new Button(this);
        popupButton.setText("Show interstitial");
        popupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click asks the service for the interstitial by placement again and pops it
                // up.
                ads.getInterstitialAd("example.interstitial").popup();
            }
        });
        layout.addView(popupButton);
        // The content view is set only after every child has been added.
        setContentView(layout);
    }
}
