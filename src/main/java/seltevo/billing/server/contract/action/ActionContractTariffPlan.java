/*
 * Fills the tariff plan form of a contract. When an existing contract tariff record id is given,
 * it writes that record and then lists the plans a user may pick. Two listing paths share the same
 * skip rule and differ in where the plans come from: the full plan list, or a list narrowed by the
 * contract's labels, person type and title. The edited record's plan id is passed down as
 * defaultID, so that plan is listed whatever the filters say. A tariff group check can further
 * limit the list to plans that the contract's tariff group allows right now.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffGroup;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffGroupDao;
import ru.seltevo.bgbilling.kernel.contract.label.server.dao.ContractLabelDao;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroupTariff;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.server.dao.TariffGroupDao;
import ru.seltevo.bgbilling.kernel.tariff.server.dao.TariffPlanDao;
import ru.seltevo.common.TimeUtils;

public class ActionContractTariffPlan
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        int id = getIntParameter( "id", -1 );
        // The values -1 and 0 are accepted and mean there is no existing record; anything below -1
        // is rejected.
        if( id < -1 )
        {
            throw new BGIllegalArgumentException();
        }
        // Stays 0 unless a record is loaded, in which case it becomes that record's plan id.
        int tpid = 0;
        if( id > 0 )
        {
            // Загружаем настройки текущего тарифного плана
            ContractTariffDao contractTariffDao = new ContractTariffDao( con );
            ContractTariff contractPlan = contractTariffDao.get( id );

            tpid = contractPlan.getTariffPlanId();

            Element tariffPlan = createElement( rootNode, "tariffPlan" );
            tariffPlan.setAttribute( "tpid", String.valueOf( tpid ) );
            tariffPlan.setAttribute( "date1", TimeUtils.formatDate( contractPlan.getPeriod().getDateFrom() ) );
            tariffPlan.setAttribute( "date2", TimeUtils.formatDate( contractPlan.getPeriod().getDateTo() ) );
            tariffPlan.setAttribute( "comment", contractPlan.getComment() );
            tariffPlan.setAttribute( "pos", String.valueOf( contractPlan.getPosition() ) );
        }
        // Загружаем список разрешенных тарифных планов
        int moduleId = getIntParameter( "mid", -1 );
        boolean showUsed = getIntParameter( "showUsed", 0 ) == 1;
        boolean useFilter = getIntParameter( "useFilter", 0 ) == 1;
        boolean tariffGroupFilter = getIntParameter( "tariffGroupFilter", 0 ) == 1;

        // The list element is added before either path, so the early return below still leaves an
        // empty list in the reply.
        Element plansElement = createElement( rootNode, "tariffPlans" );

        if( !useFilter )
        {
            listAvaliableTariffPlans( plansElement, tpid, showUsed, tariffGroupFilter, moduleId );
        }
        else
        {
            // The label-based path needs a contract; without one the list stays empty.
            if( getContractId() < 0 )
            {
                return;
            }
            Contract contract = ContractDao.getContract( con, getContractId() );
            List<Integer> contractLabelIds = new ContractLabelDao( con ).getContractLabelIds( getContractId() );
            // The contract's label ids, person type and title go to the DAO that picks the
            // candidate plans.
            listAvaliableTariffPlans( plansElement, tpid, showUsed, moduleId, contractLabelIds, contract.getPersonType(), contract.getTitle(), tariffGroupFilter );
        }
    }

    /**
     * Candidates here are every plan from TariffPlanDao.list(). Both DAOs stay open for the whole
     * loop and are closed by try-with-resources.
     */
    private void listAvaliableTariffPlans( Element element, int defaultID, boolean getUsed, boolean tariffGroupFilter, int moduleId )
                    throws Exception
    {
        try( TariffPlanDao planManager = new TariffPlanDao( con ) )
        {
            try( TariffGroupDao tariffGroupDao = new TariffGroupDao( con ) )
            {
                // A plan other than defaultID is skipped in three cases: showUsed is on and the
                // plan is not used; moduleId is 0 or more and the plan does not use that module;
                // or the group filter is on and the contract's group does not hold the plan now.
                // For example, with moduleId -1 the module test never excludes anything.
                for( TariffPlan plan : planManager.list() )
                {
                    // текущий план договора показывается всегда
                    if( plan.getId() != defaultID && ( ( getUsed && !plan.isUsed() ) || ( !planManager.usesModule( plan.getId(), moduleId ) && moduleId >= 0 ) || ( tariffGroupFilter && !isPlanInContractTariffGroup( plan, tariffGroupDao ) ) ) )
                    {
                        continue;
                    }

                    addListItem( element, plan.getId(), plan.getTitle() );
                }
            }
        }
    }

    /**
     * Applies the same skip rule as the other overload, but the candidates come from
     * getTariffPlanList, given the current plan id, label ids, person type and title.
     */
    private void listAvaliableTariffPlans( Element element, int defaultID, boolean getUsed, int moduleId, List<Integer> contracLabelIds, int face, String title, boolean tariffGroupFilter )
                    throws Exception
    {
        try( TariffPlanDao planManager = new TariffPlanDao( con ) )
        {
            try( TariffGroupDao tariffGroupDao = new TariffGroupDao( con ) )
            {
                // The skip rule here matches the one in the first overload, so a change to one
                // should be made in both.
                for( TariffPlan plan : planManager.getTariffPlanList( defaultID, contracLabelIds, face, title ) )
                {
                    // текущий план договора показывается всегда
                    if( plan.getId() != defaultID && ( ( getUsed && !plan.isUsed() ) || ( !planManager.usesModule( plan.getId(), moduleId ) && moduleId >= 0 ) || ( tariffGroupFilter && !isPlanInContractTariffGroup( plan, tariffGroupDao ) ) ) )
                    {
                        continue;
                    }

                    addListItem( element, plan.getId(), plan.getTitle() );
                }
            }
        }
    }

    /**
     * Finds the contract's tariff group and returns true only if one of its entries has the plan's
     * id and a date range covering the current moment. A contract with no tariff group gives
     * false, so with the group filter on only the current plan survives. The contract's group is
     * loaded again for each plan checked.
     */
    private boolean isPlanInContractTariffGroup( TariffPlan plan, TariffGroupDao tariffGroupDao )
                    throws Exception
    {
        boolean result = false;

        Date dt = new Date();

        ContractTariffGroup contractTariffGroup = new ContractTariffGroupDao( con ).get( getContractId() );
        if( contractTariffGroup != null )
        {
            TariffGroup tariffGroup = tariffGroupDao.getTariffGroupById( contractTariffGroup.getTariffGroupId() );
            List<TariffGroupTariff> tariffGroupItems = tariffGroup.getPlanList();
            for( TariffGroupTariff tariffItem : tariffGroupItems )
            {
                // Both conditions must hold for the same entry; an entry for this plan whose dates
                // do not cover now does not count.
                if( TimeUtils.dateInRange( dt, tariffItem.getDate1(), tariffItem.getDate2() ) && tariffItem.getId() == plan.getId() )
                {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }
}
