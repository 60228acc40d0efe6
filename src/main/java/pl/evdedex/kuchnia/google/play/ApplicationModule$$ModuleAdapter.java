/*
 * Registers one provides binding for each @Provides method of ApplicationModule, and keys each
 * binding by the fully qualified name of the type it supplies. The constructor copies the module
 * annotation's settings into the base adapter, and turns the injects classes into member-injection
 * keys. When the graph is built, Dagger calls getBindings with the module instance, and every
 * binding then calls straight into that instance. Bindings that take parameters request them from
 * the linker in attach, report them in getDependencies and read them in get. attach must therefore
 * run before get.
 */
package pl.evdedex.kuchnia.google.play;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.nostra13.universalimageloader.core.ImageLoader;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import pl.evdedex.kuchnia.google.play.auth.AuthenticationProvider;
import pl.evdedex.kuchnia.google.play.entitlement.EntitlementService;
import pl.evdedex.kuchnia.google.play.library.operation.DownloadManager;
import pl.evdedex.kuchnia.google.play.library.operation.StackDownloadManager;

/**
 * A manually-generated adapter for the module <code>ApplicationModule</code>: Dagger 1 loads it by
 * name and does not read modules by reflection. The injects and static injections are those of
 * the module's annotation.
 */
public final class ApplicationModule$$ModuleAdapter extends ModuleAdapter<ApplicationModule> {

    /**
     * Taken from the annotation when the class loads, so the injects, includes and flags passed
     * below always follow whatever is written on ApplicationModule; editing the annotation is
     * enough.
     */
    private static final Module MODULE = ApplicationModule.class.getAnnotation(Module.class);
    /**
     * Given to every binding below together with its method name, so each binding records the
     * module and method it comes from.
     */
    private static final String MODULE_NAME = "pl.evdedex.kuchnia.google.play.ApplicationModule";

    public ApplicationModule$$ModuleAdapter() {
        // Only the injects list needs converting into keys; the other annotation values are passed
        // on exactly as read.
        super(ApplicationModule.class, membersKeys(MODULE.injects()), MODULE.staticInjections(), MODULE.overrides(),
                MODULE.includes(), MODULE.complete(), MODULE.library());
    }

    /**
     * "members/" and the binary name of each class, as Dagger keys the members injection of a class.
     */
    private static String[] membersKeys(Class<?>[] classes) {
        // An empty injects list gives an empty key array, so the constructor never sees null here.
        String[] keys = new String[classes.length];
        for (int i = 0; i < classes.length; i++) {
            // getName gives the binary name, so a nested class keeps its dollar sign:
            // OverlayActionTasks.OpenLinkActionTask becomes
            // "members/pl.evdedex.kuchnia.google.play.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask".
            keys[i] = "members/" + classes[i].getName();
        }
        return keys;
    }

    @Override
    public void getBindings(BindingsGroup bindings, ApplicationModule module) {
        // Each key string must equal the fully qualified name of the matching provider's return
        // type, because requests are looked up by that exact string with no qualifier.
        bindings.contributeProvidesBinding("pl.evdedex.kuchnia.google.play.MainApplication", new ProvideMainApplicationProvidesAdapter(module));
        // Application and Context resolve to the same object as MainApplication but need keys of
        // their own, since a key matches only one exact type.
        bindings.contributeProvidesBinding("android.app.Application", new ProvideApplicationProvidesAdapter(module));
        bindings.contributeProvidesBinding("android.content.Context", new ProvideContextProvidesAdapter(module));
        bindings.contributeProvidesBinding("android.content.res.Resources", new ProvideResourcesProvidesAdapter(module));
        bindings.contributeProvidesBinding("android.net.ConnectivityManager", new ProvideConnectivityManagerProvidesAdapter(module));
        // The graph binds itself, so injected classes can ask for the ObjectGraph like any other
        // dependency.
        bindings.contributeProvidesBinding("dagger.ObjectGraph", new ProvideObjectGraphProvidesAdapter(module));
        bindings.contributeProvidesBinding("com.nostra13.universalimageloader.core.ImageLoader", new ProvideImageLoaderProvidesAdapter(module));
        bindings.contributeProvidesBinding("java.util.concurrent.ScheduledExecutorService", new ProvideScheduledExecutorServiceProvidesAdapter(module));
        bindings.contributeProvidesBinding("pl.evdedex.kuchnia.google.play.auth.AuthenticationProvider", new ProvideAuthenticationProviderProvidesAdapter(module));
        bindings.contributeProvidesBinding("pl.evdedex.kuchnia.google.play.library.operation.DownloadManager", new ProvideDownloadManagerProvidesAdapter(module));
    }

    /**
     * Like every binding here, it keeps the module instance it received in getBindings and calls
     * the matching module method on each get.
     */
    public static final class ProvideMainApplicationProvidesAdapter extends ProvidesBinding<MainApplication> {
        private final ApplicationModule module;

        public ProvideMainApplicationProvidesAdapter(ApplicationModule module) {
            // NOT_SINGLETON makes get run the module method on every request; here that always
            // returns the same application object anyway.
            super("pl.evdedex.kuchnia.google.play.MainApplication", NOT_SINGLETON, MODULE_NAME, "provideMainApplication");
            this.module = module;
        }

        @Override
        public MainApplication get() {
            return module.provideMainApplication();
        }
    }

    public static final class ProvideApplicationProvidesAdapter extends ProvidesBinding<Application> {
        private final ApplicationModule module;

        public ProvideApplicationProvidesAdapter(ApplicationModule module) {
            super("android.app.Application", NOT_SINGLETON, MODULE_NAME, "provideApplication");
            this.module = module;
        }

        @Override
        public Application get() {
            return module.provideApplication();
        }
    }

    public static final class ProvideContextProvidesAdapter extends ProvidesBinding<Context> {
        private final ApplicationModule module;

        public ProvideContextProvidesAdapter(ApplicationModule module) {
            super("android.content.Context", NOT_SINGLETON, MODULE_NAME, "provideContext");
            this.module = module;
        }

        @Override
        public Context get() {
            return module.provideContext();
        }
    }

    public static final class ProvideResourcesProvidesAdapter extends ProvidesBinding<Resources> {
        private final ApplicationModule module;

        public ProvideResourcesProvidesAdapter(ApplicationModule module) {
            // Not scoped, so getResources is called again on every request.
            super("android.content.res.Resources", NOT_SINGLETON, MODULE_NAME, "provideResources");
            this.module = module;
        }

        @Override
        public Resources get() {
            return module.provideResources();
        }
    }

    public static final class ProvideConnectivityManagerProvidesAdapter extends ProvidesBinding<ConnectivityManager> {
        private final ApplicationModule module;

        public ProvideConnectivityManagerProvidesAdapter(ApplicationModule module) {
            // Each request looks the system service up again through the module.
            super("android.net.ConnectivityManager", NOT_SINGLETON, MODULE_NAME, "provideConnectivityManager");
            this.module = module;
        }

        @Override
        public ConnectivityManager get() {
            return module.provideConnectivityManager();
        }
    }

    public static final class ProvideObjectGraphProvidesAdapter extends ProvidesBinding<ObjectGraph> {
        private final ApplicationModule module;

        public ProvideObjectGraphProvidesAdapter(ApplicationModule module) {
            // Not scoped, so each request reads the graph from the application afresh instead of
            // holding the first one.
            super("dagger.ObjectGraph", NOT_SINGLETON, MODULE_NAME, "provideObjectGraph");
            this.module = module;
        }

        @Override
        public ObjectGraph get() {
            return module.provideObjectGraph();
        }
    }

    public static final class ProvideImageLoaderProvidesAdapter extends ProvidesBinding<ImageLoader> {
        private final ApplicationModule module;

        public ProvideImageLoaderProvidesAdapter(ApplicationModule module) {
            // IS_SINGLETON matches @Singleton on provideImageLoader, so the linker keeps the first
            // result and the module method runs once per graph.
            super("com.nostra13.universalimageloader.core.ImageLoader", IS_SINGLETON, MODULE_NAME, "provideImageLoader");
            this.module = module;
        }

        @Override
        public ImageLoader get() {
            return module.provideImageLoader();
        }
    }

    public static final class ProvideScheduledExecutorServiceProvidesAdapter extends ProvidesBinding<ScheduledExecutorService> {
        private final ApplicationModule module;

        public ProvideScheduledExecutorServiceProvidesAdapter(ApplicationModule module) {
            // A singleton, so everything in the graph shares the one scheduler thread the module
            // creates.
            super("java.util.concurrent.ScheduledExecutorService", IS_SINGLETON, MODULE_NAME, "provideScheduledExecutorService");
            this.module = module;
        }

        @Override
        public ScheduledExecutorService get() {
            return module.provideScheduledExecutorService();
        }
    }

    public static final class ProvideAuthenticationProviderProvidesAdapter extends ProvidesBinding<AuthenticationProvider> {
        private final ApplicationModule module;
        /**
         * Null until attach runs; get and getDependencies both rely on linking having happened
         * first.
         */
        private Binding<EntitlementService> entitlementService;

        public ProvideAuthenticationProviderProvidesAdapter(ApplicationModule module) {
            super("pl.evdedex.kuchnia.google.play.auth.AuthenticationProvider", IS_SINGLETON, MODULE_NAME, "provideAuthenticationProvider");
            this.module = module;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void attach(Linker linker) {
            // The dependency is looked up by a string key, so this string must stay equal to
            // EntitlementService's fully qualified name.
            entitlementService = (Binding<EntitlementService>) linker.requestBinding(
                    "pl.evdedex.kuchnia.google.play.entitlement.EntitlementService", ApplicationModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
            // Listed as a get dependency so the graph links and checks it; nothing is
            // member-injected through this binding, so the second set stays untouched.
            getBindings.add(entitlementService);
        }

        @Override
        public AuthenticationProvider get() {
            // The provided object is whatever EntitlementService binding the linker supplied,
            // passed through the module unchanged.
            return module.provideAuthenticationProvider(entitlementService.get());
        }
    }

    /**
     * Follows the same attach, dependency and get pattern as the authentication binding, with
     * StackDownloadManager as its only input.
     */
    public static final class ProvideDownloadManagerProvidesAdapter extends ProvidesBinding<DownloadManager> {
        private final ApplicationModule module;
        private Binding<StackDownloadManager> stackDownloadManager;

        public ProvideDownloadManagerProvidesAdapter(ApplicationModule module) {
            super("pl.evdedex.kuchnia.google.play.library.operation.DownloadManager", IS_SINGLETON, MODULE_NAME, "provideDownloadManager");
            this.module = module;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void attach(Linker linker) {
            // The key must match StackDownloadManager's fully qualified name, which is a different
            // key from the DownloadManager key this binding serves.
            stackDownloadManager = (Binding<StackDownloadManager>) linker.requestBinding(
                    "pl.evdedex.kuchnia.google.play.library.operation.StackDownloadManager", ApplicationModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
            // Reported so that linking fails early if StackDownloadManager cannot be resolved,
            // rather than when get is first called.
            getBindings.add(stackDownloadManager);
        }

        @Override
        public DownloadManager get() {
            // Relies on attach having filled stackDownloadManager; the module returns the object
            // it is handed.
            return module.provideDownloadManager(stackDownloadManager.get());
        }
    }
}
