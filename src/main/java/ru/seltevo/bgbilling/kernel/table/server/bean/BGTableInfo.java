package ru.seltevo.bgbilling.kernel.table.server.bean;

import java.util.List;

import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.common.dto.TableDto;
import ru.seltevo.common.model.Page;

/**
 * Серверная таблица: колонки и строки данных по параметрам запроса.
 */
public interface BGTableInfo
{
    /**
     * The user id is held by the instance, so one instance belongs to one user's request.
     */
    public void setUserId( int userId );

    public List<BGUTableColumn> getColumns()
        throws Exception;

    /**
     * Строки по параметрам; moduleId - код модуля (компонента), для которого запрошена таблица.
     */
    public List<BGUTableRowData> getRows( BGUTableParams tableParams, int moduleId )
        throws Exception;

    /**
     * Страница последнего запроса строк, с числом записей.
     */
    public Page getPage();

    public List<KeyValue> getAttributes();

    /**
     * Short form of this table, with key and title, as returned by tableList.
     */
    public TableDto toTableDto();
}
