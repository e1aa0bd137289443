package ru.seltevo.bgbilling.kernel.contract.api.server;

import ru.seltevo.bgbilling.kernel.container.web.action.ModuleBase;

/**
 * Модуль ядра "Договоры" (код модуля 0) для личного кабинета: меню и платёжные действия берутся
 * из общей реализации {@link ModuleBase} по установленному компоненту ядра.
 */
public class Module
    extends ModuleBase
{
}
