package ru.seltevo.bgbilling.kernel.admin.web.client;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

/**
 * Узел дерева web-меню: элемент XML (group или item); в дереве показывается его заголовок.
 */
public class WebMenuUserObject
{
	private final Element element;

	public WebMenuUserObject( Element element )
	{
		this.element = element;
	}

	public Element getElement()
	{
		return element;
	}

	@Override
	public String toString()
	{
		String title = element.getAttribute( "title" );
		String moduleTitle = element.getAttribute( "moduleTitle" );
		// Missing attributes read as empty strings. Example: title "Balance", moduleTitle "Module"
		// shows as "Balance [Module]".
		return Utils.isEmptyString( moduleTitle ) ? title : title + " [" + moduleTitle + "]";
	}
}
