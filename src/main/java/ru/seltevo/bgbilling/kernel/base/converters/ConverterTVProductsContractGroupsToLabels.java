/*
 * Migrates product specs in inv_product_spec from bitmask contract-group columns to lists of
 * contract label ids. It runs only when the table exists. The first pass converts contractGroups
 * into contractLabels, and the second converts hideForContractGroups into hideForContractLabels.
 * Each pass reads the masks into a map, then batch-updates every row, zeroing the mask. Zeroed
 * masks make a repeat run find nothing to convert.
 */
package ru.seltevo.bgbilling.kernel.base.converters;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class ConverterTVProductsContractGroupsToLabels extends AbstractBGConverter {

  private static final String PRODUCT_TABLE_NAME = "inv_product_spec";

  @Override
  public void runConverter(Connection connection) {
    if (!ServerUtils.tableExists(connection, PRODUCT_TABLE_NAME)) {
      return;
    }

    try {
      // Order matters only for failures: an exception from the first pass is logged and the second
      // pass is skipped.
      convertGroupsToLabels(connection);
      convertHideForWebContractGroupsToLabels(connection);
    } catch (Exception ex) {
      logError(ex);
    }
  }

  private void convertGroupsToLabels(Connection con) throws SQLException {

    // The map is filled completely so the select's result set is closed before the update batch is
    // prepared.
    Map<Integer, Long> productsWithGroups = new HashMap<>();

    try (Statement statement = con.createStatement();
        ResultSet rs = statement.executeQuery("""
            SELECT id, contractGroups FROM %s""".formatted(PRODUCT_TABLE_NAME))
    ) {
      while (rs.next()) {
        long contractGroups = rs.getLong("contractGroups");
        // Only positive masks are converted. Rows with zero, or a mask that reads as negative,
        // keep their current labels.
        if (rs.getLong("contractGroups") > 0) {
          productsWithGroups.put(rs.getInt("id"), contractGroups);
        }
      }
    }

    if (productsWithGroups.isEmpty()) {
      return;
    }

    try (PreparedStatement ps = con.prepareStatement("""
        UPDATE inv_product_spec SET contractGroups=0, contractLabels=? WHERE id=?""")) {

      productsWithGroups.forEach((productId, groups) -> {
        try {
          // label id = group bit index + 2
          List<Integer> ids = Utils.toIntegerList(Utils.maskToEnum(groups)).stream()
              .mapToInt(x -> x + 2).boxed().toList();
          // If the mask yields group indexes 0 and 2, the stored labels are 2 and 4.
          ps.setString(1, Utils.toString(ids));
          ps.setInt(2, productId);
          ps.addBatch();
        } catch (SQLException ex) {
          logError(ex);
        }
      });

      // All collected rows are sent in a single batch after the loop.
      ps.executeBatch();
    }
  }

  private void convertHideForWebContractGroupsToLabels(Connection con) throws SQLException {

    Map<Integer, Long> productsWithGroups = new HashMap<>();
    // Here the positive-mask filter is done in SQL rather than in Java as in the first pass.
    String query = """
        SELECT id, hideForContractGroups FROM inv_product_spec WHERE hideForContractGroups>0""";
    try (Statement statement = con.createStatement(); ResultSet rs = statement.executeQuery(query)) {
      while (rs.next()) {
        productsWithGroups.put(rs.getInt("id"), rs.getLong("hideForContractGroups"));
      }
    }

    if (productsWithGroups.isEmpty()) {
      return;
    }

    query = """
        UPDATE inv_product_spec SET hideForContractGroups=0, hideForContractLabels=? WHERE id=?""";
    try (PreparedStatement ps = con.prepareStatement(query)) {

      productsWithGroups.forEach((productId, groups) -> {
        try {
          // label id = group bit index + 2
          List<Integer> ids = Utils.toIntegerList(Utils.maskToEnum(groups)).stream()
              .mapToInt(x -> x + 2).boxed().toList();
          ps.setString(1, Utils.toString(ids));
          ps.setInt(2, productId);
          // Each row is queued with its mask set to 0 and its label list stored in the same
          // update.
          ps.addBatch();
        } catch (SQLException ex) {
          logError(ex);
        }
      });

      ps.executeBatch();
    }
  }

  @Override
  public String getDescription() {
    return "Конвертёр групп в метки для продуктов модуля TV";
  }
}
