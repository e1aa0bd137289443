/*
 * Turns one DOM element into one inserted row. The element name is the table, and each attribute
 * is a column whose value is bound as a string; the statement is prepared to return generated
 * keys.
 */
package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Восстановление строк таблиц из XML (элемент - строка таблицы с именем элемента, атрибуты - колонки).
 */
public class XMLDatabaseSerializer
{
    /**
     * Вставляет строку; возвращает сгенерированный код (0, если его нет).
     */
    public static int insertElementToBase(Element element, Connection con)
        throws SQLException
    {
        NamedNodeMap attributes = element.getAttributes();
        StringBuilder query = new StringBuilder("INSERT INTO ").append(element.getNodeName());
        for (int i = 0; i < attributes.getLength(); i++)
        {
            // Builds the MySQL-style SET form, so <tariff id="3" title="A"/> gives INSERT INTO
            // tariff SET id=?, title=?, and the parameters below are bound in the same attribute
            // order.
            query.append(i == 0 ? " SET " : ", ").append(attributes.item(i).getNodeName()).append("=?");
        }
        // With no attributes, SET is never written, so a row of defaults is inserted through
        // VALUES () instead.
        if (attributes.getLength() == 0)
        {
            query.append(" VALUES ()");
        }
        try (PreparedStatement ps = con.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS))
        {
            for (int i = 0; i < attributes.getLength(); i++)
            {
                Node attr = attributes.item(i);
                ps.setString(i + 1, attr.getNodeValue());
            }
            ps.executeUpdate();
            return ServerUtils.lastInsertId(ps);
        }
    }
}
