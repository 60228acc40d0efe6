package pl.evdedex.kuchnia.google.play.library.preview;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;

import pl.evdedex.kuchnia.google.play.model.Orientation;

/**
 * Persistent class to track the resources used with an instance of
 * {@link DiskPreviewCache}. <br/>
 * Concrete instances of this class act as records in the database.
 * 
 */
@DatabaseTable
public class FolioPreviewRecord {

	/**
	 * Database-generated key; the row's identity is the unique width, height, folioId and
	 * orientation combination below.
	 */
	@DatabaseField(generatedId = true)
	protected int _id;

	/**
	 * width, height, folioId and orientation together are unique, so one image is recorded per
	 * size, folio and orientation.
	 */
	@DatabaseField(columnName = "width", uniqueCombo = true)
	protected int width;

	@DatabaseField(columnName = "height", uniqueCombo = true)
	protected int height;

	@DatabaseField(columnName = "folioId", uniqueCombo = true)
	protected String folioId;

	@DatabaseField(columnName = "orientation", uniqueCombo = true)
	protected Orientation orientation;

	@DatabaseField(columnName = "version")
	protected int version;

	@DatabaseField(dataType = DataType.SERIALIZABLE)
	protected File cachedImageFile;

	/**
	 * Blank constructor that ORMLite needs to build instances when reading rows.
	 */
	FolioPreviewRecord() {
		width = 0;
		height = 0;
		folioId = null;
		orientation = null;
		version = 0;
		cachedImageFile = null;
	}

}
