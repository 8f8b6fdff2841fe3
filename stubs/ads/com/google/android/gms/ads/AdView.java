// Stand-in for Google Mobile Ads' banner view (the ads SDK is not served): a plain view that a
// layout can hold; a loaded "ad" is a grey bar with the word Реклама.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void loadAd(AdRequest request) {
        setBackgroundColor(0xFFE0E0E0);
        setText("Реклама");
    }

    public void destroy() {
        setText(null);
    }
}
