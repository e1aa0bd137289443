/*
 * Sets prices on TV product offerings by running the TV module's tariff trees. Each public
 * overload first collects trees into a list, either from one tariff plan or from every contract
 * tariff valid at time. tarifficate then walks each offering's activation modes and asks the trees
 * in list order for a cost. For each mode and tree it runs a new TvTariffRequest holding an empty
 * TvServiceCost. The first cost that is not null becomes the mode's price and the remaining trees
 * are skipped. Prices are written into the offering objects that were passed in.
 */
package ru.seltevo.bgbilling.modules.tv.server.runtime;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffDao;
import ru.seltevo.bgbilling.kernel.tariff.server.dao.TariffPlanDao;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.AbstractTariffRequest;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.AbstractTariffTreeBuilder;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.ServiceCost;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffContext;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffModuleTree;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductOffering;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductOfferingActivationMode;

/**
 * Цены предложений продуктов модуля ТВ: стоимость каждого режима активации считается деревом
 * модуля ТВ тарифного плана (тарифов договора на момент time); цена - стоимость из первого дерева,
 * которое её задало, иначе остаётся прежней.
 */
public class TvTarifficationManager
    extends AbstractTariffTreeBuilder
{
    /**
     * Module code handed to loadTariffModuleTree, together with moduleId, whenever a tree is
     * loaded.
     */
    private static final String MODULE = "tv";

    private final ConnectionSet connectionSet;
    private final int moduleId;

    public TvTarifficationManager( Setup setup, ConnectionSet connectionSet, int moduleId )
    {
        this.connectionSet = connectionSet;
        this.moduleId = moduleId;
    }

    /**
     * Цены по одному тарифному плану, без договора.
     */
    public void tarifficateOfferings( Connection con, int tariffId, List<ProductOffering> offeringList, Date time )
        throws BGException
    {
        // Uses the caller's connection. Contract id 0 is passed on to every request because no
        // contract is involved.
        List<TariffModuleTree> trees = new ArrayList<>();
        try( TariffPlanDao tariffPlanDao = new TariffPlanDao( con ) )
        {
            addTree( con, tariffPlanDao.getTariffPlanTreeId( tariffId ), trees );
        }
        tarifficate( 0, trees, offeringList, time );
    }

    /**
     * Цены по тарифам договора, действующим на момент time.
     */
    public void tarifficateOfferings( int contractId, int accountId, List<ProductOffering> offeringList, Date time )
        throws BGException
    {
        // Takes its connection from connectionSet rather than from a parameter; tarifficate also
        // attaches the same connectionSet to every request.
        Connection con = connectionSet.getConnection();
        List<TariffModuleTree> trees = new ArrayList<>();
        try( TariffPlanDao tariffPlanDao = new TariffPlanDao( con ) )
        {
            // Trees are added in the order ContractTariffDao.list returns the contract's tariffs.
            // That order decides whose cost wins when several trees set one.
            for( ContractTariff contractTariff : new ContractTariffDao( con ).list( contractId, TimeUtils.convertDateToLocalDate( time ) ) )
            {
                addTree( con, tariffPlanDao.getTariffPlanTreeId( contractTariff.getTariffPlanId() ), trees );
            }
        }
        catch( BGException ex )
        {
            // BGException is rethrown unchanged so the generic handler below does not wrap it a
            // second time.
            throw ex;
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
        tarifficate( contractId, trees, offeringList, time );
    }

    private void addTree( Connection con, int treeId, List<TariffModuleTree> trees )
        throws BGException
    {
        // Tree ids of 0 or below are skipped without any load.
        if( treeId <= 0 )
        {
            return;
        }
        try
        {
            TariffModuleTree tree = loadTariffModuleTree( con, treeId, moduleId, MODULE );
            // A null tree is dropped, so the list holds only trees that were actually loaded.
            if( tree != null )
            {
                trees.add( tree );
            }
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
    }

    private void tarifficate( int contractId, List<TariffModuleTree> trees, List<ProductOffering> offeringList, Date time )
    {
        // With no trees or no offering list there is nothing to price, and the offerings are left
        // untouched.
        if( trees.isEmpty() || offeringList == null )
        {
            return;
        }
        // One context is shared by every tree run in this call; it uses DECIMAL64 precision and
        // has no range manager.
        TariffContext ctx = new TariffContext( MathContext.DECIMAL64, false, null );
        // A null time means prices are taken as of the current moment.
        Calendar calendar = TimeUtils.convertDateToCalendar( time != null ? time : new Date() );
        for( ProductOffering offering : offeringList )
        {
            // An offering without activation modes or without a product spec cannot form a
            // request, so it is skipped.
            if( offering.getActivationModeList() == null || offering.getProductSpec() == null )
            {
                continue;
            }
            for( ProductOfferingActivationMode mode : offering.getActivationModeList() )
            {
                for( TariffModuleTree tree : trees )
                {
                    // A new request and cost for each tree keep a cost left by one tree from
                    // leaking into the next tree's result. The product spec id serves both as the
                    // request's product and as the cost's service id.
                    TvTariffRequest req = new TvTariffRequest( moduleId, contractId, offering.getProductSpec().getId(), mode.getActivationMode().getId() );
                    req.setConnectionSet( connectionSet );
                    req.setTime( calendar );
                    req.serviceCost = new TvServiceCost();
                    req.serviceCost.setServiceId( offering.getProductSpec().getId() );
                    tree.execute( req, ctx, null );
                    BigDecimal cost = req.serviceCost.getCost();
                    // Example: with trees A and B, if A leaves the cost null and B sets 150, the
                    // mode's price becomes 150. If A had set 120, B would not run.
                    if( cost != null )
                    {
                        mode.setPrice( cost );
                        break;
                    }
                }
            }
        }
    }

    /**
     * Запрос цены продукта в режиме активации.
     */
    public static class TvTariffRequest
        extends AbstractTariffRequest<TvServiceCost>
    {
        /**
         * Public and final: set once in the constructor and read without getters.
         */
        public final int productSpecId;
        public final int activationModeId;

        public TvTariffRequest( int moduleId, int contractId, int productSpecId, int activationModeId )
        {
            // Domain id 0 and an empty label list, so a request carries only module, contract,
            // product and mode.
            super( 0, moduleId, contractId, new ArrayList<>() );
            this.productSpecId = productSpecId;
            this.activationModeId = activationModeId;
        }
    }

    public static class TvServiceCost
        extends ServiceCost
    {
        /**
         * Creates a new TvServiceCost and copies nothing from this one.
         */
        @Override
        protected ServiceCost newCostInternal()
        {
            return new TvServiceCost();
        }
    }
}
