/*
 * Serves the MQEventService web service endpoint by running each operation inside tryReturn. Each
 * operation delegates to a new MQEventDao built on the connection from getConnection. Listing,
 * fetching, saving and deleting events all go through that DAO.
 */
package ru.seltevo.bgbilling.kernel.event.publish.server.service;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.event.publish.common.bean.MQEvent;
import ru.seltevo.bgbilling.kernel.event.publish.common.service.MQEventService;
import ru.seltevo.bgbilling.kernel.event.publish.server.bean.MQEventDao;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.event.publish.common.service.MQEventService")
public class MQEventServiceImpl extends AbstractService implements MQEventService {

    @Override
    public SearchResult<MQEvent> searchMQEventList(Page page) throws BGException {
        return tryReturn(() -> new MQEventDao(getConnection()).searchMQEventList(page));
    }

    @Override
    public MQEvent getMQEvent(int mqEventId) throws BGException {
        return tryReturn(() -> new MQEventDao(getConnection()).get(mqEventId));
    }

    @Override
    public MQEvent updateMQEvent(MQEvent mqEvent) throws BGException {
        return tryReturn(() -> {
            new MQEventDao(getConnection()).update(mqEvent);
            // The caller gets back the same object it sent, once the DAO has written it.
            return mqEvent;
        });
    }

    @Override
    public boolean deleteMQEvent(int mqEventId) throws BGException {
        // The deleted-row count becomes a flag: 0 rows gives false, 1 gives true.
        return tryReturn(() -> new MQEventDao(getConnection()).delete(mqEventId) > 0);
    }
}
