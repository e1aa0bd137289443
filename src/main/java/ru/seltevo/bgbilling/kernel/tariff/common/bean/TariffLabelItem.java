/*
 * Represents a label in a tree of labels, linked to its parent through parentId, with a count of
 * linked tariffs and a selection flag. The setters return the instance for chaining, and the
 * getters are exposed as XML attributes.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.IdTitle;

/**
 * Метка тарифных планов (элемент дерева меток).
 */
public class TariffLabelItem
    extends IdTitle
{
    private static final long serialVersionUID = 1L;

    private int parentId;
    private int tariffLinkCount;
    private boolean selected;

    /**
     * Overridden only to narrow the return type, so setId and setTitle can start a TariffLabelItem
     * chain.
     */
    @Override
    public TariffLabelItem setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public TariffLabelItem setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    @XmlAttribute
    public int getParentId()
    {
        return parentId;
    }

    public TariffLabelItem setParentId( int parentId )
    {
        this.parentId = parentId;
        return this;
    }

    @XmlAttribute
    public int getTariffLinkCount()
    {
        return tariffLinkCount;
    }

    public TariffLabelItem setTariffLinkCount( int tariffLinkCount )
    {
        this.tariffLinkCount = tariffLinkCount;
        return this;
    }

    @XmlAttribute
    public boolean isSelected()
    {
        return selected;
    }

    public TariffLabelItem setSelected( boolean selected )
    {
        this.selected = selected;
        return this;
    }
}
