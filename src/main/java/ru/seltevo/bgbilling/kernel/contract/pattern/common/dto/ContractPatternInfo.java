/*
 * Brief pattern record used for choosing a pattern: the IdTitle id and title, plus the
 * number-generator pattern text and the pattern mode.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.common.dto;

import ru.seltevo.common.model.IdTitle;

public class ContractPatternInfo extends IdTitle
{
    private String titlePattern;
    private String patternMode;

    public ContractPatternInfo()
    {
    }

    /**
     * Overridden only to narrow the return type, so chains such as setId(1).setTitlePattern(...)
     * compile.
     */
    @Override
    public ContractPatternInfo setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public ContractPatternInfo setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    public String getTitlePattern()
    {
        return titlePattern;
    }

    public ContractPatternInfo setTitlePattern( String titlePattern )
    {
        this.titlePattern = titlePattern;
        return this;
    }

    public String getPatternMode()
    {
        return patternMode;
    }

    public ContractPatternInfo setPatternMode( String patternMode )
    {
        this.patternMode = patternMode;
        return this;
    }

}
