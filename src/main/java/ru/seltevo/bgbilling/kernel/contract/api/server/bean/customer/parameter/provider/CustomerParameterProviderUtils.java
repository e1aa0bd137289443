package ru.seltevo.bgbilling.kernel.contract.api.server.bean.customer.parameter.provider;

/**
 * Приведение регистра строк, полученных от источников сведений о плательщике.
 */
public class CustomerParameterProviderUtils
{
    /**
     * Каждое слово с заглавной буквы, остальные буквы строчные: "ИВАНОВ ИВАН" - "Иванов Иван".
     */
    public static String capitalizeEachWord( String value )
    {
        // Null and empty input are returned unchanged.
        if( value == null || value.isEmpty() )
        {
            return value;
        }
        StringBuilder result = new StringBuilder( value.length() );
        boolean wordStart = true;
        for( char c : value.toCharArray() )
        {
            if( Character.isLetter( c ) )
            {
                result.append( wordStart ? Character.toUpperCase( c ) : Character.toLowerCase( c ) );
                wordStart = false;
            }
            else
            {
                result.append( c );
                // Only whitespace, '-', '"' and '(' start a new word. Digits and other symbols do
                // not, so "А.Б." becomes "А.б.".
                wordStart = Character.isWhitespace( c ) || c == '-' || c == '"' || c == '(';
            }
        }
        return result.toString();
    }

    /**
     * Заглавная только первая буква строки: "ГЕНЕРАЛЬНЫЙ ДИРЕКТОР" - "Генеральный директор".
     */
    public static String capitalizeFirstWordOnly( String value )
    {
        if( value == null || value.isEmpty() )
        {
            return value;
        }
        // The whole string is lowercased with the default locale, then only the first char is
        // uppercased, even when it is not a letter.
        String lower = value.toLowerCase();
        return Character.toUpperCase( lower.charAt( 0 ) ) + lower.substring( 1 );
    }
}
