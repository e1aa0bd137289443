package ru.seltevo.bgbilling.kernel.container.security.server;

import java.util.regex.Pattern;

/**
 * Поиск действия из описаний прав по вызову сервиса или по имени XML-действия.
 */
public class FindAction
{
    /**
     * Первое действие модулей moduleIds: сервис service с операцией operation (операция пустая - любая)
     * либо, если action задан, действие, маска которого (регулярное выражение) совпадает с action.
     *
     * @return действие или null
     */
    public static ModuleAction find(String[] moduleIds, String service, String operation, String action)
    {
        // Modules are searched in array order and actions in description order. The first action
        // that passes either test wins.
        for (String moduleId : moduleIds)
        {
            for (ModuleAction moduleAction : ModuleActionMap.getInstance().getModuleActions(moduleId))
            {
                // An action whose operation is null or empty covers every operation of its
                // service.
                if (service != null && service.equals(moduleAction.getService())
                    && (moduleAction.getOperation() == null || moduleAction.getOperation().isEmpty() || moduleAction.getOperation().equals(operation)))
                {
                    return moduleAction;
                }
                // Pattern.matches needs the mask to match the whole action name and compiles it on
                // every call. An invalid mask throws PatternSyntaxException.
                if (action != null && moduleAction.getMask() != null && !moduleAction.getMask().isEmpty()
                    && Pattern.matches(moduleAction.getMask(), action))
                {
                    return moduleAction;
                }
            }
        }
        return null;
    }
}
