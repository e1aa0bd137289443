/*
 * Parses a setting of "regexp=replacement" pairs separated by ";" into compiled patterns and
 * applies them in sequence to a search value. getPatterns builds the array, convert feeds each
 * pattern's replaceAll output into the next, and toString joins the pairs back into setting form.
 */
package seltevo.billing.server.contract.bean.find;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Преобразование искомого значения перед поиском договора: регулярное выражение и замена.
 * Настройка - пары "выражение=замена", разделённые ";", применяются по порядку.
 */
public class SearchConvertPattern
{
    private final Pattern pattern;
    private final String replacement;

    public SearchConvertPattern( String regexp, String replacement )
    {
        // Compiling here makes an invalid expression throw PatternSyntaxException when the setting
        // is parsed, not when a search runs.
        this.pattern = Pattern.compile( regexp );
        this.replacement = replacement;
    }

    /**
     * Разбор настройки; пустая настройка - null (без преобразования).
     */
    public static SearchConvertPattern[] getPatterns( String value )
    {
        if( value == null || value.trim().isEmpty() )
        {
            return null;
        }
        List<SearchConvertPattern> result = new ArrayList<>();
        for( String item : value.split( ";" ) )
        {
            int index = item.indexOf( '=' );
            // index > 0 skips items with no '=' or with an empty expression; splitting at the
            // first '=' turns "a=b=c" into expression "a" and replacement "b=c".
            if( index > 0 )
            {
                result.add( new SearchConvertPattern( item.substring( 0, index ), item.substring( index + 1 ) ) );
            }
        }
        // Also null when no item held a usable pair, so convert then returns the value as given.
        return result.isEmpty() ? null : result.toArray( new SearchConvertPattern[0] );
    }

    public static String convert( String value, SearchConvertPattern[] patterns )
    {
        String result = value;
        if( result != null && patterns != null )
        {
            for( SearchConvertPattern item : patterns )
            {
                // replaceAll reads $ and \ in the replacement as group references: with
                // "(\d+)=x$1", the value "12" becomes "x12".
                result = item.pattern.matcher( result ).replaceAll( item.replacement );
            }
        }
        return result;
    }

    public static String toString( SearchConvertPattern[] patterns )
    {
        if( patterns == null )
        {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for( SearchConvertPattern item : patterns )
        {
            if( result.length() > 0 )
            {
                result.append( ';' );
            }
            result.append( item.pattern.pattern() ).append( '=' ).append( item.replacement );
        }
        return result.toString();
    }
}
