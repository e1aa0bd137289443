/*
 * Edits which label tree items are attached to a contract, and sets the contract's domain. setData
 * loads the attached ids and the full item list from ContractLabelService. It fills the right tree
 * with every item and the left tree with the attached items plus their parent folders, then
 * refreshDomain reloads the domain combo. The "<" button runs newItem and the ">" button runs
 * deleteItem; each changes selectedIds, writes the whole list back with setContractLabelIds, calls
 * setData again and publishes UpdateContractTreeEvent. The three item lists are shared state that
 * each setData call rebuilds.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.label.client.ContractLabelTree;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelItem;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelType;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.action.BGUAction;
import ru.seltevo.common.function.Async;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;

public class ContractSubPanel_Group extends ContractSubPanel
{
    /**
     * Every item of the label tree as returned by the service; setData replaces it on each load.
     */
    private List<ContractLabelItem> avaliableItems = new ArrayList<>();
    /**
     * Content of the left tree: the attached items, followed by the ancestors that are not
     * attached themselves, so the tree can show its folders.
     */
    private List<ContractLabelItem> selectedItems = new ArrayList<>();
    private ContractLabelTree contractLabelTreeAvaliable = new ContractLabelTree();
    private ContractLabelTree contractLabelTreeSelected = new ContractLabelTree();
    /**
     * Ids attached to the contract; newItem and deleteItem change this list and send it whole to
     * setContractLabelIds.
     */
    private List<Integer> selectedIds = new ArrayList<>();
    private final ContractLabelService contractLabelService;
    /**
     * The two bordered panels are created once; setData only swaps the scroll pane inside them.
     */
    private final JPanel selectedLabelsPanel = initPanelForItems( "Выбранные группы" );
    private final JPanel availableLabelsPanel = initPanelForItems( "Доступные группы" );
    private BGUComboBox<Domain> domainComboBox = new BGUComboBox<>();

    public ContractSubPanel_Group()
    {
        contractLabelService = getContext().getPort( ContractLabelService.class );
        jbInit();
    }

    private void jbInit()
    {
        final BGButton addButton = new BGButton( "<" );
        addButton.setColumns( 5 );
        addButton.addActionListener( e -> newItem() );
        final BGButton delButton = new BGButton( ">", "delModule" );
        delButton.addActionListener( e -> deleteItem() );

        JPanel controlPanel = new JPanel( new GridBagLayout() );
        // The strut above and the weighted glue in row 6 push the two buttons toward the top of
        // the middle column.
        controlPanel.add( Box.createVerticalStrut( 50 ), new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        controlPanel.add( addButton, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 0, 5, 0 ), 0, 0 ) );
        controlPanel.add( delButton, new GridBagConstraints( 0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 0, 5, 0 ), 0, 0 ) );
        controlPanel.add( Box.createGlue(), new GridBagConstraints( 0, 6, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        setLayout( new GridBagLayout() );
        add( BGSwingUtilites.wrapBorder( getDomainPanel(), "Домен" ), new GridBagConstraints( 0, 0, 3, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
        add( selectedLabelsPanel, new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 0, 5, 5 ), 0, 0 ) );
        // The middle column has weightx 0 and fill NONE, so only the two tree panels grow
        // sideways.
        add( controlPanel, new GridBagConstraints( 1, 1, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 5, 0, 5, 0 ), 0, 0 ) );
        add( availableLabelsPanel, new GridBagConstraints( 2, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 0 ), 0, 0 ) );
    }

    private JPanel initPanelForItems( String titlePanel )
    {
        // GridLayout lets the single scroll pane added later fill the panel; the fixed 200x200
        // minimum and preferred size keep both tree panels the same size.
        JPanel panel = new JPanel( new GridLayout() );
        Dimension dimension = new Dimension( 200, 200 );
        panel.setMinimumSize( dimension );
        panel.setPreferredSize( dimension );
        panel.setBorder( new BGTitleBorder( titlePanel ) );
        return panel;
    }

    private JPanel getDomainPanel()
    {
        BGButton domainUpdate = new BGButton(
            new BGUAction( "domain.update", "Сохранить домен" )
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    Domain domain = domainComboBox.getSelectedItem();
                    // With no domain chosen the button saves nothing.
                    if( domain == null )
                    {
                        return;
                    }
                    if( !BGSwingUtilites.confirm( "Вы действительно хотите установить домен", domain ) )
                    {
                        return;
                    }
                    // After the update the tree event is published and the combo is reloaded from
                    // the server, so it shows the domain actually stored.
                    tryCall( () -> { getContext().getPort( ContractService.class, 0 ).contractDomainUpdate( getContractId(), domain.getId() ); } );

                    EventBus.publish( new UpdateContractTreeEvent( 0, getContractId() ) );
                    refreshDomain();
                }
            }
        );

        JPanel panel = new JPanel( new BorderLayout( 5, 0 ) );
        panel.add( domainComboBox, BorderLayout.CENTER );
        panel.add( domainUpdate, BorderLayout.EAST );
        return panel;
    }

    @Override
    public void setData()
    {
        tryCall( () -> {
            this.selectedIds = contractLabelService.getContractLabelIds( getContractId() );
            this.avaliableItems = contractLabelService.getContractLabelTreeItemList( -1, false );
            // A list of exactly one item triggers syncLabelAndGroupDirectory and a second fetch,
            // and the second result is used.
            if( avaliableItems.size() == 1 )
            {
                contractLabelService.syncLabelAndGroupDirectory();
                avaliableItems = contractLabelService.getContractLabelTreeItemList( -1, false );
            }
            contractLabelTreeAvaliable.setData( this.avaliableItems );
        } );

        // устанавливаем выбранное состояние и папки для отображения выбранных значений через дерево contractLabelTreeSelected
        selectedItems.clear();
        // The attached items come first, in the order of avaliableItems; ids in selectedIds that
        // have no matching item are left out.
        selectedItems.addAll( avaliableItems.stream().filter( item -> selectedIds.contains( item.getId() ) ).toList() );
        Set<Integer> parents = new HashSet<>();
        // Each attached item is passed with the same parents set to addParents on the available
        // tree; the ids gathered there are used on the next line.
        selectedItems.forEach( i -> contractLabelTreeAvaliable.addParents( i, parents ) );
        // Example: item 12 is attached and parents collects its folder 3, which is not attached,
        // so selectedItems becomes [12, 3]; a folder that is attached itself is filtered out here
        // so it is not listed twice.
        selectedItems.addAll( avaliableItems.stream().filter( item -> parents.contains( item.getId() ) && ( !selectedIds.contains( item.getId() ) ) ).toList() );
        contractLabelTreeSelected.setData( selectedItems );

        // New scroll panes are made on every load and the old content is removed first, so
        // repeated setData calls do not stack views.
        JScrollPane scrollPaneSelect = new JScrollPane( contractLabelTreeSelected );
        scrollPaneSelect.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS );
        selectedLabelsPanel.removeAll();
        selectedLabelsPanel.add( scrollPaneSelect );

        JScrollPane scrollPaneAvailable = new JScrollPane( contractLabelTreeAvaliable );
        scrollPaneAvailable.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS );
        availableLabelsPanel.removeAll();
        availableLabelsPanel.add( scrollPaneAvailable );

        // The domain combo is reloaded on every setData, including the ones run after each add or
        // remove.
        refreshDomain();
    }

    private void refreshDomain()
    {
        Async<List<Domain>> domainList = Async.of( () -> {
            List<Domain> list = getDirectory( Domain.class, 0 ).directoryItems();
            // Domains that are another domain's parent are dropped, so only leaf domains can be
            // chosen. Example: domains 1 (parent 0), 2 (parent 1) and 3 (parent 1) give parentIds
            // {0, 1}, so 2 and 3 remain, placed after an entry titled like NO_SELECT_IT.
            Set<Integer> parentIds = list.stream().map( a -> a.getParentId() ).collect( Collectors.toSet() );
            List<Domain> selectableDomains = new ArrayList<>( list.size() + 1 );
            selectableDomains.add( new Domain().setTitle( BGUComboBox.NO_SELECT_IT.getTitle() ) );
            list.stream().filter( a -> !parentIds.contains( a.getId() ) ).collect( Collectors.toCollection( () -> selectableDomains ) );
            return selectableDomains;
        } );

        // Both lookups are wrapped in Async and their results are read with get() inside the
        // single tryCall below.
        Async<Contract> contract = Async.of( () -> {
            return getContext().getPort( ContractService.class, 0 ).contractGet( getContractId() );
        } );

        tryCall( () -> {
            this.domainComboBox.setData( domainList.get() );
            // The contract's domain id chooses the combo entry.
            this.domainComboBox.setSelectedItem( contract.get().getDomainId() );
        } );
    }

    @Override
    public void newItem()
    {
        // This local list shadows the field of the same name; it only checks that something is
        // selected in the available tree.
        List<ContractLabelItem> selectedItems = contractLabelTreeAvaliable.getSelectedItems();
        if( Utils.notEmptyCollection( selectedItems ) )
        {
            // From the list returned by getSelectedItems0(true), GROUP and LABEL entries and items
            // marked isForbiddenEdit are removed; the ids left are appended to the current ids and
            // the full list is saved.
            List<ContractLabelItem> selectedWithParents = contractLabelTreeAvaliable.getSelectedItems0( true );
            selectedWithParents.removeIf( i -> i.getContractLabelType().equals( ContractLabelType.GROUP ) || i.getContractLabelType().equals( ContractLabelType.LABEL ) );
            selectedWithParents.removeIf( i -> i.isForbiddenEdit() );
            selectedIds.addAll( Utils.toIdList( selectedWithParents ) );

            tryCall( () -> {
                contractLabelService.setContractLabelIds( getContractId(), selectedIds );
            } );
        }
        // setData and the event run even when nothing was selected, so the button then only
        // reloads the panel.
        setData();
        EventBus.publish( new UpdateContractTreeEvent( 0, getContractId() ) );

    }

    @Override
    public void deleteItem()
    {
        // Items marked isForbiddenEdit are skipped; the others change selectedIds by type, and the
        // result is saved once after the loop.
        for( ContractLabelItem selectedItem : contractLabelTreeSelected.getSelectedItems() )
        {
            if( selectedItem.isForbiddenEdit() )
            {
                continue;
            }

            ContractLabelType type = selectedItem.getContractLabelType();

            // A LABEL or GROUP loses its own id, and its direct children are removed from
            // selectedItems so that later item removals in this loop do not count them.
            if( type == ContractLabelType.LABEL || type == ContractLabelType.GROUP )
            {
                selectedItems.removeIf( child -> child.getParentId() == selectedItem.getId() );
                selectedIds.removeIf( id -> id == selectedItem.getId() );
            }
            else if( type == ContractLabelType.LABEL_ITEM || type == ContractLabelType.GROUP_ITEM )
            {
                // Example: items 12 and 13 are shown under parent 3. Removing 12 leaves 13, so id
                // 3 stays. If 13 is also removed in the same loop, the count becomes 0 and id 3 is
                // dropped as well.
                int parentId = selectedItem.getParentId();
                selectedItems.removeIf( item -> item.getId() == selectedItem.getId() );

                // родитель убирается, если у него не осталось выбранных элементов
                long countChildren = selectedItems.stream().filter( item -> item.getParentId() == parentId ).count();
                if( countChildren == 0 )
                {
                    selectedIds.removeIf( id -> id == parentId );
                }

                selectedIds.removeIf( id -> id == selectedItem.getId() );
            }
        }
        tryCall( () -> {
            contractLabelService.setContractLabelIds( getContractId(), selectedIds );
        } );
        // The reload rebuilds selectedItems from the saved ids, so the local removals above do not
        // outlast this call.
        setData();
        EventBus.publish( new UpdateContractTreeEvent( 0, getContractId() ) );
    }

}
