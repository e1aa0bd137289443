package seltevo.billing.server.tariff.voice.action.base;

/**
 * Основной экшен для операций справочников телефонии (модуль задаётся параметром mid).
 */
public abstract class ActionBase
    extends seltevo.billing.server.ActionBase
{
}
