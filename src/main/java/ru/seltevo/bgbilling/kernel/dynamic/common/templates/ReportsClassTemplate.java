/*
 * Built-in template for a report class whose buildReport(Setup, Connection, Element) is left
 * empty; ${package} and ${class} mark where the name goes.
 */
package ru.seltevo.bgbilling.kernel.dynamic.common.templates;

import ru.seltevo.bgbilling.kernel.dynamic.common.bean.GeneratorOptions;

/**
 * Шаблон: Класс отчёта.
 */
public class ReportsClassTemplate
    implements GeneratorTemplate
{
    private static final String TEMPLATE =
        "package ${package};\n\n" +
        "import java.sql.Connection;\n\n" +
        "import org.w3c.dom.Element;\n\n" +
        "import ru.seltevo.bgbilling.server.util.Setup;\n\n" +
        "public class ${class}\n" +
        "{\n" +
        "    public void buildReport( Setup setup, Connection con, Element rootNode )\n" +
        "        throws Exception\n" +
        "    {\n" +
        "    }\n" +
        "}\n";

    @Override
    public GeneratorOptions getGeneratorOptions()
    {
        return new GeneratorOptions( TEMPLATE );
    }

    @Override
    public String getExtension()
    {
        // Empty, so the generated file is a Java source.
        return "";
    }

    @Override
    public String getGuiTitle()
    {
        return "Класс отчёта";
    }

    @Override
    public String toString()
    {
        // Returns the GUI title for lists that render the object through toString.
        return getGuiTitle();
    }
}
