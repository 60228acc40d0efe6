/*
 * Updates an already installed section. While the operation is active, createQueuesAndProgress
 * sorts the section's parts into four groups: unchanged installed parts count as fully progressed,
 * updatable installed parts are orphaned and replaced by fresh instances from FolioFactory, parts
 * with server version -1 are orphaned, and the rest are queued as they are. The orphaned and new
 * lists live in memory. persist stores them in one string column, and loadSerializedData restores
 * them the first time either private accessor is called. getSectionBackupInfo hands both lists out
 * together.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.model.FolioFactory;
import pl.evdedex.kuchnia.google.play.model.FolioPart;
import pl.evdedex.kuchnia.google.play.model.OtherFolioPart;
import pl.evdedex.kuchnia.google.play.model.vo.ArticleInstallationDescriptor;
import pl.evdedex.kuchnia.google.play.persistence.ModelObjectCache;
import pl.evdedex.kuchnia.google.play.signal.collection.SignalingMap;

/**
 * An Operation subclass that is responsible for updating a Section.
 */
@DatabaseTable
public class SectionUpdate extends BaseSectionDownload<SectionUpdate>
{
	/**
	 * Created on the first getDao call and shared by every SectionUpdate after that.
	 */
	private static Dao<SectionUpdate, String> _dao = null;

	/**
	 * Filled by the inject adapter and used to build replacement Article and OtherFolioPart
	 * instances.
	 */
	@Inject FolioFactory _folioFactory;

	/**
	 * Stored form of the orphaned and new lists, written by persist and read by
	 * loadSerializedData; null or empty means there is nothing to restore.
	 */
	@DatabaseField(columnName="serializedUpdatedParts") protected String _serializedUpdatedParts;
	
	/**
	 * Flipped on the first load attempt, so deserialization runs at most once per instance, even
	 * if it fails.
	 */
	private AtomicBoolean _haveLoadedSerializedData = new AtomicBoolean(false);

	/**
	 * Parts dropped from the section by this update; written first in the stored pair.
	 */
	private ArrayList<FolioPart<?>> _orphanedParts = new ArrayList<FolioPart<?>>();
	/**
	 * Replacement and newly queued parts; written second in the stored pair.
	 */
	private ArrayList<FolioPart<?>> _newParts = new ArrayList<FolioPart<?>>();

	SectionUpdate()
	{
		super();
	}

	public static Dao<SectionUpdate, String> getDao() throws SQLException
	{
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(SectionUpdate.class);
		}

		return _dao;
	}

	/**
	 * Operations that have an id are put into the ORM object cache before the inherited setup, so
	 * id lookups return this instance; unsaved ones with a null id are skipped.
	 */
	public void postConstruct()
	{
		if (this.getId() != null)
		{
			try
			{
				ModelObjectCache cache = (ModelObjectCache)this.getDao().getObjectCache();
				cache.silentPut(SectionUpdate.class, getId(), this);
			}
			catch (SQLException err)
			{
				DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a SectionUpdate to the database cache", err);
			}
		}
		super.postConstruct();
	}
	
	public void persist() throws SQLException
	{
		// The accessors trigger loadSerializedData, so a restored operation keeps its stored
		// lists; when both are empty the column keeps whatever value it had.
		if (_getOrphanedParts().size() > 0 || _getNewParts().size() > 0)
		{
			// Serialize the orphaned and new parts lists along with this operation
			DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting SectionDownload w/id: %s and section: %s", getId(), getSection());

			// Order matters: loadSerializedData reads the orphaned list first and the new list
			// second from the same stream.
			ArrayList<Collection<FolioPart<?>>> updatedPartsArrayList = new ArrayList<Collection<FolioPart<?>>>(2);
			updatedPartsArrayList.add(0, _getOrphanedParts());
			updatedPartsArrayList.add(1, _getNewParts());
			try
			{
				_serializedUpdatedParts = _persistenceUtils.writeObjectCollectionsForPersistence(updatedPartsArrayList);
			}
			catch (IOException err)
			{
				// On failure the column keeps its previous value and super.persist still saves the
				// rest of the operation.
				DpsLog.e(DpsLogCategory.DOWNLOAD, err, "There was a problem serializing the FolioPart collections for sectionupdate [%s]", this);
			}
		}

		super.persist();
	}
	
	public SectionBackupInfo getSectionBackupInfo()
	{
		// The live lists are passed, not copies, so later changes show through the returned
		// object.
		return new SectionBackupInfo(_getOrphanedParts(), _getNewParts());
	}

	@Override
	public Dao<SectionUpdate, String> getInternalDao() throws SQLException
	{
		return getDao();
	}

	/**
	 * If the update is not active, the inherited behaviour is used.  Otherwise the parts are examined: installed,
	 * unmodified parts count as fully progressed, modified parts are orphaned and replaced by new instances, parts
	 * no longer on the server are orphaned, and the remaining parts are queued for download.
	 */
	@Override
	protected void createQueuesAndProgress()
	{
		DpsLog.d(DpsLogCategory.DOWNLOAD, "SectionUpdate.createQueuesAndProgress: getState=%s", getState().toString());

		// Only pre-calculate if it hasn't yet been done
		if (getState() != OperationState.ACTIVE)
		{
			// Inactive states use the inherited calculation.
			super.createQueuesAndProgress();
		}
		else
		{
			// These four sums are loaded into a new Progress after the loop. For example, parts of
			// 100 and 50 bytes, with the first installed and unchanged, give a total of 150 and
			// 100 bytes downloaded, validated and extracted.
			long totalBytesInSection = 0l;
			long bytesDownloaded = 0l;
			long bytesValidated = 0l;
			long bytesExtracted = 0l;

			// Otherwise, we do need to actually iterate over the parts to see which are already installed
			SignalingMap<String, ? extends FolioPart<?>> partsMap = getSection().getPartsMap();
			synchronized(_downloadQueue)
			{
				ArrayList<FolioPart<?>> partsToOrphan = new ArrayList<FolioPart<?>>();
				ArrayList<FolioPart<?>> newParts = new ArrayList<FolioPart<?>>();

				for (FolioPart<?> part : partsMap.values())
				{
					// A part whose server version is -1 adds nothing to the total and is orphaned
					// in the else branch below.
					if (part.getCurrentServerVersion() != -1)
					{
						totalBytesInSection += part.getDownloadSize();

						// If the part is already installed (and hasn't been modified), then we add the full amount
						// of bytes to every value (progress manually).  We depend on canUpdate().
						if (part.isInstalled() && !part.canUpdate())
						{
							bytesDownloaded += part.getDownloadSize();
							bytesValidated += part.getDownloadSize();
							bytesExtracted += part.getDownloadSize();
						}
						else if (part.getInstalledVersion() > -1)
						{
							// Stale progress for the old part is dropped so its bytes are not
							// counted again.
							Progress._partProgressMap.remove(part);

							// If the part/article is installed, then we don't get to keep its id, so we need to create
							// a brand new instance and save the new instance in the database.  If it's not installed, then
							// we just add it into the part queue, no questions asked.
							FolioPart<?> newPart = null;
							// The replacement is built from this descriptor taken from the old
							// part.
							ArticleInstallationDescriptor descriptor = part.createArticleInstallationDescriptor(false);

							if (part instanceof Article)
							{
								newPart = _folioFactory.createArticle(descriptor, _getSection().getFolio());
							}
							else if (part instanceof OtherFolioPart)
							{
								// The old part's directory is moved aside before its replacement
								// is created.
								backupOtherFolioPartDir(part);
								newPart = _folioFactory.createOtherFolioPart(descriptor, _getSection().getFolio());
							}

							DpsLog.d(DpsLogCategory.DOWNLOAD, "FolioUpdate.createQueuesAndProgress: replace article, old=%s, new=%s", part.getLocalStorageId(), newPart.getLocalStorageId());

							partsToOrphan.add(part);
							newParts.add(newPart);
						}
						else
						{
							// A part that was never installed is queued as it is, with no
							// replacement.
							newParts.add(part);
						}
					}
					else
					{
						partsToOrphan.add(part);
					}
				}

				for (FolioPart<?> part : partsToOrphan)
				{
					// Each orphaned part is saved in its orphaned state; a database error is only
					// logged and the loop goes on.
					part.orphan();
					try
					{
						part.persist();
					}
					catch (SQLException err)
					{
						DpsLog.e(DpsLogCategory.DATABASE, err);
					}
					Progress._partProgressMap.remove(part);
				}

				// Added on top of any list restored from storage.
				_getOrphanedParts().addAll(partsToOrphan);

				for (FolioPart<?> part : newParts)
				{
					// Each new part is attached to this section and its folio, then queued only if
					// it is neither queued nor active, so no part is scheduled twice.
					part.associateSection(_getSection(), true);
					part.associateFolio(_getSection().getFolio());

					if (!_getDownloadQueue().contains(part) && !_activeDownloads.contains(part))
					{
						_getDownloadQueue().add(part);
					}

					try
					{
						part.persist();
					}
					catch (SQLException err)
					{
						DpsLog.e(DpsLogCategory.DATABASE, err);
					}
					Progress._partProgressMap.remove(part);
				}

				_getNewParts().addAll(newParts);

				// The folio's articles are re-sorted by index, following the binding direction,
				// once the new parts have been associated.
				Collections.sort(
						_getSection().getFolio().getArticles(),
						new Folio.ArticleComparatorByIndex(_getSection().getFolio().isRightBinding()));
			}
	
			Progress progress = new Progress(_getSection(), totalBytesInSection);
			progress._bytesDownloaded = bytesDownloaded;
			progress._bytesValidated = bytesValidated;
			progress._bytesExtracted = bytesExtracted;
			// The computed progress is published through updateProgress, replacing the earlier
			// figures.
			updateProgress(progress);
		}
	}

	/**
	 * persist this operation and record the section's server version as installed
	 */
	@Override
	protected void preDownloadSection()
	{
		try
		{
			this.persist();
			// If persist throws, this line is skipped and the installed version stays unchanged;
			// the queue is left as createQueuesAndProgress built it.
			_getSection().setInstalledVersion(_key, _getSection().getCurrentServerVersion());
		}
		catch (SQLException err)
		{
			DpsLog.e(DpsLogCategory.DOWNLOAD, "SQLException in SectionDownload.preDownloadSection, err=%s", err.toString());
		}
	}
	
	private ArrayList<FolioPart<?>> _getOrphanedParts()
	{
		// Every read of the lists goes through loadSerializedData, so stored data is restored
		// before first use.
		loadSerializedData();
		return _orphanedParts;
	}
	
	private ArrayList<FolioPart<?>> _getNewParts()
	{
		loadSerializedData();
		return _newParts;
	}
	
	private void loadSerializedData()
	{
		// Thread safe because of AtomicBoolean
		synchronized (_haveLoadedSerializedData)
		{
			// getAndSet sets the flag before decoding, so a failed decode is never retried.
			if (!_haveLoadedSerializedData.getAndSet(true))
			{
				try
				{
					synchronized (_orphanedParts)
					{
						synchronized(_newParts)
						{
							// Restores only into empty lists, so parts already built in memory are
							// not overwritten.
							if (_serializedUpdatedParts != null && _serializedUpdatedParts.length() > 0 && _orphanedParts.size() == 0 && _newParts.size() == 0)
							{
								byte[] objectBytes = Base64.decode(_serializedUpdatedParts, Base64.DEFAULT);
								ObjectInputStream inputStream = new ObjectInputStream(new ByteArrayInputStream(objectBytes));
								// Each stored id is resolved back to its FolioPart through
								// FolioPart.queryForId.
								Queryable<FolioPart<?>> queryable = new Queryable<FolioPart<?>>()
								{
									@Override
									public FolioPart<?> queryForId(String id) throws SQLException
									{
										return FolioPart.queryForId(id);
									}		
								};
								// Read in the same order persist wrote them: orphaned first, new
								// second.
								_persistenceUtils.readPersistedObjectCollection(inputStream, _orphanedParts, queryable);
								_persistenceUtils.readPersistedObjectCollection(inputStream, _newParts, queryable);
								inputStream.close();
							}
						}
					}
				}
				catch (SQLException err)
				{
					// Errors are only logged, and the lists keep whatever was read before the
					// failure.
					DpsLog.w(DpsLogCategory.DATABASE, err, "Unable to read persisted data for sectionupdate [%s]", this);
				}
				catch (IOException err)
				{
					DpsLog.w(DpsLogCategory.DOWNLOAD, err, "Unable to read persisted data for sectionupdate [%s]", this);
				}
			}
		}
	}
	
	/**
	 * Only OtherFolioPart roots that exist as directories are moved; anything else is left alone.
	 */
	private void backupOtherFolioPartDir(FolioPart<?> part)
	{		
		if (part instanceof OtherFolioPart)
		{
			File dir = part.getRoot();
			if (dir != null)
			{
				try
				{
					if (dir.isDirectory())
					{
						// The suffix is added straight onto the path, so a root at /x/part moves
						// to /x/partTEMP_BACKUP beside it.
						File newTempDir = new File(dir.getAbsolutePath() + "TEMP_BACKUP");
						
						DpsLog.d(DpsLogCategory.DOWNLOAD, "create new directory for non artilce. old filename=%s, new filename=%s", part.getRoot().getAbsolutePath(), newTempDir.getAbsolutePath());
						// The part's root is changed only if the rename succeeds; otherwise it
						// keeps its old root and a warning is logged.
						if (dir.renameTo(newTempDir))
						{
							((OtherFolioPart)part).setRoot(_key, newTempDir);
						}
						else
						{
							DpsLog.w(DpsLogCategory.DOWNLOAD, "rename part to new file[%s] failed", newTempDir.getAbsolutePath());
						}
					}
				}
				catch (SecurityException err)
				{
					DpsLog.w(DpsLogCategory.DOWNLOAD, "rename file [%s] to new file failed because of SecurityException", dir.getAbsolutePath());
				}
				catch (NullPointerException err)
				{
					DpsLog.w(DpsLogCategory.DOWNLOAD, "rename file [%s] to new file failed because of NullPointerException", dir.getAbsolutePath());
				}
			}
		}	
	}
	
	/**
	 * Pairs the orphaned and new lists for callers, sharing the same list objects rather than
	 * copies.
	 */
	public static class SectionBackupInfo
	{
		private ArrayList<FolioPart<?>> _orphanedParts;
		private ArrayList<FolioPart<?>> _newParts;
		
		SectionBackupInfo(ArrayList<FolioPart<?>> orphanedParts, ArrayList<FolioPart<?>> newParts)
		{
			_orphanedParts = orphanedParts;
			_newParts = newParts;
		}
		
		public ArrayList<FolioPart<?>> getOrphanedParts()
		{
			return _orphanedParts;
		}
		
		public ArrayList<FolioPart<?>> getNewParts()
		{
			return _newParts;
		}
	}
}
