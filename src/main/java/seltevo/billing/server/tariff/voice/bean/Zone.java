/*
 * A telephone zone that has only the id and title inherited from IdTitle.
 */
package seltevo.billing.server.tariff.voice.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Зона телефонной связи.
 */
public class Zone
    extends IdTitle
{
    private static final long serialVersionUID = 1L;
}
