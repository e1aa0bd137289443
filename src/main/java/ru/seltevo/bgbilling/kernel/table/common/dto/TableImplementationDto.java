package ru.seltevo.bgbilling.kernel.table.common.dto;

/**
 * Реализация серверной таблицы в списке настройки таблиц.
 */
public class TableImplementationDto
{
}
