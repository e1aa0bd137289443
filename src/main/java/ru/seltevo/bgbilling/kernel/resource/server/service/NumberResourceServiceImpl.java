/*
 * Web service that sets and clears the reservation date of a number resource. It reads the
 * resource's use history through VoiceNumberResourceUseDao, edits the last entry or appends a new
 * one, and writes the whole list back. Each call creates its own DAO on the service connection and
 * module id.
 */
package ru.seltevo.bgbilling.kernel.resource.server.service;

import jakarta.jws.WebService;

import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.resource.common.service.NumberResourceService;
import ru.seltevo.bgbilling.modules.voice.server.bean.number.NumberResourceUse;
import ru.seltevo.bgbilling.modules.voice.server.dao.number.VoiceNumberResourceUseDao;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.resource.common.service.NumberResourceService")
public class NumberResourceServiceImpl extends AbstractService implements NumberResourceService {

    /**
     * Reuses the last history entry unless it belongs to a contract (contract id above 0) and has
     * no reserve date, in which case a new entry is appended. For example, if the last entry has
     * contractId 5 and dateReserve null, a fresh entry gets the reservation.
     */
    @Override
    public void setReserveDate(int resourceId, Date date, String comment) throws BGException {
        VoiceNumberResourceUseDao rm = new VoiceNumberResourceUseDao(getConnection(), moduleId);

        List<NumberResourceUse> useList = rm.getResourceUse(resourceId);
        NumberResourceUse numberResourceUse = null;
        if (useList == null || useList.size() == 0) {
            numberResourceUse = new NumberResourceUse();
            useList.add(numberResourceUse);
        } else {
            numberResourceUse = useList.get(useList.size() - 1);
        }
        if (numberResourceUse.getContractId() > 0 && numberResourceUse.getDateReserve() == null) {
            numberResourceUse = new NumberResourceUse();
            useList.add(numberResourceUse);
        }

        numberResourceUse.setResourceId(resourceId);
        // Both the start and the end dates are set to the current moment.
        numberResourceUse.setDateFrom(new Date());
        numberResourceUse.setDateTo(new Date());
        numberResourceUse.setDateReserve(date);

        // The user id is recorded only when a comment is given, and a null comment is stored as an
        // empty string.
        if (comment == null) {
            numberResourceUse.setComment("");
        } else {
            numberResourceUse.setComment(comment);
            numberResourceUse.setUserId(userId);
        }

        // The full list is passed to the update, not just the changed entry.
        rm.updateResourceUse(resourceId, useList);
    }

    @Override
    public void removeReserveDate(int resourceId) throws BGException {
        VoiceNumberResourceUseDao rm = new VoiceNumberResourceUseDao(getConnection(), moduleId);

        List<NumberResourceUse> useList = rm.getResourceUse(resourceId);

        NumberResourceUse numberResourceUse = null;
        if (useList == null || useList.size() == 0) {
            throw new BGMessageException("Ресурс не зарезервирован");
        } else {
            numberResourceUse = useList.get(useList.size() - 1);
        }

        // An entry tied to a contract keeps its place in the history and only loses its
        // reservation data, while any other entry is dropped from the list entirely.
        if (numberResourceUse.getContractId() > 0) {
            numberResourceUse.setDateReserve(null);
            numberResourceUse.setComment(null);
        } else {
            useList.remove(numberResourceUse);
        }

        rm.updateResourceUse(resourceId, useList);

    }
}
