/*
 * Implements the MQServerService web service endpoint. Every operation runs inside tryReturn and
 * calls the MQServerDao obtained through getMQServerDao, which builds it on the connection from
 * getConnection and stores it in the mqServerDao field.
 */
package ru.seltevo.bgbilling.kernel.event.publish.server.service;

import jakarta.jws.WebService;

import java.util.Optional;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.event.publish.common.bean.MQServer;
import ru.seltevo.bgbilling.kernel.event.publish.common.service.MQServerService;
import ru.seltevo.bgbilling.kernel.event.publish.server.bean.MQServerDao;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.event.publish.common.service.MQServerService")
public class MQServerServiceImpl extends AbstractService implements MQServerService {

    /**
     * Holds the DAO last made by getMQServerDao, the only place that writes it.
     */
    private MQServerDao mqServerDao;

    @Override
    public SearchResult<MQServer> searchMQServerList(Page page) throws BGException {
        return tryReturn(() -> getMQServerDao().searchMQServerList(page));
    }

    @Override
    public MQServer getMQServer(int mqServerId) throws BGException {
        return tryReturn(() -> getMQServerDao().get(mqServerId));
    }

    @Override
    public MQServer updateMQServer(MQServer mqServer) throws BGException {
        return tryReturn(() -> {
            getMQServerDao().update(mqServer);
            // Returns the caller's own object once the DAO has saved it.
            return mqServer;
        });
    }

    @Override
    public boolean deleteMQServer(int mqServerId) throws BGException {
        // A positive deleted-row count means success, so deleting a missing id yields 0 and thus
        // false.
        return tryReturn(() -> getMQServerDao().delete(mqServerId) > 0);
    }

    private MQServerDao getMQServerDao() {
        return Optional.ofNullable(mqServerDao).orElse(mqServerDao = new MQServerDao(getConnection()));
    }
}
