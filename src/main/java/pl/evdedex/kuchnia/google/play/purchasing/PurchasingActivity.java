/*
 * Starts a store purchase screen on the UI thread and forwards its result, by request code, to
 * whatever purchasing service the injected factory holds at that moment. A failure to start the
 * screen goes down the same result path as a cancellation, so the service waiting on the flow
 * still gets an answer.
 */
package pl.evdedex.kuchnia.google.play.purchasing;

import android.content.Intent;
import android.content.IntentSender;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.utils.DpsActivity;

/**
 * An activity that can host a store's purchase screen: it starts the screen and hands its result
 * back to the purchasing service.
 */
public abstract class PurchasingActivity extends DpsActivity
{
	public static final int PURCHASE_REQUEST_CODE = 10001;

	@Inject
	PurchasingServiceFactory _purchasingServiceFactory;

	/**
	 * Starts the store's purchase screen; its result arrives in onActivityResult.
	 */
	public void startPurchaseFlow(final IntentSender intentSender)
	{
		// Posting to the UI thread lets a worker thread, such as one blocked inside
		// PurchasingService.purchase, call this method.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					startIntentSenderForResult(intentSender, PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
				}
				catch (IntentSender.SendIntentException e)
				{
					DpsLog.e(DpsLogCategory.PURCHASING, e, "Unable to start the purchase screen");
					// Feeds a cancel result through the normal handler, so the waiting service is
					// released as if the user had backed out.
					onActivityResult(PURCHASE_REQUEST_CODE, RESULT_CANCELED, null);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes are left to the subclass. With no current service, the purchase
		// result is dropped.
		if (requestCode == PURCHASE_REQUEST_CODE && _purchasingServiceFactory.getPurchasingService() != null)
		{
			_purchasingServiceFactory.getPurchasingService().onActivityResult(requestCode, resultCode, data);
		}
	}
}
