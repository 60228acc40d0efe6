/*
 * Opens the app's single SQLite database through ORMLite, with table configuration read from a raw
 * resource, and leaves schema changes to the injected UpgradeHelper. The constructor counts
 * instances and throws if a second one is made, so the helper must come from Dagger as a
 * singleton. The constructor also registers the custom persisters for FolioPartType and
 * OperationType, so they are in place before any DAO reads those types.
 */
package pl.evdedex.kuchnia.google.play.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.support.ConnectionSource;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.R;
import pl.evdedex.kuchnia.google.play.persistence.datatypes.FolioPartType;
import pl.evdedex.kuchnia.google.play.persistence.datatypes.OperationType;

@Singleton
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper
{

    //This value should be incremented each time scheme is modified.
    //And implementation of the onUpgrade method should reflect current implementation.
    private static final int DATABASE_VERSION = 7;
    private static final String DATABASE_NAME = "pl.evdedex.kuchnia.google.play.db";
    private static final AtomicInteger _instanceCount = new AtomicInteger(0);

    @Inject
    UpgradeHelper _upgradeHelper;

    @Inject
    public ApplicationOpenHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);

        // On a second construction the count is rolled back before throwing, so it stays at one
        // for the live instance; nothing else decrements it.
        if (_instanceCount.incrementAndGet() != 1)
        {
            _instanceCount.decrementAndGet();
            throw new IllegalStateException("Only one instance of ApplicationOpenHelper should exist. Use Dagger Injection!");
        }

        DataPersisterManager.registerDataPersisters(FolioPartType.getSingleton());
        DataPersisterManager.registerDataPersisters(OperationType.getSingleton());
    }

    // Tables are not created here.
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource)
    {
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
    {
        // The versions come from SQLiteOpenHelper: the stored version and DATABASE_VERSION, for
        // example 6 and 7 when an older install is opened.
        _upgradeHelper.upgradeDatabase(database, oldVersion, newVersion);
    }

}
