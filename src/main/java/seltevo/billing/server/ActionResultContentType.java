package seltevo.billing.server;

/**
 * Вид ответа веб-действия: xml - документ результата, binary - действие само пишет ответ.
 */
public enum ActionResultContentType
{
    /**
     * Constant names are lowercase as they stand; renaming them changes their name() text.
     */
    xml, binary
}
