/*
 * IdTitle bean with fluent setters that return this, so a generator can be built in one chained
 * expression. pattern starts null, sequenceId starts 0 and generatorType starts as CONTRACT.
 */
package ru.seltevo.bgbilling.kernel.generator.common.bean;

import ru.seltevo.bgbilling.kernel.generator.common.bean.enums.BGGeneratorType;
import ru.seltevo.common.model.IdTitle;

/**
 * Генератор: строит значение по шаблону pattern, беря номер из последовательности sequenceId
 */
public class BGGenerator
    extends IdTitle
{
    private static final long serialVersionUID = 1L;

    private String pattern;
    private int sequenceId;
    /**
     * Defaults to CONTRACT, the only value the enum defines.
     */
    private BGGeneratorType generatorType = BGGeneratorType.CONTRACT;

    /**
     * Overridden only to narrow the return type to BGGenerator, so a chain that starts with setId
     * can still call setPattern.
     */
    @Override
    public BGGenerator setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public BGGenerator setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    public String getPattern()
    {
        return pattern;
    }

    public BGGenerator setPattern( String pattern )
    {
        this.pattern = pattern;
        return this;
    }

    public int getSequenceId()
    {
        return sequenceId;
    }

    public BGGenerator setSequenceId( int sequenceId )
    {
        this.sequenceId = sequenceId;
        return this;
    }

    public BGGeneratorType getGeneratorType()
    {
        return generatorType;
    }

    public BGGenerator setGeneratorType( BGGeneratorType generatorType )
    {
        this.generatorType = generatorType;
        return this;
    }
}
