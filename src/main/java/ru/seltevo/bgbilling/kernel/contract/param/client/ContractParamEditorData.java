/*
 * Mutable carrier handed to the parameter editor dialogs: who owns the parameter (entity type,
 * contract, object), which parameter it is and its title, plus a value. Setters return this, so
 * the data can be built in one chained expression; editors read the public fields directly.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntityType;

/**
 * Данные редактора параметра: чей параметр (договор, объект, новый договор, атрибут), какой, и его
 * значение, пока параметр не сохранён на сервере.
 */
public class ContractParamEditorData
{
	public EntityType entityType;
	public ClientContext clientContext;
	public int contractId;
	public int objectId;
	public int parameterId;
	public String parameterTitle;
	/**
	 * In the list editor, for entity types other than contract and object parameters, this is read
	 * as an EntityAttr and replaced on apply; null there means no value.
	 */
	public Object value;

	public ContractParamEditorData setEntityType( EntityType entityType )
	{
		this.entityType = entityType;
		return this;
	}

	public ContractParamEditorData setClientContext( ClientContext clientContext )
	{
		this.clientContext = clientContext;
		return this;
	}

	public ContractParamEditorData setContractId( int contractId )
	{
		this.contractId = contractId;
		return this;
	}

	public ContractParamEditorData setObjectId( int objectId )
	{
		this.objectId = objectId;
		return this;
	}

	public ContractParamEditorData setParameterId( int parameterId )
	{
		this.parameterId = parameterId;
		return this;
	}

	public ContractParamEditorData setParameterTitle( String parameterTitle )
	{
		this.parameterTitle = parameterTitle;
		return this;
	}

	public Object getValue()
	{
		return value;
	}

	public ContractParamEditorData setValue( Object value )
	{
		this.value = value;
		return this;
	}
}
