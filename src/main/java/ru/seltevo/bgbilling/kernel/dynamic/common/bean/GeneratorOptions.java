package ru.seltevo.bgbilling.kernel.dynamic.common.bean;

/**
 * Параметры создания нового класса (ресурса) динамического кода: полное имя и текст шаблона.
 * В шаблоне ${package} заменяется пакетом, ${class} - простым именем класса.
 */
public class GeneratorOptions
{
    private String fullClassName;
    private String templateData;

    public GeneratorOptions()
    {
    }

    public GeneratorOptions( String templateData )
    {
        this.templateData = templateData;
    }

    public String getFullClassName()
    {
        return fullClassName;
    }

    public void setFullClassName( String fullClassName )
    {
        this.fullClassName = fullClassName;
    }

    public String getTemplateData()
    {
        return templateData;
    }

    public void setTemplateData( String templateData )
    {
        this.templateData = templateData;
    }

    /**
     * Текст нового файла по шаблону; без шаблона - пустой класс (для исходника Java) или пустой ресурс.
     */
    public String getSource()
    {
        String name = fullClassName != null ? fullClassName : "";
        int colon = name.indexOf( ':' );
        String javaName = colon < 0 ? name : name.substring( 0, colon );
        int dot = javaName.lastIndexOf( '.' );
        String packageName = dot < 0 ? "" : javaName.substring( 0, dot );
        String className = dot < 0 ? javaName : javaName.substring( dot + 1 );

        String template = templateData;
        if( template == null )
        {
            template = colon < 0 ? ( packageName.isEmpty() ? "" : "package ${package};\n\n" ) + "public class ${class}\n{\n}\n" : "";
        }
        return template.replace( "${package}", packageName ).replace( "${class}", className );
    }
}
