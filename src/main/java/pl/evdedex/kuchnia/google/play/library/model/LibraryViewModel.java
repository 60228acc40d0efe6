/*
 * Keeps the filtered, sorted list of folios that the library screen shows, rebuilt from
 * LibraryModel's folio map. When the model's current state-changing operation becomes a
 * LibraryUpdate or SignOut, the view model subscribes once to that operation's work-done signal. A
 * successful finish triggers a rebuild on the background executor. Each rebuild filters the
 * folios, sorts them with _folioComparator and dispatches _changedSignal only when the result
 * differs from the stored list. The filter constraint is read and written under the object lock
 * because the rebuild runs on another thread.
 */
package pl.evdedex.kuchnia.google.play.library.model;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.library.operation.FolioArchive;
import pl.evdedex.kuchnia.google.play.library.operation.FolioDownload;
import pl.evdedex.kuchnia.google.play.library.operation.FolioDownloadProgress;
import pl.evdedex.kuchnia.google.play.library.operation.LibraryUpdate;
import pl.evdedex.kuchnia.google.play.library.operation.Operation;
import pl.evdedex.kuchnia.google.play.library.operation.OperationManager;
import pl.evdedex.kuchnia.google.play.library.operation.SignOut;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.model.PropertyChange;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.RenditionUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;

@Singleton
public class LibraryViewModel
{
    @Inject
    BackgroundExecutor _executor;

    @Inject
    LibraryModel _libraryModel;

    @Inject
    OperationManager _operationManager;

    @Inject
    RenditionUtils _renditionUtils;

    @Inject
    SettingsService _settingsService;

    /**
     * Null until the first rebuild, so getDisplayableFolios returns null before then.
     */
    private List<Folio> _displayableFolios = null;

    private String _filterConstraint = null;

    /**
     * Orders folios by date with the newest first, then by magazine title, then by folio number,
     * then stage before non-stage. At each level a null value sorts before a non-null one.
     */
    public final Comparator<Folio> _folioComparator = new Comparator<Folio>()
    {

        @Override
        public int compare(Folio lhs, Folio rhs)
        {
            int retVal = 0;

            Date date0 = lhs.getDate();
            Date date1 = rhs.getDate();

            if (date0 == null && date1 == null)
            {
                retVal = 0;
            }
            else if (date0 == null)
            {
                // The negation only applies in the else branch, so a folio with no date stays
                // ahead of every dated folio.
                retVal = -1;
            }
            else if (date1 == null)
            {
                retVal = 1;
            }
            else
            {
                retVal = date0.compareTo(date1);

                // compareTo is positive when lhs is later, and negating it makes lhs sort first.
                retVal = -retVal; // Because we want newest's on top
            }

            if (retVal == 0)
            {
                String title0 = lhs.getMagazineTitle();
                String title1 = rhs.getMagazineTitle();

                if (title0 == null && title1 == null)
                {
                    retVal = 0;
                }
                else if (title0 == null)
                {
                    // A null title sorts before any named one, matching the date rule.
                    retVal = -1;
                }
                else if (title1 == null)
                {
                    retVal = 1;
                }
                else
                {
                    // The comparison ignores case, so "abc" and "ABC" tie and fall through to the
                    // folio number.
                    retVal = title0.compareToIgnoreCase(title1);
                }

                if (retVal == 0)
                {
                    String folioNumber0 = lhs.getFolioNumber();
                    String folioNumber1 = rhs.getFolioNumber();

                    if (folioNumber0 == null && folioNumber1 == null)
                    {
                        retVal = 0;
                    }
                    else if (folioNumber0 == null)
                    {
                        retVal = -1;
                    }
                    else if (folioNumber1 == null)
                    {
                        retVal = 1;
                    }
                    else
                    {
                        // Folio numbers compare as text, so "10" sorts before "9".
                        retVal = folioNumber0.compareToIgnoreCase(folioNumber1);
                    }
                }

                if (retVal == 0)
                {
                    // Otherwise equal folios: stage folios sort before non-stage ones.
                    Boolean isStage0 = lhs.isStage();
                    Boolean isStage1 = rhs.isStage();
                    // Boolean orders false below true, and comparing rhs against lhs flips that.
                    // With lhs stage true and rhs false, false.compareTo(true) is -1, so lhs comes
                    // first.
                    retVal = isStage1.compareTo(isStage0);
                }
            }

            return retVal;
        }

    };

    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> changeList)
        {
            for (PropertyChange<LibraryModel> change : changeList)
            {
                // Only listen to library updates and sign-outs
                if (change.getPropertyName().equals("currentStateChangingOperation"))
                {
                    Operation currentOperation = _libraryModel.getCurrentStateChangingOperation();
                    if (currentOperation instanceof LibraryUpdate || currentOperation instanceof SignOut)
                    {
                        Signal<Operation<Void>> doneSignal = currentOperation.getWorkDoneSignal();
                        // addOnce detaches the handler after one dispatch, so each new update or
                        // sign-out gets exactly one subscription.
                        doneSignal.addOnce(_updateDoneHandler);
                    }
                }
            }
        }
    };

    private final Signal.Handler<Operation<Void>> _updateDoneHandler = new Signal.Handler<Operation<Void>>()
    {
        @Override
        public void onDispatch(Operation<Void> operation)
        {
            // Failed operations leave the displayed list as it was.
            if (operation.getThrowable() == null)
            {
                updateDisplayableFoliosAsync();
            }
        }
    };

    private final Signal.Handler<Operation<FolioDownloadProgress>> _folioDownloadDoneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
    {
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> operation)
        {
            // Do nothing
        }
    };

    private final Signal.Handler<Operation<Void>> _folioArchiveDoneHandler = new Signal.Handler<Operation<Void>>()
    {
        @Override
        public void onDispatch(Operation<Void> operation)
        {
            // Do nothing
        }
    };

    private final Signal.Handler<List<Operation<?>>> _operationAddedHandler = new Signal.Handler<List<Operation<?>>>()
    {
        @Override
        public void onDispatch(List<Operation<?>> operationList)
        {
            // Only the first added operation is examined, and an empty list would make get(0)
            // throw IndexOutOfBoundsException.
            Operation<?> operation = operationList.get(0);
            if (operation != null)
            {
                // add rather than addOnce keeps the handler attached for every dispatch of the
                // removed signal.
                if (operation instanceof FolioDownload)
                {
                    ((FolioDownload)operation).getRemovedSignal().add(_folioDownloadDoneHandler);
                }
                else if (operation instanceof FolioArchive)
                {
                    ((FolioArchive)operation).getRemovedSignal().add(_folioArchiveDoneHandler);
                }
            }
        }
    };

    private final SignalFactory.SignalImpl<Void> _changedSignal;

    @Inject
    public LibraryViewModel(SignalFactory signalFactory, LibraryModel libraryModel)
    {
        // Fills the injected fields from the application graph before they are read. Without it,
        // _operationManager on the next line would still be null, since the adapter sets fields
        // only after construction ends.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _operationManager.getCurrentOperations().getAddSignal().add(_operationAddedHandler);
        _changedSignal = signalFactory.createSignal();
        // Subscribes to the LibraryModel passed in as an argument, not to the injected
        // _libraryModel field.
        libraryModel.getChangedSignal().add(_changeHandler);
    }

    public SignalFactory.SignalImpl<Void> getChangedSignal()
    {
        return _changedSignal;
    }

    /**
     * Returns at once, and the rebuild and any change dispatch happen on the executor's thread.
     */
    public void updateDisplayableFoliosAsync()
    {
        _executor.execute(new Runnable()
        {
            public void run()
            {
                updateDisplayableFolios();
            }
        });
    }

    public void updateDisplayableFolios()
    {
        // Read once through the synchronized getter so the whole pass uses one constraint, even if
        // setFilterConstraint runs meanwhile.
        String filterConstraint = getFilterConstraint();
        // Works on a copy so that removing folios never alters the model's map.
        ArrayList<Folio> foliosCopy = new ArrayList<Folio>(_libraryModel.getFolios().values());

        Iterator<Folio> iter = foliosCopy.iterator();
        while (iter.hasNext())
        {
            Folio folio = iter.next();
            if (_settingsService.isAdobeContentViewer())
            {
                // Content viewer shows only free or viewable folios
                if (folio.isFree() || folio.isViewable())
                {
                    if (!(folioMatchesConstraint(folio, filterConstraint)))
                    {
                        iter.remove();
                    }
                }
                else
                {
                    iter.remove();
                }
            }
            else
            {
                // && binds tighter than ||, so a folio is dropped if it fails the text filter. It
                // is also dropped if it is unviewable, has no pending operation, is not free and
                // has neither entitlement type nor price. A folio with only a price set survives
                // the first group.
                if (   !(folio.isViewable())
                    && folio.getCurrentStateChangingOperation() == null
                    && !(folio.isFree())
                    && Strings.isNullOrEmpty(folio.getEntitlementType())
                    && Strings.isNullOrEmpty(folio.getPrice())
                    || !(folioMatchesConstraint(folio, filterConstraint)))
                {
                    iter.remove();
                }
            }
        }

        // Sorts in place after filtering, so the comparator sees only kept folios.
        Collections.sort(foliosCopy, _folioComparator);

        // Dispatch information
        if (!foliosCopy.equals(_displayableFolios))
        {
            // Reached only when the new list differs element by element, so listeners are not
            // notified of rebuilds that change nothing. Because the stored list starts null, the
            // first rebuild always lands here, even with no folios.
            _displayableFolios = foliosCopy;
            // The signal carries Void, so null is the only payload, and listeners call
            // getDisplayableFolios to read the list.
            _changedSignal.dispatch(null);
        }
    }

    /**
     * Returns the stored list itself, not a copy, and null before the first rebuild.
     */
    public List<Folio> getDisplayableFolios()
    {
        return _displayableFolios;
    }

    /**
     * A null or empty constraint matches every folio. Otherwise the match is a case-insensitive
     * substring test on title, folio number or product id. With constraint "abc", a title of
     * "xABCx" matches.
     */
    private boolean folioMatchesConstraint(Folio folio, CharSequence filterConstraint)
    {
        boolean retVal = true;

        if (filterConstraint != null && filterConstraint.length() != 0)
        {
            String filterString = filterConstraint.toString().toUpperCase();
            if (   (folio.getMagazineTitle() != null && folio.getMagazineTitle().toUpperCase().contains(filterString))
                || (folio.getFolioNumber()   != null && folio.getFolioNumber().toUpperCase().contains(filterString))
                || (folio.getProductId()     != null && folio.getProductId().toUpperCase().contains(filterString)))
            {
                retVal = true;
            }
            else
            {
                retVal = false;
            }
        }

        return retVal;
    }

    /**
     * Paired with the synchronized getter so a constraint set on one thread is seen by the
     * background rebuild.
     */
    public synchronized void setFilterConstraint(String constraint)
    {
        this._filterConstraint = constraint;
    }

    public synchronized String getFilterConstraint()
    {
        return _filterConstraint;
    }
}
