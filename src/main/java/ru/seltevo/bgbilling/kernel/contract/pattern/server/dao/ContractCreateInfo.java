package ru.seltevo.bgbilling.kernel.contract.pattern.server.dao;

import java.util.Date;

/**
 * Данные для создания договора.
 */
class ContractCreateInfo {
    /**
     * Дата создания.
     */
    protected Date date = null;

    /**
     * Номер (название) договора.
     */
    protected String title = null;


    /**
     * The creation date is taken from the current clock at construction, not passed in.
     */
    public ContractCreateInfo(String title) {
        this.date = new Date();
        this.title = title;
    }
}
