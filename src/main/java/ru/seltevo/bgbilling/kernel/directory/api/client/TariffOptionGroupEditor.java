/*
 * Lists tariff option groups from DirectoryService in a single-selection table and edits them in a
 * dialog. New and existing groups use the same DirectoryEditor, with a fresh TariffOptionGroup
 * passed in for a new one. Saving sends the object to tariffOptionGroupUpdate and then reruns the
 * refresh action, which reloads the whole list.
 */
package ru.seltevo.bgbilling.kernel.directory.api.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGToolTip;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.field.BGTextArea;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.TariffOptionGroup;
import ru.seltevo.bgbilling.kernel.directory.api.common.service.DirectoryService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

public class TariffOptionGroupEditor extends BGUPanel
{
	private DirectoryTableModel directoryTableModel = new DirectoryTableModel();
	private BGUTable table = new BGUTable(directoryTableModel);

	protected void jbInit() throws Exception
	{
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// A left double click runs the "edit" action, the same one that "editItem" forwards to.
		BGSwingUtilites.handleLDMouseClicked(table, e -> performAction("edit"));

		setLayout(new GridBagLayout());

		this.add(new JScrollPane(table), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
	}

	@Override
	protected void initActions()
	{
		// The list fetch and setData are wrapped together in tryCall, so setData is not reached
		// when the service call throws.
		new BGActionRefresh(this, e -> tryCall(() -> directoryTableModel.setData(getContext().getWebService(DirectoryService.class).tariffOptionGroupList())));

		new BGDefaultAction(this, "newItem", "Новая группа", e -> new DirectoryEditor("Новая группа", new TariffOptionGroup()).open());

		new BGDefaultAction(this, "editItem", "Редактирование группы", e -> performAction("edit"));

		// With no row selected, a tooltip on the table asks for a selection and no dialog opens.
		new BGActionEdit(this, e -> {
			TariffOptionGroup tariffOptionGroup = directoryTableModel.getSelectedRow();
			if (tariffOptionGroup == null) {
				BGToolTip.showMessage(table, "Выберите строку");
				return;
			}
			new DirectoryEditor("Редактор группы", tariffOptionGroup).open();
		});

		new BGActionDelete(this, e -> {

		});
	}

	class DirectoryTableModel extends BGTableModel<TariffOptionGroup>
	{
		public DirectoryTableModel()
		{
			super(DirectoryTableModel.class.getName());
		}

		@Override
		protected void initColumns()
		{
			// The identifiers title, description and id are registered without a getValue override
			// here, so value lookup is left to BGTableModel.
			addColumn("Название", 300, 500, 800, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Описание", -1, -1, -1, "description", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("ID", 270, 270, 270, "id", true, HorizontalAlignmentTableCellRenderer.CENTER());
		}
	}

	class DirectoryEditor extends BGEditorDialog<TariffOptionGroup>
	{
		private BGTextField title = new BGTextField(50);
		private BGTextArea description = new BGTextArea(5, 50);

		public DirectoryEditor(String title, TariffOptionGroup data)
		{
			super(title, data);
		}

		@Override
		public void doDialogPanel()
		{
			addFieldV("Название:", title);
			addFieldV("Описание:", new JScrollPane(description));

			// Fields are loaded from the passed object after layout; for a new group, these are
			// whatever a fresh TariffOptionGroup returns.
			title.setText(data.getTitle());
			description.setText(data.getDescription());
		}

		@Override
		public boolean doApply() throws Exception
		{
			if (Utils.isBlankString(title.getText())) {
				BGToolTip.showErrorMessage(title, "Введите название");
				return false;
			}
			// The title is checked with Utils.isBlankString but stored untrimmed. Both fields are
			// written into the passed object itself before the update call, so it holds the new
			// values even if the call fails.
			data.setTitle(title.getText());
			data.setDescription(description.getText());
			return tryCallBoolean(() -> {
				TariffOptionGroupEditor.this.getContext().getWebService(DirectoryService.class).tariffOptionGroupUpdate(data);
				TariffOptionGroupEditor.this.performAction("refresh");
			});
		}
	}
}
