/*
 * Maps BGGenerator beans to the counter_generator table for the id-based DAO base class. The
 * generator type is stored as its enum constant name and read back with valueOf.
 */
package ru.seltevo.bgbilling.kernel.generator.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.generator.common.bean.BGGenerator;
import ru.seltevo.bgbilling.kernel.generator.common.bean.enums.BGGeneratorType;

public class BGGeneratorDao extends AbstractIdDao<BGGenerator> {

    public BGGeneratorDao(Connection con) {
        super(con, "counter_generator");
    }

    public List<BGGenerator> list(BGGeneratorType generatorType) throws SQLException {
        // The type is bound by its name, so a row matches only when generator_type holds exactly
        // that constant's name.
        return list("generator_type=?", "title", generatorType.name());
    }

    @Override
    protected BGGenerator getFromRS(ResultSet rs) throws SQLException {
        return new BGGenerator()
                .setId(rs.getInt("id"))
                .setTitle(rs.getString("title"))
                .setPattern(rs.getString("pattern"))
                .setSequenceId(rs.getInt("sequence_id"))
                .setGeneratorType(BGGeneratorType.valueOf(rs.getString("generator_type")));
    }

    @Override
    protected void updateImpl(BGGenerator generator) throws SQLException {
        // The order title, pattern, sequence_id, generator_type must match the parameter setters
        // below.
        List<String> fields = Arrays.asList("title", "pattern", "sequence_id", "generator_type");
        try (PreparedStatement ps = prepareStatement(generator, fields)) {
            int index=1;
            ps.setString(index++, generator.getTitle());
            ps.setString(index++, generator.getPattern());
            ps.setInt(index++, generator.getSequenceId());
            ps.setString(index++, generator.getGeneratorType().name());

            // index is 5 here after four parameters and is handed on as the next free position.
            executeUpdate(generator, index, ps);
        }
    }
}
