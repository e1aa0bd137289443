package seltevo.billing.server.util.db;

/**
 * Значение колонки при копировании строк ({@link TableCopier}): параметр запроса или SQL-выражение.
 */
public class ColumnValue
{
    private final boolean parameter;
    private final Object value;

    /**
     * @param parameter true - value передаётся параметром запроса, false - value (строка) вставляется в запрос как выражение
     */
    public ColumnValue(boolean parameter, Object value)
    {
        this.parameter = parameter;
        // When parameter is false, value is placed verbatim into the SQL text, so it must be a
        // valid expression for the target column.
        this.value = value;
    }

    public boolean isParameter()
    {
        return parameter;
    }

    public Object getValue()
    {
        return value;
    }
}
