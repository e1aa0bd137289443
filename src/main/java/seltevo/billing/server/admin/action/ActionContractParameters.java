/*
 * Sends the contract parameter definitions of one type, chosen by the "type" request parameter, as
 * rows of a "table" XML element. It first copies the default read and write rules for groups and
 * users from the setup into table attributes. It then loads the definitions through
 * ContractParameterPrefDao and writes one row per definition, turning the numeric type id into a
 * display label.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.bgbilling.kernel.contract.param.server.dao.ContractParameterPrefDao;
import ru.seltevo.bgbilling.kernel.server.bean.enums.KernelSetupKeys;

/**
 * Отправка в XML списка пользовательских параметров.
 *
 */
public class ActionContractParameters
    extends ActionBase
{

    @Override
    public void doAction() throws Exception
    {
        // The type defaults to 0 when the request omits it; which list that yields depends on
        // ContractParameterPrefType.getType.
        int type = getIntParameter( "type", 0 );

        Element table = createElement( rootNode, "table" );

        // Group rules are read by plain setup keys and user rules by KernelSetupKeys constants;
        // all four are passed on as they stand.
        table.setAttribute("groupDefaultRead", setup.get("contract.parameter.rule.read.group"));
        table.setAttribute("userDefaultRead", setup.get(KernelSetupKeys.CONTRACT_PARAMETER_RULE_READ_USER));

        table.setAttribute("groupDefaultWrite", setup.get("contract.parameter.rule.write.group"));
        table.setAttribute("userDefaultWrite", setup.get(KernelSetupKeys.CONTRACT_PARAMETER_RULE_WRITE_USER));

        Element data = createElement( table, "data" );

        ContractParameterPrefDao dao = new ContractParameterPrefDao( con );
        List<ContractParameterPref> list = dao.getContractParameterPrefList( ContractParameterPrefType.getType( type ) );
        for( ContractParameterPref parameterPref : list )
        {
            String pt_text;
            // Each known type id from 1 to 11 has its own label, for example 5 gives "Флаг" and 9
            // gives "Телефон"; any other id falls to the default and is shown as "???".
            switch( parameterPref.getType().getId() )
            {
                case 1:
                    pt_text = "Текст";
                    break;
                case 2:
                    pt_text = "Адрес";
                    break;
                case 3:
                    pt_text = "E-mail";
                    break;
                case 4:
                    pt_text = "Обслуживание договора";
                    break;
                case 5:
                    pt_text = "Флаг";
                    break;
                case 6:
                    pt_text = "Дата";
                    break;
                case 7:
                    pt_text = "Список";
                    break;
                case 8:
                    pt_text = "Договор";
                    break;
                case 9:
                    pt_text = "Телефон";
                    break;
                case 10:
                	pt_text = "Разделитель";
                    break;
                case 11:
                	pt_text = "Мультисписок";
                	break;
                default:
                    pt_text = "???";
            }

            // Unlike ActionContractParameter, the row carries the label in "type" and also the
            // parameter id.
            Element element = createElement( data, "row" );
            element.setAttribute( "id", String.valueOf( parameterPref.getId() ) );
            element.setAttribute( "type", pt_text );
            element.setAttribute( "title", parameterPref.getTitle() );
            element.setAttribute( "read", String.valueOf( parameterPref.isRead() ) );
            element.setAttribute( "write", String.valueOf( parameterPref.isWrite() ) );
            element.setAttribute( "history", String.valueOf( parameterPref.isHistory() ) );
            element.setAttribute( "alwaysVisible", String.valueOf( parameterPref.isAlwaysVisible() ) );
        }
    }

}
