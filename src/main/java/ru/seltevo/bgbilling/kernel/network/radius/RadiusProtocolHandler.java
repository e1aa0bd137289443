package ru.seltevo.bgbilling.kernel.network.radius;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.model.ConfigParameter;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Обработчик, для реализации логики аутентификации, авторизации и учёта.
 */
public interface RadiusProtocolHandler
{
    /**
     * Позволяет изменить значение атрибута NAS-Identifier
     * по каким - то специальным правилам.
     *
     * @param request Запрос.
     *
     * @return Значение NAS-Identifier заменяющее исходное значение.
     *
     * @throws Exception При возникновении ошибки во время обработки.
     */
    default String overrideNasIdentifier( final RadiusPacket request )
        throws Exception
    {
        // null leaves NAS-Identifier unchanged.
        return null;
    }

    /**
     * Вызывается перед обработкой запроса на аутентификацию модулем авторизации.
     *
     * @param request Запрос на авторизацю.
     * @param response Ответ на запрос на авторизацию.
     * @param connectionSet Соединения на учётные БД.
     *
     * @throws Exception При возникновении ошибки во время обработки.
     */
    void preprocessAccessRequest( RadiusPacket request, RadiusPacket response, ConnectionSet connectionSet )
        throws Exception;

    /**
     * Вызывается после обработки запроса на аутентификацию модулем авторизации.
     *
     * @param request Запрос на авторизацю.
     * @param response Ответ на запрос,  который будет отправлен достуствующей стороне.
     * @param connectionSet Соединения на учётные БД.
     *
     * @throws Exception При возникновении ошибки во время обработки.
     */
    void postprocessAccessRequest( RadiusPacket request, RadiusPacket response, ConnectionSet connectionSet )
        throws Exception;

    /**
     * Вызывается перед обработкой события учёта
     *
     * @param request Запрос учёта.
     * @param response Ответ на запрос учёта.
     * @param connectionSet Соединения на учётные БД.
     *
     * @throws Exception При возникновении ошибки во время обработки.
     */
    void preprocessAccountingRequest( RadiusPacket request, RadiusPacket response, ConnectionSet connectionSet )
        throws Exception;

    /**
     * Вызывается после обработки события учёта
     *
     * @param request Запрос учёта.
     * @param response Ответ на запрос,  который будет отправлен достуствующей стороне.
     * @param connectionSet Соединения на учётные БД.
     *
     * @throws Exception При возникновении ошибки во время обработки.
     */
    void postprocessAccountingRequest( RadiusPacket request, RadiusPacket response, ConnectionSet connectionSet )
        throws Exception;

    /**
     * Позволяет изменить список параметров доступных в конфигурации модуля.
     *
     * @return Список параметров.
     */
    default List<ConfigParameter> configParameterList()
    {
        // The default adds no parameters. A new list is returned on each call, so callers may
        // change it.
        return new ArrayList<ConfigParameter>( );
    }
}
