/*
 * Immutable record of one entry from a module's action description file, identified by its id
 * within its module. FindAction matches calls against its mask or against its service name and
 * operation, and PermissionChecker looks for its id in the user's permission kits.
 */
package ru.seltevo.bgbilling.kernel.container.security.server;

/**
 * Действие из описания прав (actions/&lt;модуль&gt;.xml): элемент action (id, title, mask)
 * или service (id, title, name, operation).
 */
public class ModuleAction
{
    private final String moduleId;
    private final String id;
    private final String title;
    /**
     * Read for both element kinds; a null or empty mask never matches a named action.
     */
    private final String mask;
    private final String service;
    private final String operation;

    public ModuleAction(String moduleId, String id, String title, String mask, String service, String operation)
    {
        this.moduleId = moduleId;
        this.id = id;
        this.title = title;
        this.mask = mask;
        this.service = service;
        this.operation = operation;
    }

    public String getModuleId()
    {
        return moduleId;
    }

    public String getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    public String getMask()
    {
        return mask;
    }

    public String getService()
    {
        return service;
    }

    public String getOperation()
    {
        return operation;
    }
}
