/*
 * Holds one task of a scheduler package and converts it to and from JSON objects, singly or as
 * arrays. The JSON form keeps class, plugin, moduleId, priority, status, params and comment, but
 * not moduleName or title. Those two therefore come back null after a round trip, while copy keeps
 * every field.
 */
package ru.seltevo.bgbilling.kernel.task.common.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Задача пакетного задания планировщика: класс задачи с параметрами, модуль (или плагин), которому
 * она принадлежит, приоритет и статус.
 */
public class DependentTask
    implements Serializable
{
    /**
     * Task class key, as chosen from the server's task list in the editor.
     */
    private String className;
    private boolean plugin;
    /**
     * For a plugin this holds the plugin's number; otherwise it holds the module id.
     */
    private int moduleId;
    private String moduleName;
    private int priority;
    private TaskStatus taskStatus;
    private String params;
    private String comment;
    private String title;

    public String getClassName()
    {
        return className;
    }

    public DependentTask setClassName( String className )
    {
        this.className = className;
        return this;
    }

    public boolean isPlugin()
    {
        return plugin;
    }

    public DependentTask setPlugin( boolean plugin )
    {
        this.plugin = plugin;
        return this;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public DependentTask setModuleId( int moduleId )
    {
        this.moduleId = moduleId;
        return this;
    }

    public String getModuleName()
    {
        return moduleName;
    }

    public DependentTask setModuleName( String moduleName )
    {
        this.moduleName = moduleName;
        return this;
    }

    /**
     * 0 - приоритет пакетного задания.
     */
    public int getPriority()
    {
        return priority;
    }

    public DependentTask setPriority( int priority )
    {
        this.priority = priority;
        return this;
    }

    /**
     * null - задача включена.
     */
    public TaskStatus getTaskStatus()
    {
        return taskStatus;
    }

    public DependentTask setTaskStatus( TaskStatus taskStatus )
    {
        this.taskStatus = taskStatus;
        return this;
    }

    public String getParams()
    {
        return params;
    }

    public DependentTask setParams( String params )
    {
        this.params = params;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public DependentTask setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public DependentTask setTitle( String title )
    {
        this.title = title;
        return this;
    }

    /**
     * Every field is a primitive, an enum or a String, so this field-by-field copy shares nothing
     * mutable with the source.
     */
    public DependentTask copy()
    {
        return new DependentTask()
            .setClassName( className )
            .setPlugin( plugin )
            .setModuleId( moduleId )
            .setModuleName( moduleName )
            .setPriority( priority )
            .setTaskStatus( taskStatus )
            .setParams( params )
            .setComment( comment )
            .setTitle( title );
    }

    /**
     * A null status is written as the ENABLE code, and null params or comment as empty strings, so
     * those keys are always present. A null className leaves out the class key, because org.json's
     * put drops null values.
     */
    public JSONObject toJSON()
    {
        return new JSONObject()
            .put( "class", className )
            .put( "plugin", plugin )
            .put( "moduleId", moduleId )
            .put( "priority", priority )
            .put( "status", taskStatus != null ? taskStatus.getStatus() : TaskStatus.ENABLE.getStatus() )
            .put( "params", params != null ? params : "" )
            .put( "comment", comment != null ? comment : "" );
    }

    /**
     * Missing keys fall back to a null class, plugin false, moduleId -1, priority 0, enabled
     * status, and empty params and comment. Any status code other than ENABLE's, such as 0 or 5,
     * becomes DISABLE.
     */
    public static DependentTask fromJSON( JSONObject json )
    {
        return new DependentTask()
            .setClassName( json.optString( "class", null ) )
            .setPlugin( json.optBoolean( "plugin" ) )
            .setModuleId( json.optInt( "moduleId", -1 ) )
            .setPriority( json.optInt( "priority" ) )
            .setTaskStatus( TaskStatus.fromStatus( json.optInt( "status", TaskStatus.ENABLE.getStatus() ) ) )
            .setParams( json.optString( "params", "" ) )
            .setComment( json.optString( "comment", "" ) );
    }

    /**
     * Each element must be a JSON object; otherwise getJSONObject throws and no list is returned.
     */
    public static List<DependentTask> fromJSONArray( JSONArray array )
    {
        List<DependentTask> result = new ArrayList<>( array.length() );
        for( int i = 0; i < array.length(); i++ )
        {
            result.add( fromJSON( array.getJSONObject( i ) ) );
        }
        return result;
    }

    /**
     * A null list gives an empty array rather than null.
     */
    public static JSONArray toJSONArray( List<DependentTask> tasks )
    {
        JSONArray result = new JSONArray();
        if( tasks != null )
        {
            for( DependentTask task : tasks )
            {
                result.put( task.toJSON() );
            }
        }
        return result;
    }
}
