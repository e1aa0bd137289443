/*
 * Provides a horizontal, fixed toolbar whose add, delete and delete-all buttons edit the rows of
 * an email table model. Each click first records the row being edited and ends that edit, so typed
 * text reaches the model before the row list changes. New rows are refused while the last row
 * still has an empty email, and clearing the whole list asks for confirmation first.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.table.BGTableModel;

public class ParamEmailToolBar
    extends BGDialogToolBar
{
    public ParamEmailToolBar( BGUTable table, BGTableModel<ParamEmailData> tableModel )
    {
        setOrientation( SwingConstants.HORIZONTAL );

        setDefaultButtons( ( e ) ->
        {
            // The editing row must be read before the edit is stopped, because ending the edit
            // clears it; with no active edit the value is -1.
            int n = table.getEditingRow();
            // Commits the pending cell text through the editor for column 0's class, so a
            // half-typed email is kept and the empty-row check below sees it.
            table.getDefaultEditor( table.getColumnClass( 0 ) ).stopCellEditing();

            switch( ButtonData.of( e.getActionCommand() ) )
            {
                case NEW_ITEM :
                    //не добавляем новую запись, если последняя пустая
                    if( table.getRowCount() > 0 )
                    {
                        // If the last row's email is empty, the click does nothing. For example,
                        // after one New click leaves a blank row, a second click adds nothing, so
                        // the list ends with at most one blank row.
                        ParamEmailData emailData = tableModel.getRows().get( tableModel.getRows().size() - 1 );
                        if( Utils.isEmptyString( emailData.getEmail() ) )
                            return;
                    }
                    tableModel.addRow( new ParamEmailData() );
                    break;

                case DELETE_ITEM :
                    // Only the row that was being edited can be deleted. With n = 2, element 2 is
                    // removed from the backing list, and rows 2..2 are reported as deleted so the
                    // view drops exactly that row.
                    if( n > -1 )
                    {
                        tableModel.getRows().remove( n );
                        tableModel.fireTableRowsDeleted( n, n );
                        table.repaint();
                    }
                    break;

                case DELETE_ALL_ITEM :
                    if( ClientUtils.confirmDelete( "все записи" ) )
                        tableModel.deleteRows();
                    break;

                default :
                    // Any command outside the three registered buttons is reported in an error
                    // dialog that shows the command text.
                    ClientUtils.showErrorMessageDialog("ОШИБКА: " + e.getActionCommand()+ "???" );
            }
        }, new ButtonData[]{ ButtonData.NEW_ITEM, ButtonData.DELETE_ITEM, ButtonData.DELETE_ALL_ITEM } );

        setFloatable( false );
    }
}
