// Stand-in for the Google Mobile Ads request (ads are not served here; see PublisherAdView).
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private PublisherAdRequest() {
    }

    public static final class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
