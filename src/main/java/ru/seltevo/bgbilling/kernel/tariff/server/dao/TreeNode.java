/*
 * Holds one node's fields, parentNodeId, type, data, pos and id, with no behaviour.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.dao;

class TreeNode
{
    int parentNodeId;
    String type;
    String data;
    int pos;

    int id;
}
