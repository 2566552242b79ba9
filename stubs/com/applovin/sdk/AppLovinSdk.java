// Stand-in for the ad SDK, an ad service: there is no ad server here, so it starts nothing.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {

	public static void initializeSdk(Context context) {
	}
}
