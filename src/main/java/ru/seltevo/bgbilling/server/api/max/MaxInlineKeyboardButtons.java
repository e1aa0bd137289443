/*
 * Builds keyboard buttons row by row: each addRowButtons call appends the given list as one row of
 * the outer "buttons" list and returns this.
 */
package ru.seltevo.bgbilling.server.api.max;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class MaxInlineKeyboardButtons
{
    @JsonProperty("buttons")
    private List<Object> buttons = new ArrayList<>();

    public MaxInlineKeyboardButtons addRowButtons(List<Object> rowButtons)
    {
        buttons.add(rowButtons);
        return this;
    }
}
