package ru.seltevo.bgbilling.common.bean;

/**
 * Основа классов констант (ключи настроек, имена таблиц) сервера.
 */
public class BGBaseConstants
{
}
