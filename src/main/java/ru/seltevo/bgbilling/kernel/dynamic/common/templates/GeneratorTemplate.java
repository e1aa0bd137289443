package ru.seltevo.bgbilling.kernel.dynamic.common.templates;

import ru.seltevo.bgbilling.kernel.dynamic.common.bean.GeneratorOptions;
import ru.seltevo.common.model.GuiTitlable;

/**
 * Шаблон нового файла динамического кода.
 */
public interface GeneratorTemplate
    extends GuiTitlable
{
    public GeneratorOptions getGeneratorOptions();

    /**
     * Расширение файла, которое требует шаблон; пусто - исходник Java.
     */
    public String getExtension();

    /**
     * Подходит ли имя файла под расширение шаблона.
     */
    public default boolean checkResourceName( String name )
    {
        String extension = getExtension();
        if( extension == null || extension.isBlank() )
        {
            // Example: with an empty extension, "Report" and "Report.java" pass and "report.xml"
            // fails. With "xml", only names ending in ".xml" pass.
            return !name.contains( "." ) || name.endsWith( ".java" );
        }
        return name.endsWith( "." + extension );
    }
}
