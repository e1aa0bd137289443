package ru.seltevo.bgbilling.kernel.update.server.bean;

import ru.seltevo.bgbilling.kernel.update.common.dto.UpdaterUnitItem;

/**
 * Юнит обновления компонента (классы пакета &lt;пакет сервера компонента&gt;.unit).
 */
public interface UpdaterUnit
{
    /**
     * Описание юнита для списка юнитов обновления.
     */
    public UpdaterUnitItem toUpdaterUnitItem();
}
