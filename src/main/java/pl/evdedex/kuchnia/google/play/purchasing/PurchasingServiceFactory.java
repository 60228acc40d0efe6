/*
 * Lazily picks one PurchasingService for the configured marketplace and returns that same instance
 * on every later call. The injected settings decide the kind: GOOGLE gets a Google service built
 * with the injected logger, AMAZON an Amazon service with a new manager. The method is
 * synchronized, so concurrent first calls create only one service.
 */
package pl.evdedex.kuchnia.google.play.purchasing;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.library.model.Marketplace;
import pl.evdedex.kuchnia.google.play.logging.LoggingService;

@Singleton
public class PurchasingServiceFactory
{
	/**
	 * Construct new instance.
	 */
	@Inject
	public PurchasingServiceFactory()
	{
	}



	/**
	 * @return PurchasingService instance.
	 */
	public synchronized PurchasingService getPurchasingService()
	{
		// For any other marketplace nothing is stored and null is returned, so the check runs
		// again on the next call.
		if (enabledPurchasingService == null)
		{
			// use the marketplace to determine the purchasing type
			if (_settingsService.getMarketplace() == Marketplace.GOOGLE)
			{
				DpsLog.i(DpsLogCategory.PURCHASING, "GooglePurchasingService registered");
				enabledPurchasingService = new GooglePurchasingService(_loggingService);
			}
			else if (_settingsService.getMarketplace() == Marketplace.AMAZON)
			{
				DpsLog.i(DpsLogCategory.PURCHASING, "AmazonPurchasingService registered");
				enabledPurchasingService = new AmazonPurchasingService(new AmazonPurchasingManager());
			}
		}
		return enabledPurchasingService;
	}



	@Inject
	SettingsService _settingsService;

	@Inject
	LoggingService _loggingService;

	private PurchasingService enabledPurchasingService = null;
}
