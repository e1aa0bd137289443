/*
 * Holds product periods so that runtime code can ask which product specs are active at a given
 * moment. Each period becomes a ProductPeriodItem with bounds snapped to whole seconds, where 0
 * stands for an open bound. The base AbstractPeriodItemSet2 keeps the items in its entries array
 * and matches them through containsMillis and isCoincide. add, update and remove build a new list
 * from the array the base returns, so callers must keep the returned instance. Items also
 * implement Delayed, with getDelay counting down to the period's end time.
 */
package ru.seltevo.oss.systems.inventory.product.server;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.util.AbstractPeriodItemSet2;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductPeriod;

public class ProductPeriodRuntimeList
        extends AbstractPeriodItemSet2<ProductPeriodRuntimeList.ProductPeriodItem>
{
    public static final class ProductPeriodItem
            extends PeriodItem
            implements Delayed
    {
        public final int productSpecId;
        public final int productId;
        public final int productPeriodId;
        /**
         * Kept in raw milliseconds without snapping, and 0 when the source date was null. Only
         * toString reads it here.
         */
        public final long prolongationTime;

        /**
         * Null dates become 0, which the rest of the class treats as an open bound. containsMillis
         * sees timeTo 0 as having no end, and toString prints null for it.
         */
        public ProductPeriodItem(int productSpecId, int productId, int productPeriodId, Date timeFrom, Date timeTo, Date prolongationTime) {
            this(productSpecId, productId, productPeriodId, timeFrom != null ? timeFrom.getTime() : 0, timeTo != null ? timeTo.getTime() : 0, prolongationTime != null ? prolongationTime.getTime() : 0);
        }

        public ProductPeriodItem(int productSpecId, int productId, int productPeriodId, long timeFrom, long timeTo, long prolongationTime) {
            // Bounds are snapped to whole seconds. timeFrom is rounded down to the start of its
            // second and timeTo, unless it is 0, is pushed to the last millisecond of its second. For example,
            // 12345 gives a range of 12000 to 12999.
            super(timeFrom / 1000 * 1000, timeTo == 0 ? 0 : timeTo / 1000 * 1000 + 999);
            this.productSpecId = productSpecId;
            this.productId = productId;
            this.productPeriodId = productPeriodId;
            this.prolongationTime = prolongationTime;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            // An open-ended item has no end to count down to, and the assert states that only
            // items with an end time get a delay. The result turns negative once timeTo has
            // passed.
            assert timeTo != 0;
            return unit.convert( timeTo - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }

        @Override
        public int compareTo(Delayed other) {
            if (other == this) { // compare zero ONLY if same object
                return 0;
            }
            ProductPeriodItem x = (ProductPeriodItem) other;
            long diff = timeTo - x.timeTo;

            if (diff < 0L) {
                return -1;
            }
            else if (diff > 0L) {
                return 1;
            }
            return 0;
        }

        /**
         * Appends to the caller's builder and returns it, so calls can be chained while one buffer
         * is filled. Open bounds print as null.
         */
        public StringBuilder toString(final StringBuilder sb) {
            return sb
                    .append(productSpecId).append('-').append(productId).append('-').append(productPeriodId).append(": ")
                    .append(timeFrom == 0 ? "null" : TimeUtils.format( new Date(timeFrom), "dd.MM.yyyy HH:mm:ss.S"))
                    .append(" - ")
                    .append(timeTo == 0 ? "null" : TimeUtils.format( new Date(timeTo), "dd.MM.yyyy HH:mm:ss.S"))
                    .append(" : ")
                    .append(prolongationTime == 0 ? "null" : TimeUtils.format( new Date(prolongationTime), "dd.MM.yyyy HH:mm:ss.S"));
        }
    }

    ProductPeriodRuntimeList(final List<ProductPeriodRuntimeList.ProductPeriodItem> entryList) {
        super(entryList);
        if (getLogger().isDebugEnabled()) {
            StringBuilder sb = new StringBuilder(160);
            sb.append("Create: \n");

            for (ProductPeriodItem item : entries) {
                item.toString(sb.append("\tProductPeriod: ")).append("\n");
            }
            // Drops the final newline. With an empty list it removes the newline after the header
            // instead.
            sb.setLength(sb.length() - 1);
            getLogger().debug(sb.toString());
        }
    }

    ProductPeriodRuntimeList(final ProductPeriodItem[] entries) {
        super(entries);
        if (getLogger().isDebugEnabled()) {
            StringBuilder sb = new StringBuilder(160);
            sb.append("Create: \n");

            // Here entries is the constructor parameter, which hides the base field of the same
            // name.
            for (ProductPeriodItem item : entries) {
                item.toString(sb.append("\tProductPeriod: ")).append("\n");
            }
            sb.setLength(sb.length() - 1);
            getLogger().debug(sb.toString());
        }
    }

    @Override
    protected  ProductPeriodItem[] newArray(int size) {
        return new ProductPeriodItem[size];
    }

    @Override
    protected boolean containsMillis(ProductPeriodItem item, long millis) {
        // A moment matches when it is at or after timeFrom and, for a closed item, at or before
        // timeTo. With snapped bounds 12000 to 12999, millis 12999 matches and 13000 does not.
        return (item.timeFrom <= millis) && (item.timeTo == 0 || millis <= item.timeTo);
    }

    @Override
    protected boolean isCoincide(ProductPeriodItem item, ProductPeriodItem other) {
        // Matching uses only the product period id and the product id. The spec id and the times
        // take no part, so a new item built from changed dates still matches the stored one.
        return other.productPeriodId == item.productPeriodId && other.productId == item.productId;
    }

    public ProductPeriodRuntimeList add(int productSpecId, int productId, int productPeriodId, Date timeFrom, Date timeTo, Date prolongationTime) {
        return new ProductPeriodRuntimeList(super.add(new ProductPeriodItem(productSpecId, productId, productPeriodId, timeFrom, timeTo, prolongationTime)));
    }

    public ProductPeriodRuntimeList update(int productSpecId, int productId, int productPeriodId, Date timeFrom, Date timeTo, Date prolongationTime) {
        return new ProductPeriodRuntimeList(super.update(new ProductPeriodItem(productSpecId, productId, productPeriodId, timeFrom, timeTo, prolongationTime)));
    }

    public ProductPeriodRuntimeList remove(int productSpecId, int productId, int productPeriodId, Date timeFrom, Date timeTo, Date prolongationTime) {
        return new ProductPeriodRuntimeList(super.remove(new ProductPeriodItem(productSpecId, productId, productPeriodId, timeFrom, timeTo, prolongationTime)));
    }

    /**
     * Each ProductPeriod's own id becomes productPeriodId. Its dates go through the same null and
     * rounding rules as add and update.
     */
    public static ProductPeriodRuntimeList newInstance(List<ProductPeriod> productPeriodList) {
        List<ProductPeriodRuntimeList.ProductPeriodItem> result = new ArrayList<>();

        for ( ProductPeriod productPeriod : productPeriodList) {
            result.add(new ProductPeriodItem(
                    productPeriod.getProductSpecId(),
                    productPeriod.getProductId(),
                    productPeriod.getId(),
                    productPeriod.getTimeFrom(),
                    productPeriod.getTimeTo(),
                    productPeriod.getProlongationTime()
            ));
        }
        return new ProductPeriodRuntimeList( result );
    }

    public ProductPeriodItem[] items() {
        // Returns the array the list holds, not a copy, so writes to it change this list.
        return entries;
    }

    /**
     * Shared extractor of the spec id, used by every spec query below.
     */
    private static final Function<ProductPeriodItem, Integer> PRODUCT_SPEC_CONVERTER = o -> o.productSpecId;

    public Set<Integer> activeProductSpecIds(long millis) {
        return ids(PRODUCT_SPEC_CONVERTER, millis);
    }

    public void activeProductSpecIds(final long millis, final Set<Integer> result, final int exceptProductId) {
        // Adds to the caller's set instead of returning a new one, and skips periods whose product
        // id equals exceptProductId.
        ids(PRODUCT_SPEC_CONVERTER, p -> p.productId != exceptProductId, millis, result);
    }

    public void activeProductSpecIds(final long millis, final Set<Integer> result, final Predicate<ProductPeriodItem> predicate) {
        ids(PRODUCT_SPEC_CONVERTER, predicate, millis, result);
    }

    /**
     * Scans backwards and returns the item for this product that sits last in the array, or null
     * when there is none. Which period that is depends on the order the base keeps.
     */
    public ProductPeriodItem getLast(int productId) {
        for(int i=entries.length-1; i >= 0; i--) {
            final ProductPeriodItem item = entries[i];
            if (item.productId == productId) {
                return item;
            }
        }
        return null;
    }

    public boolean containsActiveProductSpecIds(final Date time, final Set<Integer> ids) {
        return contains(PRODUCT_SPEC_CONVERTER, time, ids);
    }

}
