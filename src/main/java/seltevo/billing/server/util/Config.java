package seltevo.billing.server.util;

/**
 * Базовый класс конфигураций, которые строятся по настройкам модуля и хранятся в
 * {@link ru.seltevo.bgbilling.server.util.Setup#getConfig(int, Class)} до их перезагрузки.
 * Наследник объявляет конструктор (int moduleId, ModuleSetup moduleSetup, Setup setup).
 */
public abstract class Config
{
}
