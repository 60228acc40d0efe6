package pl.evdedex.kuchnia.google.play.library.operation;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.model.Content;

/**
 * Stores collections of Content as their local storage ids, Base64-encoded, and reads them back by
 * looking each id up through a Queryable. The readers take an ObjectInputStream, so callers decode
 * the Base64 and open the stream themselves.
 */
@Singleton
public class PersistenceUtils {
	
	
	@Inject
	public PersistenceUtils() {}
	
	
	/**
	 * Reads in an object collection. The ids of related objects are persisted
	 * and then looked up again through the given {@link Queryable}.
	 * 
	 * @throws IOException
	 * 		if there is a problem reading the stream
	 */
	@SuppressWarnings("unchecked")
	public <T> void readPersistedObjectCollection(
			ObjectInputStream ois, Collection<T> collection, Queryable<T> persistenceInterface
	) throws IOException, SQLException {
		// Get number of entries
		int size = ois.readInt();
		// Iterate over collection entries
		for(int i = 0; i < size; i++) {
			// Get id
			String entityId = ois.readUTF();
			// Look up instance
			T t = persistenceInterface.queryForId(entityId);
			// Add to entity 
			if(t != null) {
				// Ids that resolve to null are logged and skipped, so the collection can gain
				// fewer items than the count read.
				collection.add(t);
			} else {
				DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: " + entityId);
			}
		}
	}
	
	
	/**
	 * Only the ids of the objects in the given collections are persisted,
	 * serialized into a base64 String.
	 * 
	 * @param collections
	 * 		the collections to persist -- synchronization will be acquired on
	 * 		each collection
	 * @return
	 * 		the serialized collection in base64
	 */
	public String writeObjectCollectionsForPersistence(Iterable<? extends Collection<? extends Content<?>>> collections) throws IOException {
		String persisted = null;
		try {
			// Create byte stream
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Create object identifier stream
			ObjectOutputStream objectOut = new ObjectOutputStream(bos);	
			// No count of collections is written, only one size-prefixed block per collection, so
			// the reader must call readPersistedObjectCollection once per collection in the same
			// order. For example, [a, b] and [] give int 2, id a, id b, int 0. Each collection's
			// monitor is held across size() and iteration so the count matches the ids written,
			// provided mutators lock the same object.
			for(Collection<? extends Content<?>> collection : collections) {
				// Block collection to ensure a consistent write
				synchronized(collection) {
					// Write out number of entries as a way to signal the end of
					// collection
					objectOut.writeInt(collection.size());
					// Iterate over collection entries to store
					for(Content<?> entity : collection) {
						// Write the uid as the identifier
						objectOut.writeUTF(entity.getLocalStorageId());	
					}					
				}
			}
			// Close object identifier stream
			objectOut.close();
			// get String
			persisted = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
			// Close!
			bos.close();			
		} catch (IOException e) {
			// An IOException, including writeUTF rejecting an id over 65535 encoded bytes, is
			// logged, and the method returns null instead of throwing.
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
		}
		// return
		return persisted;
	}
	
	
	/**
	 * Reads in an object map. The ids of related objects are persisted
	 * and then looked up again through the given {@link Queryable}.
	 * 
	 * @throws IOException
	 * 		if there is a problem reading the stream
	 */
	@SuppressWarnings("unchecked")
	public <T> void readPersistedObjectMap(
			ObjectInputStream ois, Map<String, ArrayList<T>> map, Queryable<T> persistenceInterface
	) throws IOException, SQLException {
		// Get number of map entries
		int mapSize = ois.readInt();
		// For each entry the stream holds the element count before the key, matching
		// writeObjectMapForPersistence. A key read twice replaces the earlier list in the map.
		for(int j = 0; j < mapSize; j++) {
			// Get total number entities in this entry
			int size = ois.readInt();
			// Get key in this pair
			String key = ois.readUTF();
			// Create instance of values
			ArrayList<T> values = new ArrayList<T>();
			// Populate the entries
			for(int i = 0; i < size; i++) {
				// Get id
				String entityId = ois.readUTF();
				// Look up object
				T t = persistenceInterface.queryForId(entityId);
				// If the object is found, then add to key entry
				if(t != null) {
					// Add to Map 
					values.add(t);
				} else {
					DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: " + entityId);
				}	
			}
			// Set
			map.put(key, values);
		}
	}
		
	
	/**
	 * Only the keys and the ids of the objects in the given map's collections
	 * are persisted, serialized into a base64 String.
	 * 
	 * @param map
	 * 		the map to persist -- synchronization will be acquired on
	 * 		each entry
	 * @return
	 * 		the serialized map in base64
	 */
	public String writeObjectMapForPersistence(Map<String, ? extends Collection<? extends Content<?>>> map) throws IOException {
		// Layout is the map size, then for each entry the count, the key and the ids. For example,
		// {"k": [x]} gives int 1, int 1, "k", id of x.
		String persisted = null;
		try {
			// Create byte stream
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Create object identifier stream
			ObjectOutputStream objectOut = new ObjectOutputStream(bos);
			// Write the number of mapSize
			objectOut.writeInt(map.size());
			// Iterate over each entry
			for(Map.Entry<String, ? extends Collection<? extends Content<?>>> entry : map.entrySet()) {
				// acquire lock on the entries
				synchronized (entry) {
					// Get entry collection
					Collection<? extends Content<?>> collection = entry.getValue();
					// Write the number of elements
					objectOut.writeInt(collection.size());
					// Write the key
					objectOut.writeUTF(entry.getKey());
					// Iterate over collection entries to store
					for(Content<?> entity : collection) {
						// Write the uid as the identifier
						objectOut.writeUTF(entity.getLocalStorageId());	
					}					
				}
			}
			// Close object identifier stream
			objectOut.close();
			// get String
			persisted = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
			// Close!
			bos.close();			
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
		}
		// return
		return persisted;
	}
		
		
	/**
	 * Reads a single serialized object from the given stream, or returns
	 * <code>null</code> if its class cannot be found.
	 */
	public Object readPersistedObject(ObjectInputStream ois) throws IOException {
		Object t = null;
		try {
			// A ClassNotFoundException is logged and yields null, the same result as a stored
			// null, so callers cannot tell the two apart.
			t = ois.readObject();
			// Check
			if(t == null) DpsLog.e(DpsLogCategory.DATABASE, "Read object return null");
		} catch (ClassNotFoundException e) {
			DpsLog.e(DpsLogCategory.DATABASE, "ClassNotFoundException: There was a problem de-serializing the content " );
		}
		// return
		return t;
	}
	
	
	/**
	 * Serializes the given object into a base64 String.
	 */
	public <T> String writeObjectForPersistence(T t) throws IOException {
		String persisted = null;
		try {
			// Create byte stream
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Create object stream
			ObjectOutputStream objectOut = new ObjectOutputStream(bos);
			// Write out object
			objectOut.writeObject(t);
			// Close
			objectOut.close();
			// get String
			persisted = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
			// Close!
			bos.close();			
		} catch (IOException e) {
			// An object that cannot be serialized raises an IOException, which ends up here, and
			// null is returned.
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the content");
		}
		// return
		return persisted;
	}
}
