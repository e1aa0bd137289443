/*
 * Reads the directory listing of one set on the download server and keeps, for each component, the
 * package with the highest build; downloadFile then fetches a listed package by its file name into
 * the temporary directory. The listing is read only once, in the constructor, so ftpFiles shows
 * the server at that moment. A read failure is only printed and leaves ftpFiles empty or partly
 * filled.
 */
package ru.seltevo.bgbilling.server.installer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Сервер загрузки компонентов (FTP, системное свойство installer.url, по умолчанию ftp://127.0.0.1/):
 * каталог набора set со списком пакетов &lt;компонент&gt;_&lt;сборка&gt;.zip; пакеты загружаются во временный каталог.
 */
public class FtpClient
{
    /**
     * Group 1 is the component and group 2 the build digits. Because group 1 is greedy,
     * "a_b_12.zip" gives component "a_b" and build "12".
     */
    private static final Pattern FILE_PATTERN = Pattern.compile("^(.+)_(\\d+)\\.zip$");

    /** Последние сборки пакетов по имени компонента. */
    protected final Map<String, FileInfo> ftpFiles = new HashMap<String, FileInfo>();

    protected final String tmpDirPath = System.getProperty("java.io.tmpdir");

    private final String baseUrl;

    public FtpClient(String set)
    {
        String url = System.getProperty("installer.url", "ftp://127.0.0.1/");
        baseUrl = (url.endsWith("/") ? url : url + "/") + set + "/";
        try
        {
            URLConnection connection = URI.create(baseUrl).toURL().openConnection();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)))
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    // The last whitespace-separated token is taken as the file name, so a line
                    // with size and date columns before the name still matches.
                    String[] tokens = line.trim().split("\\s+");
                    Matcher m = FILE_PATTERN.matcher(tokens[tokens.length - 1]);
                    if (m.matches())
                    {
                        FileInfo current = ftpFiles.get(m.group(1));
                        // Builds are compared as numbers, not as text: build 9 loses to build 10.
                        // A build too long for a long throws, which ends the reading through the
                        // catch below.
                        if (current == null || Long.parseLong(current.build) < Long.parseLong(m.group(2)))
                        {
                            ftpFiles.put(m.group(1), new FileInfo(m.group(0), m.group(2)));
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("Error read " + baseUrl + ": " + e);
        }
    }

    /**
     * Загружает пакет в tmpDirPath.
     */
    protected void downloadFile(String name)
        throws Exception
    {
        try (InputStream in = URI.create(baseUrl + name).toURL().openConnection().getInputStream())
        {
            // REPLACE_EXISTING overwrites an earlier download that has the same name.
            Files.copy(in, new File(tmpDirPath, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
