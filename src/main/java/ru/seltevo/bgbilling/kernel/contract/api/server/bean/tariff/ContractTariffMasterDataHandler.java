/*
 * Declares operations that return ContractTariffMasterData for a contract or contract tariff id.
 * Its one default method turns the configured list of contract tariff filters into key/value
 * options.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffMasterData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffMasterDataParam;
import ru.seltevo.bgbilling.kernel.server.bean.enums.KernelSetupKeys;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public interface ContractTariffMasterDataHandler
{
	/**
	 * Each configured item becomes one option: "noSelect" maps to KeyValue.NO_SELECT, "a:b" to key
	 * a with value b, and a plain "a" to key a with value a. Example: "open:Open tariffs" gives
	 * key "open" and value "Open tariffs".
	 */
	default List<KeyValue> filters( ContractTariffMasterDataParam contractTariffMasterDataParam, int userId )
		throws Exception
	{
		Setup setup = Setup.getSetup();

		List<String> filterItems = Utils.toList(
			setup.get( KernelSetupKeys.CONTRACT_TARIFF_MASTER_FILTERS ));

		List<KeyValue> filters = new ArrayList<>();

		for( String item : filterItems )
		{
			if( "noSelect".equals( item ) )
			{
				filters.add( KeyValue.NO_SELECT );
				continue;
			}

			// Text after a second colon is ignored, since only the first two parts are used.
			String[] keyValue = item.split( ":" );

			if( keyValue.length > 1 )
			{
				filters.add( new KeyValue( keyValue[0], keyValue[1] ) );
				continue;
			}

			if( keyValue.length > 0 )
			{
				filters.add( new KeyValue( keyValue[0], keyValue[0] ) );
			}
		}

		return filters;
	}

	/**
	 * Получение всех данных о тарифе
	 *
	 * @param contractTariffMasterDataParam параметры
	 * @param userId идентификатор пользователя
	 * @return данные по параметрам
	 * @throws Exception в случае ошибки
	 */
	ContractTariffMasterData get( ContractTariffMasterDataParam contractTariffMasterDataParam, int userId )
		throws Exception;

	ContractTariffMasterData tariffNew( int contractId ) throws Exception;

	ContractTariffMasterData tariffEdit( int contractTariffId )
		throws Exception;

	ContractTariffMasterData tariffCopy( int contractTariffId )
		throws Exception;

	ContractTariffMasterData tariffChange( int contractTariffId )
		throws Exception;
}
