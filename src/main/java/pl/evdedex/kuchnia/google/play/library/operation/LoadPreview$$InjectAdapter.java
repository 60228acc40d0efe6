/*
 * Fills the injected fields of a LoadPreview for Dagger's runtime linker. attach looks up one
 * binding per field, plus a members-only binding for the Operation base class. getDependencies
 * reports all of them as members-injection dependencies, and injectMembers copies each binding's
 * value into the object before handing it to the base-class binding. attach must run before
 * injectMembers, since every binding field is null until then.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

import com.nostra13.universalimageloader.core.ImageLoader;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.kuchnia.google.play.distribution.DistributionService;
import pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewUtils;
import pl.evdedex.kuchnia.google.play.library.model.LibraryModel;

/**
 * A {@code Binding<LoadPreview>} implementation which satisfies
 * JSR-330 injection requirements.
 */
public final class LoadPreview$$InjectAdapter extends Binding<LoadPreview> implements MembersInjector<LoadPreview> {
	// Bindings for injected fields.
	private Binding<ImageLoader> _imageloader;
	private Binding<DistributionService> _distributionService;
	private Binding<LibraryModel> _libraryModel;
	private Binding<FolioViewUtils> _folioViewUtils;

	/**
	 * Fills the Operation-level fields (signal factory, operation manager, executor) through the
	 * base class's own adapter, so this adapter never touches them directly.
	 */
	private Binding<Operation> supertype; /** Constructs a new uninitialized {@code LoadPreview$$InjectAdapter} instance. */
	public LoadPreview$$InjectAdapter() {
		// A null provide key means this adapter only injects members into an existing LoadPreview
		// and never creates one; the false argument marks the binding as not a singleton.
		super(null, "members/pl.evdedex.kuchnia.google.play.library.operation.LoadPreview", false, LoadPreview.class);
	}

	@Override
	public void attach(Linker linker) {
		_imageloader = (Binding<ImageLoader>) linker.requestBinding("com.nostra13.universalimageloader.core.ImageLoader", LoadPreview.class);
		_distributionService = (Binding<DistributionService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.distribution.DistributionService", LoadPreview.class);
		_libraryModel = (Binding<LibraryModel>) linker.requestBinding("pl.evdedex.kuchnia.google.play.library.model.LibraryModel", LoadPreview.class);
		_folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewUtils", LoadPreview.class);
		supertype = (Binding<Operation>) linker.requestBinding("members/pl.evdedex.kuchnia.google.play.library.operation.Operation", LoadPreview.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_imageloader);
		injectMembersBindings.add(_distributionService);
		injectMembersBindings.add(_libraryModel);
		injectMembersBindings.add(_folioViewUtils);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(LoadPreview object) {
		// Overwrites the ImageLoader that the LoadPreview constructor already assigned from
		// ImageLoader.getInstance().
		object._imageloader = _imageloader.get();
		object._distributionService = _distributionService.get();
		object._libraryModel = _libraryModel.get();
		object._folioViewUtils = _folioViewUtils.get();
		// The base fields must be filled as well, because Operation.postConstruct reads
		// _signalFactory and _operationManager.
		supertype.injectMembers(object);
	}
}
