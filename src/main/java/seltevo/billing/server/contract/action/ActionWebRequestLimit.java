/*
 * Reports the web request limit for one contract and can also change it. Depending on the reset,
 * mode and unlock parameters, it first unblocks the counter, stores a new per-contract limit or
 * deletes the contract's last-logon record. It then writes a web_limit element with the configured
 * limit, the contract limit, the request count and the access status. A lastLogon element follows
 * when a last-logon record exists. Limit updates use their own pooled connection, while last-logon
 * handling uses the inherited con.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.WebRequestCounter;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.dao.LogonDao;
import seltevo.billing.server.contract.logon.ContractLogonLast;

import java.sql.Connection;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractWebRequestLimit;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractWebRequestLimitDao;
import ru.seltevo.common.TimeUtils;

public class ActionWebRequestLimit extends ActionBase {

    @Override
    public void doAction() throws Exception {
        // Rejects a missing or non-positive contract id before any counter or DAO work.
        if (getContractId() <= 0)
            throw new BGIllegalArgumentException();
        
        WebRequestCounter counter = new WebRequestCounter(setup);

        if("1".equals( getParameter("reset"))){
            counter.unblock(getContractId());
        }
        
        // Mode 0 or below leaves the stored limit alone. Mode 2 stores 0, mode 3 stores the limit
        // parameter, and any other positive mode stores -1.
        int mode = getIntParameter("mode", 0);
        if (mode > 0) {
            try (Connection con = setup.getDBConnectionFromPool()) {
                ContractWebRequestLimitDao contractWebRequestLimitDao = new ContractWebRequestLimitDao(con);
                ContractWebRequestLimit contractWebRequestLimit = new ContractWebRequestLimit()
                        .setContractId(getContractId());

                switch(mode) {
                    case 2:
                        contractWebRequestLimitDao.update(contractWebRequestLimit.setLimit(0));
                        break;
                    case 3:
                        // A missing limit parameter stores -1, the same as the default branch.
                        contractWebRequestLimitDao.update(contractWebRequestLimit.setLimit(getIntParameter("limit", -1)));
                        break;
                    default:
                        contractWebRequestLimitDao.update(contractWebRequestLimit.setLimit(-1));
                }
            }
        }

        int configLimit = counter.getRequestLimit();
        int limit = counter.getRequestLimit(getContractId());
        int count = counter.getRequestCount(getContractId());
        // A negative contract limit falls back to the configured one: config 100, contract -1 and
        // count 100 give lim 100, and 100 < 100 is false, so access is denied.
        int lim = limit < 0 ? configLimit : limit;
        boolean status;
        if(lim == 0){//обозначает неограниченый доступ
            status = true; 
        }else{
            status = count < lim; //если счетчик посещений больше или равно лимиту,то доступ запрещен
        }

        Element limitEl = createElement(rootNode, "web_limit");
        limitEl.setAttribute("configLimit", String.valueOf(configLimit));
        limitEl.setAttribute("limit", String.valueOf(limit));
        limitEl.setAttribute("count", String.valueOf(count));
        // The status is inverted for output: "0" means access is allowed and "1" means it is
        // blocked.
        limitEl.setAttribute("status", status ? "0" : "1");

        LogonDao logonManager = new LogonDao(this.con);
        
        // The delete runs before the read below, so the lastLogon element reflects the state after
        // unlocking.
        if("1".equals( getParameter("unlock"))){
            logonManager.deleteContractLogonLast(getContractId());
        }

        ContractLogonLast contractLogonLast = logonManager.getContractLogonLast(getContractId());
        if(contractLogonLast!=null){
            Element lastLogonEl = createElement(rootNode, "lastLogon");
            lastLogonEl.setAttribute("ip", contractLogonLast.getRemoteIP());
            lastLogonEl.setAttribute("counter", String.valueOf(contractLogonLast.getCounter()));
            lastLogonEl.setAttribute("datetime", TimeUtils.format(contractLogonLast.getDateTime(), "dd.MM.yyyy HH:mm:ss"));
        }
    }
}
