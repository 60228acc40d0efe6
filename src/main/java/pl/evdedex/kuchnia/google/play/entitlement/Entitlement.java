/*
 * Value object describing one entitlement by product, type and subscriber, compared field by
 * field.
 */
package pl.evdedex.kuchnia.google.play.entitlement;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class Entitlement {
	public String productId = null;
	public String type = null;
	public String subscriberId = null;
	public String subscriberType = null;

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("productId", productId).add("type", type).add("subscriberId", subscriberId).add("subscriberType", subscriberType).toString();
	}

	@Override
	public int hashCode() {
		// Hashes the same four fields that equals compares, so equal entitlements share a hash
		// code; null fields are allowed.
		return Objects.hashCode(productId, type, subscriberId, subscriberType);
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;

		// instanceof also accepts subclasses and rejects null, so a null argument yields false.
		if (obj instanceof Entitlement) {
			Entitlement otherEntitlement = (Entitlement)obj;
			result = Objects.equal(productId, otherEntitlement.productId)
					&& Objects.equal(type, otherEntitlement.type)
					&& Objects.equal(subscriberId, otherEntitlement.subscriberId)
					&& Objects.equal(subscriberType, otherEntitlement.subscriberType);
		}

		return result;
	}
}
