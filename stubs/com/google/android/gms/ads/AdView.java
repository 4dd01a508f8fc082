/*
 * Stand-in for Google Mobile Ads' AdView. Mobile Ads is an ad service and is not served here: this
 * view holds no ad (an empty frame, as the real one before an ad arrives) and loadAd fetches nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
