/*
 * Signs the user out and then brings the local folio library in line with the signed-out state. In
 * the content-viewer setting, it cancels downloads and removes every folio that is not installed.
 * Otherwise it groups folios by product id and cancels paid, entitled downloads. When online, it
 * refetches entitlements and rewrites the entitlement fields of matching folios, clearing those
 * left unmatched. When offline or the fetch fails, it clears only folios whose entitlement type is
 * "integrator". The library is persisted whenever a folio update reports a change.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.auth.AuthenticationProvider;
import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.entitlement.Entitlement;
import pl.evdedex.kuchnia.google.play.entitlement.EntitlementService;
import pl.evdedex.kuchnia.google.play.entitlement.exceptions.EntitlementException;
import pl.evdedex.kuchnia.google.play.library.model.LibraryModel;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.model.vo.FolioDescriptor;
import pl.evdedex.kuchnia.google.play.persistence.PersistenceManager;
import pl.evdedex.kuchnia.google.play.utils.NetworkUtils;
import pl.evdedex.kuchnia.google.play.signal.collection.SignalingMap;

public class SignOut extends Operation<Void> {

    protected SignOut() {
        super(true);
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        // Runs after the superclass setup and depends on _libraryModel already holding its
        // injected value.
        setOwner(_libraryModel);
    }

    @Inject
    AuthenticationProvider _authenticationProvider;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    LibraryModel _libraryModel;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    PersistenceManager _persistenceManager;

    @Inject
    SettingsService _settingsService;

    @Override
    protected void doWork() throws Throwable {

        boolean libraryChanged = false;

        // Logout happens before any library change, so the user is signed out even if the library
        // work below throws.
        _authenticationProvider.logout();

        if (_settingsService.isAdobeContentViewer()) {
            doWorkForAdobeContentViewer();
        }
        else {

            // A multimap is used because several folios can share one product id; a single
            // entitlement for "p1" then updates every folio filed under "p1".
            final Multimap<String, Folio> folios =
                    HashMultimap.create();
            final SignalingMap<String, Folio> libraryFolios = _libraryModel.getFolios();
            for (final Folio folio : libraryFolios.values()) {
                // Folios with a null or empty product id are skipped here, so they are never
                // updated, cleared or cancelled on this path.
                if (!Strings.isNullOrEmpty(folio.getProductId())) {
                    folios.put(folio.getProductId(), folio);

                    /*
                     * Stop folio downloads for paid content when the user is
                     * signed out.
                     */
                    if (!folio.isFree() && folio.isDownloading() && folio.getEntitlementType() != null) {
                        // Only a download run by a BaseFolioDownload is cancelled; any other
                        // state-changing operation keeps running.
                        Operation downloadOperation = folio.getCurrentStateChangingOperation();
                        if( null!=downloadOperation && downloadOperation instanceof BaseFolioDownload  ) downloadOperation.cancel();
                    }
                }
            }

            if (_networkUtils.isOnline()) {
                try {
                    final List<Entitlement> entitlements =
                            _entitlementService.getEntitlements();
                    // A null list leaves every folio untouched, so nothing is cleared or persisted
                    // on that branch.
                    if (null != entitlements) {
                        for (final Entitlement e : entitlements) {
                            final Collection<Folio>
                            productFolios = folios.get(e.productId);
                            // An entitlement whose product id matches no folio is only logged, and
                            // the loop moves on.
                            if (!productFolios.isEmpty()) {
                                for (final Folio folio : productFolios) {
                                    FolioDescriptor folioData = new FolioDescriptor();
                                    folioData.id = folio.getId();
                                    folioData.entitlementType = Strings.nullToEmpty(e.type);
                                    folioData.subscriberId = Strings.nullToEmpty(e.subscriberId);
                                    folioData.subscriberType = Strings.nullToEmpty(e.subscriberType);

                                    // updateWith is evaluated first, so it runs for every folio
                                    // even when libraryChanged is already true; putting
                                    // libraryChanged first would short-circuit the remaining
                                    // updates.
                                    libraryChanged = folio.updateWith(_key, folioData) || libraryChanged;
                                }
                                // Removing matched product ids leaves only folios with no current
                                // entitlement for the clearing loop. With folios under "p1" and
                                // "p2" and entitlements for "p1" only, the "p2" folios are
                                // cleared.
                                folios.removeAll(e.productId);
                            }
                            else
                                DpsLog.e(
                                        DpsLogCategory.AUTHENTICATION,
                                        "A pending update for folio with product id %s" +
                                        "could not complete because the folio could not be found.",
                                        e.productId);
                        }

                        /* If we receive entitlements, we need to
                        remove the entitlement from external purchases
                        which are still mapped to current user, but
                        not active according to the most recent entitlements
                        query. */
                        for (final Folio folio : folios.values()) {
                            FolioDescriptor folioData = new FolioDescriptor();
                            folioData.id = folio.getId();
                            folioData.entitlementType = "";

                            libraryChanged = folio.updateWith(_key, folioData) || libraryChanged;
                        }

                        if (libraryChanged) {
                            _libraryModel.persist();
                            // Already persisted; skip the persist below.
                            libraryChanged = false;
                        }
                    }
                }
                catch (final EntitlementException e) {
                    // The clear call comes before the || so it always runs, even when
                    // libraryChanged was already set before the failure.
                    DpsLog.e(DpsLogCategory.AUTHENTICATION,
                            e, "exception while trying to get entitlements.");

                    /* Clear the entitlementtype field for all
                    integrator entitlements in the library. */
                    if (clearIntegratorEntitlements(folios.values())
                            || libraryChanged) {
                        libraryChanged = true;
                    }
                }
            }
            else {
                /* Clear the entitlementtype field for all
                integrator entitlements in the library. */
                if (clearIntegratorEntitlements(folios.values())) {
                    libraryChanged = true;
                }
            }

            if (libraryChanged) {
                _libraryModel.persist();
            }
        }
    }

    /**
     * Unlike the default path, this cancels a BaseFolioDownload on every folio, whether paid, free
     * or without a product id. Folios that are not installed are collected first and then removed
     * in one call.
     */
    private void doWorkForAdobeContentViewer() throws Throwable {
        List<Folio> folios = new ArrayList<Folio>();
        SignalingMap<String, Folio> libraryFolios = _libraryModel.getFolios();
        for (final Folio folio : libraryFolios.values()) {
            Operation downloadOperation = folio.getCurrentStateChangingOperation();
            if( downloadOperation instanceof BaseFolioDownload ) downloadOperation.cancel();

            if (!folio.isInstalled()) {
                folios.add(folio);
            }
        }
        // Nothing is removed or persisted when the library is empty or every folio is installed.
        if (folios.size() > 0) {
            // The model is saved right after the removal so the stored library no longer lists
            // these folios. Only then is each folio's own stored data unpersisted.
            _libraryModel.removeFolios(_key, folios);
            _libraryModel.persist();
            for (Folio folio : folios) {
                folio.unpersist();
            }
        }
    }

    /**
     * Returns true if any folio whose type equals "integrator" reports a change from updateWith. A
     * null type never matches, because equals is called on the literal. With types "integrator",
     * "" and "integrator", two updates are attempted.
     */
    private boolean clearIntegratorEntitlements(final Collection<Folio> folios)
    {
        boolean libraryChanged = false;
        for (final Folio folio : folios) {
            if ("integrator".equals(folio.getEntitlementType())) {
                FolioDescriptor folioData = new FolioDescriptor();
                folioData.id = folio.getId();
                folioData.entitlementType = "";

                libraryChanged = folio.updateWith(_key, folioData) || libraryChanged;
            }
        }

        return libraryChanged;
    }

}
