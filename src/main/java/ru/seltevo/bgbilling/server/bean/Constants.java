/*
 * Gathers string constants for server code: dotted lowercase configuration keys, job scheduler
 * names and database table names. Because it extends BGBaseConstants, the inherited static
 * constants are also reachable through this class name. Each value here is a compile-time constant
 * that Java inlines into the classes using it, so after editing a value every user must be
 * recompiled to see the change.
 */
package ru.seltevo.bgbilling.server.bean;

import ru.seltevo.bgbilling.common.bean.BGBaseConstants;

public class Constants
    extends BGBaseConstants
{
    /**
     * Each configuration key value is the constant name after the KEY_ prefix, lowercased and with
     * dots in place of underscores; for example, KEY_TEMP_DIR_PATH holds temp.dir.path.
     */
    public static final String KEY_CONTRACT_PARAMETER_RULE_WRITE_GROUP = "contract.parameter.rule.write.group";

    public static final String KEY_CONTRACT_PARAMETER_RULE_READ_GROUP = "contract.parameter.rule.read.group";

    public static final String KEY_OBJECT_PARAMETER_RULE_WRITE_GROUP = "object.parameter.rule.write.group";

    public static final String KEY_OBJECT_PARAMETER_RULE_WRITE_USER = "object.parameter.rule.write.user";

    public static final String KEY_OBJECT_PARAMETER_RULE_READ_GROUP = "object.parameter.rule.read.group";

    public static final String KEY_MAIL_SMTP_SUBMITTER = "mail.smtp.submitter";

    public static final String KEY_TEMP_DIR_PATH = "temp.dir.path";

    public static final String KEY_BG_CLIENT_VERSION = "bg.client.version";

    public static final String KEY_TELEGRAM_WEBHOOK_URL = "telegram.webhook.url";

    public static final String KEY_TELEGRAM_WEBHOOK_TOKEN = "telegram.webhook.token";

    /**
     * Scheduler names use underscores, not dots, and drop the JOB_SCHEDULER_NAME_ prefix, so this
     * one is contract_period rather than contract.period.
     */
    public static final String JOB_SCHEDULER_NAME_RESERVE = "reserve";

    public static final String JOB_SCHEDULER_NAME_CONTRACT_PERIOD = "contract_period";

    /**
     * Table names from here on are bare lowercase identifiers with no schema prefix or quoting.
     */
    public static final String TABLE_ADDRESS_COUNTRY = "address_country";

    public static final String TABLE_ADDRESS_CITY = "address_city";

    public static final String TABLE_ADDRESS_AREA = "address_area";

    public static final String TABLE_ADDRESS_QUARTER = "address_quarter";

    public static final String TABLE_ADDRESS_STREET = "address_street";

    public static final String TABLE_ADDRESS_HOUSE = "address_house";

    public static final String TABLE_ADDRESS_CONFIG = "address_config";

    public static final String TABLE_CONTRACT = "contract";

    public static final String TABLE_CONTRACT_MODULE = "contract_module";

    public static final String TABLE_CONTRACT_LIMIT_PERIOD = "contract_limit_period";

    public static final String TABLE_CONTRACT_LIMIT_MANAGE = "contract_limit_manage";

    public static final String TABLE_CONTRACT_LIMIT_MANAGE_MODE = "contract_limit_manage_mode";

    /**
     * This value puts log_ in front, while the parameter log tables below end in _log, so a search
     * for _log misses this table.
     */
    public static final String TABLE_CONTRACT_LIMIT_MANAGE_MODE_LOG = "log_contract_limit_manage_mode";

    public static final String TABLE_CONTRACT_PATTERN = "contract_pattern";

    public static final String TABLE_CONTRACT_PATTERN_MODULES = "contract_pattern_modules";

    public static final String TABLE_CONTRACT_PATTERN_SERVICES = "contract_pattern_services";

    public static final String TABLE_CONTRACT_PARAMETER_GROUP_NAME = "contract_parameter_group_name";

    /**
     * Contract parameter type tables are told apart by a numeric suffix from 1 to 8, or by the
     * words phone and multilist; companion tables add _log, _mail, _directory, _values or _item to
     * that base name.
     */
    public static final String TABLE_CONTRACT_PARAMETER_TYPE_STRING = "contract_parameter_type_1";

    public static final String TABLE_CONTRACT_PARAMETER_TYPE_STRING_LOG = "contract_parameter_type_1_log";

    public static final String TABLE_CONTRACT_PARAMETER_TYPE_ADDRESS = "contract_parameter_type_2";

    public static final String TABLE_CONTRACT_PARAMETER_TYPE_EMAIL = "contract_parameter_type_3";

    public static final String TABLE_CONTRACT_PARAMETER_TYPE_EMAIL_MAIL = "contract_parameter_type_3_mail";

    public static final String TABLE_CONTRACT_PARAMETER_TYPE_EMAIL_LOG = "contract_parameter_type_3_log";

    public static final String TABLE_CONTRACT_PARAMETER_TYPE_SERVICING_PERSON = "contract_parameter_type_4";

    public static final String TABLE_CONTRACT_PARAMETER_TYPE_SERVICING_PERSON_DIRECTORY = "contract_parameter_type_4_directory";

    public static final String TABLE_CONTRACT_PARAMETER_TYPE_BOOLEAN = "contract_parameter_type_5";

    public static final String TABLE_CONTRACT_PARAMETER_TYPE_DATE = "contract_parameter_type_6";

    public static final String TABLE_CONTRACT_PARAMETER_TYPE_DATE_LOG = "contract_parameter_type_6_log";

    public static final String TABLE_CONTRACT_PARAMETER_TYPE_LIST = "contract_parameter_type_7";

    public static final String TABLE_CONTRACT_PARAMETER_TYPE_LIST_VALUES = "contract_parameter_type_7_values";

    public static final String TABLE_CONTRACT_PARAMETER_TYPE_CONTRACT = "contract_parameter_type_8";

    public static final String TABLE_CONTRACT_PARAMETER_TYPE_CONTRACT_LOG = "contract_parameter_type_8_log";

    public static final String TABLE_CONTRACT_PARAMETER_TYPE_PHONE = "contract_parameter_type_phone";

    public static final String TABLE_CONTRACT_PARAMETER_TYPE_PHONE_ITEM = "contract_parameter_type_phone_item";

    public static final String TABLE_CONTRACT_PARAMETER_TYPE_PHONE_LOG = "contract_parameter_type_phone_log";

    public static final String TABLE_CONTRACT_PARAMETER_TYPE_MULTILIST = "contract_parameter_type_multilist";

    public static final String TABLE_CONTRACT_PARAMETER_TYPE_MULTILIST_LOG = "contract_parameter_type_multilist_log";

    public static final String TABLE_CONTRACT_PARAMETER_TYPE_MULTILIST_ITEM = "contract_parameter_type_multilist_item";

    public static final String TABLE_CONTRACT_PARAMETER_TYPE_MULTILIST_VALUES =
        "contract_parameter_type_multilist_values";

    public static final String TABLE_CONTRACT_PARAMETERS_PREF = "contract_parameters_pref";

    /**
     * The value is contract_comment, so SQL text shows that name rather than one built from NOTE.
     */
    public static final String TABLE_CONTRACT_NOTE = "contract_comment";

    public static final String TABLE_CONTRACT_TARIFF = "contract_tariff";

    /**
     * contract_tariff_vars and the tariff_vars table below are different tables, although their
     * constant names differ only by the CONTRACT_ part.
     */
    public static final String TABLE_CONTRACT_TARIFF_VARS = "contract_tariff_vars";

    public static final String TABLE_CONTRACT_LABEL_LINK = "contract_label_link";

    public static final String TABLE_TARIFF_PLAN = "tariff_plan";

    public static final String TABLE_TARIFF_VARS = "tariff_vars";

    public static final String TABLE_TARIFF_VARS_VALUE = "tariff_vars_value";

    public static final String TABLE_MODULE_TARIFF_TREE = "module_tariff_tree";

    public static final String TABLE_OBJECT = "object";

    /**
     * The object string-parameter table follows an object_param_value_ pattern, not the
     * contract_parameter_type_ pattern above.
     */
    public static final String TABLE_OBJECT_PARAMETER_TYPE_STRING = "object_param_value_text";
}
