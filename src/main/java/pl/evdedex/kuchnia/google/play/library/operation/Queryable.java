package pl.evdedex.kuchnia.google.play.library.operation;

import java.sql.SQLException;

/**
 * Looks up the entity for an id written by PersistenceUtils. Its readers log and skip a null
 * result.
 */
public interface Queryable<T> {

	/** Get item for persisted ID */
	public T queryForId(String id) throws SQLException;
}
