/*
 * An event telling listeners of a module that a tariff tree changed. It carries the tree id as an
 * XML attribute and passes the module and user to the base event, with -1 as its second argument.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.event;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

@XmlRootElement
public class TariffTreeModifiedEvent
	extends Event
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( TariffTreeModifiedEvent.class );

	@XmlAttribute
	private int treeId;

	/**
	 * JAXB needs this constructor to unmarshal the event; treeId is then filled from the XML
	 * attribute.
	 */
	public TariffTreeModifiedEvent() {}
	public TariffTreeModifiedEvent( final int moduleId, final int treeId, final int userId )
	{
		super( moduleId, -1, userId );

		this.treeId = treeId;
	}

	public int getTreeId()
	{
		return treeId;
	}
}
