/*
 * Shows request-recording log entries in a single-selection table and replaces the user id in the
 * user column with that user's name from the client's UserInfo directory. The public methods cast
 * the table model back to its private type and delegate to it. The model fetches the directory
 * when it is built. If that gives null, it tries again when the user column is first rendered. If
 * that attempt fails, it shows one error dialog and renders a placeholder from then on.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import java.util.List;
import java.util.Optional;

import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RequestRecordLog;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.client.table.BGTableModel;

public class RequestRecordLogTable extends BGUTable {

    /**
     * Propagates the BGException thrown when the model's first directory lookup fails.
     */
    public RequestRecordLogTable(ClientContext clientContext) throws BGException {
        super(new RequestRecordLogTableModel(clientContext));
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    /**
     * The cast holds as long as the model installed by the constructor is not replaced.
     */
    public RequestRecordLog getSelectedRequest() {
        return ((RequestRecordLogTableModel) getModel()).getSelectedRow();
    }

    public void setData(List<RequestRecordLog> data) {
        ((RequestRecordLogTableModel) getModel()).setData(data);
    }

    private final static class RequestRecordLogTableModel extends BGTableModel<RequestRecordLog> {

        private Directory<UserInfo> userDirectory;
        /**
         * Once this is set, getUserDirectory stops trying and keeps returning null, so each model
         * instance shows the load error at most once.
         */
        private boolean userDirectoryLoadFailed;
        private final ClientContext clientContext;

        public RequestRecordLogTableModel(ClientContext clientContext) throws BGException {
            super(RequestRecordLogTableModel.class.getName());
            this.clientContext = clientContext;
            // This may leave the field null, in which case getUserDirectory tries the two-argument
            // lookup on demand.
            userDirectory = clientContext.getDirectory(UserInfo.class);
        }

        @Override
        protected void initColumns() {
            addColumnId();
            addColumn("Название", 200, 250, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Запись для пользователя", 180, 190, -1, "userId", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Начало записи", 180, 190, 200, "startRecordingTime", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS());
            addColumn("Окончание записи", 180, 190, 200, "endRecordingTime", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS());
            addColumn("Количество действий", 180, 190, 200, "allActionsCount", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        public Object getValueAt(RequestRecordLog val, int column) throws Exception {
            return switch (column) {
                case 2 -> {
                    Directory<UserInfo> directory = getUserDirectory();
                    // A null directory, an id missing from it or a null name all give the
                    // placeholder; for example, a userId of 15 that is absent from the directory
                    // renders "<Пользователь неизвестен>".
                    yield Optional.ofNullable(directory == null ? null : directory.getDirectoryItem(val.getUserId()))
                            .map(UserInfo::getName)
                            .orElse("<Пользователь неизвестен>");
                }
                // Every other column index keeps the base model's value.
                default -> super.getValueAt(val, column);
            };
        }

        /**
         * Falls back to the two-argument directory lookup when the field is still null; on failure
         * an error dialog is shown once and null is returned, so getValueAt shows the placeholder.
         */
        private Directory<UserInfo> getUserDirectory() {
            if (userDirectory == null && !userDirectoryLoadFailed) {
                try {
                    userDirectory = clientContext.getDirectory(UserInfo.class, 0);
                } catch (BGException ex) {
                    // The flag is set before the dialog is shown, so a repaint that re-enters this
                    // method while a blocking dialog is open gets null instead of making a second
                    // attempt.
                    userDirectoryLoadFailed = true;
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }
            return userDirectory;
        }
    }
}
