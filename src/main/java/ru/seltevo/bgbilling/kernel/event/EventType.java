/*
 * Runtime annotation read on event classes to set how they are delivered.
 */
package ru.seltevo.bgbilling.kernel.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.jms.DeliveryMode;

/**
 * Delivery settings of an event class.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface EventType
{
    /**
     * Defaults to JMS persistent delivery.
     */
    int deliveryMode() default DeliveryMode.PERSISTENT;
}
