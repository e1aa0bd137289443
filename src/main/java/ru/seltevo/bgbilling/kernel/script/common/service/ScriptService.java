/*
 * Web service contract for script libraries and their code backups. list and pureList both return
 * libraries, update stores one and returns its Revision, and the backup methods save ScriptBackup
 * records, list them by script id and ScriptType, fetch them and delete them. test takes and
 * returns an int and declares no BGException.
 */
package ru.seltevo.bgbilling.kernel.script.common.service;

import java.util.List;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.script.common.bean.Revision;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptBackup;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary;
import ru.seltevo.bgbilling.kernel.script.common.enums.ScriptType;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

@WebService
public interface ScriptService
{
    public List<ScriptLibrary> list() throws BGException;

    public List<ScriptLibrary> pureList() throws BGException;

    public ScriptLibrary getLibrary( @WebParam(name = "id") int id ) throws BGException;

    public Revision getRevision( @WebParam(name = "id") int id ) throws BGException;

    public void deleteLibrary( @WebParam(name = "id") int id ) throws BGException;

    public int test( @WebParam(name = "value") int value );

    /**
     * It returns a Revision rather than the library, so the caller gets the author and change time
     * that result from saving.
     */
    public Revision update( @WebParam(name = "item") ScriptLibrary item ) throws BGException;

    public void backup( @WebParam(name = "item") ScriptBackup item ) throws BGException;

    public List<ScriptBackup> listBackup( @WebParam(name = "scriptId") int scriptId, @WebParam(name = "type") ScriptType type ) throws BGException;

    public void deleteBackup( @WebParam(name = "id") int id ) throws BGException;

    public ScriptBackup getBackup( @WebParam(name = "id") int id ) throws BGException;
}
