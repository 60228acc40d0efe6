/*
 * Builds ORMLite DAOs on the singleton helper's connection. It makes sure each entity's table
 * exists and gives every DAO the shared injected ModelObjectCache, so objects loaded through
 * different DAOs pass through one cache.
 */
package pl.evdedex.kuchnia.google.play.persistence;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Manages persistence.
 * Provides methods for creation of DAOs.
 */
@Singleton
public class PersistenceManager
{
	@Inject
    ModelObjectCache _modelObjectCache;
	@Inject
    ApplicationOpenHelper _helper;

    @Inject
    public PersistenceManager(){}

    public <T, ID> Dao<T, ID> createDao(Class<T> entityType, Class<ID> IDType) throws SQLException {
        ConnectionSource connectionSource = _helper.getConnectionSource();
        // This runs on every call, so creating a DAO for a new entity type is enough to create its
        // table.
        TableUtils.createTableIfNotExists(connectionSource, entityType);
        Dao<T, ID> dao = DaoManager.createDao(connectionSource, entityType);
        dao.setObjectCache(_modelObjectCache);
        return dao;
    }

    /**
     * For entities whose id is a String.
     */
    public <T> Dao<T, String> createDao(Class<T> entityType) throws SQLException {
        return createDao(entityType, String.class);
    }

}
