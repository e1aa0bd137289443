package ru.seltevo.bgbilling.kernel.table.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.common.client.AbstractBGUPanel;

/**
 * <p>Данный класс является главной панелью в системе "Настройка таблиц".</p>
 * <p>В параметре <b>id</b>&nbsp;или на Вкладке, которая формируется в системе "Настройка конфигурации",&nbsp;необходимо использовать ключ, который указан в коде в статической переменной {@link ru.seltevo.bgbilling.kernel.table.client.BGTableManagerPanel#TAB_ID TAB_ID}.</p>
 * <h6>Пример</h6>
 * <p>Можно применить через <i>id=table</i> как показано ниже.</p>
 *  <pre>{@code
 *  Составной идентификатор: module=kernel:id=table:ru.seltevo.bgbilling.kernel.table.client.BGTableManagerPanel
 *  }</pre>
 */
public class BGTableManagerPanel
    extends BGUTabPanel
{

    public final static String TAB_ID = "table"; //идентификатор вкладки

    private JTabbedPane tabbedPane = new JTabbedPane();

    public BGTableManagerPanel() {
        // Context for module "kernel" with id 0. The last argument is the package name plus
        // ".setup", giving "ru.seltevo.bgbilling.kernel.table.client.setup".
        super( new ClientContext( "kernel", 0, 0, BGTableManagerPanel.class.getPackage().getName() + ".setup" ), TAB_ID, "Настройка таблиц" );
    }


    @Override
    protected void jbInit()
        throws Exception
    {
        tabbedPane.add( new TableConfigurationPanel(), "Таблицы" );

        setLayout( new GridBagLayout() );
        add( tabbedPane, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        // Runs after the tabs and layout exist, so the first refresh has a selected tab to forward
        // to.
        performAction( "refresh" );
    }

    @Override
    protected void initActions() {
        // Forwards the refresh to the selected tab. Every tab must be a BGUPanel or the cast
        // throws ClassCastException. With no tab selected the call throws NullPointerException.
        new AbstractBGUPanel.BGActionRefresh( this, e -> {
            ((BGUPanel)tabbedPane.getSelectedComponent()).performAction( "refresh" );
        } );
    }
}
