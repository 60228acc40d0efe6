/*
 * Compares the url extras of the old and new launch intents, and restarts itself only when they
 * differ.
 */
package pl.evdedex.kuchnia.google.play;

import android.content.Intent;

import com.google.common.base.Objects;

/**
 * The in-app browser as the JavaScript API's dialog service opens it, with the page in the extra
 * "url". Brought to the front for another page, it opens that page.
 */
public class WebViewActivity extends InAppBrowserActivity {

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (!Objects.equal(getIntent().getStringExtra("url"), intent.getStringExtra("url"))) {
			finish();
			// If the reorder flag were not cleared, startActivity could just bring this finishing
			// instance forward again.
			intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
	}
}
