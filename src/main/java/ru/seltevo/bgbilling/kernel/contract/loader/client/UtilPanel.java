/*
 * Serves as the base for the loader utility forms: it supplies service ports from the client
 * context, a cached list of contract parameter attributes and builders for the shared form parts.
 * These parts are labelled text fields, help text, a file chooser, an editable data area, a result
 * area and an OK/Cancel bar. The file chooser and the data area both write the text to import into
 * an AtomicReference holder that the caller passes in, so the two can share one value. OK calls
 * doUtil and every other button command calls doClearForm, and both are empty here. runUtil sends
 * data and config to LoaderService.doUtil and shows the answer in importResult.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.client;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.common.BGSelectFilePanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.contract.loader.common.service.LoaderService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

public abstract class UtilPanel
    extends BGUPanel
{
    private LoaderService loaderService = null;
    private ContractParameterService contractParameterService = null;
    private List<ContractParameterGroupAttr> contractParameterList = null;
    /**
     * Shared result area: getImportResultPanel lays it out and runUtil writes the server answer
     * into it.
     */
    protected JTextArea importResult = new JTextArea();

    protected LoaderService getLoaderService()
    {
        // Obtains the LoaderService port from the client context and stores it in loaderService
        // before returning it.
        return
            Optional.ofNullable( loaderService ).orElse(
                loaderService = getContext().getPort( LoaderService.class ) );
    }

    protected ContractParameterService getContractParameterService()
    {
        // Same pattern as getLoaderService, for the ContractParameterService port.
        return
            Optional.ofNullable( contractParameterService ).orElse(
                contractParameterService =
                    getContext().getPort( ContractParameterService.class ) );
    }

    /**
     * Builds the list once and caches it in contractParameterList, so later calls return the same
     * list and ignore their types argument. All parameter panels made from one UtilPanel therefore
     * share the filter of the first call. An empty types array keeps every parameter.
     */
    protected List<ContractParameterGroupAttr> getContractParameterList(int[] types)
    {
        if( contractParameterList == null )
        {
            // The field is set before the service call, so if that call fails, the empty or partly
            // filled list stays cached and is returned on every later call.
            contractParameterList = new ArrayList<>();

            tryCall( () -> {
                List<Integer> typeList = new ArrayList<>();
                for( int i = 0; i < types.length; i++ ) {
                    typeList.add( types[i] );
                }

                for( ContractParameterGroupAttr parameter :
                    getContractParameterService().contractParameterGroupAttrList() )
                {
                    // Keeps a parameter when types is empty or contains its type; with types {1,
                    // 5}, a parameter of type 5 is kept and one of type 3 is dropped.
                    if( !( types.length != 0 && !typeList.contains( parameter.getType() ) ) )
                        contractParameterList.add( parameter );
                }
            } );
        }

        return contractParameterList;
    }

    /**
     * Reads the whole file into a byte array with Utils.readByBlock.
     */
    protected byte[] getDataFromFile( File file )
    {
        return
            tryReturn( () -> Utils.readByBlock( new FileInputStream( file ) ), null );
    }



    protected PanelContractParameter getContractParameterPanel(String title, int[] types)
    {
        PanelContractParameter panel = new PanelContractParameter(title);
        // The list shows each cached attribute as an IdTitle, filtered as described for
        // getContractParameterList.
        panel.getList().setData(
            getContractParameterList(types).stream().map( a -> a.toIdTitle() ).toList() );
        return panel;
    }

    protected PanelContractParameters getPanelContractParameters(int[] types)
    {
        PanelContractParameters panel = new PanelContractParameters();
        // The table model receives the cached parameter list, which is filtered by types only on
        // the first call to getContractParameterList.
        panel.model.setData( getContractParameterList(types) );
        return panel;
    }

    public class PanelContractParameter
        extends JPanel
    {
        BGUList<IdTitle> list = new BGUList();

        public PanelContractParameter()
        {
            this(null);
        }

        public PanelContractParameter(String title)
        {
            super(new GridBagLayout());

            list.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);

            int i = 0;

            // Without a title, the label uses the default prompt.
            add(new JLabel(title == null ? "Выберите параметр договора:" : title),
                    new GridBagConstraints(0, i++, 1, 1, 1.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                            new Insets(5, 10, 2, 5), 0, 0));
            add(new JScrollPane(list),
                    new GridBagConstraints(0, i++, 1, 1, 1.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                            new Insets(0, 5, 2, 5), 0, 0));
        }

        public BGUList<IdTitle> getList()
        {
            return list;
        }
    }

    public class PanelContractParameters
        extends JPanel
    {
        /**
         * The table id is the model's class name, so it is the same for every instance.
         */
        ContractParameterTableModel model = new ContractParameterTableModel(ContractParameterTableModel.class.getName());
        BGUTable table = new BGUTable(model);

        public PanelContractParameters()
        {
            super(new GridBagLayout());

            int i = 0;

            add(new JLabel("Параметры договора:"),
                    new GridBagConstraints(0, i++, 1, 1, 1.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                            new Insets(5, 5, 2, 5), 0, 0));
            add(new JScrollPane(table),
                    new GridBagConstraints(0, i++, 1, 1, 1.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                            new Insets(0, 5, 2, 5), 0, 0));
        }
    }

    public class ContractParameterTableModel
            extends BGTableModel<ContractParameterGroupAttr>
    {
        public ContractParameterTableModel(String tableId)
        {
            super( tableId );
        }

        @Override
        protected void initColumns()
        {
            addColumnId();
            // Besides the id column, one left-aligned column shows the attribute's value named
            // title.
            addColumn( "Название параметра", -1, -1, -1, "title", true,
                    HorizontalAlignmentTableCellRenderer.LEFT() );
        }
    }

    public class PanelTitleLabel
            extends JLabel
    {
        public PanelTitleLabel(String title)
        {
            super(title);

            // A bold 15-point Dialog font sets the label apart as a panel heading.
            setFont(new Font("Dialog", Font.BOLD, 15));
        }
    }

    /**
     * Places the label above the caller's text field; the caller keeps the field and reads its
     * value.
     */
    protected JPanel getTextPanel(String title, BGTextField bgTextField)
    {
        int i = 0;

        JPanel panel = new JPanel( new GridBagLayout() );

        panel.add(new JLabel( title ),
                new GridBagConstraints(0, i++, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets( 5, 5, 2, 5 ), 0, 0 ));

        panel.add(bgTextField,
                new GridBagConstraints(0, i++, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets( 0, 5, 2, 5 ), 0, 0 ));

        return panel;
    }

    protected JPanel getHelpPanel(String title, String text)
    {
        // A read-only, word-wrapped area with a preferred size of 5 rows by 5 columns; the scroll
        // pane added below lets longer help text scroll.
        JTextArea helpArea = new JTextArea(5, 5);
        helpArea.setMargin(new Insets(3, 3, 3, 3));
        helpArea.setLineWrap(true);
        helpArea.setWrapStyleWord(true);
        helpArea.setText(text);
        helpArea.setEditable(false);


        int i = 0;

        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(new JLabel(title),
                new GridBagConstraints(0, i++, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets( 5, 5, 2, 5 ), 0, 0 ));
        panel.add(new JScrollPane(helpArea),
                new GridBagConstraints(0, i++, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets( 0, 5, 2, 5 ), 0, 0 ));

        return panel;
    }

    /**
     * Builds a new OK/Cancel panel on each call, each wired to this form's doUtil and doClearForm.
     */
    protected JPanel getButtonPanel()
    {
        BGButtonPanelOkCancel okCancelPanel = new BGButtonPanelOkCancel();
        okCancelPanel.addActionListener( actionEvent -> {
            // The command "ok" runs doUtil; any other command from the button panel, such as
            // Cancel, runs doClearForm.
            if( actionEvent.getActionCommand().equals( "ok" ) )
                doUtil();
            else
                doClearForm();
        } );

        JPanel panel = new JPanel( new GridBagLayout() );

        panel.add( okCancelPanel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        return panel;
    }

    /**
     * If a caller passes the same holder here and to getDataPanel, whichever writes last decides
     * what is imported: a file selection or the text area losing focus.
     */
    protected JPanel getFilePanel(AtomicReference<String> data)
    {
        BGSelectFilePanel selectFilePanel = new BGSelectFilePanel();
        selectFilePanel.setDialogTitle( "Выберите файл с данными для импорта" );
        selectFilePanel.setShowPath( true );
        selectFilePanel.setFileFieldBackground( new JTextField().getBackground() );
        selectFilePanel.setFileFilter("csv", "Text CSV");
        // On the fileSelected property, the whole file is read as one String with
        // Files.readString, which decodes UTF-8, and stored in data. A missing path, a directory
        // or an empty selection leaves data unchanged.
        selectFilePanel.addPropertyChangeListener( e -> {
            if( "fileSelected".equals( e.getPropertyName() ) ) {
                File file = selectFilePanel.getSelectedFile();
                if( file != null ) {
                    Path path = file.toPath();
                    if( Files.exists( path ) && Files.isRegularFile( path ) ) {
                        tryCall(() ->
                                data.set(Files.readString(path)));
                    }
                }
            }
        } );

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.setBorder( new BGTitleBorder( "Загрузить данные из файла" ) );
        // With gridy GridBagConstraints.RELATIVE, each component added this way is placed
        // below the previous one.
        panel.add( selectFilePanel, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        return panel;
    }

    protected JPanel getInfoPanel(JTextArea area)
    {
        return getInfoPanel(area, null);
    }

    /**
     * Makes the caller's area read-only and wrapped, and a null title gives the default
     * record-format label. The area's row has weighty 0, so it does not grow with the panel.
     */
    protected JPanel getInfoPanel(JTextArea area, String title)
    {
        area.setMargin(new Insets(3, 3, 3, 3));
        area.setWrapStyleWord( true );
        area.setLineWrap( true );
        area.setEditable( false );

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( new JLabel( title != null ? title : "Формат записей:" ),
                new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
        panel.add( new JScrollPane( area ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 2, 5, 5, 5 ), 0, 0 ) );

        return panel;
    }

    protected JPanel getDataPanel(AtomicReference<String> data)
    {
        // Preferred size is 10 rows by 50 columns.
        JTextArea textData = new JTextArea( 10, 50 );
        textData.setMargin(new Insets(3, 3, 3, 3));
        textData.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e)
            {
            }

            @Override
            public void focusLost(FocusEvent e)
            {
                // data gets the area's text only when focus leaves the area, so typing alone does
                // not change it. The area is never filled from data here, so text read by
                // getFilePanel does not appear in it.
                data.set(textData.getText());
            }
        });

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( new JLabel( "Данные для импорта (можно редактировать):" ),
                new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        panel.add( new JScrollPane( textData ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        return panel;
    }

    protected JPanel getImportResultPanel()
    {
        // Configures the shared importResult as read-only; unlike the info and help areas, it does
        // not wrap lines.
        importResult.setMargin(new Insets(3, 3, 3, 3));
        importResult.setEditable(false);
        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( new JLabel( "Результаты импорта:" ),
                new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
        panel.add( new JScrollPane( importResult ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 2, 5, 5, 5 ), 0, 0 ) );

        return panel;
    }

    /**
     * Adds a form row: the component fills the column's width and takes weighty of its free height.
     */
    protected void addRow( JPanel panel, Component component, double weighty )
    {
        panel.add( component, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, weighty,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
    }

    /**
     * Runs the server utility utilClass on data and config. Its answer, or "Выполнено" when it gives none,
     * goes into importResult, and an error into a dialog.
     */
    protected void runUtil( String utilClass, String data, String config )
    {
        try
        {
            // The utility class name goes to the server as a string, together with the raw data
            // and config text.
            String result = getLoaderService().doUtil( utilClass, data, config );
            importResult.setText( result != null ? result : "Выполнено" );
        }
        catch( Exception e )
        {
            // On failure, importResult keeps its earlier text.
            ClientUtils.showErrorMessageDialog( e );
        }
    }

    /**
     * Empty by default; subclasses override it to run their utility, and the OK button from
     * getButtonPanel calls it.
     */
    protected void doUtil()
    {

    }

    /**
     * Empty by default; every command from getButtonPanel other than "ok" calls it, for a subclass
     * to reset its form.
     */
    protected void doClearForm()
    {

    }
}
