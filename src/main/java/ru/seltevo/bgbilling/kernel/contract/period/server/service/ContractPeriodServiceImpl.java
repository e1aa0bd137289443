/*
 * Server side of the contract period web service: each method opens a ContractPeriodDao on the
 * current connection inside tryReturn or tryCall. Search fills a SearchResult built from the
 * caller's page and sort. Saving validates the period, stamps the caller's user id, writes the
 * period and may schedule a ContractPeriodCloseEventJob at the period's end through the
 * "contractPeriod" JobScheduler.
 */
package ru.seltevo.bgbilling.kernel.contract.period.server.service;

import jakarta.jws.WebService;

import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.period.common.bean.ContractPeriod;
import ru.seltevo.bgbilling.kernel.contract.period.common.service.ContractPeriodService;
import ru.seltevo.bgbilling.kernel.contract.period.server.bean.ContractPeriodCloseEventJob;
import ru.seltevo.bgbilling.kernel.contract.period.server.bean.ContractPeriodDao;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.job.server.JobScheduler;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.period.common.service.ContractPeriodService")
public class ContractPeriodServiceImpl
    extends AbstractService
    implements ContractPeriodService
{
    @Override
    public SearchResult<ContractPeriod> contractPeriodSearch( int contractId, String[] sort, Page page )
        throws BGException
    {
        return tryReturn( () -> {
            // The DAO fills this result in place, so the same object is returned after
            // searchContractPeriod.
            SearchResult<ContractPeriod> result = new SearchResult<>( page, sort );
            new ContractPeriodDao( getConnection() ).searchContractPeriod( result, contractId );
            return result;
        } );
    }

    @Override
    public ContractPeriod contractPeriodGet( int id )
        throws BGException
    {
        return tryReturn( () -> new ContractPeriodDao( getConnection() ).get( id ) );
    }

    @Override
    public void contractPeriodUpdate( ContractPeriod contractPeriod )
        throws BGException
    {
        // Rejected before any database work: a null bean, a contract id of 0 or less, or a missing
        // period. Example: contractId 0 fails even when a period is set.
        if( contractPeriod == null || contractPeriod.getContractId() <= 0 || contractPeriod.getPeriod() == null )
        {
            throw new BGIllegalArgumentException();
        }
        tryCall( () -> {
            // The inherited userId of the request replaces whatever user id the client sent.
            contractPeriod.setUserId( userId );
            new ContractPeriodDao( getConnection() ).update( contractPeriod );
            // A job is scheduled only when close events are wanted, none has been sent yet and the
            // period has an end, so an open-ended period never gets one; each save that meets
            // these conditions schedules a job again.
            if( contractPeriod.isGenerateCloseEvent() && !contractPeriod.isSentCloseEvent()
                && contractPeriod.getPeriod().getLocalDateTimeTo() != null )
            {
                Map<String, String> params = new HashMap<>();
                // The id is read after update returns and stored as a string, since the parameter
                // map holds strings.
                params.put( ContractPeriodCloseEventJob.PARAM_CONTRACT_PERIOD_ID, String.valueOf( contractPeriod.getId() ) );
                // The job's run time is the period's end, converted from LocalDateTime to Date.
                JobScheduler.getInstance( "contractPeriod", 0 ).schedule( ContractPeriodCloseEventJob.class, new ParameterMap.DefaultParameterMap( params ),
                                                                          TimeUtils.convertLocalDateTimeToDate( contractPeriod.getPeriod().getLocalDateTimeTo() ) );
            }
        } );
    }

    @Override
    public void contractPeriodDelete( int id )
        throws BGException
    {
        tryCall( () -> new ContractPeriodDao( getConnection() ).delete( id ) );
    }
}
