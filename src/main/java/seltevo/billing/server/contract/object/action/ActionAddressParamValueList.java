/*
 * Builds an XML tree of the current contract's objects, each holding its address parameter values.
 * The outer query lists the contract's objects by cid. For every object row, a second statement
 * reads that object's rows from object_param_value_address, so one extra query runs per object
 * while the outer result set stays open.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.object.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

public class ActionAddressParamValueList extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        final Element list = createElement(rootNode, "objects");

        String query1 = "SELECT id, title FROM object WHERE cid=?";
        String query2 = "SELECT param_id, address FROM object_param_value_address WHERE object_id=?";

        try(PreparedStatement ps = con.prepareStatement(query1))
        {
            ps.setInt(1, getContractId());
            try(ResultSet rs = ps.executeQuery())
            {
                while(rs.next())
                {
                    int id = rs.getInt(1);
                    // The returned element is the parent for the address items, giving
                    // objects/object/address nesting. Each item uses param_id as its id and the
                    // address text as its title.
                    Element object = addListItem(list, "object", String.valueOf(id), rs.getString(2));

                    try(PreparedStatement ps2 = con.prepareStatement(query2))
                    {
                        ps2.setInt(1, id);
                        try(ResultSet rs2 = ps2.executeQuery())
                        {
                            while(rs2.next())
                            {
                                addListItem(object, "address", rs2.getString(1), rs2.getString(2));
                            }
                        }
                    }
                }
            }
        }
    }

}
