package pl.evdedex.kuchnia.google.play.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ModelObjectCache extends ReferenceObjectCache
{
	@Inject
	ObjectGraph applicationGraph;

	/**
	 * We need a Constructor annotated with @Inject in order for dagger to inject into
	 * this class while being assigned to another field ( in PersistanceManager ) requiring dagger itself
	 */
	@Inject
	public ModelObjectCache()
	{
		// true makes ReferenceObjectCache hold entries by weak reference.
		super(true);
	}

	@Override
	public <T,ID> void put(Class<T> clazz, ID id, T obj)
	{
		// Putting the same instance again for an id is skipped, so injection and postConstruct run
		// only when a different object is stored.
		if (get(clazz, id) != obj)
		{
			super.put(clazz, id, obj);

			if (obj instanceof PostConstruct && ((PostConstruct) obj).shouldPostConstruct())
			{
				applicationGraph.inject(obj);
				((PostConstruct) obj).postConstruct();
			}
		}
	}

	/**
	 * This stores without the identity check, injection or postConstruct.
	 */
	public <T,ID> void silentPut( Class<T> clazz, ID id, T obj )
	{
		super.put( clazz, id, obj );
	}
}
