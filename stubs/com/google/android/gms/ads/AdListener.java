// Stand-in for Google's ads SDK, which no registry here serves: the callback an AdView calls.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}
}
