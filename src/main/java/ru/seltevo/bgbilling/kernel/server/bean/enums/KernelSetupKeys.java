package ru.seltevo.bgbilling.kernel.server.bean.enums;

import ru.seltevo.common.ParameterMapKey;

/**
 * Configuration keys of the kernel module. Each constant holds the key name, its default value, a
 * title and a description. A null default means the key has no fallback value, which is not the
 * same as an empty-string default.
 */
public enum KernelSetupKeys implements ParameterMapKey
{
    //
    // конфигурационные ключи модуля kernel
    //

    ALARM_DISABLED("alarm.disabled", null, "", ""),
    ALARM_MAIL("alarm.mail", null, "", ""),
    ALARM_SEND_TO_LOG("alarm.send.to.log", null, "", ""),
    API_DADATA_KEY("dadata.api.key", null, "", ""),
    API_ENABLE("api.enable", "false", "", ""),
    API_REST_ENABLE("rest.api.enable", "false", "", ""),
    API_WEB_ENABLE("web.api.enable", "false", "", ""),
    AUTO_RECALCULATE_EMAIL("auto.recalculate.email", null, "", ""),   //Список e-mail, на которые отправляется отчет о работе автоматического пересчета
    BGSECURE_CHECK("bgsecure.check", "true", "", ""),
    CLOSED_DATE_ENABLED("closed.date.enabled", "false", "", ""),
    CLOSED_DATE_USERS_ID("closed.date.users.id", null, "", ""),   // Пользователи, для которых игнорируется ограничение по дате закрытия
    CONTRACT_ACCOUNT_DETAIL_REMOVE_DAY("contract.account.detail.remove.day", "365", "", ""),
    CONTRACT_PARAMETER_RULE_READ_USER("contract.parameter.rule.read.user", "1", "", ""), //Право пользователя на чтение всех параметров договора
    CONTRACT_PARAMETER_RULE_WRITE_USER("contract.parameter.rule.write.user", "1", "", ""),  //Право пользователя на редактирование всех параметров договора
    /**
     * The default is a comma-separated list of filters. Each entry is an id, optionally followed
     * by ":label". For example "noSelect" has no label, while "tariffGroup:по группе тарифа" has
     * one.
     */
    CONTRACT_TARIFF_MASTER_FILTERS("contract.tariff.master.filters", "noSelect,tariffGroup:по группе тарифа,tariffGroupDefault:по группе по умолчанию", "", ""),
    CONTRACT_TEMPLATE_DEFAULT_ENABLE("contract.template.default.enable", "true", "", ""),   //Использовать в биллинг-системе договор \"по умолчанию\" для заключения договора при подключении услуги
    CONVERTER_GROUPS_TO_LABELS("converter.groups.to.labels", "true", "", ""),    // В шаблоне конвертации контрагента в документ отображаются группы контрагента
    FILE_MENU("file.menu", "data/menu.xml", "", ""), // файл - основное меню
    FUTURE_TASK_CHECK_PERIOD("future.task.check.period", "300", "", ""),    //Период проверки заданий в сек.
    LICENSE_CONTRACT_PASSWORD("license.contract.password", "", "", ""), // пароль для исполнения eval контрактов
    LICENSE_CONTRACT_TITLE("license.contract.title", "", "", ""), // имя eval контракта
    LICENSE_PRODUCT_ID("license.product.id", "", "", ""), // код продукта для лицензии
    LICENSE_SERVER_URL("license.server.url", "https://license.vendor.example/license", "", ""), // сервер лицензий
    LOG_FUNCTION_PROCESS("log.function.process", "false", "", ""),
    MAIL_DEBUG("mail.debug", "false", "", ""), // вывод отладочной информации при отправке писем
    MAIL_ENCODING("mail.encoding", "UTF-8", "", ""), // кодировка сообщений
    MAIL_FROM_EMAIL("mail.from.email", null, "", ""), // адрес отправителя (поле from)
    MAIL_FROM_NAME("mail.from.name", "BGBilling server", "", ""), // поле name в поле from
    MAIL_SEND_LOG("mail.send.log", "true", "", ""), //отправлять журнал оповещений на почту
    MAIL_SMTP_AUTH("mail.smtp.auth", "true", "", ""), // требуется авторизация на сервере
    MAIL_SMTP_HOST("mail.smtp.host", null, "", ""), //  адрес сервера
    MAIL_SMTP_LOCALHOST("mail.smtp.localhost", "", "", ""), // строка с именем биллинг-сервера
    MAIL_SMTP_PORT("mail.smtp.port", "25", "", ""), //порт сервера
    MAIL_SMTP_PSWD("mail.smtp.pswd", null, "", ""), // пароль авторизации на сервере
    MAIL_SMTP_STARTTLS_ENABLE("mail.smtp.starttls.enable", "false", "", ""), // требуется использовать TLS
    MAIL_SMTP_USER("mail.smtp.user", null, "", ""), // пользователь для авторизации на сервере
    /**
     * 1048576 is 1024 × 1024.
     */
    MULTIPART_MAX_POST_SIZE("multipart.max.post.size", "1048576", "", ""),
    OBJECT_PARAMETER_RULE_READ_USER("object.parameter.rule.read.user", "1", "", ""),
    PHONES_CUSTOM_LENGTH_NUMBER("phones.customLengthNumber", "11", "", ""), // длина номера телефона при обработке звонков
    SCRIPT_AUTO_COMMIT("script.autoCommit", "false", "", ""), // автофисксация изменений при исполнении скрипта
    SCRIPT_TIMEOUT("script.timeout", "600", "", ""), // таймаут выполнения скрипта в сек
    TRANSFER_CHARGE_TYPE("transfer.charge.type", "0", "", ""), // формат вывода услуги при переносе, ITEM_TOTAL
    TRANSFER_PAYMENT_TYPE("transfer.payment.type", "0", "", ""), //Тип платежа для перемещения с лицевого счета на другой ЛС
    USE_EVENT_SET_STATUS_LOGIC("use.event.set.status.logic", "false", "", ""), // использовать логику - установка статуса только тем обработчикам события, у которых активированы параметры на изменение статуса
    WEB_AUTH_CONTRACT_TEXT_PARAMETER("web.auth.contract.text.parameter", "0", "", ""),
    XSLT_CACHE("xslt.cache", "true", "", ""), //Использовать в шаблонных функциях тип шаблона с кешированием

    /**
     * The two sub-contract status flags default to opposite values: the independent one to
     * "false", the dependent one to "true".
     */
    INDEPEND_SUBCONTRACT_STATUS_CHANGE("independ.subcontract.status.change", "false", "", ""),
    DEPEND_SUBCONTRACT_STATUS_CHANGE("depend.subcontract.status.change", "true", "", ""),

    CUSTOMER_PROPERTIES_KEYS("customer.properties.keys", "", "", ""), // доп. данные контрагента, разделенные по | ;

    /**
     * This semicolon ends the constant list, so new keys must go above it.
     */
    ;

    private String defaultValue;
    private String description;
    private String name;
    private String title;
    private int subLevel = 0;
    private KernelSetupKeys parent = null;

    /**
     * Short form for a top-level key: subLevel 0 and no parent. Every constant shown uses this
     * form.
     */
    private KernelSetupKeys(String name, String defaultValue, String title, String description)
    {
        this(name, defaultValue, title, description, 0, null);
    }

    /**
     * subLevel and parent describe a nested key. No constant here sets them, so getParent() always
     * returns null for now.
     */
    private KernelSetupKeys(String name, String defaultValue, String title, String description, int subLevel, KernelSetupKeys parent)
    {
        this.name = name;
        this.defaultValue = defaultValue;
        this.title = title;
        this.description = description;
        this.subLevel = subLevel;
        this.parent = parent;
    }

    /**
     * Defaults are kept as strings, such as "false", "25" or "300", and callers convert them. Keys
     * declared with null return null.
     */
    @Override
    public String getDefaultValue() { return this.defaultValue; }
    public String getDescription() { return description; }
    public String getName() { return this.name; }
    public int getSubLevel() { return subLevel; }
    @Override
    public KernelSetupKeys getParent() { return parent; }
    public String getTitle() { return title; }
}
