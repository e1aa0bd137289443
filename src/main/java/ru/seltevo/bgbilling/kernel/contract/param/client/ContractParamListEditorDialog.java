/*
 * Editor for a list-type parameter: a combo with a "not set" entry of id 0 followed by the
 * parameter's list values, preselected to the current value. Where the values and the current
 * value come from depends on data.entityType: object parameters use ContractObjectService,
 * contract parameters use the contract services, and any other type reads data.value. On apply, a
 * contract parameter is saved on the server and the contract tree is told to update. An object
 * parameter is refused with a message, and any other type has the result stored back into
 * data.value.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ListValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.common.client.BGTitleLabel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;

/**
 * Редактор параметра типа «Список»: выбор значения из списка значений параметра (0 - не задано).
 */
public class ContractParamListEditorDialog
	extends BGEditorDialog<ContractParamEditorData>
{
	private JComboBox<IdTitle> values = new JComboBox<>();

	public ContractParamListEditorDialog( String title, ContractParamEditorData data )
	{
		// data.clientContext has to be set before construction, since it is passed to the base
		// dialog.
		super( title, data, data.clientContext );
	}

	@Override
	public void doDialogPanel()
	{
		panel.add( new BGTitleLabel( data.parameterTitle ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
		panel.add( values, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

		tryCall( () -> {
			List<IdTitle> items = new ArrayList<>();
			// Id 0 matches the current id used when no list value is set, so in that case the
			// placeholder gets selected.
			items.add( new IdTitle( 0, "-- не задано --" ) );
			EntityAttr current = null;
			switch( data.entityType )
			{
				case OBJECT_PARAMETER:
					for( ListValue value : getContext().getWebService( ContractObjectService.class, 0 ).getValuesForListParameter( data.parameterId ) )
					{
						items.add( new IdTitle( value.getId(), value.getTitle() ) );
					}
					current = getContext().getWebService( ContractObjectService.class, 0 ).objectParameterGet( data.contractId, data.objectId, data.parameterId );
					break;
				case CONTRACT_PARAMETER:
					items.addAll( getContext().getWebService( ContractParameterService.class, 0 ).contractParameterListItems( data.parameterId ) );
					current = getContext().getWebService( ContractService.class, 0 ).contractParameterGet( data.contractId, data.parameterId );
					break;
				default:
					items.addAll( getContext().getWebService( ContractParameterService.class, 0 ).contractParameterListItems( data.parameterId ) );
					// data.value must be null or an EntityAttr here; otherwise the cast throws.
					current = (EntityAttr)data.getValue();
					break;
			}

			// Any value that is not an EntityAttrList, including null, counts as 0; with a current
			// value of 5, the item with id 5 is selected as it is added.
			int currentId = current instanceof EntityAttrList list ? list.getValue() : 0;
			for( IdTitle item : items )
			{
				values.addItem( item );
				if( item.getId() == currentId )
				{
					values.setSelectedItem( item );
				}
			}
		} );
	}

	@Override
	public boolean doApply()
		throws Exception
	{
		IdTitle item = (IdTitle)values.getSelectedItem();
		int valueId = item != null ? item.getId() : 0;
		// The placeholder, or no selection at all, yields null rather than an attribute with value
		// 0.
		EntityAttrList attr = valueId > 0 ? new EntityAttrList( data.contractId, data.parameterId, valueId, item.getTitle() ) : null;

		switch( data.entityType )
		{
			case CONTRACT_PARAMETER:
				// Clearing is sent as a list attribute with value 0 and an empty title.
				getContext().getWebService( ContractService.class, 0 ).contractParameterUpdate( data.contractId,
					attr != null ? attr : new EntityAttrList( data.contractId, data.parameterId, 0, "" ) );
				EventBus.publish( new UpdateContractTreeEvent( 0, data.contractId ) );
				break;
			case OBJECT_PARAMETER:
				throw new BGMessageException( "Сервер не поддерживает изменение списка у объекта" );
			default:
				data.value = attr;
				break;
		}
		return true;
	}
}
