package ru.seltevo.bgbilling.modules.megafon.common.bean;

/**
 * Телефонный номер для выбора абонентом в личном кабинете.
 */
public class MegafonWeb
{
}
