package ru.seltevo.bgbilling.kernel.dynamic.common.bean;

/**
 * Параметры создания нового класса (ресурса) динамического кода: полное имя и текст шаблона,
 * в котором ${package} - пакет, ${class} - простое имя класса.
 */
public class GeneratorOptions
{
    /**
     * Stays null until a caller sets it; the template constructor never fills it.
     */
    private String fullClassName;
    private String templateData;

    public GeneratorOptions()
    {
    }

    /**
     * Sets only the template text. All templates build their options through this constructor.
     */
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
}
