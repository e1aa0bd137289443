/*
 * Exposes module configuration management as a web service endpoint, with each method opening a
 * ConfigDAO on the current connection inside the inherited tryCall or tryReturn wrappers. Three
 * changes also hand a ModuleConfigModifiedEvent, carrying the module id and acting user, to
 * publishAfterCommit: activating a configuration, deleting one, and saving an active one.
 */
package ru.seltevo.bgbilling.kernel.config.server.service;

import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.config.common.bean.ConfigData;
import ru.seltevo.bgbilling.kernel.config.common.bean.ConfigDataDto;
import ru.seltevo.bgbilling.kernel.config.common.service.ConfigService;
import ru.seltevo.bgbilling.kernel.config.server.bean.ConfigDAO;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ModuleConfigModifiedEvent;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.config.common.service.ConfigService")
public class ConfigServiceImpl extends AbstractService implements ConfigService {

    @Override
    public void moduleConfigActiveSet(int moduleId, int configId) throws BGException {
        tryCall(() -> new ConfigDAO(getConnection()).setActiveModuleConfig(moduleId, configId));
        // The event is queued after tryCall, so it is reached only when tryCall returns normally.
        EventProcessor.getInstance().publishAfterCommit(new ModuleConfigModifiedEvent(moduleId, userId));
    }

    @Override
    public ConfigData moduleConfigActiveGet(int modulId) throws BGException {
        return tryReturn(() -> {
            return new ConfigDAO(getConnection()).getActiveConfig(modulId);
        });
    }

    @Override
    public ConfigData moduleConfigGet(int configId) throws BGException {
        return tryReturn(() -> new ConfigDAO(getConnection()).get(configId));
    }

    @Override
    public void moduleConfigDelete(int moduleId, int configId) throws BGException {
        tryCall(() -> new ConfigDAO(getConnection()).delete(configId));
        EventProcessor.getInstance().publishAfterCommit(new ModuleConfigModifiedEvent(moduleId, userId));
    }

    @Override
    public int moduleConfigUpdate(int moduleId, ConfigData config) throws BGException {
        return tryReturn(() -> {
            // The saved record is stamped with the calling user's id, which replaces any user id
            // the client sent.
            config.setUserId(userId);
            new ConfigDAO(getConnection()).update(config);
            // An event is queued only when the saved configuration is flagged active. Inactive
            // ones are stored without one.
            if (config.isActive()) {
                EventProcessor.getInstance().publishAfterCommit(new ModuleConfigModifiedEvent(moduleId, userId));
            }
            return config.getId();
        });
    }

    @Override
    public List<ConfigDataDto> moduleConfigList(int moduleId) throws BGException {
        return tryReturn(() -> {
            // The list is loaded without configuration text. Each entry then gets its editor's
            // name from the user directory, and an unknown user id of 42 shows as "??? [id=42]".
            List<ConfigData> configDataList = new ConfigDAO(getConnection()).list(moduleId, false);

            for (ConfigData configData : configDataList) {
                UserInfo userInfo = getUserInfoDirectory().getDirectoryItem(configData.getUserId());
                configData.setUserName((userInfo == null) ? "??? [id=" + configData.getUserId() + "]" : userInfo.getName());
            }

            return configDataList.stream()
                    .map(ConfigData::toConfigDataDto)
                    .toList();
        });
    }
}
