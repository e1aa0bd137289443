/*
 * Maps a tariff plan variable to database columns through the Column annotations on its setters
 * and to XML attributes through its annotated getters. The enum type is stored in the type column
 * as its code: setTypeCode turns a code into a TariffVarType, and getTypeCode does the reverse and
 * is kept out of XML. Setters return the instance, so copies and conversions are built in one
 * chain.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;

import javax.persistence.Column;

import ru.seltevo.common.model.IdTitle;

/**
 * Переменная тарифного плана (таблица tariff_vars). Копии переменной на дочерних планах
 * ссылаются на неё через upId/topId.
 */
public class TariffVar
    extends IdTitle
{
    private static final long serialVersionUID = 1L;

    private int tariffPlanId;
    private int moduleId;
    private TariffVarType type;
    private int upId;
    private int topId;
    private String defaultValue;

    public static TariffVar from( IdTitle idTitle )
    {
        // Copies only id and title; the other fields keep their defaults, zero for the ids and
        // null for the type and default value.
        return new TariffVar().setId( idTitle.getId() ).setTitle( idTitle.getTitle() );
    }

    public TariffVar copyTariffVar()
    {
        // Copies every stored field one by one; the type is an enum and the strings are immutable,
        // so the copy shares no mutable state with the source.
        return new TariffVar()
            .setId( id )
            .setTitle( title )
            .setTariffPlanId( tariffPlanId )
            .setModuleId( moduleId )
            .setType( type )
            .setUpId( upId )
            .setTopId( topId )
            .setDefaultValue( defaultValue );
    }

    @Override
    @Column( name = "id" )
    public TariffVar setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    @Column( name = "title" )
    public TariffVar setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    @XmlAttribute
    public int getTariffPlanId()
    {
        return tariffPlanId;
    }

    @Column( name = "tariff_id" )
    public TariffVar setTariffPlanId( int tariffPlanId )
    {
        this.tariffPlanId = tariffPlanId;
        return this;
    }

    @XmlAttribute
    public int getModuleId()
    {
        return moduleId;
    }

    @Column( name = "module_id" )
    public TariffVar setModuleId( int moduleId )
    {
        this.moduleId = moduleId;
        return this;
    }

    @XmlAttribute
    public TariffVarType getType()
    {
        return type;
    }

    public TariffVar setType( TariffVarType type )
    {
        this.type = type;
        return this;
    }

    @XmlTransient
    public String getTypeCode()
    {
        // A null type gives an empty string, not null.
        return type != null ? type.getCode() : "";
    }

    @Column( name = "type" )
    public void setTypeCode( String code )
    {
        // An unknown or null code leaves type null, since the lookup returns null for any code it
        // does not match.
        this.type = TariffVarType.getTariffVarTypeByCode( code );
    }

    @XmlAttribute
    public int getUpId()
    {
        return upId;
    }

    @Column( name = "up_id" )
    public TariffVar setUpId( int upId )
    {
        this.upId = upId;
        return this;
    }

    @XmlAttribute
    public int getTopId()
    {
        return topId;
    }

    @Column( name = "top_id" )
    public TariffVar setTopId( int topId )
    {
        this.topId = topId;
        return this;
    }

    @XmlAttribute
    public String getDefaultValue()
    {
        return defaultValue;
    }

    @Column( name = "default_value" )
    public TariffVar setDefaultValue( String defaultValue )
    {
        this.defaultValue = defaultValue;
        return this;
    }
}
