/*
 * Serves as a base for services that work with phone data, handing out three DAOs for phone
 * categories, phone resources and phone resource subscriptions. Each DAO is built from the
 * inherited connection and module id, and subclasses reach phone storage only through these
 * protected getters.
 */
package ru.seltevo.oss.systems.inventory.resource.server.service;

import java.util.Optional;

import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.oss.systems.inventory.resource.server.bean.PhoneCategoryDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.PhoneResourceDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.PhoneResourceSubscriptionDao;

public abstract class AbstractVoiceService extends AbstractService {
    private PhoneCategoryDao phoneCategoryDao = null;
    private PhoneResourceDao phoneResourceDao = null;
    private PhoneResourceSubscriptionDao phoneResourceSubscriptionDao = null;

    /**
     * Each getter returns the DAO held in its field when one is set, and otherwise returns the one
     * it builds and stores there.
     */
    protected PhoneCategoryDao getPhoneCategoryDao() {
        return Optional.ofNullable(phoneCategoryDao)
                .orElse(phoneCategoryDao = new PhoneCategoryDao(getConnection(), moduleId));
    }

    protected PhoneResourceDao getPhoneResourceDao() {
        return Optional.ofNullable(phoneResourceDao)
                .orElse(phoneResourceDao = new PhoneResourceDao(getConnection(), moduleId));
    }

    protected PhoneResourceSubscriptionDao getPhoneResourceSubscriptionDao() {
        return Optional.ofNullable(phoneResourceSubscriptionDao)
                .orElse(phoneResourceSubscriptionDao = new PhoneResourceSubscriptionDao(getConnection(), moduleId));
    }
}
