/*
 * Static helpers that turn loosely formatted text into numbers, booleans, lists and bit masks, and
 * turn numbers, digests and identifiers back into text. The parse helpers catch
 * NumberFormatException and return a caller-given default instead. The list helpers build on each
 * other: toList tokenises the text, toIntegerList drops tokens that are not numbers, and
 * enumToMask and toIntegerSet sit on top of toIntegerList. The stream, reflection and system
 * helpers stand apart from the rest. The only shared state is four static fields: the delimiter
 * string, the e-mail pattern, one SecureRandom and the hex digit table.
 */
package ru.seltevo.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Idable;

/**
 * Общие вспомогательные методы: разбор чисел и списков, форматирование, маски, дайджесты.
 */
public class Utils
{
    /**
     * StringTokenizer treats each character as a separate delimiter, so "1,2;3" splits into three
     * tokens.
     */
    private static final String DEFAULT_DELIMS = ",;";

    private static final Pattern EMAIL_PATTERN = Pattern.compile( "^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$" );

    /**
     * One generator is shared by every call to randomUUIDv7.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The digits are upper-case, so hex output looks like "0AFF".
     */
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    // строки

    public static boolean isEmptyString( String str )
    {
        return str == null || str.isEmpty();
    }

    public static boolean notEmptyString( String str )
    {
        return !isEmptyString( str );
    }

    public static boolean isBlankString( String str )
    {
        // Whitespace-only text counts as blank but not as empty: "  " is blank, yet isEmptyString
        // returns false for it.
        return str == null || str.trim().isEmpty();
    }

    public static boolean notBlankString( String str )
    {
        return !isBlankString( str );
    }

    public static String maskNull( String str )
    {
        return str == null ? "" : str;
    }

    public static String maskNull( String str, String def )
    {
        return str == null ? def : str;
    }

    public static BigDecimal maskNull( BigDecimal value )
    {
        return value == null ? BigDecimal.ZERO : value;
    }

    public static String maskBlank( String str, String def )
    {
        // Unlike maskNull, this also replaces a whitespace-only string with def.
        return isBlankString( str ) ? def : str;
    }

    public static String multiLetter( String letter, int count )
    {
        StringBuilder result = new StringBuilder();
        // A zero or negative count yields "".
        for( int i = 0; i < count; i++ )
        {
            result.append( letter );
        }
        return result.toString();
    }

    public static String booleanToStringInt( Boolean value )
    {
        // A null Boolean gives "0", the same as false.
        return value != null && value ? "1" : "0";
    }

    // коллекции

    public static boolean isEmptyCollection( Collection<?> collection )
    {
        return collection == null || collection.isEmpty();
    }

    public static boolean notEmptyCollection( Collection<?> collection )
    {
        return !isEmptyCollection( collection );
    }

    // разбор чисел

    public static int parseInt( String str )
    {
        return parseInt( str, 0 );
    }

    public static int parseInt( String str, int def )
    {
        // Null and unparsable text both give def. Surrounding spaces are trimmed first, so " 42 "
        // gives 42, while "4 2" or "42.0" gives def.
        if( str == null )
        {
            return def;
        }
        try
        {
            return Integer.parseInt( str.trim() );
        }
        catch( NumberFormatException ex )
        {
            return def;
        }
    }

    public static long parseLong( String str )
    {
        return parseLong( str, 0L );
    }

    public static long parseLong( String str, long def )
    {
        if( str == null )
        {
            return def;
        }
        try
        {
            // Values outside the long range also fail to parse and give def.
            return Long.parseLong( str.trim() );
        }
        catch( NumberFormatException ex )
        {
            return def;
        }
    }

    public static double parseDouble( String str, double def )
    {
        if( str == null )
        {
            return def;
        }
        try
        {
            // A comma is read as the decimal separator, so "3,5" parses as 3.5. Text with both
            // separators, such as "1,234.5", becomes "1.234.5" and falls back to def.
            return Double.parseDouble( str.trim().replace( ',', '.' ) );
        }
        catch( NumberFormatException ex )
        {
            return def;
        }
    }

    public static float parseFloat( String str, float def )
    {
        if( str == null )
        {
            return def;
        }
        try
        {
            return Float.parseFloat( str.trim().replace( ',', '.' ) );
        }
        catch( NumberFormatException ex )
        {
            return def;
        }
    }

    public static BigDecimal parseBigDecimal( String str, BigDecimal def )
    {
        // Unlike the int and long parsers, blank text goes straight to def without a parse
        // attempt.
        if( isBlankString( str ) )
        {
            return def;
        }
        try
        {
            // Inner spaces are treated as thousands separators and removed. For example, "1
            // 234,50" becomes 1234.50, keeping its scale of 2.
            return new BigDecimal( str.trim().replace( ',', '.' ).replace( " ", "" ) );
        }
        catch( NumberFormatException ex )
        {
            return def;
        }
    }

    /**
     * "1", "true", "yes", "on" - истина; пустое значение или нераспознанное - {@code def}.
     */
    public static boolean parseBoolean( String str, boolean def )
    {
        if( isBlankString( str ) )
        {
            return def;
        }
        // Case is ignored, so "TRUE" and "On" are accepted.
        str = str.trim().toLowerCase();
        if( "1".equals( str ) || "true".equals( str ) || "yes".equals( str ) || "on".equals( str ) )
        {
            return true;
        }
        // "0", "false", "no" and "off" give false explicitly. Any other value, such as "2",
        // returns def rather than false.
        if( "0".equals( str ) || "false".equals( str ) || "no".equals( str ) || "off".equals( str ) )
        {
            return false;
        }
        return def;
    }

    public static boolean parseBoolean( String str )
    {
        return parseBoolean( str, false );
    }

    // списки

    public static List<String> toList( String str )
    {
        return toList( str, DEFAULT_DELIMS );
    }

    /**
     * Разбивает строку по любому из символов {@code delims}; элементы обрезаются, пустые пропускаются.
     */
    public static List<String> toList( String str, String delims )
    {
        // Always returns a new mutable list, empty for null input and never null.
        List<String> result = new ArrayList<>();
        if( str == null )
        {
            return result;
        }
        StringTokenizer st = new StringTokenizer( str, delims );
        while( st.hasMoreTokens() )
        {
            String token = st.nextToken().trim();
            // Tokens made only of spaces, as in "1, ,2", are dropped after trimming.
            if( !token.isEmpty() )
            {
                result.add( token );
            }
        }
        return result;
    }

    public static List<Integer> toIntegerList( String str )
    {
        List<Integer> result = new ArrayList<>();
        for( String token : toList( str, DEFAULT_DELIMS ) )
        {
            try
            {
                // Tokens arrive already trimmed, so " 5 " counts. Tokens such as "5a", or numbers
                // past the int range, are skipped silently.
                result.add( Integer.parseInt( token ) );
            }
            catch( NumberFormatException ex )
            {
                // нечисловые элементы пропускаются
            }
        }
        return result;
    }

    public static Set<Integer> toIntegerSet( String str )
    {
        // Duplicates collapse while first-seen order is kept: "3,1,3" gives [3, 1].
        return new LinkedHashSet<>( toIntegerList( str ) );
    }

    public static List<Integer> toIdList( Collection<? extends Idable> list )
    {
        List<Integer> result = new ArrayList<>();
        if( list != null )
        {
            for( Idable item : list )
            {
                // Ids keep the collection's iteration order, duplicates included.
                result.add( item.getId() );
            }
        }
        return result;
    }

    public static String toString( Collection<?> collection )
    {
        return toString( collection, "," );
    }

    public static String toString( Collection<?> collection, String delim )
    {
        StringBuilder result = new StringBuilder();
        if( collection != null )
        {
            for( Object item : collection )
            {
                // The delimiter goes only between items, never before the first or after the last.
                // A null or empty collection gives "", and a null item prints as "null".
                if( result.length() > 0 )
                {
                    result.append( delim );
                }
                result.append( item );
            }
        }
        return result.toString();
    }

    public static String toString( InputStream is, String charset )
        throws IOException
    {
        // Reads the whole stream into memory before decoding it, and does not close the stream.
        return new String( readByBlock( is ), charset );
    }

    // маски

    /**
     * Перечень номеров через запятую в битовую маску: номер n - бит n.
     */
    public static long enumToMask( String str )
    {
        long result = 0;
        // toIntegerList has already dropped non-numeric entries; here numbers outside 0..63 are
        // dropped as well. For example, "0,3,70" gives 1 | 8 = 9.
        for( Integer value : toIntegerList( str ) )
        {
            if( value >= 0 && value < 64 )
            {
                result |= 1L << value;
            }
        }
        return result;
    }

    public static String maskToEnum( long mask )
    {
        StringBuilder result = new StringBuilder();
        // Inverse of enumToMask, listing set bits in ascending order: 9 gives "0,3", and 0 gives
        // "".
        for( int i = 0; i < 64; i++ )
        {
            if( (mask & (1L << i)) != 0 )
            {
                if( result.length() > 0 )
                {
                    result.append( ',' );
                }
                result.append( i );
            }
        }
        return result.toString();
    }

    /**
     * Значения в маску: значение v - бит (v - offset); "*" или пустой список - 0 (любое значение).
     */
    public static long packValues( List<String> values, int offset )
    {
        long result = 0;
        if( values == null )
        {
            return result;
        }
        for( String value : values )
        {
            // A "*" anywhere in the list discards bits already packed and returns 0, which stands
            // for any value.
            if( "*".equals( value ) )
            {
                return 0;
            }
            // A pos greater than 0 marks a "from-to" range. A leading minus has pos 0 and is read
            // as one number, so "-5" gives -5, which the v >= 0 check below ignores.
            int pos = value.indexOf( '-' );
            int from = parseInt( pos > 0 ? value.substring( 0, pos ) : value, -1 );
            // An unparsable end becomes -1. For "x-3", from is -1 and only 0..3 can set bits. For
            // "3-x", to is -1, so no bits are set.
            int to = pos > 0 ? parseInt( value.substring( pos + 1 ), -1 ) : from;
            // A reversed range such as "5-2" sets nothing. With offset 1, "1-3" sets bits 0..2,
            // giving mask 7.
            for( int v = from; v <= to; v++ )
            {
                int bit = v - offset;
                if( v >= 0 && bit >= 0 && bit < 64 )
                {
                    result |= 1L << bit;
                }
            }
        }
        return result;
    }

    public static String unpackValues( long mask, int offset )
    {
        // Zero means any value, matching what packValues returns for "*" or no values.
        if( mask == 0 )
        {
            return "*";
        }
        StringBuilder result = new StringBuilder();
        for( int i = 0; i < 64; i++ )
        {
            if( (mask & (1L << i)) != 0 )
            {
                if( result.length() > 0 )
                {
                    result.append( ',' );
                }
                // Adds the offset back, so unpackValues(7, 1) gives "1,2,3". Ranges are not
                // rebuilt; each value is listed separately.
                result.append( i + offset );
            }
        }
        return result.toString();
    }

    // форматирование

    private static DecimalFormat decimalFormat( String pattern, boolean grouping )
    {
        // The separators are fixed rather than taken from the default locale, so output is the
        // same wherever the code runs.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator( '.' );
        symbols.setGroupingSeparator( ' ' );
        DecimalFormat format = new DecimalFormat( pattern, symbols );
        format.setGroupingUsed( grouping );
        // HALF_UP replaces DecimalFormat's default HALF_EVEN, so 0.125 formats as 0.13 rather than
        // 0.12.
        format.setRoundingMode( RoundingMode.HALF_UP );
        return format;
    }

    public static String formatBigDecimal( BigDecimal value, int decimalCount )
    {
        if( value == null )
        {
            value = BigDecimal.ZERO;
        }
        // A negative decimalCount is treated as 0. toPlainString avoids exponent notation, so 1E+3
        // with 2 decimals gives "1000.00", and 2.345 gives "2.35".
        return value.setScale( Math.max( decimalCount, 0 ), RoundingMode.HALF_UP ).toPlainString();
    }

    public static String formatBigDecimalSumm( BigDecimal value )
    {
        return formatBigDecimal( value, 2 );
    }

    public static String formatCost( BigDecimal value )
    {
        // Null formats as "0.00", and 1234567.891 gives "1 234 567.89".
        return decimalFormat( "#,##0.00", true ).format( maskNull( value ) );
    }

    public static String formatInteger( int value )
    {
        // 1234567 gives "1 234 567".
        return decimalFormat( "#,##0", true ).format( value );
    }

    // телефоны, e-mail

    /**
     * Номер телефона из строки: только цифры; null, если цифр нет.
     */
    public static String normalizePhone( String phone )
    {
        if( phone == null )
        {
            return null;
        }
        // Every non-digit is removed, a leading plus included: "+7 (900) 123-45-67" gives
        // "79001234567".
        String digits = phone.replaceAll( "\\D", "" );
        return digits.isEmpty() ? null : digits;
    }

    /**
     * Первый корректный адрес из строки (адреса через запятую, точку с запятой или пробел); null, если нет.
     */
    public static String normalizeEmail( String email )
    {
        // Null input gives an empty list here, so the method returns null.
        for( String item : toList( email, ",; \t\r\n" ) )
        {
            if( EMAIL_PATTERN.matcher( item ).matches() )
            {
                return item.toLowerCase();
            }
        }
        return null;
    }

    // дайджесты

    public static String bytesToHexString( byte[] bytes )
    {
        if( bytes == null )
        {
            return "";
        }
        // Writes two characters per byte, high nibble first. Byte -1 gives "FF" because the 0x0F
        // mask drops the sign bits that the shift copies in.
        char[] result = new char[bytes.length * 2];
        for( int i = 0; i < bytes.length; i++ )
        {
            result[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
            result[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String( result );
    }

    public static byte[] getDigestBytes( byte[] data )
    {
        return getDigestBytes( data, "MD5" );
    }

    public static byte[] getDigestBytes( byte[] data, String algorithm )
    {
        try
        {
            // A new MessageDigest is obtained on every call, so no digest object is shared between
            // calls.
            return MessageDigest.getInstance( algorithm ).digest( data );
        }
        catch( NoSuchAlgorithmException ex )
        {
            // An unknown algorithm name surfaces as an unchecked IllegalArgumentException, so
            // callers need no checked catch.
            throw new IllegalArgumentException( ex );
        }
    }

    /**
     * MD5 строки в кодировке {@code charset}, шестнадцатеричной строкой.
     */
    public static String getDigest( String data, String charset )
    {
        return getDigest( data, charset, "MD5" );
    }

    public static String getDigest( String data, String charset, String algorithm )
    {
        // A null charset means UTF-8, while an unknown charset name throws from Charset.forName.
        // Null data is hashed as the empty string.
        Charset cs = charset == null ? StandardCharsets.UTF_8 : Charset.forName( charset );
        return bytesToHexString( getDigestBytes( maskNull( data ).getBytes( cs ), algorithm ) );
    }

    /**
     * UUID версии 7 (RFC 9562): 48 бит времени в миллисекундах, затем случайные биты.
     */
    public static UUID randomUUIDv7()
    {
        byte[] value = new byte[16];
        // All 16 bytes are randomised first. The time, version and variant fields then overwrite
        // their parts, leaving 74 random bits.
        RANDOM.nextBytes( value );
        long time = System.currentTimeMillis();
        for( int i = 0; i < 6; i++ )
        {
            // The time is stored big-endian: i = 0 takes bits 40..47 of the millisecond time and i
            // = 5 takes bits 0..7, so the leading bytes sort in time order.
            value[i] = (byte)(time >>> (40 - 8 * i));
        }
        // Sets the top nibble of byte 6 to 7, the version field.
        value[6] = (byte)((value[6] & 0x0F) | 0x70);
        // Sets the top two bits of byte 8 to binary 10, the variant field.
        value[8] = (byte)((value[8] & 0x3F) | 0x80);
        long msb = 0;
        long lsb = 0;
        for( int i = 0; i < 8; i++ )
        {
            // Masking with 0xFF stops a negative byte's sign extension from filling the higher
            // bits of msb with ones.
            msb = (msb << 8) | (value[i] & 0xFF);
        }
        for( int i = 8; i < 16; i++ )
        {
            lsb = (lsb << 8) | (value[i] & 0xFF);
        }
        return new UUID( msb, lsb );
    }

    // потоки

    public static byte[] readByBlock( InputStream is )
        throws IOException
    {
        // Keeps the whole stream in memory.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        flush( is, out );
        return out.toByteArray();
    }

    public static void flush( InputStream is, OutputStream os )
        throws IOException
    {
        byte[] buffer = new byte[8192];
        int count;
        // Copies until read returns -1 at end of stream. Neither stream is closed; closing them is
        // left to the caller.
        while( (count = is.read( buffer )) > 0 )
        {
            os.write( buffer, 0, count );
        }
        os.flush();
    }

    // классы

    public static <T> T newInstance( String className, Class<T> clazz )
        throws BGException
    {
        try
        {
            // The class needs a public no-argument constructor and must be assignable to clazz.
            // Any failure is wrapped in BGException, including a ClassCastException from
            // asSubclass or an exception thrown by the constructor.
            return Class.forName( className ).asSubclass( clazz ).getConstructor().newInstance();
        }
        catch( Exception ex )
        {
            throw new BGException( "Ошибка создания объекта класса " + className, ex );
        }
    }

    /**
     * Классы пакета (без вложенных пакетов) из каталогов и jar-файлов classpath.
     */
    public static List<Class<?>> getClassList( String packageName )
    {
        List<Class<?>> result = new ArrayList<>();
        String path = packageName.replace( '.', '/' );
        // The thread's context loader is tried first. When none is set, the loader of this class
        // is used.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if( loader == null )
        {
            loader = Utils.class.getClassLoader();
        }
        // The ordered set removes duplicates when the same package appears in several class path
        // roots.
        Set<String> names = new LinkedHashSet<>();
        try
        {
            Enumeration<URL> resources = loader.getResources( path );
            while( resources.hasMoreElements() )
            {
                URL url = resources.nextElement();
                if( "file".equals( url.getProtocol() ) )
                {
                    // URL paths are percent-encoded, so a name such as "%20" must be decoded
                    // before File can find it. listFiles returns null when the path is not a
                    // directory.
                    File[] files = new File( URLDecoder.decode( url.getFile(), StandardCharsets.UTF_8 ) ).listFiles();
                    if( files != null )
                    {
                        for( File file : files )
                        {
                            String name = file.getName();
                            // Names containing "$" are nested, inner or anonymous classes and are
                            // skipped. The six characters of ".class" are stripped below.
                            if( name.endsWith( ".class" ) && !name.contains( "$" ) )
                            {
                                names.add( packageName + "." + name.substring( 0, name.length() - 6 ) );
                            }
                        }
                    }
                }
                else if( "jar".equals( url.getProtocol() ) )
                {
                    JarURLConnection connection = (JarURLConnection)url.openConnection();
                    // With caches off, the JarFile belongs to this call, so closing it in
                    // try-with-resources does not close a shared cached copy.
                    connection.setUseCaches( false );
                    try( JarFile jar = connection.getJarFile() )
                    {
                        Enumeration<JarEntry> entries = jar.entries();
                        while( entries.hasMoreElements() )
                        {
                            String name = entries.nextElement().getName();
                            // Only direct members of the package pass. For path "a/b",
                            // "a/b/C.class" becomes "a.b.C", but "a/b/c/D.class" fails the check
                            // for a further slash.
                            if( name.startsWith( path + "/" ) && name.endsWith( ".class" ) && !name.contains( "$" )
                                && name.indexOf( '/', path.length() + 1 ) < 0 )
                            {
                                names.add( name.substring( 0, name.length() - 6 ).replace( '/', '.' ) );
                            }
                        }
                    }
                }
            }
        }
        catch( IOException ex )
        {
            // Any I/O error aborts the whole scan as an unchecked exception.
            throw new IllegalStateException( "Ошибка чтения пакета " + packageName, ex );
        }
        for( String name : names )
        {
            try
            {
                // Passing false loads each class without running its static initialisers. Classes
                // that cannot be found or linked are left out of the result.
                result.add( Class.forName( name, false, loader ) );
            }
            catch( ClassNotFoundException | LinkageError ex )
            {
                // класс не загружается - пропускаем
            }
        }
        return result;
    }

    // система

    public static String getOsJavaVersion( boolean full )
    {
        String result = System.getProperty( "os.name" ) + " " + System.getProperty( "os.arch" ) + ", Java "
                        + System.getProperty( "java.version" );
        if( full )
        {
            // The full form adds the vendor, VM name, VM version and OS version in parentheses.
            result += " (" + System.getProperty( "java.vendor" ) + ", " + System.getProperty( "java.vm.name" ) + " "
                      + System.getProperty( "java.vm.version" ) + ", " + System.getProperty( "os.version" ) + ")";
        }
        return result;
    }

    /**
     * Проверка версии Java, на которой работает сервер: нужна 21 или новее.
     */
    public static void checkJava()
        throws BGException
    {
        // feature() is the leading number of the runtime version string.
        if( Runtime.version().feature() < 21 )
        {
            throw new BGException( "Требуется Java 21 или новее, используется " + System.getProperty( "java.version" ) );
        }
    }

    public static String memoryStatus()
    {
        Runtime runtime = Runtime.getRuntime();
        // Integer division truncates, so 1.9 MB is reported as 1M.
        long mb = 1024 * 1024;
        // "used" is derived as total minus free, and "max" is the largest heap the JVM may grow
        // to.
        return "Memory: total=" + runtime.totalMemory() / mb + "M, free=" + runtime.freeMemory() / mb + "M, used="
               + (runtime.totalMemory() - runtime.freeMemory()) / mb + "M, max=" + runtime.maxMemory() / mb + "M";
    }

    public static String memoryStatusShort()
    {
        Runtime runtime = Runtime.getRuntime();
        long mb = 1024 * 1024;
        // Short form is "used/max", for example "512M/2048M".
        return (runtime.totalMemory() - runtime.freeMemory()) / mb + "M/" + runtime.maxMemory() / mb + "M";
    }
}
