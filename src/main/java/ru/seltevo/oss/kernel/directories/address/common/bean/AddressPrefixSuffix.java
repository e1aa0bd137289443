/*
 * Base for named address elements that carry a title prefix and suffix next to the inherited id
 * and title. toTitle joins the three parts for display, and copy lets subclasses' from methods
 * take over these shared fields in one call.
 */
package ru.seltevo.oss.kernel.directories.address.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Элемент адресного справочника с префиксом и суффиксом названия (например, "ул." и "пр-т").
 */
public abstract class AddressPrefixSuffix
    extends IdTitle
{
    /**
     * Both start as empty strings, so an element with no prefix or suffix gets just its title from
     * toTitle.
     */
    private String titlePrefix = "";
    private String titleSuffix = "";

    public String getTitlePrefix()
    {
        return titlePrefix;
    }

    public AddressPrefixSuffix setTitlePrefix( String titlePrefix )
    {
        this.titlePrefix = titlePrefix;
        return this;
    }

    public String getTitleSuffix()
    {
        return titleSuffix;
    }

    public AddressPrefixSuffix setTitleSuffix( String titleSuffix )
    {
        this.titleSuffix = titleSuffix;
        return this;
    }

    /**
     * Полное название: префикс, название и суффикс через пробел; пустые части пропускаются.
     */
    public String toTitle()
    {
        StringBuilder sb = new StringBuilder();
        for( String part : new String[] { titlePrefix, getTitle(), titleSuffix } )
        {
            // Null and blank parts are dropped and kept parts are trimmed. Prefix " pr. ", title
            // "Main" and an empty suffix give "pr. Main" with a single space and no trailing one.
            if( part != null && !part.isBlank() )
            {
                if( sb.length() > 0 )
                {
                    sb.append( ' ' );
                }
                sb.append( part.trim() );
            }
        }
        return sb.toString();
    }

    protected void copy( AddressPrefixSuffix from )
    {
        setId( from.getId() );
        setTitle( from.getTitle() );
        titlePrefix = from.titlePrefix;
        titleSuffix = from.titleSuffix;
    }
}
