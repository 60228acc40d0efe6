/*
 * Lets Dagger build and fill an ApplicationOpenHelper. attach must run before the other methods.
 * It asks the linker for three bindings: the Context used by the constructor, the UpgradeHelper
 * for the injected field, and the members binding of the ORMLite superclass. getDependencies
 * reports the Context as needed for construction and the other two as needed for member injection.
 * get builds the helper with the resolved Context and then injects its members.
 */
package pl.evdedex.kuchnia.google.play.persistence;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for members @Inject fields and constructor of {@link pl.evdedex.kuchnia.google.play.persistence.ApplicationOpenHelper}
 */
public final class ApplicationOpenHelper$$InjectAdapter extends Binding<ApplicationOpenHelper> 
    implements MembersInjector<ApplicationOpenHelper>, Provider<ApplicationOpenHelper> {

    private  Binding<Context> contextBinding;
    private  Binding<UpgradeHelper> upgradeHelperBinding;
    private  Binding<OrmLiteSqliteOpenHelper> supertypeBinding;
    
    /** Creates an unresolved injector adapter. */
    public ApplicationOpenHelper$$InjectAdapter() {
        // The true argument marks the binding as a singleton, matching the class's @Singleton
        // annotation.
        super("pl.evdedex.kuchnia.google.play.persistence.ApplicationOpenHelper", "members/pl.evdedex.kuchnia.google.play.persistence.ApplicationOpenHelper", true, ApplicationOpenHelper.class);
    }

    /** Links the unresolved members in this injector adapter. */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(
        Linker linker) {
        contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationOpenHelper.class);
        upgradeHelperBinding = (Binding<UpgradeHelper>) linker.requestBinding("pl.evdedex.kuchnia.google.play.persistence.UpgradeHelper", ApplicationOpenHelper.class);
        // The extra arguments let this members binding resolve even if the ORMLite superclass
        // declares no injected members.
        supertypeBinding = (Binding<OrmLiteSqliteOpenHelper>) linker.requestBinding("members/com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper", ApplicationOpenHelper.class, false, true);
    }

    /** Adds the unresolved dependencies of this injector adapter to {@code getBindings}. */
    @Override
    public void getDependencies(
        Set<Binding<?>> getBindings
    ,   Set<Binding<?>> injectMembersBindings) {
        getBindings.add(contextBinding);
        injectMembersBindings.add(upgradeHelperBinding);
        injectMembersBindings.add(supertypeBinding);
    }

    /** Returns the {@link pl.evdedex.kuchnia.google.play.persistence.ApplicationOpenHelper} instance. */
    @Override
    public ApplicationOpenHelper get() {
        // Constructor injection comes first, so _upgradeHelper is still unset while the
        // ApplicationOpenHelper constructor runs.
        ApplicationOpenHelper result = new ApplicationOpenHelper(contextBinding.get());
        injectMembers(result);
        return result;
    }

    /** Injects dependencies into the fields of {@code result}. */
    @Override
    public void injectMembers(ApplicationOpenHelper result) {
        result._upgradeHelper = upgradeHelperBinding.get();
        // The superclass members are injected after this class's own field.
        supertypeBinding.injectMembers(result);
    }

}
