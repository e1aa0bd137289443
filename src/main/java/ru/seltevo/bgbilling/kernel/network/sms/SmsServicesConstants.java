package ru.seltevo.bgbilling.kernel.network.sms;

public class SmsServicesConstants
{
    //основные данные для SMSC
    /** Список адресов, через запятую, для отправки смс сообщений через SMSC */
    public static final String SMSC_HOSTS = "sender.sms.smsc.hosts";
    /** Логин для SMSC */
    public static final String SMSC_LOGIN = "sender.sms.smsc.login";
    /**
     * The sender name for SMSC messages.
     */
    public static final String SMSC_SENDER = "sender.sms.smsc.sender";
    public static final String SMSC_PASSWORD = "sender.sms.smsc.password";
    /**
     * A switch for transliterating SMSC message text.
     */
    public static final String SMSC_TRANSLIT = "sender.sms.smsc.translit";

    /** Логин для SMS Aero */
    public static final String SMSAERO_LOGIN = "sender.sms.smsaero.login";
    public static final String SMSAERO_PASSWORD = "sender.sms.smsaero.password";
    /**
     * SMS Aero sender names; sign is passed as "from" and sign2 as "from2".
     */
    public static final String SMSAERO_SIGN = "sender.sms.smsaero.sign";
    public static final String SMSAERO_SIGN_2 = "sender.sms.smsaero.sign2";
    /** Адрес шлюза SMS Aero */
    public static final String SMSAERO_URL = "sender.sms.smsaero.url";

    /** Логин для SMS Aero v2, поле e-mail of account */
    public static final String SMSAERO_V2_EMAIL = "sender.sms.smsaero.v2.email";
    /** Логин для SMS Aero v2, поле APIKEY */
    public static final String SMSAERO_V2_API_KEY = "sender.sms.smsaero.v2.api_key";
    /** Отправитель (имя, с которого осуществляется отправка). */
    public static final String SMSAERO_V2_SIGN = "sender.sms.smsaero.v2.sign";
    /** (url) Адрес для информирования о статусе сообщения */
    public static final String SMSAERO_V2_CALLBACK_URL = "sender.sms.smsaero.v2.callback_url";
    /** callbackFormat - формат обратных запросов */
    public static final String SMSAERO_V2_CALLBACK_FORMAT = "sender.sms.smsaero.v2.callback_format";
    /** Адрес шлюза SMS Aero v2 */
    public static final String SMSAERO_V2_URL = "sender.sms.smsaero.v2.url";
    
    /**
     * Login, sender signature and password for the Enterix gateway.
     */
    public static final String ENTERIX_LOGIN = "sender.sms.enterix.login";
    public static final String ENTERIX_SIGN = "sender.sms.enterix.sign";
    public static final String ENTERIX_PASSWORD = "sender.sms.enterix.password";

    public static final String SMSASSISTENT_LOGIN    = "sender.sms.smsassistent.login";
    public static final String SMSASSISTENT_SENDER = "sender.sms.smsassistent.sender";
    public static final String SMSASSISTENT_PASSWORD     = "sender.sms.smsassistent.password";
    /** Ссылка на сервер smsassistent */
    public static final String SMSASSISTENT_URL                     = "sender.sms.smsassistent.url";

    /** Логин для api3.sms-agent.ru */
    public static final String SMSAGENT_LOGIN = "sender.sms.smsagent.login";
    /**
     * The sender signature for api3.sms-agent.ru, stored alongside its login and password.
     */
    public static final String SMSAGENT_SIGN = "sender.sms.smsagent.sign";
    public static final String SMSAGENT_PASSWORD = "sender.sms.smsagent.password";
    /** Адрес шлюза api3.sms-agent.ru */
    public static final String SMSAGENT_URL = "sender.sms.smsagent.url";
}
