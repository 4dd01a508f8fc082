/*
 * Stand-in for Google Mobile Ads' AdView. Mobile Ads is an ad service and is not served here: this
 * view shows nothing and loadAd fetches nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
