/*
 * Stand-in for the ad SDK. The ad service is not rebuilt here: fixAd lets the chapter page
 * run and shows no ad.
 */
package net.myad.sdk;

import android.app.Activity;

public class Sdk {
	public static void fixAd(Activity activity) {
	}
}
