/*
 * Backup copy of script code. It records the id of the script that was backed up, the kind of
 * script it belongs to and a comment, and inherits title, code and revision fields from Script.
 * Its setters return ScriptBackup so calls can be chained.
 */
package ru.seltevo.bgbilling.kernel.script.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import ru.seltevo.bgbilling.kernel.script.common.enums.ScriptType;

/**
 * Резервная копия кода скрипта.
 */
public class ScriptBackup
    extends Script<ScriptBackup>
{
    private int scriptId;
    private String comment;
    private ScriptType type;

    @XmlAttribute
    public int getScriptId()
    {
        return scriptId;
    }

    public ScriptBackup setScriptId( int scriptId )
    {
        this.scriptId = scriptId;
        return this;
    }

    @XmlAttribute
    public String getComment()
    {
        return comment;
    }

    public ScriptBackup setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    @XmlAttribute
    public ScriptType getType()
    {
        return type;
    }

    public ScriptBackup setType( ScriptType type )
    {
        this.type = type;
        return this;
    }
}
