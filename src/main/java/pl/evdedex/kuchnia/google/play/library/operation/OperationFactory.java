package pl.evdedex.kuchnia.google.play.library.operation;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.library.model.LibraryModel;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.model.FolioPart;
import pl.evdedex.kuchnia.google.play.model.Orientation;
import pl.evdedex.kuchnia.google.play.model.Section;
import pl.evdedex.kuchnia.google.play.purchasing.PurchasingActivity;
import pl.evdedex.kuchnia.google.play.purchasing.PurchasingService;
import pl.evdedex.kuchnia.google.play.purchasing.Receipt;

/**
 * Creates Google Play Library
 * {@link pl.evdedex.kuchnia.google.play.library.operation.Operation Operations} that perform
 * asynchronous or long-running tasks.
 * <p />
 * This class provides the mechanism for creating a given
 * {@link pl.evdedex.kuchnia.google.play.library.operation.Operation}: it sets the optional
 * operation id, injects it from the application {@link dagger.ObjectGraph} and
 * post-constructs it before handing it out.
 */
@Singleton
public class OperationFactory {

	
	// **********************************
	// **********************************
	// [MEMBER FIELDS]
	// **********************************
	// **********************************
	
	
	/**
	 * Reference to the application-wide {@link dagger.ObjectGraph} that is meant to reflect
	 * the set of injectable resources available in the entire application.
	 */
	@Inject ObjectGraph _applicationGraph;
	
	
	// **********************************
	// **********************************
	// [CONSTRUCTOR]
	// **********************************
	// **********************************
	
	
	/**
	 * REQUIRED EMPTY CONSTRUCTOR
	 */
	@Inject
	public OperationFactory() {};
	
	
	// **********************************
	// **********************************
	// [CRUD OPERATIONS]
	// **********************************
	// **********************************
	
	/**
	 * Create an instance of the {@link pl.evdedex.kuchnia.google.play.library.operation.LibraryUpdate}
	 * {@link pl.evdedex.kuchnia.google.play.library.operation.Operation}. Makes all injections and
	 * injection requests as necessary within the {@link dagger.ObjectGraph}
	 * context. If the optional identifier is not passed then a pseudorandom ID will be generated.
	 * 
	 * @param operationId
	 * 		optional, forced operation identifier to use in cases
	 * 		where this operation type might be chained together
	 * @param library
	 * 		the {@link pl.evdedex.kuchnia.google.play.library.model.LibraryModel} which owns this operation
	 * @return
	 * 		the new {@link pl.evdedex.kuchnia.google.play.library.operation.LibraryUpdate}
	 */
	public LibraryUpdate createUpdate(String operationId, LibraryModel library) {
		// Every factory method keeps the same order: id, then injection, then postConstruct.
		// postConstruct comes after inject so the injected fields are already populated when it
		// runs. A null operationId is passed through unchanged, and
		// OperationManager.registerOperation gives any operation still without an id a "Native-"
		// prefixed UUID.
		LibraryUpdate op = new LibraryUpdate(library);
		// Set the optional operation id
		op.setId(operationId);
		//Inject the object graph
		_applicationGraph.inject(op);
		// Post-construct the object.
		op.postConstruct();
		// done
		return op;				
	}

    /**
     * Create an instance of the {@link pl.evdedex.kuchnia.google.play.library.operation.GetFolioInfo}
     * {@link pl.evdedex.kuchnia.google.play.library.operation.Operation}. Makes all injections and
     * injection requests as necessary within the {@link dagger.ObjectGraph}
     * context. If the optional identifier is not passed then a pseudorandom ID will be generated.
     *
     * @param operationId
     * 		optional, forced operation identifier to use in cases
     * 		where this operation type might be chained together
     * @param folioId
     *      identifier for existing folio to retrieve
     * @param library
     * 		the {@link pl.evdedex.kuchnia.google.play.library.model.LibraryModel} which owns this operation
     * @return
     * 		the new {@link pl.evdedex.kuchnia.google.play.library.operation.GetFolioInfo}
     */
    public GetFolioInfo createGetFolioInfo(String operationId, String folioId, LibraryModel library) {
        // GetFolioInfo takes the folio id as a plain string rather than a Folio instance. It uses
        // the same id, inject and postConstruct order as createUpdate.
        GetFolioInfo op = new GetFolioInfo(library, folioId);
        // Set the optional operation id
        op.setId(operationId);
        //Inject the object graph
        _applicationGraph.inject(op);
        // Post-construct the object.
        op.postConstruct();
        // done
        return op;
    }

	
	/**
	 * Create an instance of the {@link pl.evdedex.kuchnia.google.play.library.operation.LibraryUpdate}
	 * {@link pl.evdedex.kuchnia.google.play.library.operation.Operation}. Makes all injections and
	 * injection requests as necessary within the {@link dagger.ObjectGraph}
	 * context. A pseudorandom ID will be generated.
	 * 
	 * @param library
	 * 		the {@link pl.evdedex.kuchnia.google.play.library.model.LibraryModel} which owns this operation
	 * @return
	 * 		the new {@link pl.evdedex.kuchnia.google.play.library.operation.LibraryUpdate}
	 */
	public LibraryUpdate createUpdate(LibraryModel library) {
		// Passing null leaves the id to OperationManager, which assigns it when the operation is
		// registered.
		return createUpdate(null, library);
	}

	
	// **********************************
	// **********************************
	// [AUTHENTICATION OPERATIONS]
	// **********************************
	// **********************************
	
	
	/**
	 * Create an instance of the {@link pl.evdedex.kuchnia.google.play.library.operation.SignIn}
	 * {@link pl.evdedex.kuchnia.google.play.library.operation.Operation}. Makes all injections and
	 * injection requests as necessary within the {@link dagger.ObjectGraph}
	 * context. If the optional identifier is not passed then a pseudorandom ID will be generated.
	 * 
	 * @param operationId
	 * 		optional, forced operation identifier to use in cases
	 * 		where this operation type might be chained together
	 * @param userName
	 * 		username to use during sign in
	 * @param password
	 * 		password to use during sign in
	 * @param deviceId
	 * 		deviceId to use during sign in
	 * @return
	 * 		the new {@link pl.evdedex.kuchnia.google.play.library.operation.SignIn}
	 */
	public SignIn createSignIn(
			String operationId, String userName, String password, String deviceId
	) {
		// The credentials go straight into the constructor. Nothing here checks them for null or
		// empty values.
		SignIn op = new SignIn(userName, password, deviceId);
		// Set the optional operation id
		op.setId(operationId);
		//Inject the object graph
		_applicationGraph.inject(op);
		// Post-construct the object.
		op.postConstruct();
		// done
		return op;				
	}

	
	/**
	 * Create an instance of the {@link pl.evdedex.kuchnia.google.play.library.operation.SignIn}
	 * {@link pl.evdedex.kuchnia.google.play.library.operation.Operation}. Makes all injections and
	 * injection requests as necessary within the {@link dagger.ObjectGraph}
	 * context. A pseudorandom ID will be generated.
	 * 
	 * @param userName
	 * 		username to use during sign in
	 * @param password
	 * 		password to use during sign in
	 * @param deviceId
	 * 		deviceId to use during sign in
	 * @return
	 * 		the new {@link pl.evdedex.kuchnia.google.play.library.operation.SignIn}
	 */
	public SignIn createSignIn(
			String userName, String password, String deviceId
	) {
		// Delegates with a null id, so a fresh UUID is assigned on registration.
		return createSignIn(null, userName, password, deviceId);
	}
	
	
	/**
	 * Create an instance of the {@link pl.evdedex.kuchnia.google.play.library.operation.SignOut}
	 * {@link pl.evdedex.kuchnia.google.play.library.operation.Operation}. Makes all injections and
	 * injection requests as necessary within the {@link dagger.ObjectGraph}
	 * context. If the optional identifier is not passed then a pseudorandom ID will be generated.
	 * 
	 * @param operationId
	 * 		optional, forced operation identifier to use in cases
	 * 		where this operation type might be chained together
	 * @return
	 * 		the new {@link pl.evdedex.kuchnia.google.play.library.operation.SignOut}
	 */
	public SignOut createSignOut(String operationId) {
		// SignOut takes no arguments besides the optional id.
		SignOut op = new SignOut();
		// Set the optional operation id
		op.setId(operationId);
		//Inject the object graph
		_applicationGraph.inject(op);
		// Post-construct the object.
		op.postConstruct();
		// done
		return op;				
	}
	
	
	/**
	 * Create an instance of the {@link pl.evdedex.kuchnia.google.play.library.operation.SignOut}
	 * {@link pl.evdedex.kuchnia.google.play.library.operation.Operation}. Makes all injections and
	 * injection requests as necessary within the {@link dagger.ObjectGraph}
	 * context. A pseudorandom ID will be generated.
	 * 
	 * @return
	 * 		the new {@link pl.evdedex.kuchnia.google.play.library.operation.SignOut}
	 */
	public SignOut createSignOut() {
		return createSignOut(null);
	}
	
	
	/**
	 * Create a new {@link pl.evdedex.kuchnia.google.play.library.operation.Subscribe}
	 * {@link pl.evdedex.kuchnia.google.play.library.operation.Operation}. Makes all injections and
	 * injection requests as necessary within the {@link dagger.ObjectGraph}
	 * context.
	 * 
	 * @param library
	 * 		the {@link pl.evdedex.kuchnia.google.play.library.model.LibraryModel} this
	 * 		operation communicates with
	 * @param subscriptionId
	 * 		the id of the subscription to subscribe to
	 * @param callback
	 * 		the purchase response passed on to the operation
	 * @return
	 * 		the new {@link pl.evdedex.kuchnia.google.play.library.operation.Subscribe}
	 */
	public Subscribe createSubscribe(LibraryModel library, String subscriptionId, PurchasingService.PurchaseResponse callback) {
		// There is no setId call, so a Subscribe operation always starts without an id and always
		// gets a generated one on registration. The callback is handed to the constructor as
		// given.
		Subscribe op = new Subscribe(library, subscriptionId, callback);
		//Inject the object graph
		_applicationGraph.inject(op);
		// Post-construct the object.
		op.postConstruct();
		// done
		return op;				
	}
	
	
	// **********************************
	// **********************************
	// [TRANSFER OPERATIONS]
	// **********************************
	// **********************************
	
	
	/**
	 * Create an instance of the {@link pl.evdedex.kuchnia.google.play.library.operation.FolioDownload}
	 * {@link pl.evdedex.kuchnia.google.play.library.operation.Operation}. Makes all injections and
	 * injection requests as necessary within the {@link dagger.ObjectGraph}
	 * context. If the optional identifier is not passed then a pseudorandom ID will be generated.
	 * 
	 * @param operationId
	 * 		optional, forced operation identifier to use in cases
	 * 		where this operation type might be chained together
	 * @param folio
	 * 		the {@link pl.evdedex.kuchnia.google.play.model.Folio} to operate against
	 * @return
	 * 		the new {@link pl.evdedex.kuchnia.google.play.library.operation.FolioDownload}
	 */
	public FolioDownload createFolioDownload(String operationId, Folio folio) {
		// Unlike the operations that get their target through the constructor, the folio is
		// attached by setFolio after postConstruct. postConstruct therefore runs before any folio
		// from this call is attached, and moving setFolio earlier changes what postConstruct sees.
		FolioDownload op = new FolioDownload();
		// Set the optional operation id
		op.setId(operationId);
		//Inject the object graph
		_applicationGraph.inject(op);
		// Post-construct the object.
		op.postConstruct();
		// Set owner
		op.setFolio(folio);
		// done
		return op;				
	}
	
	
	/**
	 * Create an instance of the {@link pl.evdedex.kuchnia.google.play.library.operation.FolioDownload}
	 * {@link pl.evdedex.kuchnia.google.play.library.operation.Operation}. Makes all injections and
	 * injection requests as necessary within the {@link dagger.ObjectGraph}
	 * context. A pseudorandom ID will be generated.
	 * 
	 * @param folio
	 * 		the {@link pl.evdedex.kuchnia.google.play.model.Folio} to operate against
	 * @return
	 * 		the new {@link pl.evdedex.kuchnia.google.play.library.operation.FolioDownload}
	 */
	public FolioDownload createFolioDownload(Folio folio) {
		// Passes null so a generated id is used.
		return createFolioDownload(null, folio);
	}
	

	/**
	 * Create a new {@link pl.evdedex.kuchnia.google.play.library.operation.FolioUpdate}
	 * {@link pl.evdedex.kuchnia.google.play.library.operation.Operation} for the given {@link Folio}.
	 *
	 * @param folio - the {@link Folio} this operation will perform work against
	 * @return
	 * 		the newly created {@link FolioUpdate}
	 */
	public FolioUpdate createFolioUpdate(Folio folio) {
		// Passes null so OperationManager assigns the id at registration.
		return createFolioUpdate(null, folio);
	}

	
	/**
	 * Create a new {@link pl.evdedex.kuchnia.google.play.library.operation.FolioUpdate}
	 * {@link pl.evdedex.kuchnia.google.play.library.operation.Operation} for the given {@link Folio}.
	 * If an optional <code>operationId</code> is provided then it will be assigned to this
	 * operation.
	 * 
	 * @param operationId - an optional <code>operationId</code> to use for this operation
	 * @param folio - the {@link Folio} this operation will perform work against
	 * @return 
	 * 		the newly created {@link FolioUpdate}
	 */
	public FolioUpdate createFolioUpdate(String operationId, Folio folio) {
		// Uses the same late setFolio as createFolioDownload: the folio is attached only after
		// postConstruct has run.
		FolioUpdate op = new FolioUpdate();
		// Set the optional operation id
		op.setId(operationId);
		//Inject the object graph
		_applicationGraph.inject(op);
		// Post-construct the object.
		op.postConstruct();
		// Set owner
		op.setFolio(folio);
		// done
		return op;				
	}

	
	/**
	 * Create an instance of the {@link pl.evdedex.kuchnia.google.play.library.operation.FolioPurchase}
	 * {@link pl.evdedex.kuchnia.google.play.library.operation.Operation}. Makes all injections and
	 * injection requests as necessary within the {@link dagger.ObjectGraph}
	 * context. If the optional identifier is not passed then a pseudorandom ID will be generated.
	 * 
	 * @param operationId
	 * 		optional, forced operation identifier to use in cases
	 * 		where this operation type might be chained together
	 * @param folio
	 * 		the {@link pl.evdedex.kuchnia.google.play.model.Folio} to purchase
	 * @param activity
	 * 		{@link PurchasingActivity} (activity) that will perform the actual purchase
	 * @return
	 * 		the new {@link pl.evdedex.kuchnia.google.play.library.operation.FolioPurchase}
	 */
	public FolioPurchase createFolioPurchase(String operationId, Folio folio, PurchasingActivity activity) {
		// The caller supplies the purchasing activity; it is not taken from the object graph.
		FolioPurchase op = new FolioPurchase(folio, activity);
		// Set the optional operation id
		op.setId(operationId);
		//Inject the object graph
		_applicationGraph.inject(op);
		// Post-construct the object.
		op.postConstruct();
		// done
		return op;				
	}		
	
	
	/**
	 * Create an instance of the {@link pl.evdedex.kuchnia.google.play.library.operation.FolioPurchase}
	 * {@link pl.evdedex.kuchnia.google.play.library.operation.Operation}. Makes all injections and
	 * injection requests as necessary within the {@link dagger.ObjectGraph}
	 * context. A pseudorandom ID will be generated.
	 * 
	 * @param folio
	 * 		the {@link pl.evdedex.kuchnia.google.play.model.Folio} to purchase
	 * @param activity
	 * 		{@link PurchasingActivity} (activity) that will perform the actual purchase
	 * @return
	 * 		the new {@link pl.evdedex.kuchnia.google.play.library.operation.FolioPurchase}
	 */
	public FolioPurchase createFolioPurchase(Folio folio, PurchasingActivity activity) {
		// Passes null so a generated id is used.
		return createFolioPurchase(null, folio, activity);
	}		
	
	
	/**
	 * Create an instance of the {@link pl.evdedex.kuchnia.google.play.library.operation.RegisterReceipt}
	 * {@link pl.evdedex.kuchnia.google.play.library.operation.Operation}. Makes all injections and
	 * injection requests as necessary within the 
	 * {@link dagger.ObjectGraph} context.
	 * 
	 * @param folio
	 * 		the {@link pl.evdedex.kuchnia.google.play.model.Folio} associated to the receipt
	 * @param receipt
	 * 		the {@link pl.evdedex.kuchnia.google.play.purchasing.Receipt} to register
	 * @return
	 * 		the new {@link pl.evdedex.kuchnia.google.play.library.operation.RegisterReceipt}
	 */
	public RegisterReceipt createRegisterReceipt(Folio folio, Receipt receipt) {
		// There is no setId call, so receipt registration always gets a generated id.
		// RegisterReceipt.postConstruct makes the folio its owner, which relies on the folio
		// having come in through the constructor.
		RegisterReceipt op = new RegisterReceipt(folio, receipt);
		//Inject the object graph
		_applicationGraph.inject(op);
		// Post-construct the object.
		op.postConstruct();
		// done
		return op;				
	}		
		

	// **********************************
	// **********************************
	// [MAINTENANCE OPERATION]
	// **********************************
	// **********************************
	
	
	/**
	 * Create an instance of the {@link pl.evdedex.kuchnia.google.play.library.operation.FolioArchive}
	 * {@link pl.evdedex.kuchnia.google.play.library.operation.Operation}. Makes all injections and
	 * injection requests as necessary within the {@link dagger.ObjectGraph}
	 * context. If the optional identifier is not passed then a pseudorandom ID will be generated.
	 * 
	 * @param operationId
	 * 		optional, forced operation identifier to use in cases
	 * 		where this operation type might be chained together
	 * @param folio
	 * 		the {@link pl.evdedex.kuchnia.google.play.model.Folio} to archive
	 * @return
	 * 		the new {@link pl.evdedex.kuchnia.google.play.library.operation.FolioArchive}
	 */
	public FolioArchive createFolioArchive(String operationId, Folio folio) {
		// Archive follows the download and update pattern: setFolio comes after postConstruct.
		FolioArchive op = new FolioArchive();
		// Set the optional operation id
		op.setId(operationId);
		//Inject the object graph
		_applicationGraph.inject(op);
		// Post-construct the object.
		op.postConstruct();
		// Set owner
		op.setFolio(folio);
		// done
		return op;				
	}
	
	
	/**
	 * Create an instance of the {@link pl.evdedex.kuchnia.google.play.library.operation.FolioArchive}
	 * {@link pl.evdedex.kuchnia.google.play.library.operation.Operation}. Makes all injections and
	 * injection requests as necessary within the {@link dagger.ObjectGraph}
	 * context. A pseudorandom ID will be generated.
	 * 
	 * @param folio
	 * 		the {@link pl.evdedex.kuchnia.google.play.model.Folio} to archive
	 * @return
	 * 		the new {@link pl.evdedex.kuchnia.google.play.library.operation.FolioArchive}
	 */
	public FolioArchive createFolioArchive(Folio folio) {
		return createFolioArchive(null, folio);
	}
	
	
	// **********************************
	// **********************************
	// [DISPLAY OPERATIONS]
	// **********************************
	// **********************************
	
	
	/**
	 * Create an instance of the {@link pl.evdedex.kuchnia.google.play.library.operation.LoadPreview}
	 * {@link pl.evdedex.kuchnia.google.play.library.operation.Operation}. Makes all injections and
	 * injection requests as necessary within the {@link dagger.ObjectGraph}
	 * context. If the optional identifier is not passed then a pseudorandom ID will be generated.
	 * 
	 * @param operationId
	 * 		optional, forced operation identifier to use in cases
	 * 		where this operation type might be chained together
	 * @param folio
	 * 		the {@link pl.evdedex.kuchnia.google.play.model.Folio} which to load
	 * @param orientation
	 * 		the {@link pl.evdedex.kuchnia.google.play.model.Orientation} of the preview
	 * @param width
	 * 		the width of the preview images
	 * @param height
	 * 		the height of the preview images
	 * @return
	 * 		the new {@link pl.evdedex.kuchnia.google.play.library.operation.LoadPreview}
	 */
	public LoadPreview createLoadPreview(
			String operationId, Folio folio, Orientation orientation, int width, int height
	) {
		// Width and height are passed through without range checks, so zero or negative sizes
		// reach LoadPreview unchanged.
		LoadPreview op = new LoadPreview(folio, orientation, width, height);
		// Set the optional operation id
		op.setId(operationId);
		//Inject the object graph
		_applicationGraph.inject(op);
		// Post-construct the object.
		op.postConstruct();
		// done
		return op;				
	}
	
	
	/**
	 * Create an instance of the {@link pl.evdedex.kuchnia.google.play.library.operation.ViewFolio}
	 * {@link pl.evdedex.kuchnia.google.play.library.operation.Operation}. Makes all injections and
	 * injection requests as necessary within the {@link dagger.ObjectGraph}
	 * context. If the optional identifier is not passed then a pseudorandom ID will be generated.
	 * 
	 * @param operationId
	 * 		optional, forced operation identifier to use in cases
	 * 		where this operation type might be chained together
	 * @param folio
	 * 		the {@link pl.evdedex.kuchnia.google.play.model.Folio} which to load
	 * @return
	 * 		the new {@link pl.evdedex.kuchnia.google.play.library.operation.ViewFolio}
	 */
	public ViewFolio createViewFolio(String operationId, Folio folio) {
		// ViewFolio has no overload without an id here, so callers pass null explicitly to get a
		// generated id.
		ViewFolio op = new ViewFolio(folio);
		// Set the optional operation id
		op.setId(operationId);
		//Inject the object graph
		_applicationGraph.inject(op);
		// Post-construct the object.
		op.postConstruct();
		// done
		return op;				
	}
	
	
	//**********************************
	//**********************************
	//[SUB-CONTENT CREATION]
	//**********************************
	//**********************************
	
	
	/**
	 * Create an instance of the {@link pl.evdedex.kuchnia.google.play.library.operation.SectionDownload}
	 * {@link pl.evdedex.kuchnia.google.play.library.operation.Operation}. Makes all injections and
	 * injection requests as necessary within the {@link dagger.ObjectGraph}
	 * context.
	 * 
	 * @param section
	 * 		the {@link pl.evdedex.kuchnia.google.play.model.Section} to download
	 * @return
	 * 		the new {@link pl.evdedex.kuchnia.google.play.library.operation.SectionDownload}
	 */
	public SectionDownload createSectionDownload(Section section) {
		// The sub-content operations never take an id, so they are always identified by a
		// generated UUID. The section is attached after postConstruct, like the folio in
		// createFolioDownload.
		SectionDownload op = new SectionDownload();
		// Inject
		_applicationGraph.inject(op);
		// Post-construct
		op.postConstruct();
		// Set owner
		op.setSection(section);
		// done
		return op;				
	}
	
	
	/**
	 * Create an instance of the {@link pl.evdedex.kuchnia.google.play.library.operation.SectionUpdate}
	 * {@link pl.evdedex.kuchnia.google.play.library.operation.Operation}. Makes all injections and
	 * injection requests as necessary within the {@link dagger.ObjectGraph}
	 * context.
	 * 
	 * @param section
	 * 		the {@link pl.evdedex.kuchnia.google.play.model.Section} to update
	 * @return
	 * 		the new {@link pl.evdedex.kuchnia.google.play.library.operation.SectionUpdate}
	 */
	public SectionUpdate createSectionUpdate(Section section) {
		// Same shape as createSectionDownload: setSection follows postConstruct.
		SectionUpdate op = new SectionUpdate();
		// Inject
		_applicationGraph.inject(op);
		// Post-construct
		op.postConstruct();
		// Set owner
		op.setSection(section);
		// done
		return op;				
	}
	
	
	/**
	 * Create an instance of the {@link pl.evdedex.kuchnia.google.play.library.operation.PartDownload}
	 * {@link pl.evdedex.kuchnia.google.play.library.operation.Operation}. Makes all injections and
	 * injection requests as necessary within the {@link dagger.ObjectGraph}
	 * context.
	 * 
	 * @param part
	 * 		the {@link pl.evdedex.kuchnia.google.play.model.FolioPart} to download
	 * @return
	 * 		the new {@link pl.evdedex.kuchnia.google.play.library.operation.PartDownload}
	 */
	public PartDownload createPartDownload(FolioPart<?> part) {
		// Unlike sections, the part is given to the constructor. The wildcard accepts a FolioPart
		// of any content type.
		PartDownload op = new PartDownload(part);
		// Inject
		_applicationGraph.inject(op);
		// Post-construct
		op.postConstruct();
		// done
		return op;				
	}
	
	
	//**********************************
	//**********************************
	//[INTERNAL CREATION]
	//**********************************
	//**********************************
	
	
	/**
	 * Creates a new {@link FolioParse} {@link Operation} for the given
	 * {@link Folio}.
	 *
	 * @param folio - the {@link Folio} to parse
	 * @param pageNumber - the page number passed on to the parse operation
	 * @return
	 *      the newly created FolioParse operation
	 */
	public FolioParse createFolioParse(Folio folio, int pageNumber) {
		// pageNumber is forwarded unchecked. There is no id parameter, so the id is always
		// generated.
		FolioParse op = new FolioParse(folio, pageNumber);
		// Inject
		_applicationGraph.inject(op);
		// Post-construct
		op.postConstruct();
		// done
		return op;
	}
	
	
	/**
	 * Creates a new {@link ArticleParse} {@link Operation} for the given
	 * {@link Article}.
	 * 
	 * @param article - the {@link Article} to parse
	 * @param isRightBinding - whether the article's folio is bound on the right
	 * @return
	 *     the new {@link ArticleParse} operation
	 */
	public ArticleParse createArticleParse(Article article, boolean isRightBinding) {
		ArticleParse op = new ArticleParse(article, isRightBinding);
		// Inject
		_applicationGraph.inject(op);
		// Post-construct
		op.postConstruct();
		// done
		return op;
	}
	
}
