/*
 * Holds a list of e-mail contacts for one entity and spec attribute, each an address with an
 * optional recipient name. parse builds the list from a comma- or semicolon-separated string,
 * check tests every address against the EMAIL pattern and throws on the first that fails, and
 * toString joins the contacts back with ", ". The nested EmailContact renders itself as the bare
 * address or as "name <address>", so toString output has the same shape parse reads.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.BGMessageException;

/**
 * Список адресов e-mail с именами получателей.
 */
public class EntityAttrEmail
    extends EntityAttr
{
    private static final Pattern EMAIL = Pattern.compile( "^[^@\\s<>,;]+@[^@\\s<>,;]+\\.[^@\\s<>,;]+$" );

    private List<EmailContact> contactList = new ArrayList<>();

    public EntityAttrEmail()
    {
    }

    public EntityAttrEmail( int entityId, int entitySpecAttrId )
    {
        super( entityId, entitySpecAttrId );
    }

    public List<EmailContact> getContactList()
    {
        return contactList;
    }

    public void setContactList( List<EmailContact> contactList )
    {
        this.contactList = contactList;
    }

    public EntityAttrEmail addContact( String address, String personal )
    {
        // EmailContact takes the name first, so the two arguments are passed in the opposite order
        // to this method's parameters.
        contactList.add( new EmailContact( personal, address ) );
        return this;
    }

    /**
     * Разбирает строку вида "Имя &lt;a@b.ru&gt;, c@d.ru" (разделители - запятая или точка с запятой).
     */
    public static EntityAttrEmail parse( int entityId, int entitySpecAttrId, String value )
    {
        EntityAttrEmail result = new EntityAttrEmail( entityId, entitySpecAttrId );
        if( value != null )
        {
            // Every comma or semicolon starts a new token, including one inside a recipient name.
            for( String token : value.split( "[,;]" ) )
            {
                token = token.trim();
                if( token.isEmpty() )
                {
                    continue;
                }
                int start = token.indexOf( '<' );
                int end = token.indexOf( '>' );
                if( start >= 0 && end > start )
                {
                    result.contactList.add( new EmailContact( token.substring( 0, start ).trim(), token.substring( start + 1, end ).trim() ) );
                }
                else
                {
                    result.contactList.add( new EmailContact( "", token ) );
                }
            }
        }
        return result;
    }

    /**
     * Проверяет адреса; при неверном - BGMessageException с этим адресом.
     */
    public static void check( EntityAttrEmail attr )
        throws BGMessageException
    {
        for( EmailContact contact : attr.getContactList() )
        {
            // A null address fails too, and the message then ends with "null".
            if( contact.getAddress() == null || !EMAIL.matcher( contact.getAddress() ).matches() )
            {
                throw new BGMessageException( "Неверный адрес e-mail: " + contact.getAddress() );
            }
        }
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for( EmailContact contact : contactList )
        {
            // The separator goes only between contacts, so one contact has none and an empty list
            // gives "".
            if( sb.length() > 0 )
            {
                sb.append( ", " );
            }
            sb.append( contact );
        }
        return sb.toString();
    }

    public static class EmailContact
    {
        private String personal = "";
        private String address;

        public EmailContact()
        {
        }

        public EmailContact( String personal, String address )
        {
            this.personal = personal;
            this.address = address;
        }

        public String getPersonal()
        {
            return personal;
        }

        public void setPersonal( String personal )
        {
            this.personal = personal;
        }

        public String getAddress()
        {
            return address;
        }

        public void setAddress( String address )
        {
            this.address = address;
        }

        @Override
        public String toString()
        {
            // A null or blank name prints the address alone; otherwise the address is wrapped in
            // angle brackets after the name.
            return personal == null || personal.isBlank() ? address : personal + " <" + address + ">";
        }
    }
}
