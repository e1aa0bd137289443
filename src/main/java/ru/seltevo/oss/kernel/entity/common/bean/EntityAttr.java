/*
 * Base for the value of one attribute of one entity, keyed by the entity id and the specification
 * attribute id. Each subclass holds one kind of value and renders it in toString. @XmlSeeAlso
 * lists the subclasses so XML binding can handle them through this base type. newInstance turns a
 * type code into an empty value of the matching subclass.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

import jakarta.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

/**
 * Значение атрибута сущности: сущность (договор, объект, спецификация...) и атрибут спецификации.
 * toString() даёт значение в текстовом виде.
 */
@XmlSeeAlso( { EntityAttrText.class, EntityAttrInt.class, EntityAttrBoolean.class, EntityAttrList.class, EntityAttrDate.class,
               EntityAttrHouse.class, EntityAttrAddress.class, EntityAttrEmail.class, EntityAttrContract.class,
               EntityAttrPhone.class, EntityAttrMultiList.class, EntityAttrServicingPerson.class } )
public abstract class EntityAttr
{
    private int entityId;
    private int entitySpecAttrId;

    protected EntityAttr()
    {
    }

    protected EntityAttr( int entityId, int entitySpecAttrId )
    {
        this.entityId = entityId;
        this.entitySpecAttrId = entitySpecAttrId;
    }

    public int getEntityId()
    {
        return entityId;
    }

    public void setEntityId( int entityId )
    {
        this.entityId = entityId;
    }

    public int getEntitySpecAttrId()
    {
        return entitySpecAttrId;
    }

    public void setEntitySpecAttrId( int entitySpecAttrId )
    {
        this.entitySpecAttrId = entitySpecAttrId;
    }

    /**
     * Пустое значение атрибута заданного типа (код {@link EntitySpecAttrType}); для разделителя и неизвестного кода - null.
     */
    public static EntityAttr newInstance( int type, int entityId, int entitySpecAttrId )
    {
        // An unknown code becomes SEPARATOR through orElse, so it also returns null. The switch
        // expression has no default, so adding an enum constant needs a new case here before it
        // will compile.
        return switch( EntitySpecAttrType.optEntitySpecAttrType( type ).orElse( EntitySpecAttrType.SEPARATOR ) )
        {
            // Empty defaults: text and list or contract titles are "", numbers and ids are 0, the
            // boolean is false and the date is null.
            case TEXT -> new EntityAttrText( entityId, entitySpecAttrId, "" );
            case INT -> new EntityAttrInt( entityId, entitySpecAttrId, 0 );
            case BOOLEAN -> new EntityAttrBoolean( entityId, entitySpecAttrId, false );
            case LIST -> new EntityAttrList( entityId, entitySpecAttrId, 0, "" );
            case DATE -> new EntityAttrDate( entityId, entitySpecAttrId, null );
            case HOUSE -> new EntityAttrHouse( entityId, entitySpecAttrId, 0 );
            case ADDRESS -> new EntityAttrAddress( entityId, entitySpecAttrId );
            case EMAIL -> new EntityAttrEmail( entityId, entitySpecAttrId );
            case CONTRACT -> new EntityAttrContract( entityId, entitySpecAttrId, 0, "" );
            case PHONE -> new EntityAttrPhone( entityId, entitySpecAttrId );
            case MULTILIST -> new EntityAttrMultiList( entityId, entitySpecAttrId );
            case SERVICING_PERSON -> new EntityAttrServicingPerson( entityId, entitySpecAttrId, new java.util.HashMap<>() );
            case SEPARATOR -> null;
        };
    }
}
