package pl.evdedex.kuchnia.google.play.analytics;

import com.google.common.base.Strings;

import pl.evdedex.kuchnia.google.play.library.model.Marketplace;

/*
 * Distribution channel: string, describes the store the app was downloaded from.
 * The possible values are:
 * - androidStore
 * - amazonStore
 * - samsungStore
 * - otherStore
 * - empty string when unknown
 */
public enum AnalyticsMarketPlace {
	AMAZON_STORE("amazonStore"),
	ANDROID_STORE("androidStore"),
	SAMSUNG_STORE("samsungStore"),
	OTHER_STORE("otherStore"),
	NONE("");
	
	String _marketPlace;
	
	AnalyticsMarketPlace(String s) {
		_marketPlace = s;
	}
	
	public String toString() {
		return _marketPlace;
	}

	/**
	 * Using Installer Package name get describes the store the app was downloaded from
	 * @return AnalyticsMarketPlace
	 *  - androidStore
	 *  - amazonStore
	 *  - samsungStore
	 *  - otherStore
	 *  - NONE for a null or empty package name
	 */
	public static AnalyticsMarketPlace getDistributionChannel(String installerPackageName) {
		// Null and empty are checked first, so the startsWith calls below never see null.
		if (Strings.isNullOrEmpty(installerPackageName)) {
			return NONE;
		} else if (installerPackageName.startsWith("com.android.vending")) {
			return ANDROID_STORE;
		} else if (installerPackageName.startsWith("com.amazon.venezia")) {
			return AMAZON_STORE;
		} else if (installerPackageName.startsWith("com.sec.android.app.samsungapps")) {
			return SAMSUNG_STORE;
		} else {
			return OTHER_STORE;
		}
	}
	
	/**
	 * Compared with ==, so a null marketplace, or any value other than these three, gives NONE
	 * rather than throwing.
	 */
	public static AnalyticsMarketPlace getAnalyticsMarketplace(Marketplace marketplace) {
		return (marketplace == Marketplace.GOOGLE) ? ANDROID_STORE :
				(marketplace == Marketplace.AMAZON) ? AMAZON_STORE :
				(marketplace == Marketplace.SAMSUNG) ? SAMSUNG_STORE :
				NONE;
	}
}
