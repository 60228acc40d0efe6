/*
 * Creates FolioArchive instances and fills their injected fields for the Dagger 1 object graph.
 * The linker first calls attach, which looks up one binding per injected field plus the members
 * binding of the Operation superclass. getDependencies then reports all of them as field-injection
 * dependencies. After that, get builds a new FolioArchive and injectMembers copies an instance out
 * of each binding into the matching field. The fields stay null until attach has run, so get and
 * injectMembers depend on attach being called first.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.auth.AuthenticationProvider;
import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.content.MediaPlaybackManager;
import pl.evdedex.kuchnia.google.play.library.model.LibraryModel;
import pl.evdedex.kuchnia.google.play.utils.FileUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;

/**
 * A binding representing an object's dependencies.
 */
public final class FolioArchive$$InjectAdapter extends Binding<FolioArchive>
	    implements MembersInjector<FolioArchive>, Provider<FolioArchive> {
	  /**
	   * One binding per injected field of FolioArchive; each is assigned in attach and read in
	   * injectMembers.
	   */
	  private Binding<FileUtils> _fileUtils;
	  private Binding<SettingsService> _settingsService;
	  private Binding<AuthenticationProvider> _authenticationProvider;
	  private Binding<LibraryModel> _libraryModel;
	  private Binding<BackgroundExecutor> _executor;
	  private Binding<DownloadManager> _downloadManager;
	  private Binding<MediaPlaybackManager> _mediaPlaybackManager;
	  /**
	   * Members binding of Operation, used only to inject the superclass's own fields after this
	   * class's fields are set.
	   */
	  private Binding<Operation> supertype;

	  /**
	   * Registers the provide key (the class name) and the members key ("members/" prefix), marks
	   * the binding as not a singleton, and names FolioArchive as the type that requires it.
	   */
	  public FolioArchive$$InjectAdapter() {
	    super("pl.evdedex.kuchnia.google.play.library.operation.FolioArchive",
	        "members/pl.evdedex.kuchnia.google.play.library.operation.FolioArchive",
	        false, FolioArchive.class);
	  }

	  /**
	   * Used internally to link bindings/providers together at run time
	   * according to their dependencies.
	   */
	  @SuppressWarnings("unchecked")
	  @Override
	  public void attach(Linker linker) {
	    // Each field's type is requested by its fully qualified name, with FolioArchive recorded
	    // as the requester for error reporting.
	    _fileUtils = (Binding<FileUtils>) linker
	        .requestBinding("pl.evdedex.kuchnia.google.play.utils.FileUtils",
	            FolioArchive.class);
	    _settingsService = (Binding<SettingsService>) linker
	        .requestBinding("pl.evdedex.kuchnia.google.play.configuration.SettingsService",
	            FolioArchive.class);
	    _authenticationProvider = (Binding<AuthenticationProvider>) linker
	        .requestBinding("pl.evdedex.kuchnia.google.play.auth.AuthenticationProvider",
	            FolioArchive.class);
	    _libraryModel = (Binding<LibraryModel>) linker
	        .requestBinding("pl.evdedex.kuchnia.google.play.library.model.LibraryModel",
	            FolioArchive.class);
	    _executor = (Binding<BackgroundExecutor>) linker
	        .requestBinding("pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor",
	            FolioArchive.class);
	    _downloadManager = (Binding<DownloadManager>) linker
	        .requestBinding("pl.evdedex.kuchnia.google.play.library.operation.DownloadManager",
	            FolioArchive.class);
	    _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker
	        .requestBinding("pl.evdedex.kuchnia.google.play.content.MediaPlaybackManager",
	            FolioArchive.class);
	    // Requests the members key of Operation, so only field injection into an existing object
	    // is looked up, never a way to construct an Operation.
	    supertype = (Binding<Operation>) linker
	        .requestBinding("members/pl.evdedex.kuchnia.google.play.library.operation.Operation",
	            FolioArchive.class, false, true);
	  }

	  /**
	   * Every binding goes into the members set and none into the get set, because the no-arg
	   * constructor takes no injected arguments.
	   */
	  @Override
	  public void getDependencies(Set<Binding<?>> getBindings,
	      Set<Binding<?>> injectMembersBindings) {
	    injectMembersBindings.add(_fileUtils);
	    injectMembersBindings.add(_settingsService);
	    injectMembersBindings.add(_authenticationProvider);
	    injectMembersBindings.add(_libraryModel);
	    injectMembersBindings.add(_executor);
	    injectMembersBindings.add(_downloadManager);
	    injectMembersBindings.add(_mediaPlaybackManager);
	    injectMembersBindings.add(supertype);
	  }

	  @Override
	  public FolioArchive get() {
	    // Uses FolioArchive's protected constructor, which is reachable from this same package,
	    // then fills the fields before the object is returned.
	    FolioArchive result = new FolioArchive();
	    injectMembers(result);
	    return result;
	  }

	  @Override
	  public void injectMembers(FolioArchive object) {
	    // Fields are package-private in FolioArchive, so they are assigned directly without
	    // setters.
	    object._fileUtils = _fileUtils.get();
	    object._settingsService = _settingsService.get();
	    object._authenticationProvider = _authenticationProvider.get();
	    object._libraryModel = _libraryModel.get();
	    object._executor = _executor.get();
	    object._downloadManager = _downloadManager.get();
	    object._mediaPlaybackManager = _mediaPlaybackManager.get();
	    // The superclass fields are filled last, after all of FolioArchive's own fields.
	    supertype.injectMembers(object);
	  }

}
