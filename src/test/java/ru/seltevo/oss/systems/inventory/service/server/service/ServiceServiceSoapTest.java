/*
 * Runs service specs with entity attributes, and contract services, through SOAP clients against
 * an embedded HTTP server on the billing database. The first test creates an INT entity attribute
 * and an entity spec. It then saves a service spec holding a value for that attribute, reads it
 * back and deletes it. The second test creates, lists and deletes one service of contract 777002.
 * The ids created are kept in static fields. stop deletes those rows after stopping the server,
 * children before their parents, and restores the previous Setup.
 */
package ru.seltevo.oss.systems.inventory.service.server.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.container.ws.common.WSClient;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrInt;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;
import ru.seltevo.oss.kernel.entity.common.service.EntityService;
import ru.seltevo.oss.systems.inventory.service.common.bean.Service;
import ru.seltevo.oss.systems.inventory.service.common.bean.ServiceSpec;
import ru.seltevo.oss.systems.inventory.service.common.service.ServiceService;
import seltevo.billing.server.TestServer;

/**
 * Service specs with entity attributes and contract services through the server's SOAP endpoint, on the billing database.
 */
public class ServiceServiceSoapTest
{
    /**
     * Contract of the service test; stop also deletes every inv_service row of this contract.
     */
    private static final int CONTRACT_ID = 777002;

    private static org.eclipse.jetty.server.Server http;
    private static String url;
    private static Setup previousSetup;
    /**
     * This and the two ids below are set by serviceSpecKeepsItsEntityAttributes and read only by
     * stop.
     */
    private static int serviceSpecId;
    private static int entitySpecId;
    private static int entitySpecAttrId;

    @BeforeAll
    public static void start()
        throws Exception
    {
        previousSetup = Setup.getSetup();
        TestServer.home( "service-soap-test", "" );

        http = TestServer.startHttp();
        url = TestServer.base( http ) + "/ws";
    }

    @AfterAll
    public static void stop()
        throws Exception
    {
        http.stop();
        try( Connection con = Setup.getSetup().getDBConnectionFromPool(); Statement st = con.createStatement() )
        {
            st.executeUpdate( "DELETE FROM inv_service WHERE contractId=" + CONTRACT_ID );
            st.executeUpdate( "DELETE FROM inv_service_spec WHERE id=" + serviceSpecId );
            st.executeUpdate( "DELETE FROM entity WHERE entitySpecId=" + entitySpecId );
            st.executeUpdate( "DELETE FROM entity_spec_attr_link WHERE entitySpecId=" + entitySpecId );
            st.executeUpdate( "DELETE FROM entity_spec WHERE id=" + entitySpecId );
            st.executeUpdate( "DELETE FROM entity_spec_attr WHERE id=" + entitySpecAttrId );
        }
        System.clearProperty( "bgbilling.home" );
        Setup.setSetup( previousSetup );
    }

    @Test
    public void serviceSpecKeepsItsEntityAttributes()
        throws Exception
    {
        EntityService entityService = new WSClient( "admin", "admin" ).getPort( url, EntityService.class, 0 );
        // INT type, so the attribute value given below must be an EntityAttrInt.
        entitySpecAttrId = entityService.entitySpecAttrUpdate( new EntitySpecAttr().setTitle( "test floor" ).setType( EntitySpecAttrType.INT.getCode() ) );
        // The attribute is read back by its new id before it is attached to the spec.
        entitySpecId = entityService.entitySpecUpdate( new EntitySpec().setTitle( "test spec" )
            .setAttributeList( List.of( entityService.entitySpecAttrGet( entitySpecAttrId ) ) ) );

        ServiceService service = new WSClient( "admin", "admin" ).getPort( url, ServiceService.class, 0 );
        Map<Integer, EntityAttr> attributes = new HashMap<>();
        // Keyed by the attribute id, which serviceSpecGet's map must keep, with value 5.
        attributes.put( entitySpecAttrId, new EntityAttrInt( 0, entitySpecAttrId, 5 ) );
        ServiceSpec spec = new ServiceSpec().setTitle( "test service" );
        spec.setEntitySpecId( entitySpecId );
        spec.setEntityAttributes( attributes );
        serviceSpecId = service.serviceSpecUpdate( spec );

        ServiceSpec saved = service.serviceSpecGet( serviceSpecId );
        assertEquals( entitySpecId, saved.getEntitySpecId() );
        // The cast holds because the attribute was created with INT type.
        assertEquals( 5, ( (EntityAttrInt)saved.getEntityAttributes().get( entitySpecAttrId ) ).getValue() );

        // After the delete, no entity_attr_int row may remain with entityId equal to the spec id.
        service.serviceSpecDelete( serviceSpecId );
        try( Connection con = Setup.getSetup().getDBConnectionFromPool(); Statement st = con.createStatement();
             ResultSet rs = st.executeQuery( "SELECT COUNT(*) FROM entity_attr_int WHERE entityId=" + serviceSpecId ) )
        {
            rs.next();
            assertEquals( 0, rs.getInt( 1 ), "the attributes go with the spec" );
        }
    }

    @Test
    public void newServiceGetsItsId()
        throws Exception
    {
        ServiceService service = new WSClient( "admin", "admin" ).getPort( url, ServiceService.class, 0 );
        Service item = new Service();
        item.setContractId( CONTRACT_ID );
        // Uses spec 1 rather than the spec of the other test, so neither test depends on the
        // other's order.
        item.setServiceSpecId( 1 );
        item.setTimeFrom( new Date() );
        int id = service.serviceUpdate( item );

        assertTrue( id > 0 );
        // Exactly this one service must be listed for the contract; a leftover row for 777002
        // would fail here.
        assertEquals( List.of( id ), service.serviceList( CONTRACT_ID, 0 ).stream().map( Service::getId ).toList() );
        service.serviceDelete( CONTRACT_ID, id );
        // The delete must leave the contract with no services.
        assertTrue( service.serviceList( CONTRACT_ID, 0 ).isEmpty() );
    }
}
