/*
 * Parses a RADIUS datagram into code, identifier, request authenticator and an ordered list of
 * attributes. It also writes a packet back with its authenticators computed from the shared
 * secret. parse splits each Vendor-Specific attribute into one attribute per vendor sub-attribute,
 * tagged with the outer vendor id, and keeps the received Message-Authenticator bytes. write sums
 * the attribute lengths for the header and writes the body with a zeroed Message-Authenticator
 * placeholder, then fills in its HMAC-MD5. For every code except Access-Request it then overwrites
 * the header authenticator. newResponse links a reply to its request by copying the identifier and
 * authenticator.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Пакет RADIUS (RFC 2865): код, идентификатор, аутентификатор и атрибуты.
 */
public class RadiusPacket
    extends RadiusAttributeSet
{
    /**
     * A shared zero array that is only read here, as padding and placeholder bytes.
     */
    public static final byte[] empty16 = new byte[16];

    private static final int HEADER_LENGTH = 20;
    private static final int VENDOR_SPECIFIC = 26;
    private static final int MESSAGE_AUTHENTICATOR = 80;

    private byte code;
    private byte identifier;
    /** аутентификатор запроса; у ответа - аутентификатор запроса, на который он отвечает */
    public byte[] authenticator;
    /** значение Message-Authenticator, прочитанное из пакета, или null */
    public byte[] messageAuthenticator;

    public RadiusPacket( byte code, byte identifier, byte[] authenticator )
    {
        this.code = code;
        this.identifier = identifier;
        this.authenticator = authenticator;
    }

    /**
     * Ответ на запрос: тот же идентификатор и аутентификатор запроса, код задаётся позже.
     */
    public RadiusPacket newResponse()
    {
        return new RadiusPacket( (byte)0, identifier, authenticator );
    }

    public byte getCode()
    {
        return code;
    }

    public void setCode( byte code )
    {
        this.code = code;
    }

    public byte getIdentifier()
    {
        return identifier;
    }

    /**
     * Читает пакет с позиции bb; атрибуты ссылаются на байты bb.
     */
    public static RadiusPacket parse( ByteBuffer bb )
    {
        int start = bb.position();
        byte code = bb.get();
        byte identifier = bb.get();
        // The length is unsigned 16-bit. It must cover at least the 20-byte header and fit in the
        // buffer, and bytes after it are ignored.
        int length = bb.getShort() & 0xFFFF;
        if( length < HEADER_LENGTH || start + length > bb.limit() )
        {
            throw new IllegalArgumentException( "Bad RADIUS packet length: " + length );
        }
        byte[] authenticator = new byte[16];
        bb.get( authenticator );

        RadiusPacket packet = new RadiusPacket( code, identifier, authenticator );
        int end = start + length;
        // A single trailing byte before end cannot hold a type-length pair and is skipped.
        while( bb.position() + 2 <= end )
        {
            int type = bb.get() & 0xFF;
            int attrLength = bb.get() & 0xFF;
            // attrLength includes its own 2 header bytes, so 6 means 4 data bytes.
            if( attrLength < 2 || bb.position() + attrLength - 2 > end )
            {
                throw new IllegalArgumentException( "Bad RADIUS attribute length: " + attrLength );
            }
            int attrEnd = bb.position() + attrLength - 2;
            // A Vendor-Specific attribute shorter than 8 bytes cannot hold a vendor id and header,
            // so it is kept as a plain standard attribute 26.
            if( type == VENDOR_SPECIFIC && attrLength >= 2 + 4 + 2 )
            {
                int vendor = bb.getInt();
                while( bb.position() + 2 <= attrEnd )
                {
                    int vendorType = bb.get() & 0xFF;
                    int vendorLength = bb.get() & 0xFF;
                    // A bad sub-attribute stops parsing of this wrapper only. The packet continues
                    // from attrEnd.
                    if( vendorLength < 2 || bb.position() + vendorLength - 2 > attrEnd )
                    {
                        break;
                    }
                    packet.addAttribute( RadiusAttribute.newAttribute( vendor, vendorType, slice( bb, vendorLength - 2 ) ) );
                }
            }
            else
            {
                packet.addAttribute( RadiusAttribute.newAttribute( Vendors.STANDART_VENDOR, type, slice( bb, attrLength - 2 ) ) );
                if( type == MESSAGE_AUTHENTICATOR )
                {
                    // If the attribute repeats, getAttribute returns the first one, so the stored
                    // bytes come from the first occurrence.
                    packet.messageAuthenticator = packet.getAttribute( Vendors.STANDART_VENDOR, MESSAGE_AUTHENTICATOR ).getDataAsByteArray();
                }
            }
            // Jumping to attrEnd skips any leftover bytes inside a vendor wrapper.
            bb.position( attrEnd );
        }
        bb.position( end );
        return packet;
    }

    private static ByteBuffer slice( ByteBuffer bb, int length )
    {
        // slice shares bytes with bb and starts at bb's position, so attributes see the packet's
        // bytes without copying.
        ByteBuffer result = bb.slice();
        result.limit( length );
        bb.position( bb.position() + length );
        return result;
    }

    /**
     * Записывает пакет в bb с позиции bb. Message-Authenticator (если он есть) - HMAC-MD5 по RFC
     * 3579; аутентификатор ответа и Accounting-Request - MD5 с секретом по RFC 2865/2866.
     */
    public void write( ByteBuffer bb, byte[] secret )
        throws Exception
    {
        int start = bb.position();
        // The length is computed before writing because the header carries it. For example, one
        // standard 4-byte attribute gives 20+6=26.
        int length = HEADER_LENGTH;
        for( RadiusAttribute<?> attribute : attributes )
        {
            length += attribute.length();
        }

        // Access-Request keeps its random authenticator; Accounting, CoA and Disconnect requests
        // are hashed over 16 zero bytes; a response over the authenticator of its request.
        boolean zeroAuthenticator = code == 4 || code == 40 || code == 43;
        bb.put( code );
        bb.put( identifier );
        bb.putShort( (short)length );
        // A null authenticator is also written as zeros.
        bb.put( zeroAuthenticator || authenticator == null ? empty16 : authenticator );

        int maPosition = -1;
        for( RadiusAttribute<?> attribute : attributes )
        {
            if( attribute.getVendor() == Vendors.STANDART_VENDOR && attribute.getType() == MESSAGE_AUTHENTICATOR )
            {
                bb.put( (byte)MESSAGE_AUTHENTICATOR );
                // 18 is the 2 header bytes plus the 16-byte HMAC. The HMAC is computed while these
                // 16 bytes are zero.
                bb.put( (byte)18 );
                maPosition = bb.position();
                bb.put( empty16 );
            }
            else
            {
                attribute.write( bb );
            }
        }
        int end = bb.position();

        // maPosition stays -1 without a Message-Authenticator. Otherwise it lies past the 20-byte
        // header, so it is positive.
        if( maPosition > 0 )
        {
            // The HMAC covers the whole packet, including the header authenticator as written
            // above, before that field is replaced below. Absolute put leaves bb's position at
            // end.
            bb.put( maPosition, RadiusUtils.getHmacMD5( secret, window( bb, start, end ) ) );
        }

        // The MD5 runs over the packet as written, so a response hashes its request authenticator
        // before the result replaces it at offset 4.
        if( code != 1 )
        {
            MessageDigest md5 = MessageDigest.getInstance( "MD5" );
            md5.update( window( bb, start, end ) );
            md5.update( secret );
            byte[] digest = md5.digest();
            bb.put( start + 4, digest );
            if( zeroAuthenticator )
            {
                // Keeps the computed value, so authenticator then holds what was actually sent.
                authenticator = digest;
            }
        }
    }

    private static ByteBuffer window( ByteBuffer bb, int start, int end )
    {
        // A duplicate, so hashing consumes the window's position and not bb's, and bb stays at end
        // for the caller.
        ByteBuffer result = bb.duplicate();
        result.limit( end );
        result.position( start );
        return result;
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder( 200 );
        // & 0xFF prints the signed bytes as 0..255.
        result.append( "Code: " ).append( code & 0xFF ).append( "; Identifier: " ).append( identifier & 0xFF );
        for( RadiusAttribute<?> attribute : attributes )
        {
            result.append( "\n  " ).append( attribute );
        }
        return result.toString();
    }
}
