/*
 * Persists a store subscription that is copied field by field from a purchase receipt. It may be
 * updated with a key accepted either by the subscription itself or by the injected library model.
 * The only change updateWith applies is the end date: it compares and swaps the value under the
 * write lock, marks the row unsaved, and signals the change after unlocking. getHashKey returns
 * the marketplace, product and purchase token as a value object whose equals and hashCode cover
 * exactly those three fields, so it can serve as a map key.
 */
package pl.evdedex.kuchnia.google.play.model;

import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.library.model.LibraryModel;
import pl.evdedex.kuchnia.google.play.library.model.Marketplace;
import pl.evdedex.kuchnia.google.play.persistence.PersistenceManager;
import pl.evdedex.kuchnia.google.play.purchasing.Receipt;
import pl.evdedex.kuchnia.google.play.utils.ModificationKey;

/**
 * A subscription bought through a store, made from its receipt. It is active while it has no end
 * date.
 */
@DatabaseTable(tableName = "subscription")
public class Subscription extends ContentImpl<Subscription> {
/*
 Fields
 ======
*/
    static Dao<Subscription, String> _dao = null;

    /**
     * Set by Dagger static injection. getDao needs it before its first call.
     */
    @Inject static PersistenceManager _persistenceManager;

    /**
     * This is set by injection. While it is null, only the subscription's own key passes
     * validateKey.
     */
    @Inject LibraryModel _libraryModel;

    @DatabaseField(columnName = "productId")
    private String _productId;
    @DatabaseField(columnName = "purchaseToken")
    private String _purchaseToken;
    @DatabaseField(columnName = "userId")
    private String _userId;
    @DatabaseField(columnName = "marketplace")
    private Marketplace _marketplace;
    @DatabaseField(columnName = "startDate")
    private Date _startDate;
    @DatabaseField(columnName = "endDate")
    private Date _endDate;

/*
 Methods
 =======
*/
    public static Dao<Subscription, String> getDao() throws SQLException {
        if (_dao == null) {
            // The DAO is created on the first call and reused afterwards. _persistenceManager must
            // already be injected by then.
            _dao = _persistenceManager.createDao(Subscription.class);
        }
        return _dao;
    }

    /**
     * Necessary for ORMLite
     */
    Subscription() {
    }

    /**
     * Copies the receipt's dates as they are, so a receipt with no end date yields an active
     * subscription.
     */
    Subscription(Receipt receipt) {
        super(NEW_INSTANCE);
        _productId = receipt.productId;
        _purchaseToken = receipt.purchaseToken;
        _userId = receipt.userId;
        _marketplace = receipt.marketplace;
        _startDate = receipt.subscriptionStartDate;
        _endDate = receipt.subscriptionEndDate;
    }

    @Override
    public void postConstruct() {
        addToCache(Subscription.class);
        super.postConstruct();
    }

    /**
     * Subscriptions are changed by the library's operations, so their key is accepted too.
     */
    @Override
    public boolean validateKey(ModificationKey key) {
        // Either key is enough. The library check is skipped when no model has been injected.
        return super.validateKey(key) || (_libraryModel != null && _libraryModel.validateKey(key));
    }

    /**
     * Takes the receipt's end date (null while active).
     * @return whether it changed
     */
    public boolean updateWith(ModificationKey key, Receipt receipt) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        Date oldEndDate;
        _writeLock.lock();
        try {
            oldEndDate = _endDate;
            // Objects.equal treats two nulls as equal. An active subscription whose receipt also
            // has no end date is therefore left unchanged, and false is returned without a signal.
            if (Objects.equal(oldEndDate, receipt.subscriptionEndDate)) {
                return false;
            }
            // A null date here makes the subscription active again, and a non-null date ends it.
            _endDate = receipt.subscriptionEndDate;
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
        // The old value is captured inside the lock and the signal is sent after it is released,
        // so listeners get a matching before-and-after pair.
        _changedSignal.dispatch(PropertyChange.createList(this, "endDate", oldEndDate, receipt.subscriptionEndDate));
        return true;
    }

    public SubscriptionHashKey getHashKey() {
        _readLock.lock();
        try {
            // The key is built under the read lock, so all three fields come from the same state.
            return new SubscriptionHashKey(_marketplace, _productId, _purchaseToken);
        } finally {
            _readLock.unlock();
        }
    }

    public Date getEndDate() {
        _readLock.lock();
        try {
            return _endDate;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public long getDownloadSize() {
        // Nothing is downloaded for a subscription, so it adds no size.
        return 0;
    }

    @Override
    protected Dao<Subscription, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    public String toString() {
        return "[Subscription " + _productId + "]";
    }

    /**
     * Identifies one purchase of a subscription: the store, the product and the purchase token.
     */
    public static class SubscriptionHashKey {
        private final Marketplace _marketplace;
        private final String _productId;
        private final String _purchaseToken;

        SubscriptionHashKey(Marketplace marketplace, String productId, String purchaseToken) {
            _marketplace = marketplace;
            _productId = productId;
            _purchaseToken = purchaseToken;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SubscriptionHashKey)) {
                return false;
            }
            SubscriptionHashKey other = (SubscriptionHashKey) o;
            // Marketplace is compared with ==, and the two strings with the null-tolerant
            // Objects.equal.
            return _marketplace == other._marketplace && Objects.equal(_productId, other._productId)
                    && Objects.equal(_purchaseToken, other._purchaseToken);
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares, so equal keys hash alike.
            return Objects.hashCode(_marketplace, _productId, _purchaseToken);
        }
    }
}
