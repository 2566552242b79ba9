// Stand-in for the ad SDK's banner, an ad service: an empty view, since there is no ad server and
// it shows no ad.
package com.applovin.adview;

import android.content.Context;
import android.view.View;

import com.applovin.sdk.AppLovinAdSize;

public class AppLovinAdView extends View {

	public AppLovinAdView(AppLovinAdSize size, Context context) {
		super(context);
	}

	public void loadNextAd() {
	}
}
