/*
 * Stores a FolioPart field in an ORMLite column as the part's local storage ID string, and turns
 * that ID back into the object by querying DAOs. On read, the ID is looked up through Article's
 * DAO first and then through OtherFolioPart's, so a part kept in either table resolves; a miss in
 * both throws. ORMLite gets custom persisters through the static getSingleton, so one shared
 * instance handles every such field.
 */
package pl.evdedex.kuchnia.google.play.persistence.datatypes;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;

import java.lang.reflect.Field;
import java.sql.SQLException;

import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.model.FolioPart;
import pl.evdedex.kuchnia.google.play.model.OtherFolioPart;

public class FolioPartType
    extends BaseDataType
{
	private static final FolioPartType _singleton = new FolioPartType();
	private static final String[] _associatedClassNames = new String[] { "pl.evdedex.kuchnia.google.play.model.FolioPart" };
	
	/**
	 * Constructor.
	 */
	private FolioPartType() 
	{
		// The column holds the ID as an SQL STRING.
		super(SqlType.STRING, new Class[0]);
	}
	
	/**
	 * Constructor.
	 */
	protected FolioPartType(SqlType sqlType, Class<?>[] classes) 
	{
        super(sqlType, classes);
    }
	
	public static FolioPartType getSingleton() 
	{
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
		// sqlArg is a persistence ID. 
		String id = (String) sqlArg;
		// Article's table is searched before OtherFolioPart's, so if both held the same ID the
		// Article would be returned.
		FolioPart part = (FolioPart) Article.getDao().queryForId(id);
		if (part == null) {
			part = (FolioPart) OtherFolioPart.getDao().queryForId(id);
			if (part == null) {
				// A dangling reference fails the whole row read instead of leaving the field null.
				throw new java.sql.SQLException("Could not find FolioPart for id: "+id);						
			}
		}
		return part;	
	}
	
	@Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) 
    		throws SQLException 
    {
		try {
			FolioPart part = (FolioPart) javaObject;
			// A null part is stored as SQL NULL. A value that is not a FolioPart fails the cast,
			// and that failure is rewrapped as an SQLException below.
			return (part != null) ? part.getLocalStorageId() : null;
		} 
        catch ( Exception e ) {
        	
            throw SqlExceptionUtil.create("Could not serialize FolioPart: "+javaObject, e);
        }
    }
	
    @Override
    public Object parseDefaultString(FieldType fieldType, String defaultStr) 
    		throws SQLException 
    {
        throw new SQLException("Default values for FolioPart types are not supported");
    }
	
    @Override
    public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) 
    		throws SQLException 
    {
        // Returns the raw ID string, which sqlArgToJava then resolves into the object.
        return results.getString(columnPos);
    } 
    
    @Override
    public boolean isValidForField(Field field) {
		return FolioPart.class.isAssignableFrom(field.getType());
	}
    
    @Override
    public boolean isComparable() {
    	return true;
    }
    
    @Override 
    public boolean isAppropriateId() {
    	// A FolioPart reference cannot serve as a table's ID column.
    	return false; 
    }
    
    @Override
    public Class<?> getPrimaryClass() {
    	return FolioPart.class;
    }

}
