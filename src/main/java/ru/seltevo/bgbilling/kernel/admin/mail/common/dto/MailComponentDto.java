/*
 * Plain mutable holder for one component in the mail settings: a type, name, title, module id and
 * a mail count. It has getters and setters with no checks, and it is the element type that
 * MailService.mailComponentList returns.
 */
package ru.seltevo.bgbilling.kernel.admin.mail.common.dto;

public class MailComponentDto
{
    private String type;
    private String componentName;
    private String componentTitle;
    /**
     * moduleId and mailCount are primitive ints, so a value that was never set reads as 0, not
     * null.
     */
    private int moduleId;
    private int mailCount;

    public String getType()
    {
        return type;
    }

    public void setType( String type)
    {
        this.type = type;
    }

    public String getComponentName()
    {
        return componentName;
    }

    public void setComponentName( String componentName)
    {
        this.componentName = componentName;
    }

    public String getComponentTitle()
    {
        return componentTitle;
    }

    public void setComponentTitle( String componentTitle)
    {
        this.componentTitle = componentTitle;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public void setModuleId( int moduleId)
    {
        this.moduleId = moduleId;
    }

    public int getMailCount()
    {
        return mailCount;
    }

    public void setMailCount( int mailCount)
    {
        this.mailCount = mailCount;
    }
}
