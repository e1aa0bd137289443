/*
 * Verifies an MS-CHAPv2 login against a cleartext password and builds the success reply.
 * checkMSChapV2Password reads the challenge, response and user name attributes, then derives the
 * challenge hash and the NT password hash. It recomputes the 24-byte NT response with
 * challengeResponse and compares it with the one sent; on a match it computes the authenticator
 * response and adds it to the reply. md4 supplies the hash the JDK lacks, and desKey turns 7-byte
 * slices into DES keys.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import ru.seltevo.common.Utils;

/**
 * MS-CHAPv2 (RFC 2759, атрибуты RFC 2548).
 */
public class MSUtils
{
    private static final int MS_CHAP_CHALLENGE = 11;
    private static final int MS_CHAP2_RESPONSE = 25;
    private static final int MS_CHAP2_SUCCESS = 26;
    private static final int MS_MPPE_ENCRYPTION_POLICY = 7;
    private static final int MS_MPPE_ENCRYPTION_TYPES = 8;

    private static final byte[] MAGIC1 = "Magic server to client signing constant".getBytes( StandardCharsets.US_ASCII );
    private static final byte[] MAGIC2 = "Pad to make it do more than one iteration".getBytes( StandardCharsets.US_ASCII );

    /**
     * Проверяет MS-CHAP2-Response запроса; при успехе добавляет в ответ MS-CHAP2-Success и, если
     * mppeAddTypesAndPolicy, MS-MPPE-Encryption-Policy и MS-MPPE-Encryption-Types.
     */
    public static boolean checkMSChapV2Password( RadiusAttributeSet packet, RadiusAttributeSet response, String openPassw, byte[] secret, byte[] authenticator,
        boolean mppeAddTypesAndPolicy )
    {
        RadiusAttribute<?> challengeAttr = packet.getAttribute( Vendors.MICROSOFT, MS_CHAP_CHALLENGE );
        RadiusAttribute<?> responseAttr = packet.getAttribute( Vendors.MICROSOFT, MS_CHAP2_RESPONSE );
        RadiusAttribute<?> userNameAttr = packet.getAttribute( Vendors.STANDART_VENDOR, 1 );
        // Any missing attribute or a null password fails the check without logging.
        if( challengeAttr == null || responseAttr == null || userNameAttr == null || openPassw == null )
        {
            return false;
        }
        byte[] resp = responseAttr.getDataAsByteArray();
        // RFC 2548 fixes the response at 50 bytes: ident (1), flags (1), peer challenge (16),
        // reserved (8) and NT response (24). The offsets below follow that layout.
        if( resp.length != 50 )
        {
            return false;
        }
        try
        {
            byte ident = resp[0];
            byte[] peerChallenge = Arrays.copyOfRange( resp, 2, 18 );
            byte[] ntResponse = Arrays.copyOfRange( resp, 26, 50 );
            byte[] userName = userNameAttr.getDataAsByteArray();

            byte[] challengeHash = challengeHash( peerChallenge, challengeAttr.getDataAsByteArray(), userName );
            // The NT password hash is MD4 of the password encoded as UTF-16LE.
            byte[] passwordHash = md4( openPassw.getBytes( StandardCharsets.UTF_16LE ) );
            if( !Arrays.equals( challengeResponse( challengeHash, passwordHash ), ntResponse ) )
            {
                return false;
            }

            // Authenticator response per RFC 2759: first SHA-1 over MD4 of the password hash, the
            // NT response and MAGIC1, then SHA-1 over that digest, the challenge hash and MAGIC2.
            // It is sent as S= followed by upper-case hex.
            MessageDigest sha1 = MessageDigest.getInstance( "SHA-1" );
            sha1.update( md4( passwordHash ) );
            sha1.update( ntResponse );
            sha1.update( MAGIC1 );
            byte[] digest = sha1.digest();
            sha1.reset();
            sha1.update( digest );
            sha1.update( challengeHash );
            sha1.update( MAGIC2 );
            String authResponse = "S=" + Utils.bytesToHexString( sha1.digest() ).toUpperCase();

            // The success attribute is the ident byte from the request followed by the ASCII text,
            // so its length is one more than the text's.
            byte[] success = new byte[1 + authResponse.length()];
            success[0] = ident;
            System.arraycopy( authResponse.getBytes( StandardCharsets.US_ASCII ), 0, success, 1, authResponse.length() );
            response.setAttribute( new RadiusAttribute<byte[]>( Vendors.MICROSOFT, MS_CHAP2_SUCCESS, ByteBuffer.wrap( success ) ) );
            if( mppeAddTypesAndPolicy )
            {
                // encryption allowed, 40 or 128 bit keys
                response.setAttribute( new RadiusAttribute.RadiusAttributeInt( Vendors.MICROSOFT, MS_MPPE_ENCRYPTION_POLICY, 1 ) );
                response.setAttribute( new RadiusAttribute.RadiusAttributeInt( Vendors.MICROSOFT, MS_MPPE_ENCRYPTION_TYPES, 6 ) );
            }
            return true;
        }
        catch( Exception ex )
        {
            // Crypto failures are logged and reported as a failed check rather than thrown.
            org.apache.logging.log4j.LogManager.getLogger( MSUtils.class ).error( ex.getMessage(), ex );
            return false;
        }
    }

    /**
     * Returns the first 8 bytes of SHA-1 over the peer challenge, the authenticator challenge and
     * the user name, which is exactly one DES block for challengeResponse.
     */
    static byte[] challengeHash( byte[] peerChallenge, byte[] authenticatorChallenge, byte[] userName )
        throws Exception
    {
        MessageDigest sha1 = MessageDigest.getInstance( "SHA-1" );
        sha1.update( peerChallenge );
        sha1.update( authenticatorChallenge );
        sha1.update( userName );
        return Arrays.copyOf( sha1.digest(), 8 );
    }

    static byte[] challengeResponse( byte[] challenge, byte[] passwordHash )
        throws Exception
    {
        // The 16-byte hash is zero-padded to 21 bytes, which gives three 7-byte keys at offsets 0,
        // 7 and 14. Each key DES-encrypts the 8-byte challenge into its own 8 bytes of the 24-byte
        // result.
        byte[] zPasswordHash = Arrays.copyOf( passwordHash, 21 );
        byte[] result = new byte[24];
        for( int i = 0; i < 3; i++ )
        {
            // NoPadding requires the challenge to be exactly 8 bytes, which challengeHash
            // guarantees.
            Cipher des = Cipher.getInstance( "DES/ECB/NoPadding" );
            des.init( Cipher.ENCRYPT_MODE, new SecretKeySpec( desKey( zPasswordHash, i * 7 ), "DES" ) );
            System.arraycopy( des.doFinal( challenge ), 0, result, i * 8, 8 );
        }
        return result;
    }

    /**
     * 7 байт ключа - в 8 байт ключа DES (младший бит каждого байта - чётность, DES его не
     * использует).
     */
    private static byte[] desKey( byte[] key, int offset )
    {
        byte[] k = Arrays.copyOfRange( key, offset, offset + 7 );
        byte[] result = new byte[8];
        result[0] = (byte)(k[0] & 0xFE);
        // Each output byte takes the next 7 key bits into its top bits. Masking with 0xFF before
        // >>> stops sign extension from filling in high bits, while left shifts need no mask
        // because the byte cast drops the upper bits. Example: k[0]=0xFF and k[1]=0x00 give
        // result[0]=0xFE and result[1]=0x80.
        result[1] = (byte)(((k[0] << 7) | ((k[1] & 0xFF) >>> 1)) & 0xFE);
        result[2] = (byte)(((k[1] << 6) | ((k[2] & 0xFF) >>> 2)) & 0xFE);
        result[3] = (byte)(((k[2] << 5) | ((k[3] & 0xFF) >>> 3)) & 0xFE);
        result[4] = (byte)(((k[3] << 4) | ((k[4] & 0xFF) >>> 4)) & 0xFE);
        result[5] = (byte)(((k[4] << 3) | ((k[5] & 0xFF) >>> 5)) & 0xFE);
        result[6] = (byte)(((k[5] << 2) | ((k[6] & 0xFF) >>> 6)) & 0xFE);
        result[7] = (byte)((k[6] << 1) & 0xFE);
        return result;
    }

    /**
     * MD4 (RFC 1320): в стандартных провайдерах JDK его нет.
     */
    static byte[] md4( byte[] input )
    {
        int length = input.length;
        // Rounds up to whole 64-byte blocks with room for the 0x80 byte and the 8-byte bit length.
        // Example: 55 bytes fit in 64, 56 bytes need 128, and a 16-byte input gives 64.
        int padded = ((length + 8) / 64 + 1) * 64;
        byte[] msg = Arrays.copyOf( input, padded );
        msg[length] = (byte)0x80;
        long bits = (long)length * 8;
        for( int i = 0; i < 8; i++ )
        {
            // Writes the message length in bits, little-endian, into the last 8 bytes.
            msg[padded - 8 + i] = (byte)(bits >>> (8 * i));
        }

        // Initial register values from RFC 1320; int arithmetic wraps, which gives the modulo 2^32
        // additions MD4 needs.
        int a0 = 0x67452301, b0 = 0xefcdab89, c0 = 0x98badcfe, d0 = 0x10325476;
        int[] x = new int[16];
        for( int block = 0; block < padded; block += 64 )
        {
            for( int i = 0; i < 16; i++ )
            {
                int p = block + i * 4;
                // Each 4-byte group becomes one word, read little-endian.
                x[i] = (msg[p] & 0xFF) | ((msg[p + 1] & 0xFF) << 8) | ((msg[p + 2] & 0xFF) << 16) | ((msg[p + 3] & 0xFF) << 24);
            }
            int a = a0, b = b0, c = c0, d = d0;
            int[] s1 = { 3, 7, 11, 19 };
            for( int i = 0; i < 16; i++ )
            {
                int f = (b & c) | (~b & d);
                int t = Integer.rotateLeft( a + f + x[i], s1[i % 4] );
                // Rotating the registers makes each step update the register RFC 1320 names first,
                // so the same code serves all 16 steps of a round.
                a = d; d = c; c = b; b = t;
            }
            int[] s2 = { 3, 5, 9, 13 };
            int[] k2 = { 0, 4, 8, 12, 1, 5, 9, 13, 2, 6, 10, 14, 3, 7, 11, 15 };
            for( int i = 0; i < 16; i++ )
            {
                // Round 2 uses the majority function with the RFC 1320 word order in k2; round 3
                // below uses XOR with the order in k3.
                int g = (b & c) | (b & d) | (c & d);
                int t = Integer.rotateLeft( a + g + x[k2[i]] + 0x5a827999, s2[i % 4] );
                a = d; d = c; c = b; b = t;
            }
            int[] s3 = { 3, 9, 11, 15 };
            int[] k3 = { 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15 };
            for( int i = 0; i < 16; i++ )
            {
                int h = b ^ c ^ d;
                int t = Integer.rotateLeft( a + h + x[k3[i]] + 0x6ed9eba1, s3[i % 4] );
                a = d; d = c; c = b; b = t;
            }
            a0 += a; b0 += b; c0 += c; d0 += d;
        }
        // The digest is the four registers written little-endian, 16 bytes in all.
        ByteBuffer result = ByteBuffer.allocate( 16 ).order( java.nio.ByteOrder.LITTLE_ENDIAN );
        result.putInt( a0 ).putInt( b0 ).putInt( c0 ).putInt( d0 );
        return result.array();
    }
}
