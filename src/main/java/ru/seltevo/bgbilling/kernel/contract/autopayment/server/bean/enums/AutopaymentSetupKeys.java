/*
 * Enum of setup parameter keys where each constant carries a name, a default value, a title and a
 * description, all read through getters; getDefaultValue is the part required by ParameterMapKey.
 */
package ru.seltevo.bgbilling.kernel.contract.autopayment.server.bean.enums;

import ru.seltevo.common.ParameterMapKey;

public enum AutopaymentSetupKeys implements ParameterMapKey
{
    ;

    private String name;

    private String defaultValue;

    private String title;

    private String description;

    /**
     * Stores the four strings exactly as given for each constant, so any of them may be null if a
     * constant passes null.
     */
    private AutopaymentSetupKeys( String name, String defaultValue, String title, String description)
    {
        this.name = name;
        this.defaultValue = defaultValue;
        this.title = title;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }
    public String getTitle() {
        return title;
    }
    public String getDescription() {
        return description;
    }
}
