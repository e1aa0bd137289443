/*
 * Reads and writes contract patterns in contract_pattern over one JDBC connection supplied by the
 * caller, and builds contract numbers from a name pattern. Every full read goes through getFromRS,
 * which maps a row to a ContractPattern bean; updateContractPattern writes the same columns back,
 * inserting or updating by id. getContractTitle expands macros, takes sequence numbers from the
 * contract table, and records every title it issues in a static set shared by all instances. A
 * title stays in that set until removeContractTitleFromLastTitles removes it.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.server.dao;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.ContractPatternInfo;
import ru.seltevo.bgbilling.kernel.generator.server.bean.BGGeneratorDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.IdTitle;

/**
 * Шаблоны договоров (таблица contract_pattern) и формирование номера договора по шаблону имени.
 */
public class ContractPatternDao
{
    private static final String TABLE = "contract_pattern";

    /**
     * Номера, выданные по шаблонам, но ещё не ставшие договорами или уже удалённые: не даёт
     * выдать один номер дважды при одновременном создании.
     */
    private static final Set<String> LAST_TITLES = Collections.synchronizedSet( new HashSet<>() );

    /**
     * Matches ${...} and captures the text inside, for example ${N5} gives N5; the capture stops
     * at the first }, so macros cannot nest.
     */
    private static final Pattern MACRO = Pattern.compile( "\\$\\{([^}]+)\\}" );

    /**
     * Belongs to the caller; no method here closes it or commits on it.
     */
    private final Connection con;

    public ContractPatternDao( Connection con )
    {
        this.con = con;
    }

    /**
     * Frees a title issued by getContractTitle. Until then the title stays in the set, where
     * getContractTitle skips it for ${N} numbers and counts it when it looks for the next ${NR}
     * number.
     */
    public static void removeContractTitleFromLastTitles( String title )
    {
        LAST_TITLES.remove( title );
    }

    /**
     * Maps the current row to a bean. Blank data leaves the document null; unparsable XML is
     * rethrown as SQLException naming the pattern id, so one bad row makes list() fail.
     */
    private static ContractPattern getFromRS( ResultSet rs )
        throws SQLException
    {
        String data = rs.getString( "data" );
        Document document = null;
        if( Utils.notBlankString( data ) )
        {
            try
            {
                document = XMLUtils.parseDocument( new InputSource( new StringReader( data ) ) );
            }
            catch( Exception e )
            {
                throw new SQLException( "Ошибка разбора данных шаблона " + rs.getInt( "id" ), e );
            }
        }
        // A NULL closesumma becomes BigDecimal.ZERO, and NULL numeric columns read as 0 through
        // getInt and getLong. tpid holds the tariff plan ids joined by commas, as
        // updateContractPattern writes them.
        return new ContractPattern()
            .setId( rs.getInt( "id" ) )
            .setTitle( rs.getString( "title" ) )
            .setClosesumma( Optional.ofNullable( rs.getBigDecimal( "closesumma" ) ).orElse( BigDecimal.ZERO ) )
            .setLimitMode( rs.getString( "limit_mode" ) )
            .setTariffPlanList( Utils.toList( rs.getString( "tpid" ) ) )
            .setTariffGroupList( Utils.toIntegerList( rs.getString( "tgid" ) ) )
            .setGroups( rs.getLong( "gr" ) )
            .setContractLabels( Utils.toIntegerSet( rs.getString( "labels" ) ) )
            .setMode( rs.getInt( "mode" ) )
            .setFc( rs.getInt( "fc" ) )
            .setParamsGroupId( rs.getInt( "pgid" ) )
            .setDaysToLive( rs.getInt( "dtl" ) )
            .setScriptList( Utils.toIntegerList( rs.getString( "scripts" ) ) )
            .setPatternId( rs.getInt( "title_pattern_id" ) )
            .setNamePatternId( rs.getInt( "name_pattern_id" ) )
            .setStatus( rs.getInt( "status" ) )
            .setDomainId( rs.getInt( "domain_id" ) )
            .setHidden( rs.getBoolean( "hidden" ) )
            .setData( document )
            .setObjectString( rs.getString( "objects" ) )
            .setPatternMode( rs.getString( "pattern_mode" ) )
            .setMasterHandlerClass( rs.getString( "master_handler_class" ) )
            .setMasterTariffMode( rs.getString( "master_tariff_mode" ) )
            .setMasterRequiredParameterIds( Utils.toIntegerSet( rs.getString( "master_required_params" ) ) )
            .setMasterOptionalParameterIds( Utils.toIntegerSet( rs.getString( "master_optional_params" ) ) );
    }

    /**
     * Returns null when no row has this id.
     */
    public ContractPattern getPattern( int id )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + TABLE + " WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            try( ResultSet rs = ps.executeQuery() )
            {
                return rs.next() ? getFromRS( rs ) : null;
            }
        }
    }

    /**
     * All rows, sorted by title.
     */
    public List<ContractPattern> list()
        throws SQLException
    {
        List<ContractPattern> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + TABLE + " ORDER BY title" );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                result.add( getFromRS( rs ) );
            }
        }
        return result;
    }

    /**
     * Коды и названия шаблонов, по названию.
     */
    public List<IdTitle> getPatternTitleList()
        throws SQLException
    {
        List<IdTitle> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM " + TABLE + " ORDER BY title" );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                result.add( new IdTitle( rs.getInt( 1 ), rs.getString( 2 ) ) );
            }
        }
        return result;
    }

    /**
     * Краткие сведения о шаблонах для выбора при создании договора; titlePattern - шаблон имени
     * генератора номера.
     */
    public List<ContractPatternInfo> getPatternInfoList()
        throws SQLException
    {
        BGGeneratorDao generatorDao = new BGGeneratorDao( con );
        List<ContractPatternInfo> result = new ArrayList<>();
        for( ContractPattern pattern : list() )
        {
            // A name_pattern_id of 0 or less, or a generator that no longer exists, gives an empty
            // titlePattern.
            String titlePattern = pattern.getNamePatternId() > 0
                ? generatorDao.opt( pattern.getNamePatternId() ).map( generator -> generator.getPattern() ).orElse( "" )
                : "";
            result.add( new ContractPatternInfo()
                .setId( pattern.getId() )
                .setTitle( pattern.getTitle() )
                .setTitlePattern( titlePattern )
                .setPatternMode( pattern.getPatternMode() ) );
        }
        return result;
    }

    /**
     * Сохраняет шаблон; id &lt;= 0 - новый шаблон. Возвращает код шаблона.
     */
    public int updateContractPattern( int id, ContractPattern pattern )
        throws SQLException
    {
        // One SET clause serves both the UPDATE and the INSERT ... SET form.
        String set = " SET title=?, closesumma=?, limit_mode=?, tpid=?, tgid=?, gr=?, labels=?, mode=?, fc=?, pgid=?, dtl=?, scripts=?,"
            + " title_pattern_id=?, name_pattern_id=?, status=?, domain_id=?, hidden=?, data=?, objects=?, pattern_mode=?,"
            + " master_handler_class=?, master_tariff_mode=?, master_required_params=?, master_optional_params=?";
        boolean update = id > 0;
        String query = update ? "UPDATE " + TABLE + set + " WHERE id=?" : "INSERT INTO " + TABLE + set;
        // Generated keys are requested in both cases but read only after an INSERT.
        try( PreparedStatement ps = con.prepareStatement( query, PreparedStatement.RETURN_GENERATED_KEYS ) )
        {
            // Parameters must follow the column order of set; the WHERE id placeholder comes last,
            // so a new column needs its setter before the id.
            int index = 1;
            ps.setString( index++, pattern.getTitle() );
            ps.setBigDecimal( index++, pattern.getClosesumma() );
            ps.setString( index++, pattern.getLimitMode() );
            // A null tariff plan list is stored as an empty string; for example ["1","5"] is
            // stored as 1,5.
            ps.setString( index++, pattern.getTariffPlanList() == null ? "" : String.join( ",", pattern.getTariffPlanList() ) );
            ps.setString( index++, Utils.toString( pattern.getTariffGroupList() ) );
            ps.setLong( index++, pattern.getGroups() );
            // Labels come from the bean set when it is non-empty, otherwise from the data XML.
            ps.setString( index++, Utils.toString( labelsFromData( pattern ) ) );
            ps.setInt( index++, pattern.getMode() );
            ps.setInt( index++, pattern.getFc() );
            ps.setInt( index++, pattern.getParamsGroupId() );
            ps.setInt( index++, pattern.getDaysToLive() );
            ps.setString( index++, Utils.toString( pattern.getScriptList() ) );
            ps.setInt( index++, pattern.getPatternId() );
            ps.setInt( index++, pattern.getNamePatternId() );
            ps.setInt( index++, pattern.getStatus() );
            ps.setInt( index++, pattern.getDomainId() );
            ps.setBoolean( index++, pattern.isHidden() );
            // Null data is stored as SQL NULL.
            ps.setString( index++, pattern.getData() == null ? null : XMLUtils.serializeToString( pattern.getData(), false ) );
            ps.setString( index++, pattern.getObjectString() );
            ps.setString( index++, pattern.getPatternMode() );
            ps.setString( index++, pattern.getMasterHandlerClass() );
            ps.setString( index++, pattern.getMasterTariffMode() );
            ps.setString( index++, Utils.toString( pattern.getMasterRequiredParameterIds() ) );
            ps.setString( index++, Utils.toString( pattern.getMasterOptionalParameterIds() ) );
            if( update )
            {
                ps.setInt( index++, id );
            }
            ps.executeUpdate();
            // The new id is read through ServerUtils.lastInsertId from the generated keys.
            return update ? id : ServerUtils.lastInsertId( ps );
        }
    }

    /**
     * Метки шаблона: заданные в бине, иначе элементы contractLabels/item данных шаблона.
     */
    private static Set<Integer> labelsFromData( ContractPattern pattern )
    {
        // A null or empty bean set falls through to the XML; for example, an empty set with
        // <contractLabels><item id="4"/></contractLabels> in data gives {4}.
        if( pattern.getContractLabels() != null && !pattern.getContractLabels().isEmpty() )
        {
            return pattern.getContractLabels();
        }
        Set<Integer> result = new HashSet<>();
        if( pattern.getData() != null )
        {
            // getElementsByTagName searches the whole document, so contractLabels at any depth is
            // counted, not only directly under the root.
            org.w3c.dom.NodeList items = pattern.getData().getElementsByTagName( "contractLabels" );
            for( int i = 0; i < items.getLength(); i++ )
            {
                org.w3c.dom.NodeList children = ( (org.w3c.dom.Element)items.item( i ) ).getElementsByTagName( "item" );
                for( int j = 0; j < children.getLength(); j++ )
                {
                    // parseInt is given 0 as its default, so an item without a usable id
                    // contributes 0.
                    result.add( Utils.parseInt( ( (org.w3c.dom.Element)children.item( j ) ).getAttribute( "id" ), 0 ) );
                }
            }
        }
        return result;
    }

    /**
     * COUNT(*) always returns one row, so a group used by no pattern gives 0.
     */
    public int getCountByParameterGroupId( int parameterGroupId )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM " + TABLE + " WHERE pgid=?" ) )
        {
            ps.setInt( 1, parameterGroupId );
            try( ResultSet rs = ps.executeQuery() )
            {
                return rs.next() ? rs.getInt( 1 ) : 0;
            }
        }
    }

    /**
     * Количество шаблонов по группам параметров: группа - число шаблонов.
     */
    public Map<Integer, Integer> getPatternParameterGroupCountMap()
        throws SQLException
    {
        // A NULL pgid group is read as key 0, because getInt returns 0 for NULL.
        Map<Integer, Integer> result = new HashMap<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT pgid, COUNT(*) FROM " + TABLE + " GROUP BY pgid" );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                result.put( rs.getInt( 1 ), rs.getInt( 2 ) );
            }
        }
        return result;
    }

    /**
     * Номер договора по шаблону имени: ${Y2}, ${Y4}, ${time:формат} - дата создания; ${NX} -
     * порядковый номер договора, дополненный нулями до X знаков; ${NRX} - следующий номер среди
     * договоров с тем же именем после прочих подстановок.
     */
    public String getContractTitle( String namePattern, Date date )
        throws SQLException
    {
        // A blank pattern returns null and generates no title.
        if( Utils.isBlankString( namePattern ) )
        {
            return null;
        }
        StringBuilder result = new StringBuilder();
        // Only the first ${NR...} is recorded; its number is not inserted now, and relativePos
        // marks where it goes after the rest of the pattern is expanded.
        String relativeMacro = null;
        int relativeDigits = 0;
        int relativePos = -1;
        // For each ${N} occurrence: its start in result, the length written there, and the
        // requested digits; used to rewrite every occurrence when the number changes.
        List<int[]> numberPositions = new ArrayList<>();
        long number = 0;
        Matcher m = MACRO.matcher( namePattern );
        int last = 0;
        while( m.find() )
        {
            // Literal text between macros is copied unchanged.
            result.append( namePattern, last, m.start() );
            last = m.end();
            String macro = m.group( 1 );
            if( macro.equals( "Y2" ) )
            {
                result.append( new SimpleDateFormat( "yy" ).format( date ) );
            }
            else if( macro.equals( "Y4" ) )
            {
                result.append( new SimpleDateFormat( "yyyy" ).format( date ) );
            }
            else if( macro.startsWith( "time:" ) )
            {
                // The text after "time:" is a SimpleDateFormat pattern, for example ${time:MMdd}
                // gives month and day as four digits; an invalid pattern throws
                // IllegalArgumentException out of this method.
                result.append( new SimpleDateFormat( macro.substring( 5 ) ).format( date ) );
            }
            else if( macro.startsWith( "NR" ) && relativeMacro == null )
            {
                relativeMacro = macro;
                // The digits after NR give the width, for example NR4 gives 4; parseInt falls back
                // to 1.
                relativeDigits = Utils.parseInt( macro.substring( 2 ), 1 );
                // Only the position is stored, and nothing is appended, so the suffix starts here.
                relativePos = result.length();
            }
            else if( macro.startsWith( "N" ) )
            {
                // The database is queried at most once per call, and every ${N} macro shares that
                // one number.
                if( numberPositions.isEmpty() )
                {
                    number = nextContractNumber();
                }
                // For example ${N5} with number 42 gives 00042, and ${N} has width 1 and gives 42.
                int digits = Utils.parseInt( macro.substring( 1 ), 1 );
                String value = pad( number, digits );
                // value.length() is stored because it can exceed digits, for example 123456 for
                // ${N5}, so a later replacement removes exactly the text written.
                numberPositions.add( new int[] { result.length(), value.length(), digits } );
                result.append( value );
            }
            else
            {
                // Unknown macros stay as written, braces included, for example ${X}.
                result.append( m.group() );
            }
        }
        // Text after the last macro.
        result.append( namePattern.substring( last ) );

        if( relativeMacro == null )
        {
            // A synchronizedSet locks on itself, so this block holds the same lock as its own
            // methods, and check-then-add cannot interleave between threads.
            synchronized( LAST_TITLES )
            {
                String title = result.toString();
                // Without ${N} positions the loop does not run, and the title is returned as
                // expanded.
                while( !numberPositions.isEmpty() && LAST_TITLES.contains( title ) )
                {
                    // Raises the number until the title is not pending, for example A-00042
                    // pending leads to trying A-00043.
                    number++;
                    StringBuilder next = new StringBuilder( result );
                    // Positions are replaced from last to first, so a replacement that changes
                    // length does not shift offsets that are still to be used; each pass starts
                    // again from the original result.
                    for( int i = numberPositions.size() - 1; i >= 0; i-- )
                    {
                        int[] position = numberPositions.get( i );
                        next.replace( position[0], position[0] + position[1], pad( number, position[2] ) );
                    }
                    title = next.toString();
                }
                LAST_TITLES.add( title );
                return title;
            }
        }

        // Splits at the ${NR} spot, for example A-${NR3}/X gives prefix A- and suffix /X.
        String prefix = result.substring( 0, relativePos );
        String suffix = result.substring( relativePos );
        // Matches titles with exactly relativeDigits digits between the escaped prefix and suffix,
        // for example ^A-[0-9]{3}/X$.
        String regexp = "^" + quote( prefix ) + "[0-9]{" + relativeDigits + "}" + quote( suffix ) + "$";
        long max = 0;
        // max stays 0 when nothing matches, so the first title is A-001/X.
        try( PreparedStatement ps = con.prepareStatement( "SELECT title FROM contract WHERE title REGEXP ?" ) )
        {
            ps.setString( 1, regexp );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    max = Math.max( max, relativeNumber( rs.getString( 1 ), prefix, suffix ) );
                }
            }
        }
        synchronized( LAST_TITLES )
        {
            // Pending titles of the same length, prefix and suffix also raise max, so concurrent
            // calls made before their contracts exist get different numbers.
            for( String title : LAST_TITLES )
            {
                if( title.startsWith( prefix ) && title.endsWith( suffix ) && title.length() == prefix.length() + relativeDigits + suffix.length() )
                {
                    max = Math.max( max, relativeNumber( title, prefix, suffix ) );
                }
            }
            // For example, a highest existing A-007/X gives A-008/X.
            String title = prefix + pad( max + 1, relativeDigits ) + suffix;
            LAST_TITLES.add( title );
            return title;
        }
    }

    /**
     * The text between prefix and suffix; a non-numeric middle counts as 0 through the parseLong
     * default.
     */
    private static long relativeNumber( String title, String prefix, String suffix )
    {
        String number = title.substring( prefix.length(), title.length() - suffix.length() );
        return Utils.parseLong( number, 0 );
    }

    /**
     * The highest contract id plus 1, or 1 for an empty table; the number is not reserved, so
     * repeats are avoided only through LAST_TITLES.
     */
    private long nextContractNumber()
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT IFNULL(MAX(id), 0) + 1 FROM contract" );
             ResultSet rs = ps.executeQuery() )
        {
            return rs.next() ? rs.getLong( 1 ) : 1;
        }
    }

    /**
     * Backslash-escapes regex metacharacters so prefix and suffix match literally, for example A.1
     * becomes A\.1.
     */
    private static String quote( String value )
    {
        return value.replaceAll( "([.^$*+?()\\[\\]{}|\\\\])", "\\\\$1" );
    }

    /**
     * Left-pads with zeros up to digits and keeps longer numbers whole, for example pad(7, 3)
     * gives 007 and pad(1234, 3) gives 1234.
     */
    private static String pad( long number, int digits )
    {
        String value = String.valueOf( number );
        StringBuilder result = new StringBuilder();
        for( int i = value.length(); i < digits; i++ )
        {
            result.append( '0' );
        }
        return result.append( value ).toString();
    }
}
