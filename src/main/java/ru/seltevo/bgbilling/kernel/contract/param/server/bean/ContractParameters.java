/*
 * Provides static helpers that load a contract's parameters for display. A group id yields its
 * parameter ids. Preferences are kept only when readable or writable. The chosen ids are loaded
 * for one contract and rendered as strings keyed by parameter id. The list overload of
 * getContractParameterValue filters again and delegates to the set overload, which does the
 * database work through the connection the caller passes in.
 */
package ru.seltevo.bgbilling.kernel.contract.param.server.bean;

import seltevo.billing.server.admin.bean.ContractParameterGroupManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.Connection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.MultiListParamValues;
import ru.seltevo.bgbilling.kernel.contract.param.server.dao.ContractParameterPrefDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;

public class ContractParameters
{
    /**
     * Функция позволяет получить {@link Set} с параметрами контракта находящиеся в определённой группе контракта.
     * При этом если {@code contractParamGroupId} <= 0, то группа не учитывается и вернётся {@code null}.
     *
     * @param contractParamGroupId - группа, внутренние параметры которой нужно получить.
     * @param con - соединение для обращения к БД.
     * @return {@link Set} с параметрами контракта, либо {@code null} если группа для параметров не определена.
     * @throws BGException
     */
    public static Set<Integer> getContractParameterIdsInGroup( int contractParamGroupId, Connection con )
            throws BGException
    {
        // Stays null when the group id is zero or negative, so callers must handle null as "no
        // group" rather than an empty set.
        Set<Integer> ids = null;

        if( contractParamGroupId > 0 )
        {
            ContractParameterGroupManager paramGroupManager = new ContractParameterGroupManager( con );

            ids = paramGroupManager.getParameterSetInGroup( contractParamGroupId );
        }

        return ids;
    }

    public static List<ContractParameterPref> getContractParameterPrefList( Set<Integer> parameterIds, Connection con )
        throws Exception
    {
        List<ContractParameterPref> list = new ArrayList<>();
        ContractParameterPrefDao prefDao = new ContractParameterPrefDao( con );
        for( ContractParameterPref contractParameterPref : prefDao.getContractParameterPrefList( parameterIds ) )
        {
            // A preference is dropped only when both read and write are off. A write-only
            // parameter, for example, is still returned.
            if( !contractParameterPref.isRead() && !contractParameterPref.isWrite() )
                continue;

            list.add( contractParameterPref );
        }

        return list;
    }

    public static Map<Integer, String> getContractParameterValue( List<ContractParameterPref> showList, int contractId,
            Connection con )
        throws Exception
    {
        Set<Integer> paramIds = new HashSet<>();
        for( ContractParameterPref contractParameterPref : showList )
        {
            // Repeats the read/write filter, so a list built elsewhere still never queries hidden
            // parameters.
            if( !contractParameterPref.isRead() && !contractParameterPref.isWrite() )
                continue;

            paramIds.add( contractParameterPref.getId() );
        }

        return getContractParameterValue( paramIds, contractId, con );
    }

    public static Map<Integer, String> getContractParameterValue( Set<Integer> paramIds, int contractId, Connection con )
            throws Exception
    {
        Map<Integer, String> paramValue = new HashMap<>();
        // The DAO and the manager are opened with try-with-resources and closed in reverse order
        // once both value maps have been built.
        try( ContractDao contractDao = new ContractDao( con, 0 ) )
        {
            try( ContractParameterManager contractParameterManager = new ContractParameterManager( con ) )
            {
                // Each attribute is rendered by its concrete type. A type not covered below adds
                // no entry, so that parameter id is simply absent from the result.
                Map<Integer, EntityAttr> paramValueMap = contractDao.getContractParameters( contractId, paramIds );
                for( Map.Entry<Integer, EntityAttr> entry : paramValueMap.entrySet() )
                {
                    if( entry.getValue() instanceof EntityAttrText )
                    {
                        EntityAttrText text = (EntityAttrText)entry.getValue();
                        paramValue.put( entry.getKey(), text.getValue() );
                        continue;
                    }
                    else if( entry.getValue() instanceof EntityAttrAddress )
                    {
                        EntityAttrAddress address = (EntityAttrAddress)entry.getValue();
                        paramValue.put( entry.getKey(), address.getTitle() );
                        continue;
                    }
                    else if( entry.getValue() instanceof EntityAttrBoolean )
                    {
                        EntityAttrBoolean bool = (EntityAttrBoolean)entry.getValue();
                        // A boolean becomes one of two fixed Russian words for on and off.
                        paramValue.put( entry.getKey(), bool.getValue() ? "включено" : "выключено" );
                        continue;
                    }
                    else if( entry.getValue() instanceof EntityAttrDate )
                    {
                        EntityAttrDate date = (EntityAttrDate)entry.getValue();
                        Date dateParamValue = date.getValue();
                        // A null date adds no entry, rather than an empty string.
                        if( dateParamValue !=null )
                        {
                            // The pattern gives a zero-padded day and month and a four-digit year,
                            // dot-separated, for example "05.03.2024".
                            DateFormat format = TimeUtils.getDateFormat( "dd.MM.yyyy" );
                            paramValue.put( entry.getKey(), TimeUtils.format( dateParamValue, format ) );
                        }
                        continue;
                    }
                    else if( entry.getValue() instanceof EntityAttrEmail )
                    {
                        EntityAttrEmail email = (EntityAttrEmail)entry.getValue();
                        // The text is trimmed before replacing, so a trailing newline adds no
                        // trailing "; ". Lines are joined with "; " and angle brackets become HTML
                        // entities: "a@x\nB <b@y>" turns into "a@x; B &lt;b@y&gt;".
                        String emails = email.toString().trim();
                        emails = emails.replaceAll( "\n", "; " );
                        emails = emails.replaceAll( "<", "&lt;" );
                        emails = emails.replaceAll( ">", "&gt;" );
                        paramValue.put( entry.getKey(), emails );
                        continue;
                    }
                    else if( entry.getValue() instanceof EntityAttrPhone )
                    {
                        EntityAttrPhone phone = (EntityAttrPhone)entry.getValue();
                        paramValue.put( entry.getKey(), phone.toString() );
                        continue;
                    }
                    else if( entry.getValue() instanceof EntityAttrList )
                    {
                        EntityAttrList list = (EntityAttrList)entry.getValue();
                        paramValue.put( entry.getKey(), list.toString() );
                    }
                }

                // Multi-list values are fetched in a separate call on a copy of the id set and
                // written after the first loop. They therefore replace any earlier entry for the
                // same id, and null values are skipped.
                for( Map.Entry<Integer, MultiListParamValues> entry : contractParameterManager.getMultiListParamValueMap(
                        contractId, new HashSet<>( paramIds ) ).entrySet() )
                {
                    MultiListParamValues listParamValue = entry.getValue();
                    if( listParamValue != null )
                    {
                        paramValue.put( entry.getKey(), listParamValue.toStringValue() );
                    }
                }
            }
        }
        // The map holds only ids that produced a value, so a caller must treat a missing key as
        // "no value".
        return paramValue;
    }
}
