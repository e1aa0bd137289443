package ru.seltevo.bgbilling.kernel.contract.limit.server.service;

import ru.seltevo.common.function.TryServerCall;

/**
 * Действие сервиса лимитов, выполняемое в tryCall.
 */
@FunctionalInterface
public interface TC3
    extends TryServerCall
{
}
