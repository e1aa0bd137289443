package ru.seltevo.bgbilling.kernel.tariff.client;

import javax.swing.JDialog;

import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTreeNode;

/**
 * Context-menu entry for a tariff tree node; init binds it to the node before the dialog is used.
 */
public abstract class TariffNodeMenuItem
{
    private String _title;

    protected TariffTreeNode _node;

    /**
     * Taken from the shared ClientSetup instance when the item is created.
     */
    protected ClientSetup _setup = ClientSetup.getInstance();

    /**
     * Must be called before getDialog, since subclasses work on the bound node.
     */
    public void init(TariffTreeNode node)
    {
        _node = node;
    }

    /**
     * Установка названия пункта меню.
     *
     * @param value название пункта меню
     * @return объект, на котором был вызван метод
     */
    public TariffNodeMenuItem setTitle(String value)
    {
        _title = value;
        return this;
    }

    /**
     * Получение названия пункта меню.
     *
     * @return название пункта меню
     */
    public String getTitle()
    {
        return _title;
    }

    /**
     * Получение диалогового окна, открывающегося по команде пункта меню
     *
     * @return диалоговое окно, открывающегося по команде пункта меню
     */
    public abstract JDialog getDialog();
}
