/*
 * Records contract self-care logins and raises a login event. Each logged attempt first updates
 * the contract's last-logon record and then stores a success or error row. When the stored last
 * logon is more than a day old, the success and error logs are trimmed first, using limits from
 * the global setup. The event method wraps the passed parameters in a parameter map and hands it
 * to the event processor.
 */
package ru.seltevo.bgbilling.kernel.contract.selfcare.server.service;

import seltevo.billing.server.contract.dao.LogonDao;
import seltevo.billing.server.contract.logon.ContractLogonLast;
import seltevo.billing.server.util.Config;

import jakarta.jws.WebService;

import java.util.Collections;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.selfcare.common.service.ContractLoginService;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractWebLoginEvent;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.model.MapHolder;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.selfcare.common.service.ContractLoginService")
public class ContractLoginServiceImpl
    extends AbstractService
    implements
        ContractLoginService
{
    /**
     * Reads the trim limits from the global setup keys, each defaulting to 100; the module
     * arguments are not used.
     */
    static class Conf
        extends Config
    {
        final int logonLogRecord;
        final int logonLogPeriod;

        public Conf(int moduleId, ModuleSetup moduleSetup, Setup setup)
        {
            logonLogRecord = setup.getInt("logon.log.record", 100);
            logonLogPeriod = setup.getInt("logon.log.period", 100);
        }
    }

    @Override
    public void contractLoginLogAdd(int contractId, boolean success, String remoteAddress, String sessionId, String user, String type,
            String data) throws BGException
    {
        tryCall(() ->
        {
            LogonDao logonManager = new LogonDao(getConnection());

            ContractLogonLast contractLogonLast = logonManager.getContractLogonLast(contractId);
            // The threshold is 24 * 3600 * 1000 = 86,400,000 ms, which fits in an int. With no
            // last-logon record at all, trimming is skipped.
            if (contractLogonLast != null && contractLogonLast.getDateTime().getTime() < System.currentTimeMillis() - 24 * 3600 * 1000)
            {
                // Config is requested for module id 0.
                Conf conf = getSetup().getConfig(0, Conf.class);
                int logonLogRecord = conf.logonLogRecord;
                int logonLogPeriod = conf.logonLogPeriod;
                logonManager.clearLogonOkLog(contractId, logonLogRecord, logonLogPeriod);
                logonManager.clearLogonErrorLog(contractId, logonLogRecord, logonLogPeriod);
            }
            // The last-logon record is updated with -1 for a success and 1 for a failure.
            logonManager.updateContractLogonLast(contractId, success ? -1 : 1, remoteAddress);
            if (success)
            {
                logonManager.saveLogonOk(contractId, remoteAddress, sessionId, type);
            }
            else
            {
                logonManager.saveLogonError(contractId, remoteAddress, user, data);
            }
        });
    }

    @Override
    public void contractLoginEvent(int contractId, MapHolder<String, String> params)
            throws BGException
    {
        // A null holder or null map is replaced by an empty map, so the event always receives a
        // parameter map.
        EventProcessor.getInstance()
                .request(new ContractWebLoginEvent(contractId, new ParameterMap.DefaultParameterMap(params != null && params.getMap() != null ? params.getMap() : Collections.emptyMap())));
    }
}
