/*
 * Built-in template for a report XML resource whose root element names the report class as
 * ${package}.${class}.
 */
package ru.seltevo.bgbilling.kernel.dynamic.common.templates;

import ru.seltevo.bgbilling.kernel.dynamic.common.bean.GeneratorOptions;

/**
 * Шаблон: XML отчёта.
 */
public class ReportsXmlTemplate
    implements GeneratorTemplate
{
    private static final String TEMPLATE =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<report class=\"${package}.${class}\">\n" +
        "</report>\n";

    @Override
    public GeneratorOptions getGeneratorOptions()
    {
        return new GeneratorOptions( TEMPLATE );
    }

    @Override
    public String getExtension()
    {
        // With "xml", checkResourceName accepts "report.xml" and rejects "report".
        return "xml";
    }

    @Override
    public String getGuiTitle()
    {
        return "XML отчёта";
    }

    @Override
    public String toString()
    {
        return getGuiTitle();
    }
}
