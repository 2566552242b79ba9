// Stand-in for the ad SDK, an ad service: the sizes that the app asks for.
package com.applovin.sdk;

public class AppLovinAdSize {

	public static final AppLovinAdSize BANNER = new AppLovinAdSize();
}
