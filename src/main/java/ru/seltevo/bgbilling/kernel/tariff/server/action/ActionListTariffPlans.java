/*
 * Reads filter and paging parameters from the request, runs a tariff-plan search through the DAO,
 * and writes the plans it finds as "item" elements under a "tariffPlans" node of the XML reply.
 * When contract counts are requested, the ids of the found page are collected and passed to a
 * second DAO call on the same DAO, before it is closed. Page attributes are written last, after
 * the search has used the page carried by the search result.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.action;

import seltevo.billing.server.ActionBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlanSearchParameters;
import ru.seltevo.bgbilling.kernel.tariff.server.dao.TariffPlanDao;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Список тарифных планов
 */
public class ActionListTariffPlans
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        // The "showUsed" parameter defaults to 2 and is passed on as the show-actual filter; its
        // meaning is decided by the search code.
        int showActual = getIntParameter( "showUsed", 2 );
        List<Integer> moduleIds = Utils.toIntegerList( getParameter( "moduleId" ) );
        List<Integer> labelIds = Utils.toIntegerList( getParameter( "labelIds" ) );
        boolean showContractCount = getBooleanParameter( "contractCount", false );

        Page page = getPage();

        // Page size defaults to -1 when the parameter is absent; how that value is treated is up
        // to the DAO search.
        page.setPageSize( getIntParameter( "pageSize", -1 ) );

        Map<Integer, TariffPlanDao.TariffPlanCounts> countMap = null;

        SearchResult<TariffPlan> searchResult = new SearchResult<TariffPlan>( page );
        // try-with-resources closes the DAO at the end of this block, so both the search and the
        // count query must run inside it.
        try (TariffPlanDao tariffPlanManager = new TariffPlanDao( con ))
        {
            TariffPlanSearchParameters tariffPlanSearchParameters = new TariffPlanSearchParameters()
                .setLabelIds( labelIds )
                .setModuleIds( moduleIds )
                .setShowActual( showActual )
                .setTitleMask( getParameter( "titleMask" ) );
            tariffPlanManager.searchTariffPlans( searchResult, tariffPlanSearchParameters );

            // Counts are fetched only for the plans on the current result page, not for every plan
            // that matches the filter.
            if( showContractCount )
            {
                List<Integer> tariffIds = new ArrayList<>();
                for( TariffPlan tariff : searchResult.getList() )
                {
                    tariffIds.add( tariff.getId() );
                }

                countMap = tariffPlanManager.getTariffContractCount( tariffIds );
            }
        }

        Element tariffPalnList = createElement( rootNode, "tariffPlans" );
        for( TariffPlan tariff : searchResult.getList() )
        {
            Element item = createElement( tariffPalnList, "item" );
            item.setAttribute( "id", String.valueOf( tariff.getId() ) );
            item.setAttribute( "title", tariff.getTitle() );
            if( showContractCount )
            {
                TariffPlanDao.TariffPlanCounts counts = countMap.get( tariff.getId() );
                // A plan with no entry in the count map gets no count attributes at all, rather
                // than zeros.
                if( counts != null )
                {
                    item.setAttribute( "countChild", counts.countChild.toString() );
                    item.setAttribute( "countActive", counts.countActive.toString() );
                    item.setAttribute( "countAll", counts.countAll.toString() );
                }
            }
            item.setAttribute( "comment", tariff.getComment() );
        }

        setPageAttribute( tariffPalnList, page );
    }
}
