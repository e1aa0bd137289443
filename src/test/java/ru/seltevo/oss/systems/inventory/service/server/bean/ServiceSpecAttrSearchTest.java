package ru.seltevo.oss.systems.inventory.service.server.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrText;
import ru.seltevo.oss.kernel.entity.server.bean.EntitySpecAttrDao;
import ru.seltevo.oss.systems.inventory.service.common.bean.ServiceSpec;

/**
 * Атрибуты сущности через общий DAO сущностей: значения сохраняются вместе со спецификацией услуги,
 * поиск по значению атрибута находит её.
 */
public class ServiceSpecAttrSearchTest
{
    @Test
    public void searchByAttribute()
        throws Exception
    {
        // Same connection properties and defaults as the other DAO tests.
        try( Connection con = DriverManager.getConnection( System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" ),
                                                           System.getProperty( "db.user", "root" ), System.getProperty( "db.pswd", "" ) ) )
        {
            // Everything is rolled back in finally, including the directory attribute created
            // below.
            con.setAutoCommit( false );
            try
            {
                // updateDirectoryItem returns the attribute with its assigned id. That id keys the
                // values stored below.
                EntitySpecAttr code = new EntitySpecAttrDao( con ).updateDirectoryItem(
                    new EntitySpecAttr().setTitle( "Код услуги" ).setType( EntitySpecAttrType.TEXT.getCode() ) );

                Map<Integer, EntityAttr> attributes = new HashMap<>();
                // The map key and the id inside the value must be the same attribute id.
                attributes.put( code.getId(), new EntityAttrText( 0, code.getId(), "IPTV-77" ) );
                ServiceSpec spec = new ServiceSpec().setTitle( "Тестовая услуга" ).setEntityAttributes( attributes );

                ServiceSpecDao dao = new ServiceSpecDao( con );
                // The attribute values are saved together with the spec, and the spec gets its id
                // here.
                dao.update( spec );

                // "TV-7" is only part of "IPTV-77", yet exactly this spec is found. So the text
                // filter matches on a substring.
                List<FilterEntityAttr> found = List.of( new FilterEntityAttrText( Set.of( code.getId() ), "TV-7" ) );
                assertEquals( List.of( spec.getId() ), dao.list( -1, null, null, null, found ).stream().map( ServiceSpec::getId ).toList() );

                // "SAT" occurs nowhere in the value, so nothing is found.
                List<FilterEntityAttr> missing = List.of( new FilterEntityAttrText( Set.of( code.getId() ), "SAT" ) );
                assertTrue( dao.list( -1, null, null, null, missing ).isEmpty() );
            }
            finally
            {
                con.rollback();
            }
        }
    }
}
