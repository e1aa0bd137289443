/*
 * Callers build one instance with chained setters and addParam, and table implementations read it
 * back with the getters and get(key), as the contract module config table does for contractTitle
 * and keys.
 */
package ru.seltevo.bgbilling.kernel.table.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

/**
 * Параметры запроса данных серверной таблицы: договор, модуль, страница, период, сортировка и произвольные параметры.
 */
public class BGUTableParams
{
    private int contractId;
    private int moduleId;
    private Page page;
    private Period period;
    private String[] sort;
    /**
     * addParam keeps each key at most once, but a list passed to setParams may hold duplicates, in
     * which case get returns the first match.
     */
    private List<KeyValue> params = new ArrayList<>();

    public BGUTableParams()
    {
    }

    public BGUTableParams( int contractId )
    {
        this.contractId = contractId;
    }

    public int getContractId()
    {
        return contractId;
    }

    public BGUTableParams setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public BGUTableParams setModuleId( int moduleId )
    {
        this.moduleId = moduleId;
        return this;
    }

    public Page getPage()
    {
        return page;
    }

    public BGUTableParams setPage( Page page )
    {
        this.page = page;
        return this;
    }

    public Period getPeriod()
    {
        return period;
    }

    public BGUTableParams setPeriod( Period period )
    {
        this.period = period;
        return this;
    }

    public String[] getSort()
    {
        return sort;
    }

    public BGUTableParams setSort( String[] sort )
    {
        this.sort = sort;
        return this;
    }

    public List<KeyValue> getParams()
    {
        return params;
    }

    /**
     * Unlike the other setters it returns void, so it cannot be chained.
     */
    public void setParams( List<KeyValue> params )
    {
        this.params = params;
    }

    /**
     * Параметр с тем же ключом заменяется.
     */
    public BGUTableParams addParam( String key, Object value )
    {
        // Every earlier pair with this key is removed before appending, so the new pair ends up
        // last; once the list holds any pair, a null key throws NullPointerException because
        // key.equals is called.
        params.removeIf( param -> key.equals( param.getKey() ) );
        // Non-null values go through String.valueOf, so addParam("objectId", 5) stores "5"; null
        // stays null rather than becoming the text "null".
        params.add( new KeyValue( key, value != null ? String.valueOf( value ) : null ) );
        return this;
    }

    public String get( String key )
    {
        return get( key, null );
    }

    public String get( String key, String defaultValue )
    {
        // Returns defaultValue both when no pair has the key and when the first match has a null
        // value, because Optional.map turns a null result into an empty Optional; get("keys", "")
        // yields "" for a missing key.
        return params.stream().filter( param -> key.equals( param.getKey() ) ).findFirst().map( KeyValue::getValue ).orElse( defaultValue );
    }
}
