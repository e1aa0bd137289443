/*
 * Describes one file in the dynamic code directory and maps its name to a path. A name containing
 * ':' such as "a.b.report:xml" marks a resource, while a plain dotted name is a Java source. The
 * instance isJavaSource instead tests whether extension is null.
 */
package ru.seltevo.bgbilling.kernel.dynamic.common.bean;

import java.io.File;

/**
 * Файл каталога динамического кода: исходник класса Java или ресурс (с расширением).
 */
public class DynamicClass
{
    private String className;
    private long lastModified;
    private String extension;
    /**
     * No constructor sets it; it stays false until setNeedsRecompile is called.
     */
    private boolean needsRecompile;

    public DynamicClass()
    {
    }

    public DynamicClass( String className, long lastModified )
    {
        this( className, lastModified, null );
    }

    /**
     * @param extension расширение файла ресурса; null - исходник Java
     */
    public DynamicClass( String className, long lastModified, String extension )
    {
        this.className = className;
        this.lastModified = lastModified;
        this.extension = extension;
    }

    /**
     * Имя ресурса "пакет.имя:расширение" - не исходник Java, имя без ':' - исходник.
     */
    public static boolean isJavaSource( String name )
    {
        // A null name is not treated as a Java source.
        return name != null && !name.contains( ":" );
    }

    /**
     * Файл класса в каталоге динамического кода: "a.b.C" - a/b/C.java, "a.b.report:xml" - a/b/report.xml.
     */
    public static File getClassFile( String dir, String className )
    {
        // Only the first ':' splits the name from the extension, and later colons become dots:
        // "a.b.r:tar:gz" maps to a/b/r.tar.gz. A name with no colon maps to a .java file.
        int colon = className.indexOf( ':' );
        String name = colon < 0 ? className : className.substring( 0, colon );
        String extension = colon < 0 ? "java" : className.substring( colon + 1 ).replace( ':', '.' );
        return new File( dir, name.replace( '.', File.separatorChar ) + "." + extension );
    }

    public boolean isJavaSource()
    {
        return extension == null;
    }

    public String getClassName()
    {
        return className;
    }

    public void setClassName( String className )
    {
        this.className = className;
    }

    public long getLastModified()
    {
        return lastModified;
    }

    public void setLastModified( long lastModified )
    {
        this.lastModified = lastModified;
    }

    public String getExtension()
    {
        return extension;
    }

    public void setExtension( String extension )
    {
        this.extension = extension;
    }

    public boolean isNeedsRecompile()
    {
        return needsRecompile;
    }

    public void setNeedsRecompile( boolean needsRecompile )
    {
        this.needsRecompile = needsRecompile;
    }
}
