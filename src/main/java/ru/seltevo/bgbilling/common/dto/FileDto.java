/*
 * Carries a file to the client as a name, a content type and a data string. Each setter returns
 * this, so all three fields can be filled in one chained expression. No encoding happens here:
 * whatever string is set is returned as it is.
 */
package ru.seltevo.bgbilling.common.dto;

/**
 * Файл для передачи клиенту: имя, тип содержимого и данные в Base64.
 */
public class FileDto
{
    private String fileName;
    private String contentType;
    private String data;

    public String getFileName()
    {
        return fileName;
    }

    public FileDto setFileName( String fileName )
    {
        this.fileName = fileName;
        return this;
    }

    public String getContentType()
    {
        return contentType;
    }

    public FileDto setContentType( String contentType )
    {
        this.contentType = contentType;
        return this;
    }

    public String getData()
    {
        return data;
    }

    public FileDto setData( String data )
    {
        this.data = data;
        return this;
    }
}
