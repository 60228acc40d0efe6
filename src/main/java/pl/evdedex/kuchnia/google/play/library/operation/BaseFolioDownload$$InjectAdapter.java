/*
 * Builds the bindings that fill the injected fields of a BaseFolioDownload. The linker first calls
 * attach, which looks up one binding per injected field and a members binding for the Operation
 * superclass. getDependencies then reports all of them as members-injection dependencies.
 * injectMembers finally reads each binding, assigns the matching field and hands the object to the
 * superclass binding. attach has to run before injectMembers, because every binding field is null
 * until then. This class never constructs a BaseFolioDownload; it only injects members into
 * instances created elsewhere.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.kuchnia.google.play.analytics.TrackerService;
import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.distribution.DistributionService;
import pl.evdedex.kuchnia.google.play.foliomodel.parser.FolioXmlReader;
import pl.evdedex.kuchnia.google.play.image.BitmapFactory;
import pl.evdedex.kuchnia.google.play.library.preview.FolioPreviewProvider;
import pl.evdedex.kuchnia.google.play.logging.LoggingService;
import pl.evdedex.kuchnia.google.play.utils.AlertUtils;
import pl.evdedex.kuchnia.google.play.utils.FileUtils;
import pl.evdedex.kuchnia.google.play.utils.NetworkUtils;
import pl.evdedex.kuchnia.google.play.utils.NotificationHelper;
import pl.evdedex.kuchnia.google.play.utils.PreferencesService;
import pl.evdedex.kuchnia.google.play.utils.StorageUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;
import pl.evdedex.kuchnia.google.play.utils.factories.StreamFactory;

/**
 * Serves both as the Binding and as the MembersInjector for BaseFolioDownload, so one object both
 * resolves and applies the field dependencies.
 */
public final class BaseFolioDownload$$InjectAdapter extends Binding<BaseFolioDownload> implements MembersInjector<BaseFolioDownload> {
	/**
	 * Each of these fields holds the binding for the BaseFolioDownload field of the same name, and
	 * stays null until attach has run.
	 */
	private Binding<PersistenceUtils> _persistenceUtils;
	private Binding<OperationFactory> _operationFactory;
	private Binding<DownloadManager> _downloadManager;
	private Binding<DistributionService> _distributionService;
	private Binding<NotificationHelper> _notificationHelper;
	private Binding<BitmapFactory> _bitmapFactory;
	private Binding<TrackerService> _trackerService;
	private Binding<BackgroundExecutor> _executor;
	private Binding<NetworkUtils> _networkUtils;
	private Binding<AlertUtils> _alertUtils;
	private Binding<FileUtils> _fileUtils;
	private Binding<SettingsService> _settingsService;
	private Binding<StreamFactory> _streamFactory;
	private Binding<FolioXmlReader> _folioXmlReader;
	private Binding<StorageUtils> _storageUtils;
	private Binding<LoggingService> _loggingService;
	private Binding<PreferencesService> _preferencesService;
	private Binding<FolioPreviewProvider> _folioPreviewProvider;
	/**
	 * Members binding for Operation, used last so the superclass fields are filled after this
	 * class has set its own.
	 */
	private Binding<Operation> supertype;

	/**
	 * Registers under the members key only, with a null provide key, so this binding injects
	 * fields into an existing object but does not supply new instances.
	 */
	public BaseFolioDownload$$InjectAdapter() {
		super(null, "members/pl.evdedex.kuchnia.google.play.library.operation.BaseFolioDownload", false, BaseFolioDownload.class);
	}
	
	/**
	 * Resolves each dependency by the fully qualified name of its type, with BaseFolioDownload
	 * recorded as the class that requires it. Because lookup is by string, a dependency type that
	 * is renamed or moved needs its key changed here as well.
	 */
	@Override
	public void attach(Linker linker) {
		_persistenceUtils = (Binding<PersistenceUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.library.operation.PersistenceUtils", BaseFolioDownload.class);
		_operationFactory = (Binding<OperationFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.library.operation.OperationFactory", BaseFolioDownload.class);
		_downloadManager = (Binding<DownloadManager>) linker.requestBinding("pl.evdedex.kuchnia.google.play.library.operation.DownloadManager", BaseFolioDownload.class);
		_distributionService = (Binding<DistributionService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.distribution.DistributionService", BaseFolioDownload.class);
		_notificationHelper = (Binding<NotificationHelper>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.NotificationHelper", BaseFolioDownload.class);
		_bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.image.BitmapFactory", BaseFolioDownload.class);
		_trackerService = (Binding<TrackerService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.analytics.TrackerService", BaseFolioDownload.class);
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor", BaseFolioDownload.class);
		_networkUtils = (Binding<NetworkUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.NetworkUtils", BaseFolioDownload.class);
		_alertUtils = (Binding<AlertUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.AlertUtils", BaseFolioDownload.class);
		_fileUtils = (Binding<FileUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.FileUtils", BaseFolioDownload.class);
		_settingsService = (Binding<SettingsService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.configuration.SettingsService", BaseFolioDownload.class);
		_streamFactory = (Binding<StreamFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.factories.StreamFactory", BaseFolioDownload.class);
		_folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("pl.evdedex.kuchnia.google.play.foliomodel.parser.FolioXmlReader", BaseFolioDownload.class);
		_storageUtils = (Binding<StorageUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.StorageUtils", BaseFolioDownload.class);
		_loggingService = (Binding<LoggingService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.logging.LoggingService", BaseFolioDownload.class);
		_preferencesService = (Binding<PreferencesService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.PreferencesService", BaseFolioDownload.class);
		_folioPreviewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("pl.evdedex.kuchnia.google.play.library.preview.FolioPreviewProvider", BaseFolioDownload.class);
		// The members/ prefix makes this resolve Operation's field injector rather than a provider
		// of Operation objects.
		supertype = (Binding<Operation>) linker.requestBinding("members/pl.evdedex.kuchnia.google.play.library.operation.Operation", BaseFolioDownload.class, false, true);
	}

	/**
	 * Puts every binding into the injectMembers set and none into the get set, which matches a
	 * binding that only injects fields and never provides instances.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
		injectMembers.add(_persistenceUtils);
		injectMembers.add(_operationFactory);
		injectMembers.add(_downloadManager);
		injectMembers.add(_distributionService);
		injectMembers.add(_notificationHelper);
		injectMembers.add(_bitmapFactory);
		injectMembers.add(_trackerService);
		injectMembers.add(_executor);
		injectMembers.add(_networkUtils);
		injectMembers.add(_alertUtils);
		injectMembers.add(_fileUtils);
		injectMembers.add(_settingsService);
		injectMembers.add(_streamFactory);
		injectMembers.add(_folioXmlReader);
		injectMembers.add(_storageUtils);
		injectMembers.add(_loggingService);
		injectMembers.add(_preferencesService);
		injectMembers.add(_folioPreviewProvider);
		injectMembers.add(supertype);
	}

	/**
	 * Each get call supplies the value for one field; whether that is a new or a shared instance
	 * depends on how its type is bound elsewhere in the graph.
	 */
	@Override
	public void injectMembers(BaseFolioDownload object) {
		object._persistenceUtils = _persistenceUtils.get();
		object._operationFactory = _operationFactory.get();
		object._downloadManager = _downloadManager.get();
		object._distributionService = _distributionService.get();
		object._notificationHelper = _notificationHelper.get();
		object._bitmapFactory = _bitmapFactory.get();
		object._trackerService = _trackerService.get();
		object._executor = _executor.get();
		object._networkUtils = _networkUtils.get();
		object._alertUtils = _alertUtils.get();
		object._fileUtils = _fileUtils.get();
		object._settingsService = _settingsService.get();
		object._streamFactory = _streamFactory.get();
		object._folioXmlReader = _folioXmlReader.get();
		object._storageUtils = _storageUtils.get();
		object._loggingService = _loggingService.get();
		object._preferencesService = _preferencesService.get();
		object._folioPreviewProvider = _folioPreviewProvider.get();
		// Runs after the subclass fields are set, so the Operation fields are filled last.
		supertype.injectMembers(object);
	}
}
