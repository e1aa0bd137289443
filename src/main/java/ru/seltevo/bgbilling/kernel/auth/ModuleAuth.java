package ru.seltevo.bgbilling.kernel.auth;

import java.sql.Connection;

/**
 * Поиск пользователя (договора) модуля по логину для авторизации в модуле.
 */
public interface ModuleAuth
{
    /**
     * @param authMode режим авторизации модуля
     * @return пользователь или null, если не найден
     */
    ModuleUser findModuleUserByLogin(String login, int moduleId, int authMode, Connection con);
}
