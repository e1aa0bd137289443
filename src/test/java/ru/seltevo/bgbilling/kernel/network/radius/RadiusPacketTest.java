/*
 * Builds RADIUS packets, writes them with a shared secret and parses them back. The first test
 * checks the header fields, the Message-Authenticator and the hidden PAP password. The second
 * expects the authenticator check to fail when a different secret is given. The third runs
 * MS-CHAPv2 verification on fixed challenge and response bytes and compares the success attribute
 * that verification puts into the reply. Each write is followed by flip and mark, so that after
 * parse has consumed the buffer, reset gives checkMessageAuthenticator the raw bytes from the
 * packet start.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

/**
 * Пакет RADIUS: запись и разбор с Message-Authenticator и паролем PAP; MS-CHAPv2 по примеру RFC
 * 2759.
 */
public class RadiusPacketTest
{
    /**
     * Used for every write; the second test checks against a different secret to get a failed
     * result.
     */
    private static final byte[] SECRET = "testing123".getBytes( StandardCharsets.US_ASCII );

    @Test
    public void accessRequestRoundTrip()
        throws Exception
    {
        // Code 1 is Access-Request and identifier 42; both are read back after parsing.
        RadiusPacket request = new RadiusPacket( (byte)1, (byte)42, RadiusUtils.next() );
        request.setAttribute( new RadiusAttribute.RadiusAttributeString( -1, 1, "user1" ) );
        // The 25-character password is longer than one 16-byte block, so PAP hiding pads it to 32
        // bytes and chains two blocks; decryptPassword must restore the exact original string.
        RadiusUtils.setPapPassword( request, SECRET, "secret-password-longer-16" );
        request.setAttribute( new RadiusAttribute.RadiusAttributeInt( -1, 5, 17 ) );
        // Attribute 80 is Message-Authenticator; it goes in as 16 zero bytes, and the check below
        // returns 1 only if write filled in the real value from SECRET.
        request.setAttribute( new RadiusAttribute<byte[]>( -1, 80, ByteBuffer.wrap( new byte[16] ) ) );

        ByteBuffer bb = ByteBuffer.allocate( 4096 );
        request.write( bb, SECRET );
        // flip sets the limit to the written length and the position to 0, so mark records the
        // start of the packet.
        bb.flip();

        bb.mark();
        RadiusPacket parsed = RadiusPacket.parse( bb );
        // parse advances the buffer; reset returns to the start so the check reads the packet as
        // it was sent.
        bb.reset();

        assertEquals( 1, parsed.getCode() );
        assertEquals( 42, parsed.getIdentifier() );
        assertEquals( 17, parsed.getIntAttribute( -1, 5, 0 ) );
        // 1 means the authenticator matches; the second test expects 0 for a wrong secret.
        assertEquals( 1, RadiusUtils.checkMessageAuthenticator( parsed, bb, SECRET ) );

        // Decrypts attribute 2 in place, so it is read afterwards as a plain string.
        RadiusUtils.decryptPassword( parsed, SECRET );
        RadiusAttribute.RadiusAttributeString password = parsed.getAttribute( -1, 2 );
        assertEquals( "secret-password-longer-16", password.getValue() );
        assertEquals( "user1", parsed.<RadiusAttribute.RadiusAttributeString>getAttribute( -1, 1 ).getValue() );
    }

    @Test
    public void wrongSecretFailsMessageAuthenticator()
        throws Exception
    {
        RadiusPacket request = new RadiusPacket( (byte)1, (byte)1, RadiusUtils.next() );
        request.setAttribute( new RadiusAttribute<byte[]>( -1, 80, ByteBuffer.wrap( new byte[16] ) ) );
        ByteBuffer bb = ByteBuffer.allocate( 4096 );
        request.write( bb, SECRET );
        bb.flip();
        bb.mark();
        RadiusPacket parsed = RadiusPacket.parse( bb );
        bb.reset();
        assertEquals( 0, RadiusUtils.checkMessageAuthenticator( parsed, bb, "other".getBytes( StandardCharsets.US_ASCII ) ) );
    }

    @Test
    public void msChapV2Rfc2759Example()
    {
        HexFormat hex = HexFormat.of();
        // MS-CHAP2-Response value layout: byte 0 ident, byte 1 flags, bytes 2 to 17 the peer
        // challenge, 18 to 25 reserved zeros, 26 to 49 the 24-byte NT response, 50 bytes in all.
        byte[] response = new byte[50];
        response[0] = 1;
        System.arraycopy( hex.parseHex( "21402324255E262A28295F2B3A337C7E" ), 0, response, 2, 16 );
        System.arraycopy( hex.parseHex( "82309ECD8D708B5EA08FAA3981CD83544233114A3D85D6DF" ), 0, response, 26, 24 );

        RadiusPacket request = new RadiusPacket( (byte)1, (byte)1, RadiusUtils.next() );
        request.setAttribute( new RadiusAttribute.RadiusAttributeString( -1, 1, "User" ) );
        // Microsoft vendor attribute 11 carries the 16-byte authenticator challenge, and attribute
        // 25 the response built above.
        request.setAttribute( new RadiusAttribute<byte[]>( Vendors.MICROSOFT, 11, ByteBuffer.wrap( hex.parseHex( "5B5D7C7D7B3F2F3E3C2C602132262628" ) ) ) );
        request.setAttribute( new RadiusAttribute<byte[]>( Vendors.MICROSOFT, 25, ByteBuffer.wrap( response ) ) );

        RadiusPacket reply = request.newResponse();
        // The wrong password must fail; the right one must pass and place the success attribute in
        // reply.
        assertFalse( MSUtils.checkMSChapV2Password( request, reply, "wrongPass", SECRET, request.authenticator, false ) );
        assertTrue( MSUtils.checkMSChapV2Password( request, reply, "clientPass", SECRET, request.authenticator, false ) );

        // Vendor attribute 26: the first byte repeats the response ident 1, and the rest is the
        // ASCII "S=" authenticator string.
        byte[] success = reply.getAttribute( Vendors.MICROSOFT, 26 ).getDataAsByteArray();
        assertEquals( 1, success[0] );
        assertArrayEquals( "S=407A5589115FD0D6209F510FE9C04566932CDA56".getBytes( StandardCharsets.US_ASCII ),
            java.util.Arrays.copyOfRange( success, 1, success.length ) );
    }
}
