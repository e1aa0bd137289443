package ru.seltevo.bgbilling.kernel.contract.search.common;

import jakarta.xml.ws.Holder;

import java.util.List;

import org.json.JSONObject;

import ru.seltevo.common.model.Page;

/**
 * Реализация поиска договоров: проверка строки поиска, поиск (строки результата - JSON с полями,
 * описанными в метаданных) и метаданные (заголовки столбцов).
 */
public interface ContractSearchable
{
    /**
     * Название реализации для списка в интерфейсе.
     */
    String getTitle();

    /**
     * Подходит ли строка поиска для этой реализации.
     */
    boolean check( String searchData );

    /**
     * Each row holds the fields whose keys metadata() lists. pageHolder is an in/out Holder, so
     * the implementation may replace the Page it carries.
     */
    List<JSONObject> search( String searchData, int moduleId, ContractSearchableFilters filters, Holder<Page> pageHolder )
        throws Exception;

    /**
     * Column descriptions in the form built by AbstractContractSearchable.getTitle.
     */
    JSONObject metadata();
}
