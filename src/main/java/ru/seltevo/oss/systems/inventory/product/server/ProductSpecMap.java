/*
 * Keeps an in-memory copy of all product specs, keyed by id and by identifier. Each entry carries
 * the spec's service links, its activation modes and the ids of all specs below it. The single
 * instance is built on first getInstance call. Its constructor registers it for product spec and
 * service link change events on a separate thread, waits up to a second, then loads. load builds
 * fresh maps and swaps them in through volatile fields rather than changing maps in place, and
 * every received event runs a full reload.
 */
package ru.seltevo.oss.systems.inventory.product.server;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecActivationMode;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecServiceLink;
import ru.seltevo.oss.systems.inventory.product.common.event.ProductSpecModifiedEvent;
import ru.seltevo.oss.systems.inventory.product.common.event.ServiceLinkModifiedEvent;
import ru.seltevo.oss.systems.inventory.product.server.bean.ProductSpecDao;
import ru.seltevo.oss.systems.inventory.product.server.bean.ProductSpecServiceLinkDao;

public class ProductSpecMap
    extends	BGLogger
    implements EventListener<Event>
{
    /**
     * Non-static, so each item belongs to the map instance that built it. load fills descendantIds
     * only after all items of one load exist.
     */
    public class ProductSpecItem
    {
        public final ProductSpec productSpec;
        public final Map<Integer, ProductSpecActivationMode> activationModeMap;
        public final List<ProductSpecServiceLink> serviceLinkList;

        /**
         * Ids of every spec below this one at any depth, filled by the descendantIds walk during
         * load.
         */
        final Set<Integer> descendantIds = new HashSet<>();

        ProductSpecItem(
                final ProductSpec productSpec,
                final List<ProductSpecServiceLink> serviceLinkList
        ) {
            this.productSpec = productSpec;

            // A null activation mode list gives an empty immutable map, so readers need no null
            // check.
            List<ProductSpecActivationMode> activationModeList = productSpec.getActivationModeList();
            if (activationModeList != null) {
                this.activationModeMap = Id.newMap(activationModeList);
            }
            else {
                this.activationModeMap = Collections.emptyMap();
            }
            this.serviceLinkList = serviceLinkList;
        }

        /**
         * True only for specs below this one. The walk never adds a spec to its own set, so a spec
         * is not its own descendant.
         */
        public boolean isDescendant(int productSpecId) {
            return descendantIds.contains( productSpecId );
        }
    }

    static class InstanceHolder
    {
        /**
         * The JVM initializes the holder class on its first use, so the instance, together with
         * its event registration and load, is created once on the first getInstance call.
         */
        static final ProductSpecMap instance = new ProductSpecMap();
    }

    public static ProductSpecMap getInstance()
            throws	BGException
    {
        return InstanceHolder.instance;
    }

    private volatile Map<Integer, ProductSpecItem> productSpecMap;
    private volatile Map<String, ProductSpecItem> productSpecIdentifierMap;

    ProductSpecMap() {
        try {
            CompletableFuture<Boolean> future = new CompletableFuture<>();

            Thread t = new Thread("product-spec-map-init")
            {
                @Override
                public void run()
                {
                    try {
                        EventProcessor.getInstance().addListener(ProductSpecMap.this, ProductSpecModifiedEvent.class);
                        EventProcessor.getInstance().addListener(ProductSpecMap.this, ServiceLinkModifiedEvent.class);
                    } catch (BGException ex) {
                        BGLogger.error( ex );
                    }
                    // Completes even after a failed registration, because the error has already
                    // been logged, so the wait below ends early in both cases.
                    future.complete(true);
                }
            };

            t.start();
            try {
                future.get(1, TimeUnit.SECONDS);
            } catch (Exception ex ){
                // go on loading even if listener registration has not finished in time
            }

            // This runs after the wait whether or not registration finished. If load fails, the
            // error is only logged and the maps stay null until a later get retries the load.
            load();
        }
        catch (BGException ex) {
            BGLogger.error( ex );
        }
    }

    /**
     * Incremented once per successful load, just before the new maps are assigned. A changed value
     * shows that a reload happened.
     */
    private final AtomicLong version = new AtomicLong();

    public long getVersion() {
        return version.get();
    }

    /**
     * Walks up from parentId and adds id to each ancestor's set, stopping at a parent id of 0 or
     * less. Spec 7 with parent 3, whose parent is 1 with parent 0, is added to the sets of 3 and
     * 1. The parent must be present in the map.
     */
    private void descendantIds(Map<Integer, ProductSpecItem> productSpecMap, final int parentId, final int id) {
        if (parentId > 0) {
            ProductSpecItem parentProductSpecItem = productSpecMap.get(parentId);
            parentProductSpecItem.descendantIds.add( id );
            descendantIds(productSpecMap, parentProductSpecItem.productSpec.getParentId(), id);
        }

    }

    /**
     * Synchronized so that an event-driven reload and a lazy reload from get cannot build maps at
     * the same time.
     */
    private synchronized void load()
            throws	BGException
    {
        getLogger().info( "(Re)loading ProductSpecMap" );

        try (ConnectionSet connectionSet = ConnectionSet.newInstance(Setup.getSetup(), true);
             ProductSpecDao productSpecDao = new ProductSpecDao( connectionSet.getConnection() )
        ) {
            ProductSpecServiceLinkDao serviceLinkDao = new ProductSpecServiceLinkDao(
                    connectionSet.getConnection(), 0);

            Map<Integer, ProductSpecItem> productSpecMap = new HashMap<>();
            Map<String, ProductSpecItem> productSpecIdentifierMap = new HashMap<>();

            //load and fill
            for (ProductSpec productSpec : productSpecDao.directoryItems()) {
                List<ProductSpecServiceLink> serviceLinkList = serviceLinkDao.list(productSpec.getId(), null);
                ProductSpecItem productSpecItem = new ProductSpecItem(productSpec, serviceLinkList);
                productSpecMap.put(productSpec.getId(), productSpecItem);
                // Two specs with the same identifier leave only the later one in this map.
                productSpecIdentifierMap.put(productSpec.getIdentifier(), productSpecItem);
            }

            //descendants fill
            for (ProductSpecItem productSpecItem: productSpecMap.values()) {
                // Runs as a second pass because an ancestor may be read from the map before the
                // loop has reached it.
                descendantIds(productSpecMap, productSpecItem.productSpec.getParentId(), productSpecItem.productSpec.getId());
            }

            version.incrementAndGet();
            this.productSpecMap = productSpecMap;
            this.productSpecIdentifierMap = productSpecIdentifierMap;
        }
        catch (Exception ex) {
            // Any failure, SQL included, becomes a BGException before either field is assigned, so
            // the previous maps stay in use.
            throw new BGException(ex);
        }
    }

    public ProductSpecItem get(int productSpecId)
            throws	BGException
    {
        // A null map means no load has yet succeeded, so the first read retries it.
        if (productSpecMap == null) {
            load();
        }
        return productSpecMap.get( productSpecId );
    }

    public ProductSpecItem getByIdentifier(String identifier)
            throws	BGException
    {
        if (productSpecIdentifierMap == null) {
            load();
        }
        return productSpecIdentifierMap.get( identifier );
    }

    @Override
    public void notify(Event e, EventListenerContext ctx)
            throws	BGException
    {
        // The event's content is not read, and any event of the registered types reloads every
        // spec.
        load();
    }
}
