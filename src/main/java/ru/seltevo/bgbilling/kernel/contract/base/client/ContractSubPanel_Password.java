/*
 * Lets an operator set a contract's web password and send it to chosen e-mail addresses, beside a
 * paged, sortable table from the WebPassword data source. The left side lists addresses from the
 * customer record and the contract's e-mail parameters as checkable items, plus a free-text box;
 * the Send button joins them and calls ContractService. The right side holds the password field,
 * the auto checkbox and an OK button that posts an UpdateContractPassword request, above the
 * table. setData refreshes both sides, while an UpdateContractEmailEvent for the same contract
 * refreshes only the address list.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import seltevo.billing.module.common.CheckListCellRenderer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.RowSorterEvent;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGControlPanelListSelect;
import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.event.UpdateContractEmailEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.util.CustomerUtils;
import ru.seltevo.bgbilling.kernel.table.client.BGDataSourceTableModel;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

/**
 * Вкладка веб-пароля в редакторе договора.
 */
public class ContractSubPanel_Password
    extends ContractSubPanel
    implements EventSubscriber<UpdateContractEmailEvent>
{
    /**
     * Rows come from the data source named WebPassword, which loadData fills for one page and one
     * sort order at a time.
     */
    private BGDataSourceTableModel tableModel = new BGDataSourceTableModel("WebPassword");

    /**
     * When checked, the save request carries set_pswd=1; otherwise that attribute is null.
     */
    private JCheckBox generate = new JCheckBox( "авто" );
    private JPasswordField password = new JPasswordField();

    /**
     * Both table reloads share this pager: its current page goes into each request, and loadData
     * also receives it together with the count label.
     */
    private BGControlPanelPages pagePanel = new BGControlPanelPages();

    private BGControlPanelListSelect emailList = new BGControlPanelListSelect();
    private JTextArea customEmails = new JTextArea(5, 10);

    private JLabel recordCountLabel = new JLabel();

    public ContractSubPanel_Password()
    {
        jbInit();

        // The panel subscribes once, in the constructor. onEvent then filters events by contract
        // id.
        EventBus.subscribe( UpdateContractEmailEvent.class, this );
    }

    @Override
    public void onEvent(UpdateContractEmailEvent event)
    {
        // Reloads the address list only for this panel's contract; the table is left alone.
        if (event.getContractId() == getContractId())
            setEmailData();
    }

    private void jbInit()
    {
        setLayout( new GridBagLayout() );
        // The send panel has weightx 0 and the table panel has weightx 1, so any extra width goes
        // to the table.
        add( getSendPasswordPanel(), new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
        add( getLogPanel(), new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
    }

    private JPanel getSendPasswordPanel()
    {
        customEmails.setMargin(new Insets(3, 3, 3, 3));

        CheckListCellRenderer<BGUListItem> cellRenderer = new CheckListCellRenderer<>()
        {
            @Override
            public void setText(String text)
            {
                // Rebuilds the item text as HTML: the part before the first "<" shows in large
                // italics, the rest in small grey text. "<" is written as &lt; so the address is
                // not read as a tag.
                StringBuilder str = new StringBuilder()
                    .append("<html>")
                    .append("<div style='font-size: 15pt; font-style: italic; margin-top: 3px; margin-left: 3px;'>")
                    .append( text.startsWith("<") ? "?????" : "" )
                    .append( text.replaceFirst("<", "</div><div style='font-size: 11pt; color: #a0a0a0;'>&lt;") )
                    .append( "</div>" )
                    .append( "</html>" );

                // For example, "Name <addr>" becomes a large block holding "Name " followed by a
                // grey block holding "&lt;addr>". If the text starts with "<", the first block
                // holds only a fixed placeholder string.
                super.setText(str.toString());
            }
        };
        emailList.getList().setCellRenderer( cellRenderer );

        BGButton sendButton = new BGButton( "Отправить" );
        sendButton.addActionListener( this::sendButton_actionPerformed );

        final JPanel customEmailPanel = new JPanel( new GridBagLayout() );
        {
            // Keeps the computed width but fixes both minimum and preferred height at 200, so
            // GridBagLayout cannot shrink the box below that height when space is short.
            Dimension dimension = customEmailPanel.getPreferredSize();
            dimension.setSize( dimension.width, 200 );
            customEmailPanel.setMinimumSize( dimension );
            customEmailPanel.setPreferredSize( dimension );

            customEmailPanel.setBorder( new BGTitleBorder( " Другие e-mail адреса  " ));
            customEmailPanel.add(new JScrollPane(customEmails),
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
            customEmailPanel.add(new CommentLabel("( каждый адрес на новой строке )"),
                new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        }

        final JPanel panel = new TitlePanel( " Выслать пароль на e-mail " );
        {
            // Width is fixed at 350 for both minimum and preferred size, while the height stays as
            // the layout computed it.
            Dimension dimension = panel.getPreferredSize();
            dimension.setSize( 350, dimension.height );
            panel.setMinimumSize( dimension );
            panel.setPreferredSize( dimension );

            panel.add(emailList, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
            panel.add(customEmailPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
            panel.add(sendButton, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        }

        return panel;
    }

    private JPanel getLogPanel()
    {
        BGUTable table = new BGUTable(tableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A change of sort order returns to page 1 and reloads with the table's new sort keys.
        table.getRowSorter().addRowSorterListener(e ->
        {
            if (e.getType() == RowSorterEvent.Type.SORT_ORDER_CHANGED)
            {
                pagePanel.setPageIndex( 1 );
                setData( table.getSort() );
            }
        });

        password.setText("");
        password.setMinimumSize(new Dimension(110, 24));
        password.setPreferredSize(new Dimension(114, 24));
        password.setColumns(20);
        password.setHorizontalAlignment(JTextField.CENTER);

        final JPanel panelTitle = new JPanel();
        {
            BGButton buttonOK = new BGButton("OK");
            buttonOK.addActionListener(e -> saveButton_actionPerformed(e));

            panelTitle.setLayout(new GridBagLayout());
            panelTitle.add(new JLabel("Пароль:"),
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
            panelTitle.add(password,
                new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
            panelTitle.add(generate,
                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

            panelTitle.add(buttonOK,
                new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        }

        // Page changes reload with the table's current sort, so the order is kept while paging.
        pagePanel.addToHandler( pageEvent -> setData( table.getSort() ));

        final JPanel titlePanel = new JPanel(new GridBagLayout());
        titlePanel.add(panelTitle,
            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        titlePanel.add(recordCountLabel,
            new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        titlePanel.add(pagePanel,
            new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( titlePanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        panel.add( new JScrollPane(table), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));

        return panel;
    }

    public void setData()
    {
        // Reloads with no sort keys and the page currently set in pagePanel.
        setData( null );
    }

    protected void setData(String[] sort)
    {
        // The address list is refreshed on every reload, including each page or sort change. This
        // also clears the custom-address box.
        setEmailData();
        tryCall( () -> {
            BGUTableParams tableParams = new BGUTableParams()
                    .setContractId( getContractId() )
                    .setPage( pagePanel.getPage() )
                    .setSort( sort );

            // loadData receives the pager and the count label together with the request
            // parameters.
            tableModel.loadData( getKernelContext(), tableParams, pagePanel, recordCountLabel );
        });
    }

    public void setEmailData()
    {
        tryCall( () ->
        {
            // Every item gets id 0; only its text is used later, as the address sent.
            List<BGUListItem> items = new ArrayList<>();
            JSONObject customer = getContext().getCustomer();
            // Without a customer record, only the contract's e-mail parameters are listed.
            if (customer != null)
                CustomerUtils.getContactEmails( customer ).forEach( c -> items.add( new BGUListItem( 0, c.toString() )) );

            // Requests every contract parameter of the e-mail attribute type. Each non-null value
            // is cast to EntityAttrEmail, and each contact in it becomes one item after the
            // customer's addresses.
            getWebService(ContractService.class, 0)
                .contractParameterMapByType( getContractId(), EntitySpecAttrType.EMAIL.getCode() ).getMap()
                .forEach( (pid, emailParameter) -> {
                    if (emailParameter != null)
                    {
                        ((EntityAttrEmail)emailParameter).getContactList().forEach( c -> items.add( new BGUListItem( 0, c.toString() )) );
                    }
                });

            // Any custom addresses typed into the box are cleared whenever the list reloads.
            customEmails.setText("");
            emailList.getList().setData( items );
        });
    }

    private void sendButton_actionPerformed(ActionEvent e)
    {
        // Builds a newline-separated list: each checked item's title followed by a newline, then
        // the custom text exactly as typed. For example, checked A and B with custom text C gives
        // "A\nB\nC".
        StringBuffer list = new StringBuffer();
        DefaultListModel<BGUListItem> model = emailList.getList().getModel();
        for (int i = 0; i < model.getSize(); i++)
        {
            BGUListItem item = model.getElementAt(i);
            if (item.isSelected())
            {
                list.append( item.getTitle() ).append("\n");
            }
        }
        list.append( customEmails.getText() );

        // This check catches only the case where nothing is checked and the text box is empty;
        // text made only of whitespace is passed on to the service.
        if (list.length() == 0)
            ClientUtils.showErrorMessageDialog("Не указан не один адрес!");
        else
        {
            tryCall( () -> {
                // The whole joined string goes to the service in a single call, together with the
                // contract id.
                getContext().getPort(ContractService.class)
                        .sendWebPasswordOfContractToEmail( list.toString(), getContractId() );
                ClientUtils.showMessageDialog( "Отправлено" );
            });
        }
    }

    private void saveButton_actionPerformed(ActionEvent e)
    {
        char[] pswd = password.getPassword();
        Request request = new Request()
            .setModule(module)
            .setAction("UpdateContractPassword")
            .setContractId( getContractId() )
            .setAttribute("value", new String(pswd))
            .setAttribute("set_pswd", generate.isSelected() ? "1" : null );

        // The table and address list are reloaded only when checkStatus accepts the response
        // document.
        if(ClientUtils.checkStatus(getDocument(request)))
            setData();
    }

    /**
     * A small, italic, dark-grey label used for hints under input fields.
     */
    class CommentLabel
        extends JLabel
    {
        public CommentLabel(String text)
        {
            super(text);
            setFont(new Font("SansSerif", Font.ITALIC, 10));
            setForeground(Color.DARK_GRAY);
        }
    }

    /**
     * A panel with a GridBag layout and a titled border. getSendPasswordPanel adds its children
     * with GridBagConstraints, which depends on this layout.
     */
    class TitlePanel
        extends JPanel
    {
        TitlePanel(String borderTitle)
        {
            setLayout(new GridBagLayout());
            setBorder(new BGTitleBorder(borderTitle));
        }
    }
}
