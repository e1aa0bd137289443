/*
 * Integration tests for searching service specs by attribute values. Attribute definitions are
 * created with EntitySpecAttrDao, and their values are attached to a ServiceSpec under each
 * definition's id. The spec is saved with ServiceSpecDao, and list is then called with attribute
 * filters to see whether the spec comes back. Each test works on one connection with autocommit
 * off and rolls back in finally, so the definitions, specs and values it creates are discarded.
 */
package ru.seltevo.oss.systems.inventory.service.server.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrContract;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrContract;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrText;
import ru.seltevo.oss.kernel.entity.server.bean.EntitySpecAttrDao;
import ru.seltevo.oss.systems.inventory.service.common.bean.ServiceSpec;

/**
 * Атрибуты сущности через общий DAO сущностей: значения сохраняются вместе со спецификацией услуги,
 * поиск по значению атрибута находит её.
 */
public class ServiceSpecAttrSearchTest
{
    /**
     * The stored text IPTV-77 is found by the fragment TV-7 and not by SAT, so the text filter
     * matches part of the value; the phone, contract and list filters are each expected to return
     * the same single spec.
     */
    @Test
    public void searchByAttribute()
        throws Exception
    {
        try( Connection con = DriverManager.getConnection( System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" ),
                                                           System.getProperty( "db.user", "root" ), System.getProperty( "db.pswd", "" ) ) )
        {
            con.setAutoCommit( false );
            try
            {
                // The definition returned here carries the id that keys the value map and the
                // filters below; it is built inline with the same calls the attr helper makes.
                EntitySpecAttr code = new EntitySpecAttrDao( con ).updateDirectoryItem(
                    new EntitySpecAttr().setTitle( "Код услуги" ).setType( EntitySpecAttrType.TEXT.getCode() ) );
                EntitySpecAttr phone = attr( con, "Телефон", EntitySpecAttrType.PHONE );
                EntitySpecAttr contract = attr( con, "Договор", EntitySpecAttrType.CONTRACT );
                EntitySpecAttr list = attr( con, "Тип", EntitySpecAttrType.LIST );

                // Keys are definition ids, and each value is built with the same id as its key.
                Map<Integer, EntityAttr> attributes = new HashMap<>();
                attributes.put( code.getId(), new EntityAttrText( 0, code.getId(), "IPTV-77" ) );
                attributes.put( phone.getId(), new EntityAttrPhone( 0, phone.getId(), "79170001122", "" ) );
                attributes.put( contract.getId(), new EntityAttrContract( 0, contract.getId(), 4242, "" ) );
                attributes.put( list.getId(), new EntityAttrList( 0, list.getId(), 3, "" ) );
                ServiceSpec spec = new ServiceSpec().setTitle( "Тестовая услуга" ).setEntityAttributes( attributes );

                ServiceSpecDao dao = new ServiceSpecDao( con );
                // The spec id read after this save is what every filter below is expected to
                // return.
                dao.update( spec );

                List<FilterEntityAttr> found = List.of( new FilterEntityAttrText( Set.of( code.getId() ), "TV-7" ) );
                // Comparing the whole list of ids requires exactly one matching spec, not merely
                // that this spec is among the results.
                assertEquals( List.of( spec.getId() ), dao.list( -1, null, null, null, found ).stream().map( ServiceSpec::getId ).toList() );

                List<FilterEntityAttr> missing = List.of( new FilterEntityAttrText( Set.of( code.getId() ), "SAT" ) );
                assertTrue( dao.list( -1, null, null, null, missing ).isEmpty() );

                // Both filters match this spec, so the list with two filters must still return it.
                List<FilterEntityAttr> textAndPhone = List.of( new FilterEntityAttrText( Set.of( code.getId() ), "TV-7" ),
                                                               new FilterEntityAttrPhone( Set.of( phone.getId() ), "79170001122" ) );
                assertEquals( List.of( spec.getId() ), dao.list( -1, null, null, null, textAndPhone ).stream().map( ServiceSpec::getId ).toList() );
                List<FilterEntityAttr> byContract = List.of( new FilterEntityAttrContract( Set.of( contract.getId() ), 4242 ) );
                assertEquals( List.of( spec.getId() ), dao.list( -1, null, null, null, byContract ).stream().map( ServiceSpec::getId ).toList() );
                // An empty set of list values is expected to match the spec even though its stored
                // list value is 3.
                List<FilterEntityAttr> anyListValue = List.of( new FilterEntityAttrList( list.getId(), Set.of() ) );
                assertEquals( List.of( spec.getId() ), dao.list( -1, null, null, null, anyListValue ).stream().map( ServiceSpec::getId ).toList() );
            }
            finally
            {
                con.rollback();
            }
        }
    }

    /**
     * Saves a spec with a boolean flag and an e-mail contact twice, checks that the flag filter
     * still yields one spec, then deletes it and counts its e-mail rows directly.
     */
    @Test
    public void flagAndEmailAreSavedAgainAndDeleted()
        throws Exception
    {
        try( Connection con = DriverManager.getConnection( System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" ),
                                                           System.getProperty( "db.user", "root" ), System.getProperty( "db.pswd", "" ) ) )
        {
            con.setAutoCommit( false );
            try
            {
                EntitySpecAttr flag = attr( con, "Флаг", EntitySpecAttrType.BOOLEAN );
                EntitySpecAttr mail = attr( con, "E-mail", EntitySpecAttrType.EMAIL );
                Map<Integer, EntityAttr> attributes = new HashMap<>();
                attributes.put( flag.getId(), new EntityAttrBoolean( 0, flag.getId(), true ) );
                attributes.put( mail.getId(), new EntityAttrEmail( 0, mail.getId() ).addContact( "a@example.org", "" ) );
                ServiceSpec spec = new ServiceSpec().setTitle( "Услуга с флагом" ).setEntityAttributes( attributes );

                ServiceSpecDao dao = new ServiceSpecDao( con );
                dao.update( spec );
                // Saving the same spec a second time must not add a second matching spec, because
                // the assertion below expects exactly one id.
                dao.update( spec );
                List<FilterEntityAttr> flagged = List.of( new FilterEntityAttrBoolean( Set.of( flag.getId() ), true ) );
                assertEquals( List.of( spec.getId() ), dao.list( -1, null, null, null, flagged ).stream().map( ServiceSpec::getId ).toList() );

                dao.delete( spec.getId() );
                // The e-mail table is queried with plain SQL because the check is that delete
                // removed the attribute values, not only the spec.
                try( Statement st = con.createStatement();
                     ResultSet rs = st.executeQuery( "SELECT COUNT(*) FROM entity_attr_email WHERE entityId=" + spec.getId() ) )
                {
                    // COUNT(*) always returns one row, so next() positions on it.
                    rs.next();
                    assertEquals( 0, rs.getInt( 1 ) );
                }
            }
            finally
            {
                con.rollback();
            }
        }
    }

    /**
     * Creates one attribute definition with the given title and type code through a new
     * EntitySpecAttrDao on the caller's connection, so it stays inside that test's transaction and
     * is rolled back with it.
     */
    private static EntitySpecAttr attr( Connection con, String title, EntitySpecAttrType type )
        throws Exception
    {
        return new EntitySpecAttrDao( con ).updateDirectoryItem( new EntitySpecAttr().setTitle( title ).setType( type.getCode() ) );
    }
}
