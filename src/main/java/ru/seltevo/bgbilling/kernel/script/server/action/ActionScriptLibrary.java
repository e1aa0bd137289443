/*
 * Lists every script library record through the DAO and marshals them as XML into the response
 * root node, wrapped in a Result.
 */
package ru.seltevo.bgbilling.kernel.script.server.action;

import java.util.List;

import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary;
import ru.seltevo.bgbilling.kernel.script.server.dao.ScriptLibraryDao;
import ru.seltevo.common.model.Result;
import ru.seltevo.common.xml.JAXBUtils;

/**
 * Контроллер для получения списка библиотек скриптов.
 *
 */
public class ActionScriptLibrary extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        List<ScriptLibrary> result = new ScriptLibraryDao(con).list();

        // The element class is passed alongside the Result because the generic list inside it
        // loses its type at runtime.
        JAXBUtils.marshal(new Result(result), ScriptLibrary.class, rootNode);
    }
}
