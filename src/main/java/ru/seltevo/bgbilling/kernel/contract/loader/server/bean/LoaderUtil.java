package ru.seltevo.bgbilling.kernel.contract.loader.server.bean;

/**
 * Обработчик загрузки данных: получает загружаемые данные и конфигурацию обработчика, возвращает отчёт.
 */
public interface LoaderUtil
{
    /**
     * data is null when a panel sends only a config.
     */
    String execute( String data, String config )
        throws Exception;
}
