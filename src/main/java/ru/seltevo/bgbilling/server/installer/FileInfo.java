package ru.seltevo.bgbilling.server.installer;

/**
 * Пакет компонента на сервере загрузки: имя файла (&lt;компонент&gt;_&lt;сборка&gt;.zip) и номер сборки.
 */
public class FileInfo
{
    public final String fullName;
    /**
     * Kept as the digit string from the file name. Compare it as a number, not as text, so that 10
     * ranks above 9.
     */
    public final String build;

    public FileInfo(String fullName, String build)
    {
        this.fullName = fullName;
        this.build = build;
    }
}
