package ru.seltevo.common.model;

/**
 * Объект с названием для показа в интерфейсе.
 */
public interface GuiTitlable
{
    /**
     * The text shown for this object in the user interface.
     */
    public String getGuiTitle();
}
