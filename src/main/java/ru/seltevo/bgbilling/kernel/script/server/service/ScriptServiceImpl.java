/*
 * Exposes script libraries and their backups as a SOAP endpoint for ScriptService, with each
 * method handing one DAO call to tryReturn or tryCall from AbstractService. Both ScriptLibraryDao
 * and ScriptBackupDao are built on the connection from getConnection(), so the calls of one
 * service instance share that connection. Only update and backup add logic of their own: update
 * checks the library and announces the change after commit, and backup fills in server-side fields
 * before saving.
 */
package ru.seltevo.bgbilling.kernel.script.server.service;

import jakarta.jws.WebService;

import java.util.List;
import java.util.Optional;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.script.common.ScriptFunctionModifiedEvent;
import ru.seltevo.bgbilling.kernel.script.common.bean.Revision;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptBackup;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary;
import ru.seltevo.bgbilling.kernel.script.common.enums.ScriptType;
import ru.seltevo.bgbilling.kernel.script.common.service.ScriptService;
import ru.seltevo.bgbilling.kernel.script.server.dao.ScriptBackupDao;
import ru.seltevo.bgbilling.kernel.script.server.dao.ScriptLibraryDao;
import ru.seltevo.common.Utils;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.script.common.service.ScriptService")
public class ScriptServiceImpl
    extends AbstractService
    implements ScriptService
{
    private ScriptBackupDao scriptBackupManager;
    private ScriptLibraryDao scriptLibraryManager;
    
    @Override
    public List<ScriptLibrary> list()
        throws BGException
    {
        return tryReturn(() -> getScriptLibraryManager().list());
    }
    
    @Override
    public List<ScriptLibrary> pureList()
        throws BGException
    {
        return tryReturn(() -> getScriptLibraryManager().pureList());
    }
    
    @Override
    public ScriptLibrary getLibrary(int id)
        throws BGException
    {
        return tryReturn(() -> getScriptLibraryManager().get(id));
    }
    
    @Override
    public Revision getRevision(int id)
        throws BGException
    {
        return tryReturn(() -> getScriptLibraryManager().getRevisionProperties(id));
    }
    
    @Override
    public void deleteLibrary(int id)
        throws BGException
    {
        tryCall(() -> getScriptLibraryManager().deleteFull(id));
    }
    
    /**
     * Returns its argument plus one, e.g. 41 gives 42. It touches no DAO or connection.
     */
    @Override
    public int test(int value)
    {
        return value + 1;
    }
    
    @Override
    public Revision update(ScriptLibrary item)
        throws BGException
    {
        return tryReturn(() ->
        {
            // Name and title are both required. A value that Utils.isBlankString rejects throws a
            // BGMessageException naming the 'Name' or 'Description' field before the DAO is
            // reached.
            if(Utils.isBlankString(item.getName()))
                throw new BGMessageException("Поле 'Имя' не может быть пустым.");
            if(Utils.isBlankString(item.getTitle()))
                throw new BGMessageException("Поле 'Описание' не может быть пустым.");
            
            getScriptLibraryManager().update(item);
            // publishAfterCommit queues the event until the saved library is committed. The
            // revision returned is read from item after the DAO update has run.
            context.publishAfterCommit(new ScriptFunctionModifiedEvent(0));
            return item.getRevision();
        });
    }
    
    @Override
    public void backup(ScriptBackup item)
        throws BGException
    {
        tryCall(() ->
        {
            // The id is always reset to -1 and the owner is set to this service's userId, so any
            // id or user sent by the client is replaced before the record reaches the DAO.
            item.setId(-1);
            item.setUserId(userId);
            getScriptBackupManager().update(item);
        });
    }
    
    @Override
    public List<ScriptBackup> listBackup(int scriptId, ScriptType type)
        throws BGException
    {
        return tryReturn(() -> getScriptBackupManager().list(scriptId, type));
    }
    
    @Override
    public void deleteBackup(int id)
        throws BGException
    {
        tryCall(() -> getScriptBackupManager().delete(id));
    }
    
    @Override
    public ScriptBackup getBackup(int id)
        throws BGException
    {
        return tryReturn(() -> getScriptBackupManager().get(id));
    }
    
    /**
     * Builds a ScriptLibraryDao on getConnection() and stores it in scriptLibraryManager. Every
     * library method above reaches the DAO through this getter.
     */
    private ScriptLibraryDao getScriptLibraryManager()
    {
        return Optional.ofNullable(scriptLibraryManager)
            .orElse(scriptLibraryManager = new ScriptLibraryDao(getConnection()));
    }
    
    /**
     * Same pattern as the library getter, for the backup methods.
     */
    private ScriptBackupDao getScriptBackupManager()
    {
        return Optional.ofNullable(scriptBackupManager)
            .orElse(scriptBackupManager = new ScriptBackupDao(getConnection()));
    }
}
