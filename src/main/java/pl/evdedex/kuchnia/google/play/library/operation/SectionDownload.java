package pl.evdedex.kuchnia.google.play.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.model.FolioPart;
import pl.evdedex.kuchnia.google.play.model.OtherFolioPart;
import pl.evdedex.kuchnia.google.play.model.vo.DownloadPriority;
import pl.evdedex.kuchnia.google.play.persistence.ModelObjectCache;
import pl.evdedex.kuchnia.google.play.persistence.Persistable;
import pl.evdedex.kuchnia.google.play.persistence.PostConstruct;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;

/**
 * An Operation subclass that is responsible for downloading a Section.
 */
@DatabaseTable
public class SectionDownload extends BaseSectionDownload<SectionDownload> implements Persistable, PostConstruct
{
	/**
	 * Shared by every SectionDownload instance and created on the first getDao call.
	 */
	private static Dao<SectionDownload, String> _dao = null;

	private SignalFactory.SignalImpl<Void> _highPriorityDoneSignal;
	/**
	 * Set by preDownloadSection when a high-priority part is active or at the head of the queue.
	 * It is cleared when the signal fires, so the signal fires at most once per
	 * preDownloadSection.
	 */
	private boolean _shouldNotifyHighPriorityDone;

	SectionDownload()
	{
		super();
		_shouldNotifyHighPriorityDone = false;
	}

	public static Dao<SectionDownload, String> getDao() throws SQLException
	{
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(SectionDownload.class);
		}

		return _dao;
	}

	/**
	 * Fires the priority-done signal once no high-priority part is active or at the head of the
	 * queue. The flag is cleared before dispatch, so a listener that re-enters this method cannot
	 * fire the signal twice.
	 */
	protected void notifyOthersPartDone()
	{
		if (_shouldNotifyHighPriorityDone && !hasHighPriorityPart())
		{
			_shouldNotifyHighPriorityDone = false;
			_highPriorityDoneSignal.dispatch(null);
		}
	}

	@Override
	public void postConstruct()
	{
		// Only an instance that already has an id goes into the DAO object cache. A failure there
		// is logged and construction continues.
		if (this.getId() != null)
		{
			try
			{
				ModelObjectCache cache = (ModelObjectCache)this.getDao().getObjectCache();
				cache.silentPut(SectionDownload.class, getId(), this);
			}
			catch (SQLException err)
			{
				DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a SectionDownload to the database cache", err);
			}
		}
		super.postConstruct();
		// The signal exists only after postConstruct, so getPriorityDownloadDoneSignal returns
		// null before that.
		_highPriorityDoneSignal = _signalFactory.createSignal();
	}

	public SignalFactory.SignalImpl<Void> getPriorityDownloadDoneSignal()
	{
		return _highPriorityDoneSignal;
	}

	@Override
	public Dao<SectionDownload, String> getInternalDao() throws SQLException
	{
		return getDao();
	}

	/**
	 * make a copy of the current FolioPart list and populate the download queue
	 */
	@Override
	protected void preDownloadSection()
	{
		try
		{
			this.persist();
			_getSection().setInstalledVersion(_key, _getSection().getCurrentServerVersion());
	
			// The locks are always taken in the order _activeDownloads then _downloadQueue, as in
			// reprioritizeArticle; keeping one order avoids lock cycles.
			synchronized(_activeDownloads)
			{
				synchronized(_downloadQueue)
				{
					_downloadQueue.clear();
		
					// We re-populate the "download queue" with all the parts (Articles) that aren't already installed
					for (FolioPart<?> part : getSection().getPartsMap().values())
					{
						if (!part.isInstalled())
						{
							// Make certain that it isn't already in the "active downloads" list
							if (!_activeDownloads.contains(part))
							{
								_downloadQueue.add(part);
							}
						}
					}
					
					// This is computed while both locks are held, so the flag matches the queue
					// just built.
					_shouldNotifyHighPriorityDone = hasHighPriorityPart();
				}
			}
		}
		catch (SQLException err)
		{
			DpsLog.e(DpsLogCategory.DOWNLOAD, "SQLException in SectionDownload.preDownloadSection, err=%s", err.toString());
		}
	}
	
	/**
	 * Checks if a SectionPart with high priority is downloaded (in download queue or active downloads)
	 * @return true if a part with high download priority is downloaded
	 */
	private boolean hasHighPriorityPart()
	{
		synchronized (_activeDownloads)
		{
			for (FolioPart<?> part : _activeDownloads)
			{
				if (isHighPriorityPart(part))
				{
					return true;
				}
			}
		}
		
		synchronized (_downloadQueue)
		{
			// Only the head of the queue is checked; a high-priority part further back does not
			// count.
			FolioPart<?> part = _getDownloadQueue().peek();
			return part != null && isHighPriorityPart(part);
		}		
	}
	
	/**
	 * Checks if the part is priority part
	 * @param part an object instance of SectionPart class
	 * @return true if the part is priority, false otherwise
	 */
	private boolean isHighPriorityPart(FolioPart<?> part)
	{
		// High priority covers an explicit HIGH priority, every OtherFolioPart, and the article at
		// index 0.
		return (part.getDownloadPriority().equals(DownloadPriority.HIGH) 
				|| part instanceof OtherFolioPart
				|| (part instanceof Article && ((Article)part).getIndex() == 0));
	}

	/**
	 * Returns false only when the folio is not viewable; otherwise it returns true, even when
	 * nothing was reordered.
	 */
	boolean reprioritizeArticle(Article article)
	{
		boolean shouldResume = true;

		// Only reprioritize if the section's folio is viewable
		if (_getSection().getFolio().isViewable())
		{
			// Only perform the reprioritization if the article itself isn't installed and if it
			// isn't the first item in the queue
			if (!article.isInstalled() && _downloadQueue.peek() != article)
			{
				_prioritizedArticle = article;

				synchronized (_activeDownloads)
				{
					boolean articleWasActive = false;

					for (FolioPart<?> part : _activeDownloads)
					{
						Operation currentStateChangingOperation = part.getCurrentStateChangingOperation();

						// Keep the article's own download if it is still running; suspend every other
						// active operation (but only if there is one)
						if (part.equals(article) && currentStateChangingOperation != null && !currentStateChangingOperation.isCancelled() && !currentStateChangingOperation.isSuspended())
						{
							articleWasActive = true;
						}
						else
						{
							if (currentStateChangingOperation != null)
							{
								currentStateChangingOperation.suspend();
							}
						}
					}

					// After this, the only part that can stay active is the prioritized article,
					// if its download was still running. Every suspended part is re-queued by the
					// rebuild below.
					_activeDownloads.clear();

					if (articleWasActive)
					{
						if (!article.getCurrentStateChangingOperation().isActive())
						{
							article.getCurrentStateChangingOperation().resume();
						}
						_activeDownloads.add(article);
					}
				}

				// Next, rebuild the queue from all parts that are not installed and not active
				synchronized (_activeDownloads)
				{
					synchronized (_downloadQueue)
					{
						// The operation stays PAUSED while the queue is rebuilt; the resume() call
						// below restarts it.
						setState(OperationState.PAUSED);

						// Remove all elements from the queue in prep for re-addition
						_downloadQueue.clear();

						for (FolioPart<?> part : getSection().getPartsMap().values())
						{
							if (!part.isInstalled() && !_activeDownloads.contains(part))
								_downloadQueue.add(part);
						}
					}
				}

				// Limit downloads to one part at a time so that, once resumed, only the
				// prioritized article keeps downloading
				NUM_SIMULTANEOUS_PART_DOWNLOADS = 1;

				// Resume regardless
				resume();
			}
		}
		else
			shouldResume = false;

		return shouldResume;
	}
}
