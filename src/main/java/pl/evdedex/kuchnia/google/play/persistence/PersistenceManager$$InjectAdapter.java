package pl.evdedex.kuchnia.google.play.persistence;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for members @Inject fields and constructor of {@link pl.evdedex.kuchnia.google.play.persistence.PersistenceManager}
 */
public final class PersistenceManager$$InjectAdapter extends Binding<PersistenceManager> 
    implements MembersInjector<PersistenceManager>, Provider<PersistenceManager> {

    private  Binding<ModelObjectCache> _modelObjectCache;
    private  Binding<ApplicationOpenHelper> _helper;
    
    /** Creates an unresolved injector adapter. */
    public PersistenceManager$$InjectAdapter() {
        // true marks a singleton binding, matching @Singleton on the class.
        super("pl.evdedex.kuchnia.google.play.persistence.PersistenceManager", "members/pl.evdedex.kuchnia.google.play.persistence.PersistenceManager", true, PersistenceManager.class);
    }

    /** Links the unresolved members in this injector adapter. */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(
        Linker linker) {
        _modelObjectCache = (Binding<ModelObjectCache>) linker.requestBinding("pl.evdedex.kuchnia.google.play.persistence.ModelObjectCache", PersistenceManager.class);
        _helper = (Binding<ApplicationOpenHelper>) linker.requestBinding("pl.evdedex.kuchnia.google.play.persistence.ApplicationOpenHelper", PersistenceManager.class);
    }

    /** Adds the unresolved dependencies of this injector adapter to {@code getBindings}. */
    @Override
    public void getDependencies(
        Set<Binding<?>> getBindings
    ,   Set<Binding<?>> injectMembersBindings) {
        // Both dependencies are field-injected, since the constructor takes none.
        injectMembersBindings.add(_modelObjectCache);
        injectMembersBindings.add(_helper);
    }

    /** Returns the {@link pl.evdedex.kuchnia.google.play.persistence.PersistenceManager} instance. */
    @Override
    public PersistenceManager get() {
        // _helper and _modelObjectCache stay null until injectMembers returns, so createDao cannot
        // be used before then.
        PersistenceManager result = new PersistenceManager();
        injectMembers(result);
        return result;
    }

    /** Injects dependencies into the fields of {@code result}. */
    @Override
    public void injectMembers(PersistenceManager result) {
        result._modelObjectCache = _modelObjectCache.get();
        // There is no supertype injection, because the class declares no superclass.
        result._helper = _helper.get();
    }

}
