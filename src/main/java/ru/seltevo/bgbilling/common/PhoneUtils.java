/*
 * Formats phone numbers by digit templates. formatPhone reduces a number to its digits and tries
 * each template with applyFormat, and getPhones joins the formatted contacts of an attribute.
 */
package ru.seltevo.bgbilling.common;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone.PhoneContact;

/**
 * Вид телефонов по форматам. Форматы разделяются ";", в формате "#" или "X" - очередная цифра
 * номера, цифра - такая же цифра номера, прочие символы выводятся как есть, например
 * "+7 (###) ###-##-##". Номер выводится по первому подходящему формату, иначе как есть.
 */
public class PhoneUtils
{
    public static String getPhones( EntityAttrPhone phones, String formats )
    {
        if( phones == null || phones.getContactList() == null )
        {
            return "";
        }
        List<String> result = new ArrayList<>();
        for( PhoneContact contact : phones.getContactList() )
        {
            String phone = formatPhone( contact.getPhone(), formats );
            String comment = contact.getComment();
            // A non-blank comment is added in parentheses, and entries are joined with ", ".
            result.add( comment == null || comment.isBlank() ? phone : phone + " (" + comment + ")" );
        }
        return String.join( ", ", result );
    }

    public static String formatPhone( String phone, String formats )
    {
        if( phone == null )
        {
            return "";
        }
        String digits = phone.replaceAll( "\\D", "" );
        if( formats != null )
        {
            for( String format : formats.split( ";" ) )
            {
                String formatted = applyFormat( digits, format.trim() );
                if( formatted != null )
                {
                    return formatted;
                }
            }
        }
        // When no template fits, the original text is returned, not the stripped digits.
        return phone;
    }

    private static String applyFormat( String digits, String format )
    {
        if( format.isEmpty() )
        {
            return null;
        }
        StringBuilder result = new StringBuilder();
        int index = 0;
        for( char c : format.toCharArray() )
        {
            if( c == '#' || c == 'X' || Character.isDigit( c ) )
            {
                // Fails when the digits run out or a literal digit differs. Example: "+7 (###)
                // ###-##-##" applied to "+7 (912) 345-67-89" gives the same text, while "8 912 345
                // 67 89" fails at the 7. A lowercase x is treated as literal text.
                if( index >= digits.length() || (Character.isDigit( c ) && digits.charAt( index ) != c) )
                {
                    return null;
                }
                result.append( digits.charAt( index++ ) );
            }
            else
            {
                result.append( c );
            }
        }
        // All digits must be used, so a template with 10 slots rejects an 11-digit number.
        return index == digits.length() ? result.toString() : null;
    }
}
