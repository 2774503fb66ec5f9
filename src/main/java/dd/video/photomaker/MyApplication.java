package dd.video.photomaker;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Holds the running instance so every screen can ask for the interstitial ad.
 */
public class MyApplication extends Application {

	private static MyApplication instance;
	private InterstitialAd interstitialAd;

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		interstitialAd = new InterstitialAd(this);
	}

	/**
	 * Shows the interstitial when one has loaded; otherwise asks for one to show next time.
	 */
	public void showInterstitial(Context context) {
		// The ad is created in onCreate without a load, so the first call never shows one and only
		// starts loading.
		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
		} else {
			interstitialAd.loadAd(new AdRequest.Builder().build());
		}
	}
}
