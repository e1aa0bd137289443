/*
 * Lists the places a license can be kept, each with a display title returned by getTitile.
 */
package ru.seltevo.bgbilling.kernel.admin.license.common.bean;

/**
 * Где хранится лицензия.
 */
public enum Storage
{
    FILE( "Файл" ),
    DATABASE( "БД" ),
    SERVER( "Сервер лицензий" );

    private final String titile;

    private Storage( String titile )
    {
        this.titile = titile;
    }

    public String getTitile()
    {
        return titile;
    }
}
