/*
 * Bundles what a contact editor dialog needs: the parent payer panel, the contact type, a title
 * and the current contacts array.
 */
package ru.seltevo.bgbilling.kernel.customer.client.parameter;

import org.json.JSONArray;

import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerContactType;

/**
 * Данные редактора контактов плательщика: панель плательщика, вид контактов, заголовок и текущие
 * контакты (JSON-массив).
 */
public class CustomerParamEditorData
{
	public CustomerParamPanel customerParamPanel;
	public CustomerContactType contactType;
	public String parameterTitle;
	private JSONArray data = new JSONArray();

	public CustomerParamEditorData( CustomerParamPanel customerParamPanel, CustomerContactType contactType, String parameterTitle, JSONArray data )
	{
		this.customerParamPanel = customerParamPanel;
		this.contactType = contactType;
		this.parameterTitle = parameterTitle;
		// A null array keeps the empty default, so getData never returns null.
		if( data != null )
		{
			this.data = data;
		}
	}

	public JSONArray getData()
	{
		return data;
	}
}
