/*
 * Exposes domain operations as a web service. init creates a DomainDao on the service's connection
 * and fetches the Domain directory from the context. Update, get, list and delete go through that
 * directory, while tree and move call the DAO directly. A move also queues a DomainModifiedEvent
 * to be published after commit. Every operation runs inside AbstractService's tryReturn or
 * tryCall, and destroy closes the DAO.
 */
package ru.seltevo.oss.kernel.directories.domain.server.service;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.jws.WebService;

import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;
import ru.seltevo.oss.kernel.directories.domain.common.event.DomainModifiedEvent;
import ru.seltevo.oss.kernel.directories.domain.common.service.DomainService;
import ru.seltevo.oss.kernel.directories.domain.server.bean.DomainDao;

@WebService(endpointInterface = "ru.seltevo.oss.kernel.directories.domain.common.service.DomainService")
public class DomainServiceImpl extends AbstractService
        implements DomainService
{
    private DomainDao domainDao;
    private Directory<Domain> domainDir;

    @PostConstruct
    void init() {
        domainDao = new DomainDao(getConnection());
        try {
            // If the lookup fails the error is only logged and domainDir stays null, although the
            // update, get, list and delete methods rely on it.
            domainDir = context.getDirectory(Domain.class, 0);
        } catch (BGException ex) {
            BGLogger.error(ex);
        }
    }

    @PreDestroy
    void destroy() {
        try {
            domainDao.close();
        } catch (BGException ex) {
            BGLogger.error(ex);
        }
    }

    @Override
    public int domainUpdate(Domain domain) throws BGException {
        // Throwables are caught inside the lambda and rethrown through sneakyThrow, so checked
        // exceptions reach tryReturn unchanged.
        return tryReturn(() -> {
            try {
                return domainDir.updateDirectoryItem(domain).getId();
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        });
    }

    @Override
    public Domain domainGet(int id) throws BGException {
        return tryReturn(() -> {
            try {
                return domainDir.getDirectoryItem(id);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        });
    }

    @Override
    public List<Domain> domainList() throws BGException {
        return tryReturn(() -> {
            try {
                return domainDir.directoryItems();
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        });
    }

    @Override
    public void domainDelete(int id) throws BGException {
        tryCall(() -> domainDir.deleteDirectoryItem(id));
    }

    @Override
    public Domain domainTree() throws  BGException {
        return tryReturn(() -> {
            try {
                return domainDao.tree();
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        });
    }

    @Override
    public void domainMove(int newParentId, Set<Integer> children) throws BGException {
        tryCall(() -> {
            domainDao.move(newParentId, children);

            // The event is sent only once the surrounding transaction commits, so listeners never
            // see a move that was rolled back.
            context.publishAfterCommit(new DomainModifiedEvent(0, userId, null, null));
        });
    }

    /**
     * Пробрасывает проверяемое исключение без объявления в сигнатуре.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is erased at run time, so the original throwable is thrown as is. The
        // RuntimeException return type lets callers write "throw sneakyThrow(t)" and end the
        // branch.
        throw (T) thrown;
    }
}
