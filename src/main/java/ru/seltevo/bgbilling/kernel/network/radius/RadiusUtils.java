/*
 * Helpers for a RADIUS server: they check the Message-Authenticator HMAC and hide or recover
 * User-Password as in RFC 2865. They also check a clear-text password against PAP, CHAP, two
 * digest layouts and MS-CHAPv2 answers, log packets to monthly database tables, convert packets
 * for XML binding and read a numeric port. All methods are static and share one SecureRandom, used
 * for authenticators, challenges and CHAP identifiers, plus the logEnable switch. For logging,
 * insertToLog runs first and returns an id; that id is then passed to addToLog to append later
 * packets to the same row.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Утилиты Radius сервера.
 */
public class RadiusUtils
{
    private static final Logger log = LogManager.getLogger();

    /**
     * One generator serves both next and encodeChapPassword.
     */
    private static SecureRandom random = new SecureRandom();

    /**
     * Проверка message authenticator.
     * @param packet
     * @param bb
     * @param secret
     * @return -1 - если атрибут не найден; 1 - в случае успешной проверки; 0 - если message authenticator неверный.
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     */
    public static int checkMessageAuthenticator(RadiusPacket packet, ByteBuffer bb, byte[] secret)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        // Attribute 80 is the message authenticator; -1 is returned when it is absent, so callers
        // can tell a missing authenticator from a wrong one.
        RadiusAttribute<?> ma = packet.getAttribute(Vendors.STANDART_VENDOR, 80);
        if (ma != null) {
            // The HMAC is defined over the packet with this field zeroed, so 16 zero bytes are
            // written into the buffer returned by getDataInternal; this affects the hash only if
            // that buffer shares storage with bb.
            ByteBuffer data = ma.getDataInternal();
            data.put(RadiusPacket.empty16);
            data.rewind();
            // getHmacMD5 consumes bb from its position to its limit, leaving the position at the
            // limit.
            byte [] hmac = getHmacMD5(secret, bb);
            // On a mismatch the method returns at once, so the attribute data stays zeroed and bb
            // is not reset.
            if (!Arrays.equals(hmac, packet.messageAuthenticator)) {
                log.error("Invalid message authenticator!");
                return 0;
            }
            // On success the received bytes are put back and bb is reset to its mark;
            // ByteBuffer.reset throws InvalidMarkException unless the caller marked bb before this
            // call.
            data.put(packet.messageAuthenticator);
            data.rewind();
            bb.reset();
            return 1;
        }
        return -1;
    }

    /**
     * Вычисление HMAC MD5.
     * @param key
     * @param data
     * @return
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     */
    public static byte [] getHmacMD5( byte [] key, ByteBuffer data ) throws NoSuchAlgorithmException, InvalidKeyException {
        // SecretKeySpec throws IllegalArgumentException for a null or empty key, so a shared
        // secret is required; the result is always 16 bytes.
        SecretKeySpec skey = new SecretKeySpec(key, "HmacMD5");
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(skey);
        mac.update(data);
        return mac.doFinal();
    }

    /**
     * Sixteen bytes is the size of a RADIUS authenticator and of the challenge made in
     * setChapPassword.
     */
    public static byte [] next() {
        return next( 16 );
    }

    /**
     * new byte[num] throws for a negative num; zero gives an empty array.
     */
    public static byte [] next( int num ) {
        byte [] result = new byte[num];
        random.nextBytes(result);
        return result;
    }

    /**
     * Builds the 17-byte CHAP response: a random identifier byte followed by MD5(identifier +
     * UTF-8 password + challenge); nextInt(256) cast to byte covers all 256 byte values.
     */
    public static byte [] encodeChapPassword(String userPassword, byte[] chapChallenge)
        throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        byte chapIdentifier = (byte) random.nextInt( 256 );
        byte[] chapPassword = new byte[17];
        chapPassword[0] = chapIdentifier;
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.reset();
        md5.update(chapIdentifier);
        md5.update(userPassword.getBytes("UTF-8"));
        byte chapHash[] = md5.digest(chapChallenge);
        System.arraycopy(chapHash, 0, chapPassword, 1, 16);
        return chapPassword;
    }

    public static byte[] encodePapPassword(final byte[] userPassword, byte[] secret, byte[] authenticator)
        throws NoSuchAlgorithmException
    {
        // Шифрование User-Password по RFC 2865, раздел 5.2:
        // пароль дополняется нулевыми байтами до длины, кратной 16 байтам.

        byte[] userPassBytes = null;
        //пароль не может быть длиннее 128 байт
        if (userPassword.length > 128) {
            userPassBytes = new byte[128];
            System.arraycopy(userPassword, 0, userPassBytes, 0, 128);
        } else {
            userPassBytes = userPassword;
        }
        byte[] encryptedPass = null;
        // A non-zero multiple of 16 below 128 keeps its size, for example 48 stays 48; exactly 128
        // bytes, or a longer input already cut to 128, reaches the else branch and gets 128.
        if (userPassBytes.length < 128) {
            if (userPassBytes.length % 16 == 0 && userPassBytes.length > 0) {
                encryptedPass = new byte[userPassBytes.length];
            } else {
                // The length is rounded up to the next multiple of 16. For example, 20 bytes
                // becomes 32 and 16 stays 16. An empty password yields one 16-byte block.
                encryptedPass = new byte[(userPassBytes.length / 16) * 16 + 16];
            }
        } else {
            encryptedPass = new byte[128];
        }
        // The copy fills the front of a new array, whose remaining bytes are already zero, the
        // same padding the loop writes.
        System.arraycopy(userPassBytes, 0, encryptedPass, 0, userPassBytes.length);
        for (int i = userPassBytes.length; i < encryptedPass.length; i++) {
            encryptedPass[i] = 0x00;
        }

        // When secret is null it is skipped in every digest rather than rejected, so the keystream
        // then depends on the authenticator and ciphertext alone.
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        //b1 = MD5(S + RA)       c(1) = p1 xor b1
        if (secret != null) {
            md5.update( secret );
        }
        md5.update(authenticator);
        byte[] bn = md5.digest();
        // Encrypt the password first block
        for (int i = 0; i < 16; i++) {
            // The loop always touches 16 bytes, so the buffer must hold at least one block.
            encryptedPass[i] = (byte)(bn[i] ^ encryptedPass[i]);
        }

        // if encryptedPass.length <= 16 nothing left to do
        if (encryptedPass.length > 16) {
            // b2 = MD5(S + c(1))     c(2) = p2 xor b2
            // for the second and the remainder blocks of cyphertext after first we do:
            for (int i = 16; i < encryptedPass.length; i+=16) {
                // We reset and initialize the MD5 again
                md5.reset();
                // We update the digest with the 'secret'
                if (secret != null) {
                    md5.update( secret );
                }
                // We then update the digest again with the previous block of the cypher text
                md5.update(encryptedPass, i - 16, 16);
                // We then again calculate the digest and XOR it with the next block
                bn = md5.digest();
                for (int j = 0; j < 16; j++) {
                    // Each block's key depends on the previous block after it was encrypted in
                    // place, so blocks must be processed front to back.
                    encryptedPass[i + j] = (byte) (bn[j] ^ encryptedPass[i + j]);
                }
            }
        }
        return encryptedPass;
    }

    /**
     * Установка пароля для CHAP.
     * @param packet
     * @param userPassword
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     */
    public static void setChapPassword( RadiusPacket packet, String userPassword )
        throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        // The 16-byte challenge goes into attribute 60 next to the 17-byte response in attribute
        // 3; the response can only be verified with this same challenge, which checkChapPassword
        // reads from 60 when present.
        byte [] chapChallenge = next( 16 );
        byte [] chapPassword = encodeChapPassword(userPassword, chapChallenge);
        packet.setAttribute(new RadiusAttribute<>(Vendors.STANDART_VENDOR, 60, ByteBuffer.wrap(chapChallenge)));
        packet.setAttribute(new RadiusAttribute<>(Vendors.STANDART_VENDOR, 3, ByteBuffer.wrap(chapPassword)));
    }

    /**
     * Установит пароль для PAP.
     * @param packet
     * @param secret
     * @param userPassword
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     */
    public static void setPapPassword( RadiusPacket packet, byte [] secret, String userPassword )
        throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        // The packet's authenticator is the key input, so it must be set before this call and stay
        // unchanged afterwards, or the receiver derives a different keystream.
        byte [] papPassword = encodePapPassword(userPassword.getBytes(StandardCharsets.UTF_8), secret, packet.authenticator);
        packet.setAttribute(new RadiusAttribute.RadiusAttributeString(Vendors.STANDART_VENDOR, 2, ByteBuffer.wrap(papPassword)));
    }

    /**
     * Расшифровывает атрибут User-Password в запросе и заменяет его открытым значением.
     *
     * Алгоритм из RFC 2865, раздел 5.2 (S - общий секрет, R - Request Authenticator):
     *
     *   c(1) = p1 xor MD5(S + R)
     *   c(2) = p2 xor MD5(S + c(1))
     *   c(i) = pi xor MD5(S + c(i-1))
     *
     * @param request
     * @param secret
     */
    public static void decryptPassword(RadiusPacket request, byte[] secret) {
        RadiusAttribute<?> userPassword = request.getAttribute(Vendors.STANDART_VENDOR, 2);
        // Returns without touching the request when there is no secret, no attribute 2 or no
        // request authenticator.
        if ((secret == null) || (userPassword == null)) {
            return;
        }

        byte[] requestAuth = request.authenticator;

        if (requestAuth == null) {
            return;
        }

        byte[] inEencryptedPassw = userPassword.getDataAsByteArray();

        int eLen = inEencryptedPassw.length;
        //Приводим длину к кратной 16,
        int len = eLen + ((eLen % 16) == 0 ? 0 : 16 - (eLen % 16));
        //но не более 128
        len = len > 128 ? 128 : len;

        //инициализируем массив расшифрованных паролей исходными данными
        byte[] userPassw = new byte[len];
        // userPassw is decrypted in place, so the ciphertext is copied again into encryptedPassw
        // to keep each previous block available as the next key input; bytes past the input length
        // stay zero.
        System.arraycopy(inEencryptedPassw, 0, userPassw, 0, Math.min(inEencryptedPassw.length, len));

        //инициализируем массив для хранения зашифрованных паролей исходными данными
        byte[] encryptedPassw = new byte[len];
        System.arraycopy(inEencryptedPassw, 0, encryptedPassw, 0, Math.min(inEencryptedPassw.length, len));
        if (inEencryptedPassw.length > len) {
            for (int i = inEencryptedPassw.length; i < len; i++) {
                encryptedPassw[i] = 0x00;
            }
        }

        for (int c = 0; c < len; c+=16) {
            byte[] a = new byte[16];
            if (c == 0) {
                // requestAuth must hold at least 16 bytes or arraycopy throws.
                System.arraycopy(requestAuth, 0, a, 0, 16);
            } else {
                System.arraycopy(encryptedPassw, c - 16, a, 0, 16);
            }

            //секрет + a: на первом шаге a - Request Authenticator, далее c(i-1)
            byte[] concattedAuthSec = new byte[secret.length + a.length];
            System.arraycopy(secret, 0, concattedAuthSec, 0, secret.length);
            System.arraycopy(a, 0, concattedAuthSec, secret.length, a.length);

            //возьмем хеш для блока [секрет + a]
            byte[] hash = Utils.getDigestBytes(concattedAuthSec);

            for (int i = c; i < c + 16; i++) {
                // Since c is a multiple of 16, i % 16 is the offset inside the block; for example,
                // i = 37 in block c = 32 uses hash[5].
                userPassw[i] ^= hash[i % 16];
            }
        }

        //удаляем хвост из 00 байтов
        int pos = userPassw.length;
        // The clear value ends at the first zero byte, so padding is dropped, and so is anything
        // after a zero byte inside the password; without any zero byte the whole padded length is
        // kept. A 6-byte password padded to 16 gives pos = 6.
        for (int i = 0; i < userPassw.length; i++) {
            if (userPassw[i] == 0x00) {
                pos = i;
                break;
            }
        }
        byte[] newUserPassword = new byte[pos];
        System.arraycopy(userPassw, 0, newUserPassword, 0, pos);
        // The decrypted bytes replace the attribute, so later checks such as checkPassword see
        // clear text.
        request.setAttribute(new RadiusAttribute.RadiusAttributeString(Vendors.STANDART_VENDOR, 2, ByteBuffer.wrap(newUserPassword)));
    }

    /**
     * Recomputes MD5(identifier + password + challenge), taking the identifier from byte 0 of
     * attribute 3, and compares it with bytes 1 to 16 of that attribute. The challenge is
     * attribute 60 when present, otherwise the given authenticator. Returns false when attribute
     * 3, the challenge or the password is missing.
     */
    public static boolean checkChapPassword(RadiusAttributeSet packet, byte[] authenticator, String openPassword)
    {
        boolean result = false;
        RadiusAttribute<?> chapPassword = packet.getAttribute(Vendors.STANDART_VENDOR, 3);
        byte[] challengeBytes = authenticator;
        RadiusAttribute<?> challenge = packet.getAttribute(Vendors.STANDART_VENDOR, 60);
        if (challenge != null) {
            challengeBytes = challenge.getDataAsByteArray();
        }
        if ((chapPassword != null) && (challengeBytes != null) && (openPassword != null)) {
            try {
                byte[] chap = chapPassword.getDataAsByteArray();
                byte indent = chap[0];
                // The password is encoded as ISO-8859-1 here while encodeChapPassword uses UTF-8;
                // the two give the same bytes only for ASCII passwords.
                byte[] passwBytes = openPassword.getBytes("ISO-8859-1");
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(indent);
                md5.update(passwBytes);
                md5.update(challengeBytes);
                byte[] hash = md5.digest();
                result = true;
                for (int i = 0; i < hash.length; i++) {
                    if (hash[i] != chap[i + 1]) {
                        result = false;
                        break;
                    }
                }
            } catch (Exception ex) {
                // Exceptions are logged and not rethrown.
                RadiusUtils.log.error(ex.getMessage(), ex);
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Checks a digest answer carried as text in attribute 206 against sub-fields of attribute 207,
     * each sub-field being a code byte, a length byte and the value. Codes 10, 1, 2, 3 and 4 fill
     * user, realm, nonce, method and uri. The expected answer is
     * H(H(user:realm:password):nonce:H(method:uri)), each H a lowercased Utils.getDigest over
     * cp1251 text. It must equal the received string exactly, case included; a failure while
     * hashing is logged and gives false.
     */
    public static boolean checkDigestMD5Password(RadiusAttributeSet packet, String openPassw)
    {
        RadiusUtils.log.trace("try checkDigestMD5Password ");
        boolean result = false;
        try {
            String user = null;
            String realm = null;
            String nonce = null;
            String method = null;
            String uri = null;

            List<RadiusAttribute<?>> digestAttributes = packet.getAttributes(Vendors.STANDART_VENDOR, 207);
            RadiusAttribute.RadiusAttributeString digestResponseAttribute = (RadiusAttribute.RadiusAttributeString)packet.getAttribute(Vendors.STANDART_VENDOR, 206);
            String digestResponse = null;
            if (digestResponseAttribute != null) {
                digestResponse = digestResponseAttribute.getValue();
            }
            RadiusUtils.log.trace("digestAttributes=" + digestAttributes);
            RadiusUtils.log.trace("digestResponse=" + digestResponse);
            if ((digestAttributes != null) && (Utils.notBlankString(digestResponse))) {
                try {
                    // First layout: one sub-field per 207 attribute; the length byte at index 1 is
                    // skipped and the value runs to the end of the attribute.
                    for (RadiusAttribute<?> attr : digestAttributes) {
                        byte[] value = attr.getDataAsByteArray();
                        byte code = value[0];
                        String subValue = new String(value, 2, value.length - 2, "ISO-8859-1");
                        switch (code) {
                            case 10:
                                user = subValue;
                                break;
                            case 1:
                                realm = subValue;
                                break;
                            case 2:
                                nonce = subValue;
                                break;
                            case 3:
                                method = subValue;
                                break;
                            case 4:
                                uri = subValue;
                                break;
                        }
                    }
                } catch (Exception e) {
                    RadiusUtils.log.error(e.getMessage(), e);
                }
            }
            if (RadiusUtils.log.isTraceEnabled()) {
                RadiusUtils.log.trace("user =" + user + " realm =" + realm + " nonce = " + nonce + " method = " + method + " uri = " + uri);
            }
            // If any field is still missing, all are cleared and the first 207 attribute is read
            // again as several sub-fields packed together, so values from the two layouts are
            // never mixed.
            if ((user == null) || (realm == null) || (nonce == null) || (method == null) || (uri == null)) {
                RadiusUtils.log.trace("try all in one string");
                user = null;
                realm = null;
                nonce = null;
                method = null;
                uri = null;

                RadiusAttribute.RadiusAttributeString digestAttribute = (RadiusAttribute.RadiusAttributeString)packet.getAttribute(Vendors.STANDART_VENDOR, 207);
                RadiusUtils.log.trace("digestAttribute=" + digestAttribute);
                if ((digestAttribute != null) && (Utils.notBlankString(digestResponse))) {
                    try {
                        byte[] value = digestAttribute.getDataAsByteArray();
                        RadiusUtils.log.debug("value[]=" + Utils.bytesToHexString(value));
                        byte length = 0;


                        // Each step advances by the entry's own length byte, which counts the code
                        // and length bytes: bytes 10, 5, 'b', 'o', 'b' give user "bob" and move i
                        // by 5. The length byte is signed, so only entries up to 127 bytes are
                        // read.
                        for (int i = 0; i < value.length; i += length) {
                            byte code = value[i];
                            RadiusUtils.log.debug("code=" + code);
                            length = value[(i + 1)];
                            RadiusUtils.log.debug("length=" + length);
                            String subValue = new String(value, i + 2, length - 2, "ISO-8859-1");
                            RadiusUtils.log.debug("subValue=" + subValue);


                            switch (code) {
                                case 10:
                                    user = subValue;
                                    break;
                                case 1:
                                    realm = subValue;
                                    break;
                                case 2:
                                    nonce = subValue;
                                    break;
                                case 3:
                                    method = subValue;
                                    break;
                                case 4:
                                    uri = subValue;
                            }
                        }
                        if (RadiusUtils.log.isDebugEnabled()) {
                            RadiusUtils.log.debug("user =" + user + " realm =" + realm + " nonce = " + nonce + " method = " + method + " uri = " + uri);
                        }
                    } catch (Exception e) {
                        RadiusUtils.log.error(e.getMessage(), e);
                    }
                }
            }
            if ((user != null) && (realm != null) && (nonce != null) && (method != null) && (uri != null)) {
                // With user bob, realm r and password pw, the first hash is taken over the text
                // "bob:r:pw".
                String a1 = Utils.getDigest(user + ":" + realm + ":" + openPassw, "cp1251").toLowerCase();
                String a2 = Utils.getDigest(method + ":" + uri, "cp1251").toLowerCase();
                String validResult = Utils.getDigest(a1 + ":" + nonce + ":" + a2, "cp1251").toLowerCase();
                result = validResult.equals(digestResponse);
            }
        } catch (Exception e) {
            RadiusUtils.log.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * Verifies a digest answer spread over separate attributes: 103 response, 115 user name, 104
     * realm, 105 nonce, 108 method and 109 uri, optionally 111 algorithm, 110 qop, 114 nonce count
     * and 113 cnonce. On success it writes the server's own answer into attribute 106 of response.
     * It returns false when 103 is absent, the algorithm is not md5, a required attribute is
     * missing, the answer differs or an exception occurs.
     */
    public static boolean checkDigestPassword(RadiusAttributeSet packet, RadiusAttributeSet response, String openPassw)
    {
        RadiusAttribute<String> digestResponse = packet.getAttribute(Vendors.STANDART_VENDOR, 103);
        if (digestResponse != null) {
            try {
                RadiusAttribute<?> userName = packet.getAttribute(Vendors.STANDART_VENDOR, 115);
                RadiusAttribute<?> method = packet.getAttribute(Vendors.STANDART_VENDOR, 108);
                RadiusAttribute<?> uri = packet.getAttribute(Vendors.STANDART_VENDOR, 109);
                RadiusAttribute<?> realm = packet.getAttribute(Vendors.STANDART_VENDOR, 104);
                RadiusAttribute<String> nonce = packet.getAttribute(Vendors.STANDART_VENDOR, 105);
                RadiusAttribute<String> algoritm = packet.getAttribute(Vendors.STANDART_VENDOR, 111);

                if ((algoritm != null) && (!"md5".equalsIgnoreCase(algoritm.getValue()))) {
                    RadiusUtils.log.warn("Unsupported Digest-Algorithm=" + algoritm.getValue());
                    return false;
                }
                if ((userName == null) || (method == null) || (uri == null) || (realm == null) || (nonce == null)) {
                    RadiusUtils.log.warn("Incorrect Digest-Authentication attributes.");
                    return false;
                }

                RadiusAttribute<?> qop = packet.getAttribute(Vendors.STANDART_VENDOR, 110);
                RadiusAttribute<?> nonceCount = packet.getAttribute(Vendors.STANDART_VENDOR, 114);
                RadiusAttribute<?> cnonce = packet.getAttribute(Vendors.STANDART_VENDOR, 113);

                /*
                 * compute a1 :
                 * Username ":" Realm ":" Password
                 */
                byte[] colon = ":".getBytes("UTF-8");
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(userName.getDataAsByteArray());
                md5.update(colon);
                md5.update(realm.getDataAsByteArray());
                md5.update(colon);
                md5.update(openPassw.getBytes("UTF-8"));
                byte[] a1 = md5.digest();
                // The A1 hash becomes lowercase hex text because the final digest hashes hex
                // strings, not raw bytes.
                a1 = Utils.bytesToHexString(a1).toLowerCase().getBytes("UTF-8");

                /*
                 * compute a2 :
                 * Method ":" Digest URI
                 */
                md5.reset();
                md5.update(method.getDataAsByteArray());
                md5.update(colon);
                md5.update(uri.getDataAsByteArray());
                byte[] a2 = md5.digest();
                a2 = Utils.bytesToHexString(a2).toLowerCase().getBytes("UTF-8");

                /*
                 * compute clientResponse:
                 * H(a1) ":" nonce ":" nonceCount ":" cnonce ":" qop ":" H(a2)
                 * - without nonce count and cnonce if qop was not defined
                 */
                byte[] nonceBytes = nonce.getValue().getBytes("UTF-8");
                md5.reset();
                md5.update(a1);
                md5.update(colon);
                md5.update(nonceBytes);
                md5.update(colon);
                // With a non-empty qop, attributes 114 and 113 must also be present; otherwise the
                // resulting exception is caught and the check fails.
                if (qop != null) {
                    byte[] qopData = qop.getDataAsByteArray();
                    if ((qopData != null) & (qopData.length > 0)) {
                        md5.update(nonceCount.getDataAsByteArray());
                        md5.update(colon);
                        md5.update(cnonce.getDataAsByteArray());
                        md5.update(colon);
                        md5.update(qopData);
                        md5.update(colon);
                    }
                }
                md5.update(a2);

                byte[] resp = md5.digest();
                // Both sides are lowercased, so the comparison ignores case, unlike
                // checkDigestMD5Password.
                if (!Utils.bytesToHexString(resp).toLowerCase().equals(digestResponse.getValue().toLowerCase())) {
                    return false;
                }
                /*
                 * compute response:
                 * H(a1) ":" nonce ":" nonceCount ":" cnonce ":" qop ":" H(a2')
                 * - without nonce count and cnonce if qop was not defined
                 */
                md5.reset();
                // For the server answer, A2 is ':' followed by the uri with no method, so it
                // differs from the client's answer even with the same nonce.
                md5.update(colon);
                md5.update(uri.getDataAsByteArray());
                a2 = md5.digest();
                a2 = Utils.bytesToHexString(a2).toLowerCase().getBytes("UTF-8");

                md5.reset();
                md5.update(a1);
                md5.update(colon);
                md5.update(nonceBytes);
                md5.update(colon);
                if (qop != null) {
                    byte[] qopData = qop.getDataAsByteArray();
                    if ((qopData != null) & (qopData.length > 0)) {
                        md5.update(nonceCount.getDataAsByteArray());
                        md5.update(colon);
                        md5.update(cnonce.getDataAsByteArray());
                        md5.update(colon);
                        md5.update(qopData);
                        md5.update(colon);
                    }
                }
                md5.update(a2);

                resp = md5.digest();
                // The server answer is written only after the client's response matched.
                response.setAttribute(new RadiusAttribute.RadiusAttributeString(Vendors.STANDART_VENDOR, 106, Utils.bytesToHexString(resp).toLowerCase()));
            } catch (Exception e) {
                RadiusUtils.log.error(e.getMessage(), e);
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Tries each scheme in turn and returns true on the first match. The order is attribute 2 as
     * plain text or its cp1251 digest, then the 206/207 digest form, CHAP, MS-CHAPv2 and the split
     * digest form. MS-CHAPv2 and the split digest check may write into response, but they run only
     * when the earlier schemes fail. nas must not be null, since nas.isMppeAddTypesAndPolicy() is
     * read for the MS-CHAPv2 step.
     */
    public static boolean checkPassword(final Nas<?, ?, ?> nas, final String openPassw, final RadiusAttributeSet packet, final RadiusAttributeSet response, final byte[] secret, final byte[] authenticator) {

        RadiusAttribute.RadiusAttributeString pswd = (RadiusAttribute.RadiusAttributeString) packet.getAttribute(Vendors.STANDART_VENDOR, 2);
        if (pswd != null) {
            String userPassw = pswd.getValue();
            if ((userPassw != null) && (openPassw != null)) {
                // openPassw may hold either the clear password or its digest; attribute 2 matches
                // as clear text only after decryptPassword has replaced the ciphertext.
                if ((userPassw.equals(openPassw)) || Utils.getDigest(userPassw, "cp1251").equals(openPassw)) {
                    return true;
                }
            }
        }
        if (checkDigestMD5Password(packet, openPassw)) {
            return true;
        }
        if (checkChapPassword(packet, authenticator, openPassw)) {
            return true;
        }

        if (MSUtils.checkMSChapV2Password(packet, response, openPassw, secret, authenticator, nas.isMppeAddTypesAndPolicy())) {
            return true;
        }
        if (checkDigestPassword(packet, response, openPassw)) {
            return true;
        }
        return false;
    }

    /**
     * Volatile, so a change from another thread is seen by both logging methods; false turns them
     * into no-ops.
     */
    public volatile static boolean logEnable = true;

    /**
     * Starts a log row in the table for the module and the month of logMonthDate, creating the
     * table on first use. It returns the generated id, or 0 when logging is off or anything fails.
     * The row text is a newline, the current time as dd HH:mm:ss, another newline and the packet
     * text.
     */
    public static int insertToLog(DefaultServerSetup setup, int moduleId, RadiusPacket packet, Date logMonthDate) {

        int result = 0;

        if(!logEnable) {
            return 0;
        }

        String tableName = getLogTableName(moduleId, logMonthDate);
        // The connection is picked by setup from the table name and closed by try-with-resources.
        try (Connection con = setup.getDBTrashOrMasterConnectionFromPool(tableName))
        {
            checkAndCreateLogTable(setup, tableName, con);
            String query = "INSERT INTO " + tableName + " ( requests ) VALUES ( ? )";
            try (PreparedStatement ps = con.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, "\n" + TimeUtils.format(new Date(), "dd HH:mm:ss") + "\n" + packet.toString());
                ps.executeUpdate();
                // This id is the recordId that addToLog needs to append to the same row.
                result = ServerUtils.lastInsertId(ps);
            }
        }
        catch(Exception ex) {
            log.error(ex.getMessage(), ex);
        }
        return result;
    }

    /**
     * Appends another time-stamped packet to row recordId. logMonthDate must select the same table
     * as the insertToLog call that returned the id; otherwise no row matches and an error with the
     * full packet text is logged.
     */
    public static void addToLog(DefaultServerSetup setup, int moduleId, RadiusPacket packet, Date logMonthDate, int recordId) {

        if(!logEnable) {
            return;
        }

        Connection con = null;
        try {
            String tableName = getLogTableName(moduleId, logMonthDate);
            con = setup.getDBTrashOrMasterConnectionFromPool(tableName);
            if (con != null) {
                String logString = packet.toString();
                // LOW_PRIORITY and CONCAT are MySQL syntax; the appended text is a space followed
                // by the same newline, timestamp and packet layout as insertToLog.
                String query = "UPDATE LOW_PRIORITY " + tableName + " SET requests=CONCAT( requests, ' ', ? ) WHERE id=?";
                try (PreparedStatement ps = con.prepareStatement(query))
                {
                    ps.setString(1, "\n" + TimeUtils.format(new Date(), "dd HH:mm:ss") + "\n" + logString);
                    ps.setInt(2, recordId);
                    if(ps.executeUpdate() == 0) {
                        log.error("RadiusUtils.addToLog - can't append: date=" + logMonthDate.getTime() + " tableName=" + tableName + " record_id=" + recordId + " log:\n" + logString);
                    }
                }
            }
        }
        catch(Exception ex) {
            log.error(ex.getMessage(), ex);
        }
        finally {
            // The connection is closed here even when an exception was caught.
            ServerUtils.closeConnection(con);
        }
    }

    private static void checkAndCreateLogTable(DefaultServerSetup setup, String tableName, Connection con) throws SQLException {
        // The table has an auto-increment id and one LONGTEXT column that keeps growing as packets
        // are appended.
        String query = "CREATE TABLE " + tableName + "( id int auto_increment primary key NOT NULL,  requests LONGTEXT NOT NULL )";
        ServerUtils.checkAndCreatePeriodicTableName(con, tableName, query);
    }

    private static String getLogTableName(int moduleId, Date date) {
        // The name comes from ServerUtils using the log_server prefix, the date and the module id,
        // so both the module and the date select the table.
        return ServerUtils.getModuleMonthTableName("log_server", date, moduleId);
    }

    /**
     * JAXB adapter that stores a RadiusPacket as its wire bytes.
     */
    public static class RadiusPacketAdapter extends XmlAdapter<byte[], RadiusPacket> {

        @Override
        public byte[] marshal(RadiusPacket v) throws Exception {
            byte[] packet = new byte[4096];
            ByteBuffer bb = ByteBuffer.wrap(packet);
            // The packet is written into a 4096-byte buffer with a zero 16-byte array as the
            // second argument of write, and only the bytes up to the final position are returned.
            v.write(bb, new byte[16]);
            return Arrays.copyOf(packet, bb.position());
        }

        @Override
        public RadiusPacket unmarshal(byte[] v) throws Exception {
            ByteBuffer bb = ByteBuffer.wrap(v);
            return RadiusPacket.parse(bb);
        }
    }

    /**
     * The first pattern removes the literal 0/0/0/0/0/0 before anything else; the second removes
     * every non-digit.
     */
    private static final Pattern nasPortIdPattern1 = Pattern.compile("0/0/0/0/0/0");
    private static final Pattern nasPortIdPattern2 = Pattern.compile("[\\D]+");

    /**
     * Извлекает номер порта из атрибута Nas-Port или Nas-Port-Id или 0 если номер порта не задан.
     * @param request
     * @return
     */
    public static int getNasPort( final RadiusPacket request ) {
        // Attribute 5 wins when its value is a Number; any other value is logged, and the method
        // falls through to attribute 87.
        RadiusAttribute<?> nasPortAttribute = request.getAttribute( Vendors.STANDART_VENDOR, 5 );
        if( nasPortAttribute != null ) {
            Object result = nasPortAttribute.getValue();
            if( result instanceof Number ) {
                return ((Number)result).intValue();
            } else {
                log.error( "Can't parse Nas-Port attribute" );
            }
        }

        RadiusAttribute<?> nasPortIdAttribute = request.getAttribute( Vendors.STANDART_VENDOR, 87 );
        if(  nasPortIdAttribute != null ) {
            String nasPortId = String.valueOf( nasPortIdAttribute.getValue() );
            nasPortId = nasPortIdPattern1.matcher( nasPortId ).replaceAll( "" );
            nasPortId = nasPortIdPattern2.matcher( nasPortId ).replaceAll( "" );
            // Keeping at most the last 9 digits keeps the number below 1,000,000,000, within int
            // range; "GigabitEthernet0/0/1.100" becomes "001100", which parses to 1100.
            nasPortId = nasPortId.substring( Math.max( 0, nasPortId.length() - 9 ) );
            return Utils.parseInt( nasPortId, 0 );
        }

        // 0 when neither attribute gives a number.
        return 0;
    }
}
