/*
 * Describes one configured contract-search implementation: the columns ContractSearchableDao reads
 * from contract_search, plus the title of the joined module. An id of 0 marks an entry not yet
 * stored; ContractSearchableDao.update inserts such an entry and writes the new id back. Setters
 * return this for chaining.
 */
package ru.seltevo.bgbilling.kernel.contract.search.common;

public class SearchImplementation
{
    private int id;
    private String title;
    private int moduleId;
    /**
     * Filled only from the module join when reading; ContractSearchableDao.update never writes it.
     */
    private String moduleTitle;
    /**
     * Fully qualified class name, the same key ContractSearchableClassesCache uses to look up and
     * instantiate the implementation.
     */
    private String pathToImplClass;
    private int position;

    public SearchImplementation()
    {
    }

    public int getId()
    {
        return id;
    }

    public SearchImplementation setId( int id )
    {
        this.id = id;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public SearchImplementation setTitle( String title )
    {
        this.title = title;
        return this;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public SearchImplementation setModuleId( int moduleId )
    {
        this.moduleId = moduleId;
        return this;
    }

    public String getModuleTitle()
    {
        return moduleTitle;
    }

    public SearchImplementation setModuleTitle( String moduleTitle )
    {
        this.moduleTitle = moduleTitle;
        return this;
    }

    public String getPathToImplClass()
    {
        return pathToImplClass;
    }

    public SearchImplementation setPathToImplClass( String pathToImplClass )
    {
        this.pathToImplClass = pathToImplClass;
        return this;
    }

    public int getPosition()
    {
        return position;
    }

    public SearchImplementation setPosition( int position )
    {
        this.position = position;
        return this;
    }

}
