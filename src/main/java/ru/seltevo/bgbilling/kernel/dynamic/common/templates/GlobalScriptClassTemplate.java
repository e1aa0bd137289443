/*
 * Built-in template for a global script: a class extending GlobalScriptBase with an empty
 * execute(Setup, ConnectionSet).
 */
package ru.seltevo.bgbilling.kernel.dynamic.common.templates;

import ru.seltevo.bgbilling.kernel.dynamic.common.bean.GeneratorOptions;

/**
 * Шаблон: Глобальный скрипт.
 */
public class GlobalScriptClassTemplate
    implements GeneratorTemplate
{
    private static final String TEMPLATE =
        "package ${package};\n\n" +
        "import ru.seltevo.bgbilling.kernel.script.server.dev.GlobalScriptBase;\n" +
        "import ru.seltevo.bgbilling.server.util.Setup;\n" +
        "import ru.seltevo.common.sql.ConnectionSet;\n\n" +
        "public class ${class}\n" +
        "    extends GlobalScriptBase\n" +
        "{\n" +
        "    @Override\n" +
        "    public void execute( Setup setup, ConnectionSet connectionSet )\n" +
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
        // The empty extension means the template yields a Java source, so checkResourceName
        // accepts a name without a dot or one ending in .java.
        return "";
    }

    @Override
    public String getGuiTitle()
    {
        return "Глобальный скрипт";
    }

    @Override
    public String toString()
    {
        // toString gives the GUI title to lists that render the object that way.
        return getGuiTitle();
    }
}
