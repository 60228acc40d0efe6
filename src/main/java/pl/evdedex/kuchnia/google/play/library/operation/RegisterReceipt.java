package pl.evdedex.kuchnia.google.play.library.operation;

import java.sql.SQLException;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.entitlement.EntitlementService;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.model.vo.FolioDescriptor;
import pl.evdedex.kuchnia.google.play.purchasing.Product;
import pl.evdedex.kuchnia.google.play.purchasing.Receipt;

/**
 * Operation that registers a receipt sent by an app store
 * (e.g. Google Play) with the {@link EntitlementService} to prove 
 * entitlement to the given {@link Folio}.
 */
public class RegisterReceipt extends Operation<Void> {
	
	
	//**************************************
	//**************************************
	//[MEMBER FIELDS]
	//**************************************
	//**************************************
	
	
	@Inject EntitlementService _entitlementService;
	
	private Folio _folio;
	private Receipt _receipt;
	
	
	//**************************************
	//**************************************
	//[CONSTRUCTOR]
	//**************************************
	//**************************************
	
	
	/**
	 * Creates a new {@link RegisterReceipt} for the given {@link Folio}
	 * and the purchase receipt.
	 * 
	 * @param folio
	 * 		{@link Folio} associated to the receipt
	 * @param receipt
	 * 		the receipt being registered
	 */
	protected RegisterReceipt(Folio folio, Receipt receipt) {
		super(true);
		_folio = folio;
		_receipt = receipt;
	}
	
	
	//**************************************
	//**************************************
	//[INTERNAL STATE MANAGEMENT]
	//**************************************
	//**************************************
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void postConstruct() {
		super.postConstruct();
		// Runs after super.postConstruct and relies on _folio having been set by the constructor;
		// the folio becomes this operation's owner.
		setOwner(_folio);
	}
	
	
	//**************************************
	//**************************************
	//[WORKER IMPLEMENTATION]
	//**************************************
	//**************************************
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doWork() throws Throwable {
		// Have entitlement service register receipt if its a subscription
		if (_receipt.type == Product.Type.SUBSCRIPTION)
			_entitlementService.registerSubscriptionReceipt(_receipt);
		else
			_entitlementService.registerReceipt(_folio.getId(), _receipt);
		
		// Update the entitlement data for the folio
		FolioDescriptor folioDescriptor = new FolioDescriptor();
		// Set ID
		folioDescriptor.id = _folio.getId();
		// Set type
		folioDescriptor.entitlementType = _receipt.type == Product.Type.SUBSCRIPTION ? "subscription" : "receipt";
		
		// Update folio with info
		_folio.updateWith(_key, folioDescriptor);
		
		// attempt to persist folio
		try {
			// A persistence failure is logged, not rethrown, so the operation does not fail on it.
			// By then the receipt is already registered and the folio updated in memory.
			_folio.persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
		}
	}

}
