package ru.seltevo.bgbilling.server;

/**
 * Расширение установленного модуля с пунктами меню личного кабинета: элемент с дочерними
 * &lt;item id="..." titleDefault="..." defaultVisible="..."/&gt;, хранится под именем этого класса.
 */
public final class WebMenu
{
    /**
     * The private constructor prevents instances outside this class.
     */
    private WebMenu()
    {
    }
}
