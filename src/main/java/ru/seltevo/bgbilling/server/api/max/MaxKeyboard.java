/*
 * Keyboard bean holding its buttons as a list of lists: the outer list holds the rows, and each
 * inner list holds the buttons of one row.
 */
package ru.seltevo.bgbilling.server.api.max;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class MaxKeyboard
{
    @JsonProperty("buttons")
    private List<List<MaxInlineButton>> buttons;

    public List<List<MaxInlineButton>> getButtons()
    {
        return buttons;
    }

    public MaxKeyboard setButtons(List<List<MaxInlineButton>> buttons)
    {
        // The given list reference is stored as it is, so later changes to that list show up in
        // this keyboard.
        this.buttons = buttons;
        return this;
    }
}
