/*
 * A top-level tab for managing dynamic code. It hosts two child tabs, a code library panel and a
 * template panel, built with the same client context. jbInit creates the child panels and places
 * them in a tabbed pane. initActions registers refresh, new, edit and delete toolbar actions, and
 * each one forwards its command string to whichever child tab is currently selected.
 */
package ru.seltevo.bgbilling.kernel.dynamic.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.common.client.AbstractBGUPanel;

public class DynamicCodePanel extends BGUTabPanel {

    public final static String TAB_ID = "dynamic";
    
    private JTabbedPane mainTab = new JTabbedPane();
    
    private DynamicCodeLibraryPanel dynamicCodeLibraryPanel;
    
    private DynamicCodeTemplatePanel dynamicCodeTemplatePanel;

    /**
     * Builds its own ClientContext for "kernel.dynamic" and delegates to the context constructor.
     */
    public DynamicCodePanel() {
        this( new ClientContext( "kernel.dynamic", 0, 0, "" ) );
    }

    public DynamicCodePanel(ClientContext ctx) {
        super(ctx, TAB_ID, "Управление динамическим кодом");
    }

    @Override
    protected void jbInit() throws Exception
    {
        dynamicCodeLibraryPanel = new DynamicCodeLibraryPanel( getContext() );
        
        dynamicCodeTemplatePanel = new DynamicCodeTemplatePanel( getContext() );

        setLayout( new GridBagLayout() );
                
        mainTab.addTab("Динамический код", dynamicCodeLibraryPanel);
        
        mainTab.addTab("Шаблоны", dynamicCodeTemplatePanel);
        
        // The weights 1,1 with BOTH fill let the tabbed pane take all the space in the panel.
        add(mainTab, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 3, 3, 3), 0, 0));
    }
    
    @Override
    protected void initActions()
    {
        // The cast requires every tab component to be a BGUTabPanel; the selected tab handles the
        // "refresh", "new", "edit" or "delete" string through its own performAction.
        new AbstractBGUPanel.BGActionRefresh( this, e -> ((BGUTabPanel)mainTab.getSelectedComponent()).performAction( "refresh" ));
        
        new AbstractBGUPanel.BGActionNew( this, e -> ((BGUTabPanel)mainTab.getSelectedComponent()).performAction( "new" ));
        
        new AbstractBGUPanel.BGActionEdit( this, e -> ((BGUTabPanel)mainTab.getSelectedComponent()).performAction( "edit" ));
        
        new AbstractBGUPanel.BGActionDelete( this, e -> ((BGUTabPanel)mainTab.getSelectedComponent()).performAction( "delete" ));
    }

}
