/*
 * Holds the settings of one letter of one component: its identity (component id, module id and
 * key), how the subject, text pattern and handler are chosen, and the custom and default values
 * for each. Each mode enum selects between a default and a custom value; the handler mode can also
 * select none. Every mode starts at DEFAULT. Setters return the object for chaining, and copy
 * produces an independent duplicate.
 */
package ru.seltevo.bgbilling.kernel.admin.mail.common.bean;

/**
 * Настройка письма компонента (таблица mail_config): тема, шаблон текста и обработчик.
 */
public class MailConfig
{
    /**
     * Тема: из письма или своя.
     */
    public enum SubjectMode
    {
        DEFAULT, CUSTOM
    }

    /**
     * Шаблон текста: общий шаблон по умолчанию или свой.
     */
    public enum PatternMode
    {
        DEFAULT, CUSTOM
    }

    /**
     * Обработчик письма из динамического кода: нет, общий по умолчанию или свой.
     */
    public enum HandlerMode
    {
        NONE, DEFAULT, CUSTOM
    }

    /**
     * componentId, moduleId and key together identify the letter these settings belong to.
     * MailLetterPanel reads them from the loaded object and never edits them.
     */
    private String componentId;
    private int moduleId;
    private String key;
    /**
     * Each mode starts at DEFAULT, so a new object uses the default subject, pattern and handler
     * until a setter changes it.
     */
    private SubjectMode subjectMode = SubjectMode.DEFAULT;
    /**
     * Kept whatever the mode is, so switching the mode away and back does not lose this text.
     */
    private String subjectCustom;
    private PatternMode patternMode = PatternMode.DEFAULT;
    private String patternCustom;
    private String patternDefault;
    /**
     * Starts at DEFAULT rather than NONE.
     */
    private HandlerMode handlerMode = HandlerMode.DEFAULT;
    /**
     * The custom and default handler names are stored side by side; handlerMode decides which one
     * applies, or neither under NONE.
     */
    private String handlerCustom;
    private String handlerDefault;
    /**
     * Free text passed along with the handler; nothing here parses it.
     */
    private String handlerParams;

    public String getComponentId()
    {
        return componentId;
    }

    public MailConfig setComponentId( String componentId )
    {
        this.componentId = componentId;
        return this;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public MailConfig setModuleId( int moduleId )
    {
        this.moduleId = moduleId;
        return this;
    }

    public String getKey()
    {
        return key;
    }

    public MailConfig setKey( String key )
    {
        this.key = key;
        return this;
    }

    public SubjectMode getSubjectMode()
    {
        return subjectMode;
    }

    public MailConfig setSubjectMode( SubjectMode subjectMode )
    {
        this.subjectMode = subjectMode;
        return this;
    }

    public String getSubjectCustom()
    {
        return subjectCustom;
    }

    public MailConfig setSubjectCustom( String subjectCustom )
    {
        this.subjectCustom = subjectCustom;
        return this;
    }

    public PatternMode getPatternMode()
    {
        return patternMode;
    }

    public MailConfig setPatternMode( PatternMode patternMode )
    {
        this.patternMode = patternMode;
        return this;
    }

    public String getPatternCustom()
    {
        return patternCustom;
    }

    public MailConfig setPatternCustom( String patternCustom )
    {
        this.patternCustom = patternCustom;
        return this;
    }

    public String getPatternDefault()
    {
        return patternDefault;
    }

    public MailConfig setPatternDefault( String patternDefault )
    {
        this.patternDefault = patternDefault;
        return this;
    }

    public HandlerMode getHandlerMode()
    {
        return handlerMode;
    }

    public MailConfig setHandlerMode( HandlerMode handlerMode )
    {
        this.handlerMode = handlerMode;
        return this;
    }

    public String getHandlerCustom()
    {
        return handlerCustom;
    }

    public MailConfig setHandlerCustom( String handlerCustom )
    {
        this.handlerCustom = handlerCustom;
        return this;
    }

    public String getHandlerDefault()
    {
        return handlerDefault;
    }

    public MailConfig setHandlerDefault( String handlerDefault )
    {
        this.handlerDefault = handlerDefault;
        return this;
    }

    public String getHandlerParams()
    {
        return handlerParams;
    }

    public MailConfig setHandlerParams( String handlerParams )
    {
        this.handlerParams = handlerParams;
        return this;
    }

    /**
     * Копия настройки.
     */
    public MailConfig copy()
    {
        // Every field is a primitive, a String or an enum constant, so copying references is
        // enough. Changing the copy through its setters leaves the original unchanged.
        MailConfig copy = new MailConfig();
        copy.componentId = componentId;
        copy.moduleId = moduleId;
        copy.key = key;
        copy.subjectMode = subjectMode;
        copy.subjectCustom = subjectCustom;
        copy.patternMode = patternMode;
        copy.patternCustom = patternCustom;
        copy.patternDefault = patternDefault;
        copy.handlerMode = handlerMode;
        copy.handlerCustom = handlerCustom;
        copy.handlerDefault = handlerDefault;
        copy.handlerParams = handlerParams;
        return copy;
    }
}
