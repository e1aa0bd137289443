/*
 * Exposes the contract loader as a web service. One call lists contract patterns as id/title pairs
 * read through the service's connection. The other creates a LoaderUtil by class name and runs it
 * on the given data and config text, returning its result. Both bodies run inside tryReturn, and
 * any throwable from them is passed on unchanged through sneakyThrow rather than wrapped.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.server.service;

import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.loader.common.service.LoaderService;
import ru.seltevo.bgbilling.kernel.contract.loader.server.bean.LoaderUtil;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.dao.ContractPatternDao;
import ru.seltevo.common.model.IdTitle;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.loader.common.service.LoaderService")
public class LoaderServiceImpl
        extends AbstractService
        implements LoaderService
{
    @Override
    public List<IdTitle> getContractPatternList()
            throws BGException
    {
        return tryReturn(() -> {
            try {
                // A new DAO is built on each call around the connection from getConnection.
                return new ContractPatternDao(getConnection()).getPatternTitleList();
            }
            catch(Throwable ex) {
                throw sneakyThrow(ex);
            }
        });
    }

    @Override
    public String doUtil(String className, final String data, final String config) throws BGException
    {
        return tryReturn(() -> {
            try {
                // The class must be on the classpath, implement LoaderUtil (asSubclass throws
                // ClassCastException otherwise) and have a public no-argument constructor; each
                // call gets a fresh instance, so per-run fields in the utility never carry over
                // between calls.
                LoaderUtil rep = Class.forName(className).asSubclass(LoaderUtil.class).getConstructor().newInstance();
                String res = null;
                if( rep != null ) {
                    res = rep.execute(data, config);
                }
                return res;
            }
            catch(Throwable ex) {
                throw sneakyThrow(ex);
            }
        });
    }

    // Rethrows any throwable, checked ones included, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast is erased at runtime, so the original throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(ex) so the lambda
        // compiles.
        throw (T) thrown;
    }
}
