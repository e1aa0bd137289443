/*
 * Bean holding the text report returned when an additional contract action is invoked. Its setter
 * returns the bean so that calls can be chained.
 */
package ru.seltevo.bgbilling.kernel.contract.script.common.bean;

public class AdditionalContractActionResult
{
    private String report;

    public AdditionalContractActionResult()
    {
    }

    public String getReport()
    {
        return report;
    }

    public AdditionalContractActionResult setReport( String report )
    {
        this.report = report;
        return this;
    }

}
