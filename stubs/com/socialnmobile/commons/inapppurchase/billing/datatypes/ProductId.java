// Stand-in of the maker's outside licensing library (com.socialnmobile.commons.inapppurchase.billing
// .datatypes), written from the callers.
package com.socialnmobile.commons.inapppurchase.billing.datatypes;

/** A product of the store: its type and its id (sku). Equal when both are equal. */
public final class ProductId {

    public final ProductType type;
    public final String id;

    public ProductId(ProductType type, String id) {
        this.type = type;
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ProductId)) {
            return false;
        }
        ProductId other = (ProductId) o;
        return type == other.type && (id == null ? other.id == null : id.equals(other.id));
    }

    @Override
    public int hashCode() {
        return 31 * (type == null ? 0 : type.hashCode()) + (id == null ? 0 : id.hashCode());
    }

    @Override
    public String toString() {
        return type + ":" + id;
    }
}
