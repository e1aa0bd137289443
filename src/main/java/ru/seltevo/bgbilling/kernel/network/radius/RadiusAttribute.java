/*
 * Holds one RADIUS attribute as vendor, type and a byte buffer, and picks a typed subclass for
 * standard string and 4-byte integer attributes when a packet is parsed. Attributes read from a
 * packet keep a slice of the packet's buffer, so getDataInternal hands out a writable view, while
 * getDataAsByteArray and clone copy the bytes. length and write produce the wire form. For the
 * standard vendor that is a plain type-length header. Any other vendor gets a Vendor-Specific (26)
 * wrapper holding the 4-byte vendor id and an inner type-length header. Subclasses change only how
 * the value is decoded and printed.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import ru.seltevo.common.Utils;

/**
 * Атрибут RADIUS: вендор (-1 - стандартный атрибут), тип и данные. Данные атрибута, прочитанного
 * из пакета, - часть буфера пакета.
 */
public class RadiusAttribute<T>
    implements Cloneable
{
    /** Стандартные атрибуты со строковым значением (RFC 2865, 2866, 2869, 3162, 4590, 5090) */
    private static final Set<Integer> STRING_TYPES = Set.of( 1, 2, 11, 18, 19, 20, 22, 30, 31, 32, 34, 35, 39, 44, 50, 63, 77, 87, 88, 89,
        103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115 );
    /** Стандартные атрибуты с целым значением */
    private static final Set<Integer> INT_TYPES = Set.of( 5, 6, 7, 10, 12, 13, 15, 16, 27, 28, 29, 37, 38, 40, 41, 42, 43, 45, 46, 47, 48, 49,
        51, 52, 53, 55, 61, 62, 85 );

    protected final int vendor;
    protected final int type;
    /**
     * The data runs from index 0 to the limit. length() uses limit, not remaining, so moving the
     * position does not change the encoded size.
     */
    protected ByteBuffer data;

    public RadiusAttribute( int vendor, int type, ByteBuffer data )
    {
        this.vendor = vendor;
        this.type = type;
        this.data = data;
    }

    /**
     * Атрибут нужного вида для данных, прочитанных из пакета.
     */
    static RadiusAttribute<?> newAttribute( int vendor, int type, ByteBuffer data )
    {
        // A string type is chosen whatever its length. An integer type is chosen only when exactly
        // 4 bytes remain, so a 3-byte value of an integer type stays a raw byte attribute.
        if( vendor == Vendors.STANDART_VENDOR && STRING_TYPES.contains( type ) )
        {
            return new RadiusAttributeString( vendor, type, data );
        }
        if( vendor == Vendors.STANDART_VENDOR && INT_TYPES.contains( type ) && data.remaining() == 4 )
        {
            return new RadiusAttributeInt( vendor, type, data );
        }
        return new RadiusAttribute<byte[]>( vendor, type, data );
    }

    public int getVendor()
    {
        return vendor;
    }

    public int getType()
    {
        return type;
    }

    /**
     * Буфер данных самого атрибута с позицией 0: запись в него меняет атрибут (и пакет, из которого
     * он прочитан).
     */
    public ByteBuffer getDataInternal()
    {
        // duplicate shares the bytes but has its own position and limit, so rewinding it leaves
        // the attribute's own buffer untouched.
        ByteBuffer result = data.duplicate();
        result.rewind();
        return result;
    }

    public byte[] getDataAsByteArray()
    {
        ByteBuffer bb = getDataInternal();
        byte[] result = new byte[bb.remaining()];
        bb.get( result );
        return result;
    }

    @SuppressWarnings( "unchecked" )
    public T getValue()
    {
        // The base class holds raw bytes, so here T is expected to be byte[]. Subclasses override
        // getValue for other T.
        return (T)getDataAsByteArray();
    }

    protected String valueToString()
    {
        return Utils.bytesToHexString( getDataAsByteArray() );
    }

    /**
     * Длина атрибута в пакете.
     */
    int length()
    {
        // Example: a 4-byte standard value takes 2+4=6 bytes. The same value under a vendor takes
        // 2+4+2+4=12: outer header, vendor id, inner header, data.
        int dataLength = data.limit();
        return vendor == Vendors.STANDART_VENDOR ? 2 + dataLength : 2 + 4 + 2 + dataLength;
    }

    void write( ByteBuffer bb )
    {
        byte[] value = getDataAsByteArray();
        if( vendor == Vendors.STANDART_VENDOR )
        {
            bb.put( (byte)type );
            // The length goes into one byte, so data must stay within 253 bytes here and within
            // 247 bytes under a vendor. Larger values wrap when cast.
            bb.put( (byte)(2 + value.length) );
        }
        else
        {
            // Type 26 is Vendor-Specific. Each vendor attribute is written in its own wrapper, one
            // sub-attribute per wrapper.
            bb.put( (byte)26 );
            bb.put( (byte)(2 + 4 + 2 + value.length) );
            bb.putInt( vendor );
            bb.put( (byte)type );
            bb.put( (byte)(2 + value.length) );
        }
        bb.put( value );
    }

    @Override
    public RadiusAttribute<T> clone()
    {
        // Copies the bytes, so the clone no longer shares the packet buffer. The subclass
        // overrides keep the subclass type.
        return new RadiusAttribute<T>( vendor, type, ByteBuffer.wrap( getDataAsByteArray() ) );
    }

    @Override
    public String toString()
    {
        return (vendor == Vendors.STANDART_VENDOR ? "" : vendor + ":") + type + "=" + valueToString();
    }

    /**
     * Строковый атрибут (UTF-8).
     */
    public static class RadiusAttributeString
        extends RadiusAttribute<String>
    {
        public RadiusAttributeString( int vendor, int type, ByteBuffer data )
        {
            super( vendor, type, data );
        }

        public RadiusAttributeString( int vendor, int type, String value )
        {
            super( vendor, type, ByteBuffer.wrap( value.getBytes( StandardCharsets.UTF_8 ) ) );
        }

        @Override
        public String getValue()
        {
            return new String( getDataAsByteArray(), StandardCharsets.UTF_8 );
        }

        @Override
        protected String valueToString()
        {
            // Standard type 2 is the user password, shown as *** so its text does not reach
            // toString output or logs.
            return type == 2 && vendor == Vendors.STANDART_VENDOR ? "***" : getValue();
        }

        @Override
        public RadiusAttributeString clone()
        {
            return new RadiusAttributeString( vendor, type, ByteBuffer.wrap( getDataAsByteArray() ) );
        }
    }

    /**
     * Целочисленный атрибут (4 байта).
     */
    public static class RadiusAttributeInt
        extends RadiusAttribute<Integer>
    {
        public RadiusAttributeInt( int vendor, int type, ByteBuffer data )
        {
            super( vendor, type, data );
        }

        public RadiusAttributeInt( int vendor, int type, int value )
        {
            // flip sets limit 4 and position 0, which is what length() and getDataInternal expect.
            super( vendor, type, ByteBuffer.allocate( 4 ).putInt( value ).flip() );
        }

        @Override
        public Integer getValue()
        {
            // Reads big-endian from a rewound duplicate, so repeated calls return the same value.
            return getDataInternal().getInt();
        }

        @Override
        protected String valueToString()
        {
            // Printed as unsigned, so bytes FF FF FF FF show as 4294967295 rather than -1.
            return String.valueOf( Integer.toUnsignedLong( getValue() ) );
        }

        @Override
        public RadiusAttributeInt clone()
        {
            return new RadiusAttributeInt( vendor, type, ByteBuffer.wrap( getDataAsByteArray() ) );
        }
    }
}
