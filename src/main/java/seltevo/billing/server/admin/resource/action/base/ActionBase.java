/*
 * Base for the module's resource actions; it adds a parser that turns a typed list of numbers and
 * numeric ranges into single number strings.
 */
package seltevo.billing.server.admin.resource.action.base;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGMessageException;

/**
 * Базовое действие работы с ресурсами модуля.
 */
public abstract class ActionBase
    extends seltevo.billing.server.ActionBase
{
    /**
     * Разбор списка номеров: номера и диапазоны "от-до" через запятую, точку с запятой или с новой строки.
     * Пустой список даёт null.
     */
    protected List<String> parseNumberResources( String numbers )
        throws BGMessageException
    {
        List<String> result = new ArrayList<>();
        // Commas, semicolons and any whitespace all separate tokens, and runs of them count as one
        // separator.
        for( String token : numbers.split( "[,;\\s]+" ) )
        {
            token = token.trim();
            if( token.isEmpty() )
            {
                continue;
            }

            int dash = token.indexOf( '-' );
            // A token without a dash is taken as is, even if it is not numeric.
            if( dash < 0 )
            {
                result.add( token );
                continue;
            }

            String from = token.substring( 0, dash ).trim();
            String to = token.substring( dash + 1 ).trim();
            // Both ends must be all digits and of equal length, so 0100-0199 is accepted but
            // 99-100 is rejected.
            if( from.length() != to.length() || !from.matches( "\\d+" ) || !to.matches( "\\d+" ) )
            {
                throw new BGMessageException( "Неверный диапазон номеров: " + token );
            }

            long start = Long.parseLong( from );
            long end = Long.parseLong( to );
            if( start > end )
            {
                throw new BGMessageException( "Неверный диапазон номеров: " + token );
            }

            // Padding to the width of from keeps leading zeros; 0098-0101 gives 0098, 0099, 0100
            // and 0101.
            String format = "%0" + from.length() + "d";
            for( long number = start; number <= end; number++ )
            {
                result.add( String.format( format, number ) );
            }
        }
        return result.isEmpty() ? null : result;
    }
}
