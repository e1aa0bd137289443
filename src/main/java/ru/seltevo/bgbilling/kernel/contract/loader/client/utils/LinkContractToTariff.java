/*
 * Builds a form that links contracts to tariff plans from tab-separated lines of contract number,
 * tariff title and start date. Scanning collects the distinct tariff titles in the text, fetches
 * the billing's tariff plans and matches each title by exact name. The matches fill a mapping
 * table that the user can correct by double-clicking a row. doUtil sends the import text with a
 * JSON config holding the mapping and the option to remove tariffs already on contracts, then
 * shows the server's reply. The plan list from the scan is shared by the table model, which shows
 * titles, and by the editor, which offers plans to pick.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.client.utils;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.loader.client.UtilPanel;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

public class LinkContractToTariff extends UtilPanel
{
	public static final String TITLE = "Привязка тарифов к договорам";
	public static final String CARD_NAME = "linkContractToTariff";

	private TariffMapTableModel tariffMapTableModel = new TariffMapTableModel();
	private JCheckBox cleanContractTariff = new JCheckBox("удалять привязанные тарифы с договора перед импортом");
	/**
	 * Holds the text to import. The same reference goes to the data and file panels, and both scan
	 * and import read it.
	 */
	private AtomicReference<String> data = new AtomicReference<String>();
	/**
	 * Billing plans from the last scan. The list is empty until then, so before a scan every
	 * mapping shows as not selected.
	 */
	private List<IdTitle> tariffPlanTitles = new ArrayList<>();

	protected void jbInit() throws Exception
	{
		setLayout(new GridBagLayout());

		add(new PanelTitleLabel(TITLE), new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,0.0,0.0,
				GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(5,15,2,5),0,0));

		add(getColumnPanel(), new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,1.0,1.0,
				GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(15,5,2,5),0,0));
		add(getButtonPanel(), new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,1.0,0.0,
				GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,5,5,5),0,0));
	}

	private JPanel getColumnPanel()
	{
		// One row with two equal columns and a 10-pixel gap: source inputs on the left, mapping
		// and result on the right.
		JPanel panel = new JPanel(new GridLayout(1, 2, 10, 0));

		panel.add(getSourcePanel());

		panel.add(getColumn2Panel());

		return panel;
	}

	private JPanel getSourcePanel()
	{
		JTextArea info = new JTextArea(4, 30);
		info.setText("НОМЕР_ДОГОВОРА<TAB>НАЗВАНИЕ_ТАРИФА<TAB>НАЧАЛО_ПЕРИОДА_ТАРИФА_YYYY-MM-DD\n" +
				"например\n" +
				"B0885-21  Тариф1  2022-01-01");

		JPanel panel = new JPanel(new GridBagLayout());

		panel.add(getInfoPanel(info), new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(2,5,5,5),0,0));

		panel.add(getDataPanel(data), new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,1.0,1.0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(0,5,5,5),0,0));
		panel.add(getFilePanel(data), new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(0,0,5,5),0,0));

		return panel;
	}

	private JPanel getColumn2Panel()
	{
		BGButton scan = new BGButton("Сканировать данные для импорта");
		scan.addActionListener(e -> tariffScan());

		BGUTable table = new BGUTable(tariffMapTableModel);
		// Single selection keeps getSelectedRow unambiguous for the double-click editor.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent event)
			{
				// Only a left-button double click opens the editor, on the selected row. The
				// editor changes that row object in place.
				if (SwingUtilities.isLeftMouseButton(event))
				{
					if (event.getClickCount() == 2)
					{
						TariffMapData row = tariffMapTableModel.getSelectedRow();
						new TariffMapEditor("Редактор мапинга", row).open();
					}
				}
			}
		});

		JPanel panel = new JPanel(new GridBagLayout());

		panel.add(new JLabel("Мапинг тарифов (тариф в импорте -> тариф в биллинге)"), new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(0,5,0,5),0,0));
		panel.add(scan, new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(3,5,0,5),0,0));
		panel.add(BGSwingUtilites.wrapScrollPane(table, 200, 300), new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(3,5,5,5),0,0));
		panel.add(cleanContractTariff, new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(0,5,5,5),0,0));

		panel.add(getImportResultPanel(), new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(2,0,5,0),0,0));

		return panel;
	}

	private void tariffScan()
	{
		List<TariffMapData> tariffMapDatas = new ArrayList<TariffMapData>();

		// With no import text the table is simply cleared.
		if (data.get() != null)
		{
			// Lines are split on \n and columns on \t. Only lines with exactly three columns
			// count, and the tariff title is the middle column.
			String[] lines = data.get().split("\n");

			// собираем все названия тарифов
			Set<String> tariffSet = new HashSet<>();
			for (String line : lines)
			{
				String[] columns = line.split("\t");
				if (columns.length == 3)
				{
					tariffSet.add(columns[1]);
				}
			}

			//получаем тарифные планы BGBilling
			tryCall(() -> tariffPlanTitles = getWebService(TariffService.class, 0).tariffPlanTitles());

			// для каждого тарифа получаем id в BGBilling (или 0, если не получилось найти)
			tariffSet.forEach(tariffTitle ->{
				// Matching uses String.equals, so it is exact and case-sensitive; the first plan
				// with that title wins and no match gives 0. For example, plan 7 titled "Тариф1"
				// maps "Тариф1" to 7.
				int to = tariffPlanTitles.stream().
						filter(t -> t.getTitle().equals(tariffTitle)).
						findFirst().
						map(t -> t.getId()).
						orElse(0);

				tariffMapDatas.add(new TariffMapData().setFrom(tariffTitle).setTo(to));
			});
		}

		// Always called, even when nothing was parsed, so rows from an earlier scan are dropped.
		tariffMapTableModel.setData(tariffMapDatas);
	}

	protected void initActions()
	{
		// Refresh does nothing on this panel; plans are loaded only by a scan.
		new AbstractBGUPanel.BGActionRefresh(this, e -> {});
	}

	@Override
	protected void doUtil()
	{
		// создаём конфиг
		JSONObject config = new JSONObject();
		// The config looks like
		// {"deleteContractTariff":true,"tariffMap":[{"from":"Тариф1","to":7}]}. Rows without a
		// match are sent with to 0.
		config.put("deleteContractTariff", cleanContractTariff.isSelected());
		JSONArray tariffMap = new JSONArray();
		for (TariffMapData tariffMapData : tariffMapTableModel.getRows())
		{
			tariffMap.put(new JSONObject().put("from", tariffMapData.from).put("to", tariffMapData.getTo()));
		}
		config.put("tariffMap", tariffMap);

		try
		{
			String result = getLoaderService().doUtil("ru.seltevo.bgbilling.kernel.contract.loader.server.utils.LoaderLinkContractToTariff", data.get(), config.toString());
			// A null or empty reply leaves the previous result text in place.
			if (result != null && !result.isEmpty())
			{
				importResult.setText(result);
			}
		}
		catch (Exception e)
		{
			ClientUtils.showErrorMessageDialog(e);
		}
	}

	/**
	 * One mapping row: an import tariff title and the chosen billing plan id, where 0 means none.
	 * The setters return this so the scan can build a row in one expression.
	 */
	public class TariffMapData
	{
		private String from;
		private int to;

		public String getFrom()
		{
			return from;
		}

		public int getTo()
		{
			return to;
		}

		public TariffMapData setFrom(String from)
		{
			this.from = from;
			return this;
		}

		public TariffMapData setTo(int to)
		{
			this.to = to;
			return this;
		}
	}

	/**
	 * An inner class, so getValue can read the panel's current plan list.
	 */
	class TariffMapTableModel extends BGTableModel<TariffMapData>
	{
		public TariffMapTableModel()
		{
			super(TariffMapTableModel.class.getName());
		}

		protected void initColumns()
		{
			addColumn("Тариф (импорт)", 300, 400, -1, "from", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Тариф (BGBilling)", 300, 400, -1, "to", true, HorizontalAlignmentTableCellRenderer.LEFT());
		}

		@Override
		public Object getValue(TariffMapData val, int column) throws Exception
		{
			String identifier = getIdentifier(column);

			// The to column shows the plan title for the stored id instead of the number. Id 0, or
			// an id missing from the list, shows "=== не выбран ===".
			if ("to".equals(identifier))
			{
				return tariffPlanTitles.stream().
						filter(title -> title.getId() == val.getTo()).
						findFirst().
						map(title -> title.getTitle()).
						orElse("=== не выбран ===");
			}

			return super.getValue(val, column);
		}
	}

	class TariffMapEditor extends BGEditorDialog<TariffMapData>
	{
		private JTextField from = new JTextField(30);
		private BGUList<IdTitle> to = new BGUList<>();

		public TariffMapEditor(String title, TariffMapData data)
		{
			super(title, data);
		}

		public void doDialogPanel()
		{
			// The background is saved before setEditable(false) and applied again after it, so
			// turning off editing does not change the field's colour.
			Color bgColor = from.getBackground();
			from.setHorizontalAlignment(SwingConstants.CENTER);
			from.setEditable(false);
			from.setBackground(bgColor);

			addFieldV("Тариф (импорт)", from);
			addFieldV("Тариф (биллинг)", BGSwingUtilites.wrapScrollPane(to, 500, 300));

			// заполняем данные
			from.setText(data.getFrom());

			// The choices are an id-0 placeholder plus all scanned plans. Preselecting data.to
			// marks the current mapping, or the placeholder when it is 0.
			List<IdTitle> list = new ArrayList<IdTitle>();
			list.add(new IdTitle(0, "=== не выбран ==="));
			list.addAll(tariffPlanTitles);
			to.setData(list);
			to.setSelectedId(data.to, true);
		}
		@Override
		public boolean doApply() throws Exception {
			// With nothing selected the mapping resets to 0. The row is changed in place, so the
			// table is told to redraw.
			data.setTo(to.optSelectedValue().map(item -> item.getId()).orElse(0));
			tariffMapTableModel.fireTableDataChanged();

			return true;
		}
	}
}
