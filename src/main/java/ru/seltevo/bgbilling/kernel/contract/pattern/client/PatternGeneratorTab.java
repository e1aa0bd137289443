/*
 * A Swing tab for maintaining contract-number generators: a single-selection table that a refresh
 * action fills from ContractPatternService, plus an editor dialog for creating and changing
 * generators. The refresh action first stores the sequence titles in the shared sequenceItems list
 * and then loads the generators. The table model reads that list to turn each generator's sequence
 * id into a title, so the titles must be loaded before the rows are drawn. The editor sends a
 * saved generator to the service and then fires "refresh", so the table reloads.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.field.BGTextArea;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.service.ContractPatternService;
import ru.seltevo.bgbilling.kernel.generator.common.bean.BGGenerator;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

public class PatternGeneratorTab
	extends BGUPanel
{
	/**
	 * Sequence id/title pairs shared with the table model, which uses them to render the
	 * "sequence" column; it is replaced on each full refresh.
	 */
	private List<IdTitle> sequenceItems = new ArrayList<>();

	private PatternGeneratorTableModel tableModel = new PatternGeneratorTableModel();

	protected void jbInit()
		throws Exception
	{
		BGUTable table = new BGUTable(tableModel);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		BGSwingUtilites.handleEdit(table, this);
		setLayout(new GridBagLayout());
		add(new JScrollPane(table), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
	}

	protected void initActions()
	{
		new BGActionRefresh(this, (e) -> {
			// A "refreshTab" command reloads only while the table is empty, so coming back to a
			// tab that already has data skips the round trip; any other command always reloads.
			// The titles are set before setData so the sequence column can resolve them when the
			// rows are drawn.
			if(!"refreshTab".equals(e.getActionCommand()) || tableModel.getRows().isEmpty())
			{
				sequenceItems = getWebService(ContractPatternService.class, 0).patternSequenceTitles();
				tableModel.setData(getWebService(ContractPatternService.class, 0).patternGeneratorList());
			}
		});

		// The new generator goes to the editor unsaved; the editor fetches from the server only
		// when the id is above zero.
		new BGActionNew(this, (e) -> new PatternGeneratorEditor("Новый генератор", new BGGenerator()).open());

		// optSelectedRow yields an empty Optional when nothing is selected, and in that case only
		// a message is shown.
		new BGActionEdit(this, (e) ->
			tableModel.optSelectedRow().ifPresentOrElse(g -> new PatternGeneratorEditor("Редактор генератора", g).open(), () -> ClientUtils.showMessageDialog("Выберите генератор для редактирования"))
		);

		new BGActionDelete(this, (e) -> {
			// getSelectedRow returns null when no row is selected, hence the check below.
			BGGenerator generator = tableModel.getSelectedRow();

			if (generator == null)
			{
				ClientUtils.showMessageDialog("Выберите последовательность для удаления");
				return;
			}

			// The service is called only after the user confirms the deletion by the generator's
			// title.
			if(ClientUtils.confirmDelete(generator.getTitle()))
				getWebService(ContractPatternService.class, 0).patternGeneratorDelete(generator.getId());
		});
	}

	// Редактор генератора
	class PatternGeneratorEditor
		extends BGEditorDialog<BGGenerator>
	{
		private BGTextField title = new BGTextField(40);
		private BGTextField pattern = new BGTextField(40);
		private BGTextArea samples = new BGTextArea(10, 40);
		private BGUComboBox<IdTitle> sequence = new BGUComboBox<>();

		public PatternGeneratorEditor(String title, BGGenerator data)
		{
			super(title, data);
		}

		@Override
		public void doDialogPanel()
		{
			addFieldV("Название:", title);
			addFieldV("Шаблон:", pattern);
			addFieldV("Последовательность:", sequence);
			addFieldV("Примеры шаблона:", BGSwingUtilites.wrapScrollPane(samples, 700, 300));

			// This local list shadows the tab's sequenceItems, so the combo box always gets fresh
			// titles from the server. NO_SELECT goes first so there is a fallback entry at index
			// 0.
			List<IdTitle> sequenceItems = new ArrayList<>();
			sequenceItems.add(IdTitle.NO_SELECT);
			tryCall(() -> sequenceItems.addAll(getWebService(ContractPatternService.class, 0).patternSequenceTitles()));
			sequence.setData(sequenceItems);

			// An existing generator (id > 0) is re-read from the server, so the form shows the
			// stored values and not the table's copy.
			if(data.getId() > 0)
				tryCall(() -> data = getWebService(ContractPatternService.class, 0).patternGeneratorGet(this.data.getId()));

			samples.setEditable(false);
			samples.setText("${NX}\n${NX}-${Y2}\n${Y2}${NRX}\nD${Y4}${time:MM}-${NRX}\n\n\n" +
				"    ${NX} - порядковый номер договора, X - цифра. Подстановка будет заменена порядковым номером договоров такого типа, дополненным слева нулями до длины X;\n\n" +
				"    ${Y2} - две последние цифры года создания договора;\n\n" +
				"    ${Y4} - четыре последние цифры года создания договора;\n\n" +
				"    ${time:<format>} - время создания договора, вместо <format> может быть строка макроса с yy - две последние цифры года, yyyy - четыре цифры года, MM - месяц, dd - день месяца.;\n\n" +
				"    ${NRX} - относительный порядковый номер договора, где Х - число разрядов в номере (аналогично ${NX}-подстановке). Относительный порядковый номер формируется следующим образом: сначала выполняются все прочие подстановки (например, текущая дата), затем находится договор в базе с таким \"шаблоном\" имени договора, берется последний относительный номер среди подобных договоров и увеличивается на единицу, после чего подставляется непосредственно в имя текущего создаваемого договора. Например, если шаблон имени определен как \"D${Y4}${time:MM}${time:dd}-${NR4}\", то при создании за текущие сутки (например, 01.01.2009) двух договор получим номера, соответственно, D20090101-0001 и D20090101-0002, а при создании нового договора по этому же шаблону на следующие сутки получим номер D20090102-0001.");

			// Moves the caret back to the start so the long help text opens scrolled to the top.
			samples.setCaretPosition(0);

			title.setText(data.getTitle());
			pattern.setText(data.getPattern());
			// Falls back to index 0, the NO_SELECT entry, when the generator's sequenceId matches
			// no title. For example, a new generator whose id matches no entry shows NO_SELECT.
			sequence.setSelectedItem(sequenceItems.stream().filter(a -> a.getId() == data.getSequenceId()).findFirst().orElse(sequenceItems.get(0)));
		}

		@Override
		public boolean doApply()
			throws Exception
		{
			// A blank pattern is refused and the dialog stays open; the title and sequence are not
			// checked.
			if(Utils.isBlankString(pattern.getText()))
			{
				ClientUtils.showErrorMessageDialog("Укажите шаблон");
				return false;
			}

			data.setTitle(title.getText());
			data.setPattern(pattern.getText());
			// The id of whatever is selected is stored, including the id of the NO_SELECT entry.
			data.setSequenceId(sequence.getSelectedItem().getId());

			getWebService(ContractPatternService.class, 0).patternGeneratorUpdate(data);
			// Fires the refresh action so the list picks up the saved generator. Since this
			// command is not "refreshTab", the handler reloads even when rows are present.
			performAction("refresh");

			return true;
		}
	}

	// Модель таблицы генераторов
	class PatternGeneratorTableModel
			extends BGTableModel<BGGenerator>
	{
		public PatternGeneratorTableModel()
		{
			// The model's class name is passed as the key for this model.
			super(PatternGeneratorTableModel.class.getName());
		}

		@Override
		protected void initColumns()
		{
			addColumnId();

			addColumn("Название", -1, -1, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Шаблон", 100, 400, 800, "pattern", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Последовательность", 100, 400, 800, "sequence", true, HorizontalAlignmentTableCellRenderer.LEFT());
		}

		@Override
		public Object getValueAt(BGGenerator val, int column)
				throws Exception
		{
			// Only the "sequence" column is computed here; the other columns are read by the
			// superclass through their property names.
			String identifier = getIdentifier(column);

			if("sequence".equals(identifier))
			{
				// A linear search over the tab's sequenceItems. If the list is not loaded yet or
				// the id is unknown, the cell is an empty string.
				return sequenceItems.stream().filter(a -> a.getId() == val.getSequenceId()).findFirst().map(a -> a.getTitle()).orElse("");
			}

			return super.getValueAt(val, column);
		}
	}
}
