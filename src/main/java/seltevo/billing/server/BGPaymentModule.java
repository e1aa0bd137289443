package seltevo.billing.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Отмечает класс Module модуля, принимающего платежи (способы оплаты и автоплатежи в личном кабинете).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BGPaymentModule
{
}
