/*
 * Directory item with a title and a pattern text, identified by the inherited int id. Each setter
 * returns this. setId is overridden only to narrow its return type, so chained calls keep the
 * concrete class.
 */
package ru.seltevo.bgbilling.kernel.directory.api.common.bean;

import ru.seltevo.common.model.Id;

public class ContractCommentPattern extends Id
{
    private String title;
    private String pattern;

    public String getTitle()
    {
        return title;
    }

    public ContractCommentPattern setTitle( String title)
    {
        this.title = title;
        return this;
    }

    public String getPattern()
    {
        return pattern;
    }

    public ContractCommentPattern setPattern( String pattern)
    {
        this.pattern = pattern;
        return this;
    }

    @Override
    public ContractCommentPattern setId( int id)
    {
        super.setId( id);
        return this;
    }
}
