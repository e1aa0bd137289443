package ru.seltevo.bgbilling.kernel.base.phone.common.bean;

/**
 * Телефонный код справочника географических кодов: направление и уровни номера.
 */
public class GeographicCode
    extends AbstractGeographicCode<GeographicCode>
{
}
