/*
 * Holds a list of phone numbers, each with an optional comment, for one entity and spec attribute.
 * Contacts are added one at a time through addContact, which the one-phone constructor also uses,
 * or replaced as a whole list through the setter. toString joins them with ", ", each rendered by
 * PhoneContact as the bare number or as "number (comment)".
 */
package ru.seltevo.oss.kernel.entity.common.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Список телефонов с комментариями.
 */
public class EntityAttrPhone
    extends EntityAttr
{
    private List<PhoneContact> contactList = new ArrayList<>();

    public EntityAttrPhone()
    {
    }

    public EntityAttrPhone( int entityId, int entitySpecAttrId )
    {
        super( entityId, entitySpecAttrId );
    }

    /**
     * Атрибут с одним телефоном.
     */
    public EntityAttrPhone( int entityId, int entitySpecAttrId, String phone, String comment )
    {
        super( entityId, entitySpecAttrId );
        // Field initializers run after super and before this body, so contactList already exists
        // when addContact appends to it.
        addContact( phone, comment );
    }

    public List<PhoneContact> getContactList()
    {
        return contactList;
    }

    public void setContactList( List<PhoneContact> contactList )
    {
        this.contactList = contactList;
    }

    /**
     * Returns this so several contacts can be added in one chained expression.
     */
    public EntityAttrPhone addContact( String phone, String comment )
    {
        contactList.add( new PhoneContact( phone, comment ) );
        return this;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for( PhoneContact contact : contactList )
        {
            if( sb.length() > 0 )
            {
                sb.append( ", " );
            }
            sb.append( contact );
        }
        return sb.toString();
    }

    public static class PhoneContact
    {
        private String phone;
        /**
         * Defaults to empty, but the two-argument constructor overwrites it and may store null.
         */
        private String comment = "";

        public PhoneContact()
        {
        }

        public PhoneContact( String phone, String comment )
        {
            this.phone = phone;
            this.comment = comment;
        }

        public String getPhone()
        {
            return phone;
        }

        public void setPhone( String phone )
        {
            this.phone = phone;
        }

        public String getComment()
        {
            return comment;
        }

        public void setComment( String comment )
        {
            this.comment = comment;
        }

        @Override
        public String toString()
        {
            // Phone 123 with comment work gives "123 (work)"; a null or blank comment gives just
            // "123".
            return comment == null || comment.isBlank() ? phone : phone + " (" + comment + ")";
        }
    }
}
