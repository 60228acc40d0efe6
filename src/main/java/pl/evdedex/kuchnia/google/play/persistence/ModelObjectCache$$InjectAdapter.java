package pl.evdedex.kuchnia.google.play.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for members @Inject fields and constructor of {@link pl.evdedex.kuchnia.google.play.persistence.ModelObjectCache}
 */
public final class ModelObjectCache$$InjectAdapter extends Binding<ModelObjectCache> 
    implements MembersInjector<ModelObjectCache>, Provider<ModelObjectCache> {

    private  Binding<ObjectGraph> applicationGraph;
    private  Binding<ReferenceObjectCache> supertype;
    
    /** Creates an unresolved injector adapter. */
    public ModelObjectCache$$InjectAdapter() {
        // true marks a singleton binding, matching @Singleton on the class.
        super("pl.evdedex.kuchnia.google.play.persistence.ModelObjectCache", "members/pl.evdedex.kuchnia.google.play.persistence.ModelObjectCache", true, ModelObjectCache.class);
    }

    /** Links the unresolved members in this injector adapter. */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(
        Linker linker) {
        applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", ModelObjectCache.class);
        // mustHaveInjections is false, so the superclass links without any @Inject members.
        supertype = (Binding<ReferenceObjectCache>) linker.requestBinding("members/com.j256.ormlite.dao.ReferenceObjectCache", ModelObjectCache.class, false, true);
    }

    /** Adds the unresolved dependencies of this injector adapter to {@code getBindings}. */
    @Override
    public void getDependencies(
        Set<Binding<?>> getBindings
    ,   Set<Binding<?>> injectMembersBindings) {
        // The constructor takes nothing, and ObjectGraph only fills a field, so both are members
        // bindings.
        injectMembersBindings.add(applicationGraph);
        injectMembersBindings.add(supertype);
    }

    /** Returns the {@link pl.evdedex.kuchnia.google.play.persistence.ModelObjectCache} instance. */
    @Override
    public ModelObjectCache get() {
        // applicationGraph is null until injectMembers returns, and put would fail for a
        // PostConstruct entity before then.
        ModelObjectCache result = new ModelObjectCache();
        injectMembers(result);
        return result;
    }

    /** Injects dependencies into the fields of {@code result}. */
    @Override
    public void injectMembers(ModelObjectCache result) {
        result.applicationGraph = applicationGraph.get();
        supertype.injectMembers(result);
    }

}
