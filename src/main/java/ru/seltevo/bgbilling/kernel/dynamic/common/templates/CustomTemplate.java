/*
 * User-defined template stored with an id and title from IdTitle, plus creation and change dates,
 * owner user id, template text, comment and extension. Setters return this so calls can be
 * chained. getGeneratorOptions wraps the stored text the same way the built-in templates wrap
 * their constants.
 */
package ru.seltevo.bgbilling.kernel.dynamic.common.templates;

import java.util.Date;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.GeneratorOptions;
import ru.seltevo.common.model.IdTitle;

public class CustomTemplate extends IdTitle implements GeneratorTemplate
{
    private Date createDate;
    private Date lastModificationDate;
    private int userId;
    /**
     * Raw template text with ${package} and ${class} placeholders; it may be null until set.
     */
    private String templateData;
    private String comment;
    /**
     * Read by checkResourceName; a null or blank value means a Java source.
     */
    private String extension;

    public CustomTemplate()
    {
    }

    public CustomTemplate( int id, String title)
    {
        super( id, title );
    }

    public Date getCreateDate()
    {
        return createDate;
    }

    public CustomTemplate setCreateDate( Date createDate)
    {
        this.createDate = createDate;
        return this;
    }

    public Date getLastModificationDate()
    {
        return lastModificationDate;
    }

    public CustomTemplate setLastModificationDate( Date lastModificationDate)
    {
        this.lastModificationDate = lastModificationDate;
        return this;
    }

    public int getUserId()
    {
        return userId;
    }

    public CustomTemplate setUserId( int userId)
    {
        this.userId = userId;
        return this;
    }

    public String getTemplateData()
    {
        return templateData;
    }

    public CustomTemplate setTemplateData( String templateData)
    {
        this.templateData = templateData;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public CustomTemplate setComment( String comment)
    {
        this.comment = comment;
        return this;
    }

    public String getExtension()
    {
        return extension;
    }

    public CustomTemplate setExtension( String extension)
    {
        this.extension = extension;
        return this;
    }

    @Override
    public GeneratorOptions getGeneratorOptions()
    {
        // Creates a new GeneratorOptions on each call and leaves fullClassName unset.
        return new GeneratorOptions( templateData );
    }

    @Override
    public String getGuiTitle()
    {
        // Uses the title inherited from IdTitle.
        return getTitle();
    }
}
