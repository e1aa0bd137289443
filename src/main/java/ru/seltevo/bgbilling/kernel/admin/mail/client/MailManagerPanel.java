/*
 * Builds the mail-subsystem admin tab: a JTabbedPane holding a letter-settings panel and a
 * configuration panel, laid out to fill this panel. The toolbar refresh, new, edit and delete
 * actions are not handled here. Each one is forwarded to whichever sub-panel is currently
 * selected. A tab switch also fires refresh, so the newly shown sub-panel reloads its data.
 */
package ru.seltevo.bgbilling.kernel.admin.mail.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.common.client.AbstractBGUPanel;

public class MailManagerPanel
    extends BGUTabPanel
{
    public static final String TAB_ID = "mail";

    private JTabbedPane tabbedPane = new JTabbedPane();

    public MailManagerPanel()
    {
        super( new ClientContext( "admin", 0, 0, MailManagerPanel.class.getPackage().getName() + ".setup"), TAB_ID, "Настройка почтовой подсистемы" );
    }

    protected void jbInit()
        throws Exception
    {
        tabbedPane.add( new MailLetterPanel(), "Настройка писем" );
        tabbedPane.add( new MailConfigPanel(), "Конфигурация" );

        // Each tab change runs the refresh action, which reloads only the tab that has just been
        // selected.
        tabbedPane.addChangeListener( e -> performAction( "refresh" ) );

        setLayout( new GridBagLayout() );
        add( tabbedPane, new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0 ) );

        // Runs after the layout is built so that the first tab loads its data right away.
        performAction( "refresh" );
    }

    @Override
    protected void initActions()
    {
        // Every tab added in jbInit must be a BGUPanel, because the selected component is cast
        // before the action name is forwarded to it.
        new AbstractBGUPanel.BGActionRefresh( this, e -> ( (BGUPanel) tabbedPane.getSelectedComponent() ).performAction( "refresh" ) );
        new AbstractBGUPanel.BGActionNew( this, e -> ( (BGUPanel) tabbedPane.getSelectedComponent() ).performAction( "new" ) );
        new AbstractBGUPanel.BGActionEdit( this, e -> ( (BGUPanel) tabbedPane.getSelectedComponent() ).performAction( "edit" ) );
        new AbstractBGUPanel.BGActionDelete( this, e -> ( (BGUPanel) tabbedPane.getSelectedComponent() ).performAction( "delete" ) );
    }

}
