/*
 * Loads the access-rights catalog from XML files in the working directory's "actions" folder and
 * writes it to the database as a tree of right groups with user right rules under them. The kernel
 * file is read first, then one file per module named after the module. Each file gets a root
 * group, and its nested group elements become child groups by recursion. Its service and action
 * elements become rules whose body is a JSON string. All DAOs share the single connection given to
 * the constructor, and errors are logged, not thrown, so a bad file does not stop the others.
 */
package ru.seltevo.bgbilling.kernel.container.security.server;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.GroupRight;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RightType;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserRightRule;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserRightRuleAction;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserRightRuleService;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.GroupRightDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.UserRightRuleDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.bean.ModuleManager;
import ru.seltevo.common.XMLUtils;

public class SynchronizeXmlActionWithDatabase
{
    private final Logger logger = LogManager.getLogger();

    /**
     * The whole synchronization runs inside the constructor, so creating the object is the only
     * way to trigger it, and it finishes before the constructor returns.
     */
    protected SynchronizeXmlActionWithDatabase(Connection con)
    {
        sync(con);
    }

    private void sync(Connection con)
    {
        logger.info("Synchronization xml actions with database");
        // A relative path, resolved against the process working directory rather than any
        // configured location.
        File actionsCatalog = new File("actions");
        if (actionsCatalog.exists() && actionsCatalog.isDirectory())
        {
            GroupRightDao groupRightDao = new GroupRightDao(con);
            UserRightRuleDao userRightRuleDao = new UserRightRuleDao(con);
            File kernelActions = new File(actionsCatalog, "kernel.xml");
            try
            {
                // Root group for the kernel: parent 0 and module 0 mark a top-level, non-module
                // group.
                GroupRight groupRight = new GroupRight();
                groupRight.setParentId(0);
                groupRight.setTitle("Ядро");
                groupRight.setModuleId(0);
                groupRight.setType(RightType.SYSTEM);
                // Must run before parsing, because each top-level group below uses
                // groupRight.getId() read after this update as its parent.
                groupRightDao.update(groupRight);
                Document doc = XMLUtils.parseDocument(new InputSource(new FileInputStream(kernelActions)));
                // The absolute path only matches group elements directly under the root actions
                // element; deeper groups are reached by recursion in syncGroup.
                for (Element groupElement : XMLUtils.selectElements(doc, "/actions/group"))
                {
                    syncGroup(groupRight.getId(), 0, groupElement, groupRightDao, userRightRuleDao);
                }
            }
            catch (Exception e)
            {
                // A kernel failure is only logged, and module files are still processed
                // afterwards.
                logger.error(e);
            }
            ModuleManager moduleManager = new ModuleManager(con);
            try
            {
                for (BGModule module : moduleManager.getModules(null))
                {
                    File moduleActions = new File(actionsCatalog, module.getName() + ".xml");
                    // A module with no matching file is logged and skipped, and the remaining
                    // modules continue.
                    if (!moduleActions.exists())
                    {
                        logger.error(moduleActions.getPath() + " - файл не найден!!!");
                        continue;
                    }
                    try
                    {
                        GroupRight groupRight = new GroupRight();
                        groupRight.setParentId(0);
                        // The module root group takes the module's id, and every group and rule
                        // under it inherits that id through syncGroup and syncRule.
                        groupRight.setTitle("Модуль " + module.getTitle());
                        groupRight.setModuleId(module.getId());
                        groupRight.setType(RightType.SYSTEM);
                        groupRightDao.update(groupRight);

                        Document doc = XMLUtils.parseDocument(new InputSource(new FileInputStream(moduleActions)));
                        for (Element groupElement : XMLUtils.selectElements(doc, "/actions/group"))
                        {
                            syncGroup(groupRight.getId(), module.getId(), groupElement, groupRightDao, userRightRuleDao);
                        }
                    }
                    catch (Exception e)
                    {
                        // This per-module catch keeps one unreadable or invalid module file from
                        // aborting the loop over the rest.
                        logger.error(e);
                    }
                }
            }
            catch (Exception e)
            {
                // Reached only when getModules itself fails; no module files are processed then.
                logger.error(e);
            }
        }
        else
        {
            logger.error("Catalog BGBillingServer/actions not found!");
        }
    }

    /**
     * Creates one group under parentId, then adds its service rules, then its action rules, then
     * recurses into child group elements with the new group's id as their parent. The tree depth
     * in the database therefore mirrors the nesting depth in the XML. Exceptions propagate to the
     * per-file catch in sync, which abandons the rest of that file.
     */
    private void syncGroup(int parentId, int moduleId, Element element, GroupRightDao groupRightDao,
            UserRightRuleDao userRightRuleDao) throws Exception
    {
        // DOM getAttribute returns an empty string, not null, when the attribute is absent, so a
        // group without a title is stored with an empty title.
        String title = element.getAttribute("title");
        GroupRight groupRight = new GroupRight();
        groupRight.setParentId(parentId);
        groupRight.setTitle(title);
        groupRight.setModuleId(moduleId);
        groupRight.setType(RightType.SYSTEM);
        groupRightDao.update(groupRight);

        for (Element serviceElement : XMLUtils.selectElements(element, "service"))
        {
            syncRule(groupRight.getId(), moduleId, serviceElement, userRightRuleDao);
        }
        for (Element actionElement : XMLUtils.selectElements(element, "action"))
        {
            syncRule(groupRight.getId(), moduleId, actionElement, userRightRuleDao);
        }
        for (Element groupElement : XMLUtils.selectElements(element, "group"))
        {
            syncGroup(groupRight.getId(), moduleId, groupElement, groupRightDao, userRightRuleDao);
        }
    }

    /**
     * Builds one rule tied to the group and module and serializes the element's attributes into
     * its rule body with Jackson. A service element gives name and operation, and an action
     * element gives mask. syncGroup only passes service and action elements, so one of the two
     * branches always runs.
     */
    private void syncRule(int groupId, int moduleId, Element element, UserRightRuleDao userRightRuleDao)
            throws Exception
    {
        ObjectMapper mapper = new ObjectMapper();
        UserRightRule userRightRule = new UserRightRule().setModuleId(moduleId).setRightGroupId(groupId)
                .setTitle(element.getAttribute("title"));
        if ("service".equals(element.getNodeName()))
        {
            UserRightRuleService rightRuleService = new UserRightRuleService();
            rightRuleService.setName(element.getAttribute("name"));
            rightRuleService.setOperation(element.getAttribute("operation"));
            userRightRule.setRule(mapper.writeValueAsString(rightRuleService));
        }
        else if ("action".equals(element.getNodeName()))
        {
            UserRightRuleAction rightRuleAction = new UserRightRuleAction();
            rightRuleAction.setMask(element.getAttribute("mask"));
            userRightRule.setRule(mapper.writeValueAsString(rightRuleAction));
        }
        userRightRuleDao.update(userRightRule);
    }
}
