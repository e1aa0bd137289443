/*
 * Notification states with display titles, which GUI code reads through getGuiTitle.
 */
package ru.seltevo.bgbilling.server.bean;

import ru.seltevo.common.model.GuiTitlable;

public enum WebNotificationState implements GuiTitlable
{
    CREATE("Создано"),
    DELIVERED("Доставлено"),
    EXPIRED("Истекло");

    private final String title;

    private WebNotificationState(String title) {
        this.title = title;
    }

    /**
     * Maps an ordinal back to its constant, so 1 gives DELIVERED and 3 or -1 gives null;
     * reordering the constants changes what each number maps to.
     */
    public static WebNotificationState define(int ordinal)
    {
        for (WebNotificationState state : values())
        {
            if (state.ordinal() == ordinal)
            {
                return state;
            }
        }
        return null;
    }

    public String getTitle()
    {
        return title;
    }

    @Override
    public String getGuiTitle()
    {
        return getTitle();
    }
}
