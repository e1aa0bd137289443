/*
 * Describes a contract pattern as a pattern element: its settings as attributes, its object list,
 * its embedded XML data and its services. The generator pattern text is resolved first, because
 * the only_title_pattern mode needs nothing else and returns early. A pattern id that matches no
 * pattern still yields an empty pattern element rather than an error.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.dao.ContractPatternDao;
import ru.seltevo.bgbilling.kernel.generator.server.bean.BGGeneratorDao;
import ru.seltevo.common.Utils;

public class ActionGetPatternInfo
	extends ActionBase
{
	@Override
	public void doAction()
    	throws Exception
    {
		int patternId = getIntParameter( "pid", -1 );

		// Only negative ids are refused. An id of 0 passes and is looked up like any other.
		if ( patternId < 0 )
			throw new BGIllegalArgumentException();

		int onlyUsing = getIntParameter( "onlyUsing", 0 );

		Element patternEl = createElement( rootNode, "pattern" );

		ContractPattern pattern = new ContractPatternDao( con ).getPattern( patternId );

		String namePattern = "";
		if( pattern != null )
		{
			int namePatternId = pattern.getNamePatternId();
			// The title pattern text comes from the generator with the pattern's name pattern id.
			// When no generator is found, the text is an empty string.
			namePattern = new BGGeneratorDao(con).opt(namePatternId).map(generator -> generator.getPattern()).orElse("");
		}

		if (getBooleanParameter( "only_title_pattern", false ))
		{
			if( pattern != null )
			{
				patternEl.setAttribute("name_pattern", namePattern);
			}
			// In this mode only name_pattern is written, and only when the pattern exists.
			return;
		}

		if( pattern != null )
		{
			patternEl.setAttribute( "title", pattern.getTitle());
			// The close sum is formatted without grouping and with at most two fraction digits, so
			// 100.0 becomes "100" and 1500.5 becomes "1500.5".
			patternEl.setAttribute( "limit", new DecimalFormat("####.##").format(pattern.getClosesumma()));
			patternEl.setAttribute( "limitMode", pattern.getLimitMode());
			patternEl.setAttribute( "tariff", Utils.toString( pattern.getTariffPlanList() ) );
			patternEl.setAttribute( "groups", String.valueOf( pattern.getGroups() ) );
			patternEl.setAttribute( "mode", String.valueOf( pattern.getMode() ) );
			patternEl.setAttribute( "pgid", String.valueOf(pattern.getParamsGroupId() ) );
			patternEl.setAttribute( "face", String.valueOf(pattern.getFc() ) );
			patternEl.setAttribute( "dtl", String.valueOf(pattern.getDaysToLive() ) );
			patternEl.setAttribute( "tariff_group", Utils.toString( pattern.getTariffGroupList() ) );
			patternEl.setAttribute( "script", Utils.toString(pattern.getScriptList() ) );
			patternEl.setAttribute( "name_pattern", namePattern );
			patternEl.setAttribute( "name_pattern_id", String.valueOf( pattern.getNamePatternId() ) );
			patternEl.setAttribute( "title_pattern_id", String.valueOf( pattern.getPatternId() ) );
			patternEl.setAttribute( "status", String.valueOf( pattern.getStatus() ) );
			patternEl.setAttribute( "domainId", String.valueOf( pattern.getDomainId()) );
			patternEl.setAttribute( "hidden", pattern.isHidden() ? "1" : "0" );
			patternEl.setAttribute( "patternMode", Utils.maskNull( pattern.getPatternMode() ) );
			patternEl.setAttribute( "masterHandlerClass", Utils.maskNull( pattern.getMasterHandlerClass() ) );
			patternEl.setAttribute( "masterTariffMode", Utils.maskNull( pattern.getMasterTariffMode() ) );
			patternEl.setAttribute( "masterRequiredParameterIds", Utils.toString( pattern.getMasterRequiredParameterIds() ) );
			patternEl.setAttribute( "masterOptionalParameterIds", Utils.toString( pattern.getMasterOptionalParameterIds() ) );

			// onlyUsing, which defaults to 0, is passed to treeServices together with the mid
			// field.
			treeServices( mid, onlyUsing );

			// объекты шаблона: "тип:количество" через запятую
			Element objects = createElement( patternEl, "objects" );
			for( String item : Utils.toList( pattern.getObjectString() ) )
			{
				// An entry without a colon gets amount 0. "3:2" becomes type 3 with amount 2, and
				// "7" becomes type 7 with amount 0.
				String[] parts = item.split( ":" );
				Element object = createElement( objects, "object" );
				object.setAttribute( "type", parts[0] );
				object.setAttribute( "amount", parts.length > 1 ? parts[1] : "0" );
			}

			if( pattern.getData() != null )
				patternEl.appendChild( patternEl.getOwnerDocument().importNode( pattern.getData().getDocumentElement(), true ) );

			try( Statement st = con.createStatement();
				 ResultSet rs = st.executeQuery( "SELECT service.mid, service.id FROM contract_pattern_services AS ps INNER JOIN service ON service.id = ps.sid WHERE ps.pid=" + pattern.getId() ) )
			{
				while( rs.next() )
				{
					Element services = createElement(patternEl,	"services");
					services.setAttribute( "mid", String.valueOf( rs.getInt( 1 ) ) );
					Element addServices = createElement(services,	"addServices");
					Element item = createElement( addServices, "item" );
					item.setAttribute( "sid", String.valueOf( rs.getInt( 2 ) ) );
				}
			}
		}
    }
}
