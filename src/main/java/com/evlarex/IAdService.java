package com.evlarex;

/**
 * The ad service: hands out the ads of each placement.
 */
public interface IAdService {
    /**
     * One ad object per placement name. Asking for another kind under a used name throws
     * ClassCastException.
     */
    IBannerAd getBannerAd(String placement);

    IBannerAd getBannerAd(String placement, int width, int height, String[] relatedFilters);

    IInterstitialAd getInterstitialAd(String placement);

    IInterstitialAd getInterstitialAd(String placement, int fWidth, int fHeight, int iWidth, int iHeight, String[] relatedFilters);

    INativeAd getNativeAd(String placement, int width, int height, int count, String[] relatedFilters);

    IAdAudience getAudience();
}
