package ru.seltevo.bgbilling.kernel.script.common.bean;

/**
 * Глобальный (универсальный) скрипт сервера.
 */
public class GlobalScript
    extends Script<GlobalScript>
{
}
