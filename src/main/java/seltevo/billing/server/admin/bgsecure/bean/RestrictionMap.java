package seltevo.billing.server.admin.bgsecure.bean;

import java.util.HashMap;

/**
 * Ограничения меню: полный id пункта меню - скрыт ли пункт.
 */
public class RestrictionMap
    extends HashMap<String, Boolean>
{
    /**
     * A fixed value keeps serialized maps readable while the class is unchanged.
     */
    private static final long serialVersionUID = 1L;
}
