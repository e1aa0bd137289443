/*
 * Exposes contract parameter descriptions as a SOAP web service. Each call is delegated to
 * ContractParameterPrefDao, obtained through getPrefDao on the service's connection, and wrapped
 * in tryReturn or tryCall. Saving a description first checks its fields and keeps the stored type
 * of an existing row. It then registers two group-modified events with publishAfterCommit and
 * writes through the DAO's update.
 */
package ru.seltevo.bgbilling.kernel.contract.param.server.service;

import jakarta.jws.WebService;

import java.util.List;
import java.util.Optional;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractParameterGroupAttrModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractParameterGroupModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.bgbilling.kernel.contract.param.common.service.ContractParameterServiceOld;
import ru.seltevo.bgbilling.kernel.contract.param.server.dao.ContractParameterPrefDao;

@Deprecated
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.param.common.service.ContractParameterServiceOld")
public class ContractParameterServiceOldImpl extends AbstractService implements ContractParameterServiceOld {

    private ContractParameterPrefDao dao = null;

    private ContractParameterPrefDao getPrefDao() {
        return Optional.ofNullable(dao).orElse(dao = new ContractParameterPrefDao(getConnection()));
    }

    @Override
    public ContractParameterPref getContractParameterPref(int id) throws BGException {
        return tryReturn(() -> getPrefDao().get(id));
    }

    @Override
    public List<ContractParameterPref> getContractParameterPrefList(int paramType) throws BGException {
        return tryReturn(() -> getPrefDao().getContractParameterPrefList(ContractParameterPrefType.getType(paramType)));
    }

    @Override
    public int updateContractParametersPref(ContractParameterPref paramPref) throws BGException {
        return tryReturn(() -> {
            // Rejects a missing bean, a null title or TYPE_UNKNOWN. A new row (id 0 or less) goes
            // straight on to the insert without a lookup.
            if (paramPref == null || paramPref.getTitle() == null || paramPref.getType() == ContractParameterPrefType.TYPE_UNKNOWN) {
                throw new BGIllegalArgumentException();
            } else if (paramPref.getId() > 0) {
                // для существующего параметра поле type не может быть изменено
                ContractParameterPref oldPref = getPrefDao().get(paramPref.getId());
                if (oldPref == null) {
                    throw new BGMessageException("Обновление не существующего типа параметра!");
                }
                // The stored type replaces whatever the client sent. The DAO's update does not
                // write pt in any case.
                paramPref.setType(oldPref.getType());
            }

            // Both events are registered before the write, with null in their last two arguments.
            // Publication is tied to the commit through publishAfterCommit.
            context.publishAfterCommit(new ContractParameterGroupAttrModifiedEvent(userId, null, null));
            context.publishAfterCommit(new ContractParameterGroupModifiedEvent(userId, null, null));
            getPrefDao().update(paramPref);
            // For a new row, this is the generated key that updateImpl stored on the bean after
            // the insert.
            return paramPref.getId();
        });
    }

    @Override
    public void moveContractParameterPref(int paramPrefId, boolean direction) throws BGException {
        // A direction of true moves the row toward smaller sort values, i.e. up the list.
        tryCall(() -> getPrefDao().moveParam(paramPrefId, direction));
    }

    @Override
    public void updateSortPosition(List<ContractParameterPref> list) throws BGException {
        // The sort values in the list are written as given, row by row.
        tryCall(() -> getPrefDao().updateSortPosition(list));
    }
}
