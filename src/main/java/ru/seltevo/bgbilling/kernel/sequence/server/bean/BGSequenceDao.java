/*
 * Data access for search-related sequence records stored in the counter_sequence table, with ids
 * handled by AbstractIdDao. Rows are read into BGSequence beans, and the mode and type enums are
 * stored as their names.
 */
package ru.seltevo.bgbilling.kernel.sequence.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.sequence.common.bean.BGSequence;
import ru.seltevo.bgbilling.kernel.sequence.common.bean.enums.BGSequenceMode;
import ru.seltevo.bgbilling.kernel.sequence.common.bean.enums.BGSequenceType;
import ru.seltevo.common.TimeUtils;

public class BGSequenceDao extends AbstractIdDao<BGSequence>
{
    public BGSequenceDao( Connection con )
    {
        super( con, "counter_sequence" );
    }

    public List<BGSequence> list( BGSequenceType sequenceType) throws SQLException
    {
        // Matches rows whose sequence_type column holds the enum's name, for example "X" for a
        // constant X; "title" is passed on to the inherited list query.
        return list( "sequence_type=?", "title", sequenceType.name() );
    }

    @Override
    protected BGSequence getFromRS( ResultSet rs ) throws SQLException
    {
        // valueOf throws if a stored mode or type name matches no constant, so the text in these
        // columns must match the enum names exactly.
        return new BGSequence( rs.getInt( "id" ), rs.getString( "title" ))
            .setCounter( rs.getLong( "counter" ) )
            .setResetDate( TimeUtils.convertTimestampToLocalDateTime( rs.getTimestamp( "reset_date" ) ) )
            .setSequenceMode( BGSequenceMode.valueOf( rs.getString( "sequence_mode" ) ) )
            .setSequenceType( BGSequenceType.valueOf( rs.getString( "sequence_type" ) ) );
    }


    @Override
    protected void updateImpl( BGSequence sequence ) throws SQLException
    {

        // The counter column is absent from this list, so updates never overwrite it. The order
        // here must match the order of the setter calls below.
        List<String> fields = Arrays.asList("title", "reset_date", "sequence_mode", "sequence_type" );

        try( PreparedStatement ps = prepareStatement( sequence, fields ) )
        {
            int index = 1;

            ps.setString( index++, sequence.getTitle() );
            // Timestamp.valueOf throws on a null date, so the reset date must be set before an
            // update.
            ps.setTimestamp( index++, Timestamp.valueOf( sequence.getResetDate() ) );
            ps.setString( index++, sequence.getSequenceMode().name() );
            ps.setString( index++, sequence.getSequenceType().name() );

            // After the four fields, index is 5, the next free parameter position, and it is
            // handed on to executeUpdate.
            executeUpdate( sequence, index, ps );
        }
    }
}
