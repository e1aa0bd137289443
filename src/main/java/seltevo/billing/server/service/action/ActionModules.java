/*
 * Writes the system's modules into the response: a "modules" element under rootNode gets one
 * "module" child per module, carrying its id, name and title as attributes.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.server.service.action.base.ActionBase;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.bean.ModuleManager;

/**
 * Список модулей системы.
 */
public class ActionModules extends ActionBase {

    @Override
    public void doAction() throws Exception {
        final Element modules = createElement(rootNode, "modules");
        // A new ModuleManager is built on the action's connection for each request.
        for (BGModule module : new ModuleManager(con).getModules()) {
            final Element item = createElement(modules, "module");
            item.setAttribute("id", String.valueOf(module.getId()));
            item.setAttribute("name", module.getName());
            item.setAttribute("title", module.getTitle());
        }
    }

}
