package seltevo.billing.server.tariff.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Тип времени (справочник time_type): название и набор временных интервалов в строке data.
 */
public class TimeType
    extends IdTitle
{
    private static final long serialVersionUID = 1L;

    /**
     * Kept as raw text; nothing here parses or checks it.
     */
    private String data;

    public String getData()
    {
        return data;
    }

    public void setData( String data )
    {
        this.data = data;
    }
}
