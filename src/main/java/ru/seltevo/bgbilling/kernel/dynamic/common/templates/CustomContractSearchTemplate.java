/*
 * Built-in template for a contract search class. Its text declares findContracts(Connection,
 * String), which returns an empty list, and leaves ${package} and ${class} for substitution.
 */
package ru.seltevo.bgbilling.kernel.dynamic.common.templates;

import ru.seltevo.bgbilling.kernel.dynamic.common.bean.GeneratorOptions;

/**
 * Шаблон: Поиск договоров.
 */
public class CustomContractSearchTemplate
    implements GeneratorTemplate
{
    private static final String TEMPLATE =
        "package ${package};\n\n" +
        "import java.sql.Connection;\n" +
        "import java.util.List;\n\n" +
        "public class ${class}\n" +
        "{\n" +
        "    public List<Integer> findContracts( Connection con, String query )\n" +
        "        throws Exception\n" +
        "    {\n" +
        "        return List.of();\n" +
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
        // An empty extension makes checkResourceName accept names without a dot or ending in
        // .java.
        return "";
    }

    @Override
    public String getGuiTitle()
    {
        return "Поиск договоров";
    }

    @Override
    public String toString()
    {
        // Returns the GUI title, so lists that render the object through toString show it.
        return getGuiTitle();
    }
}
