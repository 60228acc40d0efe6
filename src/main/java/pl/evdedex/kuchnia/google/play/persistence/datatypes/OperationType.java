/*
 * Persists an Operation field as a string ID in an ORMLite column, and rebuilds it by searching
 * the DAOs of four operation kinds. A read tries SectionDownload, SectionUpdate, FolioDownload and
 * FolioUpdate in that order and returns the first match, or null when none has the ID. A write
 * stores the operation's ID only when it is Persistable, so any other operation is saved as SQL
 * NULL. Unlike the FolioPart type, an unknown ID does not fail the read, and the type reports
 * itself as not comparable.
 */
package pl.evdedex.kuchnia.google.play.persistence.datatypes;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;

import java.lang.reflect.Field;
import java.sql.SQLException;

import pl.evdedex.kuchnia.google.play.library.operation.FolioDownload;
import pl.evdedex.kuchnia.google.play.library.operation.FolioUpdate;
import pl.evdedex.kuchnia.google.play.library.operation.Operation;
import pl.evdedex.kuchnia.google.play.library.operation.SectionDownload;
import pl.evdedex.kuchnia.google.play.library.operation.SectionUpdate;
import pl.evdedex.kuchnia.google.play.persistence.Persistable;

public class OperationType
    extends BaseDataType
{

	private static final OperationType _singleton = new OperationType();
	
	private static final String[] _associatedClassNames = new String[] { "pl.evdedex.kuchnia.google.play.utils.operation.Operation" };
	
	/**
	 * Constructor.
	 */
	private OperationType() 
	{
		// Stored as an SQL STRING, the same form the ID lookups receive.
		super(SqlType.STRING, new Class[0]);
	}
	
	/**
	 * Constructor.
	 */
	protected OperationType(SqlType sqlType, Class<?>[] classes) 
	{
        super(sqlType, classes);
    }
	
	public static OperationType getSingleton() {
		return _singleton;
	}
	
	@Override
    public String[] getAssociatedClassNames() {
        return _associatedClassNames;
    }
	
	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) 
			throws SQLException
	{
		String locId = (String) sqlArg;
		// Order matters: if two tables shared an ID, the kind earliest in this chain is returned.
		Operation operation = (Operation) SectionDownload.getDao().queryForId(locId);
		if (operation == null) 
		{
			operation = (Operation) SectionUpdate.getDao().queryForId(locId);
			if (operation == null) 
			{
				operation = (Operation) FolioDownload.getDao().queryForId(locId);
				if (operation == null) 
				{
					operation = (Operation) FolioUpdate.getDao().queryForId(locId);
					if (operation == null) 
					{
						operation = null;
					}
				}
			}
			// Reached after the SectionDownload lookup missed. Holds whichever later DAO matched,
			// or null if none did.
			return operation;
		}
		else
		{
			return operation;
		}		
	}
	
	@Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) 
    		throws SQLException 
    {
		try 
		{
			Operation operation = (Operation) javaObject;
			// A null operation and a non-Persistable one both yield SQL NULL, so both read back as
			// null. An object of the wrong type throws on the cast and is rewrapped below.
			return (operation instanceof Persistable) ? operation.getId() : null;
		} 
        catch ( Exception e ) 
        {
            throw SqlExceptionUtil.create("Could not serialize Operation: "+javaObject, e);
        }
    }
	
    @Override
    public Object parseDefaultString(FieldType fieldType, String defaultStr) 
    		throws SQLException 
    {
        throw new SQLException("Default values for Operation types are not supported");
    }
	
    @Override
    public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) 
    		throws SQLException 
    {
        // Hands the raw ID string to sqlArgToJava.
        return results.getString(columnPos);
    } 
    
    @Override
    public boolean isValidForField(Field field) {
		return Operation.class.isAssignableFrom(field.getType());
	}
    
    @Override
    public boolean isComparable() {
    	return false;
    }
    
    @Override 
    public boolean isAppropriateId() {
    	// An Operation reference cannot be used as an ID column.
    	return false; 
    }
    
    @Override
    public Class<?> getPrimaryClass() {
    	return Operation.class;
    }

}
