/*
 * Provides a horizontal, fixed toolbar that adds, deletes or clears rows of a phone table model.
 * Each button click notes the edited row, stops editing so the typed number is committed, and then
 * acts on the model's row list. An add is skipped while the last row has an empty phone, and
 * delete-all needs the user's confirmation.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.table.BGTableModel;

public class ParamPhoneToolBar
    extends BGDialogToolBar
{
    public ParamPhoneToolBar( BGUTable table, BGTableModel<ParamPhoneData> tableModel )
    {
        setOrientation( SwingConstants.HORIZONTAL );
        setDefaultButtons( ( e ) ->
        {
            // Captured before stopCellEditing clears the editing state. It stays -1 when no cell
            // was in edit, and then Delete does nothing.
            int n = table.getEditingRow();
            // Committing first matters: without it, a number typed into the last row would not yet
            // be in the model, and New would treat that row as empty.
            table.getDefaultEditor( table.getColumnClass( 0 ) ).stopCellEditing();

            switch( ButtonData.of( e.getActionCommand() ) )
            {
                case NEW_ITEM:
                    //не добавляем новую запись, если последняя пустая
                    if( table.getRowCount() > 0 )
                    {
                        // Only the phone field is checked, so a row with a comment but no number
                        // still blocks adding another row.
                        ParamPhoneData phoneData = tableModel.getRows().get( tableModel.getRows().size() - 1 );
                        if( Utils.isEmptyString( phoneData.getPhone() ) )
                            return;
                    }
                    tableModel.addRow( new ParamPhoneData() );
                    break;

                case DELETE_ITEM:
                    if( n > -1 )
                    {
                        // The element is removed from the backing list directly, so the model is
                        // told about rows n..n itself. Otherwise the view would keep showing a
                        // stale row.
                        tableModel.getRows().remove( n );
                        tableModel.fireTableRowsDeleted( n, n );
                        table.repaint();
                    }
                    break;

                case DELETE_ALL_ITEM:
                    if( ClientUtils.confirmDelete( "все записи" ) )
                        tableModel.deleteRows();
                    break;

                default:
                    // Any action command outside the three registered buttons produces an error
                    // dialog that includes the command.
                    ClientUtils.showErrorMessageDialog( "ОШИБКА: " + e.getActionCommand() + "???" );
            }
        }, new ButtonData[]{ ButtonData.NEW_ITEM, ButtonData.DELETE_ITEM, ButtonData.DELETE_ALL_ITEM } );

        setFloatable( false );
    }
}
