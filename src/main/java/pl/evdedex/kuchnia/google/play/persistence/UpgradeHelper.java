/*
 * Runs version-migration work for the viewer app. upgradeViewer compares the version last stored
 * in the UpgradePrefs preferences with the running viewer version, queues entitlement
 * re-registration or authentication for older installs, and records the new version.
 * upgradeDatabase applies cumulative SQLite schema steps keyed by the old schema number. Both
 * methods look for a cleanDataOnFirstUpgrade marker among the library assets, which triggers
 * wiping stored folio data. The file cleanups run as Runnables on the injected BackgroundExecutor,
 * and each sets its own done flag in UpgradePrefs, so it is scheduled again on later calls until
 * it has finished.
 */
package pl.evdedex.kuchnia.google.play.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.entitlement.EntitlementService;
import pl.evdedex.kuchnia.google.play.utils.FileUtils;
import pl.evdedex.kuchnia.google.play.utils.SharedPreferencesFactory;
import pl.evdedex.kuchnia.google.play.utils.Version;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;

/**
 * Used as a single instance; its four fields are filled by UpgradeHelper$$InjectAdapter after
 * construction, so no method here may run before injection.
 */
@Singleton
public class UpgradeHelper {

    @Inject SharedPreferencesFactory _sharedPreferencesFactory;

    @Inject EntitlementService _entitlementService;

    @Inject FileUtils _fileUtils;

    @Inject BackgroundExecutor _backgroundExecutor;

    /**
     * Schedules the legacy-folder cleanup and, if the marker is present, the full wipe, then acts
     * only when the stored version differs from the running one. A stored 31.2 queues both
     * re-registration and authentication, and 31.3 queues only authentication. A stored 31.4 or
     * later queues neither. Every differing case then records the running version, so the next
     * call finds the versions equal and does nothing.
     */
    public void upgradeViewer() {
        Version currentVersion = MainApplication.VIEWER_VERSION;
        Version oldVersion = getOldVersion();

        cleanUpLegacyViewerFoliosIfNeeded();
        boolean shouldCleanData = false;
        try {
            // If the library asset folder cannot be listed, the IOException is swallowed and the
            // flag stays false, so no wipe is scheduled.
            shouldCleanData = Arrays.asList(
                    MainApplication.getAppContext().getAssets().list(
                            "library")).contains("cleanDataOnFirstUpgrade");
        } catch (IOException e) {
        }
        if (shouldCleanData) {
            cleanUpAbrilFoliosIfNeeded();
        }
        if (!oldVersion.equals(currentVersion)) {
            // A stored 0.0.0 is the default from getOldVersion, meaning no version was ever
            // recorded. An existing entitlement ticket still marks this as an upgrade, and 0.0.0
            // then falls below both thresholds, so both entitlement tasks are queued.
            if (!oldVersion.equals(new Version(0, 0, 0)) || oldPreferencesFound()) {
                if (oldVersion.compareTo(new Version(31, 3)) < 0) {
                    _entitlementService.queueReregisterDevice();
                }
                if (oldVersion.compareTo(new Version(31, 4)) < 0) {
                    _entitlementService.queueAuthenticate();
                }
                setCurrentVersion();
            } else {
                // This is a new install.
                setCurrentVersion();
            }
        }
    }

    /**
     * Any stored ticket string, even an empty one, counts as proof of an earlier install; only a
     * missing key returns false.
     */
    private boolean oldPreferencesFound() {
        SharedPreferences entitlementSharedPreferences =
                _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs",
                        Context.MODE_PRIVATE);

        String ticket = entitlementSharedPreferences.getString(
                "entitlementTicket", null);
        return ticket != null;
    }

    /**
     * Each block runs when oldVersion is below its step number, so an upgrade from 3 applies steps
     * 4, 5 and 6 in order, plus 7 when the marker asset is present. Each step checks that its
     * table exists, so a database without that table skips the step instead of failing.
     */
    public void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (oldVersion < 2) {
            if (tableExists(db, "article")) {
                // Rebuilds the table with an explicit column list and localStorageId as its
                // primary key. The SELECT * copy relies on the old table having the same columns
                // in the same order, and it fails if two old rows share a localStorageId.
                db.execSQL("CREATE TABLE `article_temp` (`articleScrollPosition` BLOB , `orientations` VARCHAR , `title` VARCHAR , `description` TEXT , `author` VARCHAR , `kicker` VARCHAR , `hasPhoto` SMALLINT , `hasVideo` SMALLINT , `hasAudio` SMALLINT , `hasSlideshow` SMALLINT , `isAdvertisement` SMALLINT , `hideFromToc` SMALLINT , `portraitPages` INTEGER , `landscapePages` INTEGER , `portraitSmoothScrolling` SMALLINT , `landscapeSmoothScrolling` SMALLINT , `targetDimensions` BLOB , `formatVersion` BLOB , `targetViewerVersion` BLOB , `portraitThumbnail` VARCHAR , `landscapeThumbnail` VARCHAR , `tocThumbnail` VARCHAR , `lastUpdated` VARCHAR , `alwaysDisplayOverlays` SMALLINT , `enableZooming` SMALLINT , `collectionData` TEXT , `index` INTEGER , `id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
                db.execSQL("INSERT INTO `article_temp` SELECT * FROM `article`;");
                db.execSQL("DROP TABLE `article`;");
                db.execSQL("ALTER TABLE `article_temp` RENAME TO `article`;");
            }

            if (tableExists(db, "otherfoliopart")) {
                db.execSQL("CREATE TABLE `otherfoliopart_temp` (`id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
                db.execSQL("INSERT INTO `otherfoliopart_temp` SELECT * FROM `otherfoliopart`;");
                db.execSQL("DROP TABLE `otherfoliopart`;");
                db.execSQL("ALTER TABLE `otherfoliopart_temp` RENAME TO `otherfoliopart`;");
            }

            db.execSQL("DROP TABLE IF EXISTS `partdownload`;");
        }

        if (oldVersion < 3) {
            if (tableExists(db, "folio")) {
                db.execSQL("ALTER TABLE `folio` ADD COLUMN `isInstantViewable` SMALLINT;");
                db.execSQL("ALTER TABLE `folio` ADD COLUMN `storeDescription` TEXT;");
            }
        }

        if (oldVersion < 4) {
            if (tableExists(db, "article")) {
                db.execSQL("ALTER TABLE `article` ADD COLUMN `isTrustedContent` SMALLINT;");
            }

            if (tableExists(db, "folio")) {
                db.execSQL("ALTER TABLE `folio` ADD `downloadEntitlementType` VARCHAR;");
                // Only installed rows, those with installedVersion above -1, are filled. An isFree
                // of 1 gives 'free' and 0 copies entitlementType, while any other value leaves
                // NULL because the CASE has no ELSE.
                db.execSQL("UPDATE `folio` SET " +
                        "`downloadEntitlementType` = " +
                        "    CASE `isFree`" +
                        "        WHEN 1 THEN 'free'" +
                        "        WHEN 0 THEN `entitlementType`" +
                        "    END " +
                        "WHERE `installedVersion` > -1;");
            }
        }

        if (oldVersion < 5) {
            if (tableExists(db, "folio")) {
                db.execSQL("ALTER TABLE `folio` ADD `priceAmountMicros` VARCHAR;");
                db.execSQL("ALTER TABLE `folio` ADD `priceCurrencyCode` VARCHAR;");
            }
        }

        if (oldVersion < 6) {
            if (tableExists(db, "folio")) {
                db.execSQL("ALTER TABLE `folio` ADD `shouldPersist` SMALLINT;");
                // Marks every existing row to persist. Afterwards uninstalled folios, with
                // installedVersion -1, lose their localRoot, and installed folios are tagged with
                // the 'internal' volume.
                db.execSQL("UPDATE `folio` SET `shouldPersist` = 1;");
                db.execSQL("ALTER TABLE `folio` ADD `volumeId` VARCHAR;");
                db.execSQL("UPDATE `folio` SET `localRoot` = NULL WHERE `installedVersion` == -1;");
                db.execSQL("UPDATE `folio` SET `volumeId` = 'internal' WHERE `installedVersion` > -1;");
            }
            if (tableExists(db, "article")) {
                db.execSQL("ALTER TABLE `article` ADD `shouldPersist` SMALLINT;");
                db.execSQL("UPDATE `article` SET `shouldPersist` = 1;");
                db.execSQL("ALTER TABLE `article` ADD `volumeId` VARCHAR;");
            }
            if (tableExists(db, "section")) {
                db.execSQL("ALTER TABLE `section` ADD `shouldPersist` SMALLINT;");
                db.execSQL("UPDATE `section` SET `shouldPersist` = 1;");
                db.execSQL("ALTER TABLE `section` ADD `volumeId` VARCHAR;");
            }
            if (tableExists(db, "otherfoliopart")) {
                db.execSQL("ALTER TABLE `otherfoliopart` ADD `shouldPersist` SMALLINT;");
                db.execSQL("UPDATE `otherfoliopart` SET `shouldPersist` = 1;");
                db.execSQL("ALTER TABLE `otherfoliopart` ADD `volumeId` VARCHAR;");
            }
        }

        boolean shouldCleanData = false;
        try {
            shouldCleanData = Arrays.asList(
                    MainApplication.getAppContext().getAssets().list(
                            "library")).contains("cleanDataOnFirstUpgrade");
        } catch (IOException e) {
        }
        // Drops all eleven content tables, using IF EXISTS so that a missing table does not abort
        // the upgrade. Without the marker asset, an oldVersion below 7 changes nothing here.
        if (oldVersion < 7 && shouldCleanData) {
            db.execSQL("DROP TABLE IF EXISTS `folio`;");
            db.execSQL("DROP TABLE IF EXISTS `article`;");
            db.execSQL("DROP TABLE IF EXISTS `otherfoliopart`;");
            db.execSQL("DROP TABLE IF EXISTS `section`;");
            db.execSQL("DROP TABLE IF EXISTS `foliodownload`;");
            db.execSQL("DROP TABLE IF EXISTS `sectiondownload`;");
            db.execSQL("DROP TABLE IF EXISTS `folioupdate`;");
            db.execSQL("DROP TABLE IF EXISTS `folioarchive`;");
            db.execSQL("DROP TABLE IF EXISTS `sectionupdate`;");
            db.execSQL("DROP TABLE IF EXISTS `subscription`;");
            db.execSQL("DROP TABLE IF EXISTS `foliopreviewrecord`;");
        }
    }

    /**
     * Reads the string written by setCurrentVersion; when none is stored, the default "0.0.0"
     * stands for a fresh or untracked install.
     */
    private Version getOldVersion() {
        SharedPreferences upgradeSharedPreferences =
                _sharedPreferencesFactory.getSharedPreferences(
                        "UpgradePrefs", Context.MODE_PRIVATE);
        String currentVersionString = upgradeSharedPreferences
                .getString("oldViewerVersion", "0.0.0");
        return Version.fromString(currentVersionString);
    }

    private boolean tableExists(SQLiteDatabase db, String tableName) {
        // Looks the name up in sqlite_master with a bound parameter, and any returned row counts
        // as existing. The cursor is closed on both the true and false paths, and a null cursor
        // yields false.
        Cursor cursor = db.rawQuery(
                "SELECT `name` FROM `sqlite_master` WHERE `name` = ?;",
                new String[]{tableName});

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();

                return true;
            }

            cursor.close();
        }

        return false;
    }

    /**
     * Stores the running version under the key getOldVersion reads. apply() updates memory at once
     * and writes to disk asynchronously, so a crash right afterwards can lose the write and make
     * the upgrade run again.
     */
    private void setCurrentVersion() {
        SharedPreferences upgradeSharedPreferences =
                _sharedPreferencesFactory.getSharedPreferences(
                        "UpgradePrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = upgradeSharedPreferences.edit();

        Version currentVersion = MainApplication.VIEWER_VERSION;

        sharedPreferencesEditor.putString("oldViewerVersion", currentVersion.toString());
        sharedPreferencesEditor.apply();
    }

    /**
     * Deletes the .library, .previews and .temp folders under the external files directory when
     * they exist as directories, then sets cleanUpLegacyFoliosDone. The flag is written only after
     * the loop, so an interrupted run is scheduled again. The fields are read only when the
     * Runnable runs, after injection has filled them.
     */
    protected Runnable _cleanUpLegacyFolios = new Runnable() {
        @Override
        public void run() {
            SharedPreferences upgradeSharedPreferences =
                    _sharedPreferencesFactory.getSharedPreferences(
                            "UpgradePrefs", Context.MODE_PRIVATE);
            File filesDir = MainApplication.getAppContext().getExternalFilesDir(null);
            String[] legacyFolderNames = new String[]{".library", ".previews", ".temp"};
            for (int i = 0; i < legacyFolderNames.length; i++) {
                String name = legacyFolderNames[i];
                File legacyFolder = _fileUtils.createFile(filesDir, name);
                if (legacyFolder.exists() && legacyFolder.isDirectory()) {
                    _fileUtils.recursiveDelete(legacyFolder, null);
                }
            }
            SharedPreferences.Editor sharedPreferencesEditor = upgradeSharedPreferences.edit();
            sharedPreferencesEditor.putBoolean("cleanUpLegacyFoliosDone", true);
            sharedPreferencesEditor.apply();
        }
    };

    /**
     * Passes the whole external files directory and the cache directory to recursiveDelete, then
     * sets cleanUpAbrilFoliosDone so the wipe is not repeated.
     */
    protected Runnable _cleanUpAbrilFolios = new Runnable() {
        @Override
        public void run() {
            SharedPreferences upgradeSharedPreferences =
                    _sharedPreferencesFactory.getSharedPreferences(
                            "UpgradePrefs", Context.MODE_PRIVATE);
            File filesDir = MainApplication.getAppContext().getExternalFilesDir(null);
            File cacheDir = MainApplication.getAppContext().getCacheDir();
            _fileUtils.recursiveDelete(filesDir, null);
            _fileUtils.recursiveDelete(cacheDir, null);
            SharedPreferences.Editor sharedPreferencesEditor = upgradeSharedPreferences.edit();
            sharedPreferencesEditor.putBoolean("cleanUpAbrilFoliosDone", true);
            sharedPreferencesEditor.apply();
        }
    };

    /**
     * Returns at once; the deletion runs on the background executor, so the caller carries on
     * before the folders are gone.
     */
    protected void cleanUpLegacyViewerFoliosIfNeeded() {
        SharedPreferences upgradeSharedPreferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        boolean cleanUpLegacyFoliosDone = upgradeSharedPreferences.getBoolean(
                "cleanUpLegacyFoliosDone", false);
        if (!cleanUpLegacyFoliosDone) {
            _backgroundExecutor.execute(_cleanUpLegacyFolios);
        }
    }

    /**
     * Called by upgradeViewer only when the cleanDataOnFirstUpgrade asset exists. The done flag
     * stops later calls from wiping the data again while that marker is still present.
     */
    protected void cleanUpAbrilFoliosIfNeeded() {
        SharedPreferences upgradeSharedPreferences = _sharedPreferencesFactory.getSharedPreferences(
                "UpgradePrefs", Context.MODE_PRIVATE);
        boolean cleanUpAbrilFoliosDone = upgradeSharedPreferences.getBoolean("cleanUpAbrilFoliosDone", false);
        if (!cleanUpAbrilFoliosDone) {
            _backgroundExecutor.execute(_cleanUpAbrilFolios);
        }
    }
}
