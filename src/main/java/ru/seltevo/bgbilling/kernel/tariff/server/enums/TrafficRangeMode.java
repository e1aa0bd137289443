package ru.seltevo.bgbilling.kernel.tariff.server.enums;

import java.util.stream.Stream;

public enum TrafficRangeMode {

	/** Значение по умолчанию. */
	DEFAULT(0),

	/** Учетный период. */
	ACCOUNTING_PERIOD(1),

	/** Месяц. */
	MONTH(2),

	/** День. */
	DAY(3),

	/** Час. */
	HOUR(4),

	/** Опция тарифа. */
	TARIFF_OPTION(5),

	/** Период объекта. */
	OBJECT_PERIOD(6),

	/** Учетный период без сохранения в БД. */
	NON_PERSISTENT_ACCOUNTING_PERIOD(11),

	/** Месяц без сохранения в БД. */
	NON_PERSISTENT_MONTH(12),

	/** День без сохранения в БД. */
	NON_PERSISTENT_DAY(13),

	/** Час без сохранения в БД. */
	NON_PERSISTENT_HOUR(14),

	/** Опция тарифа без сохранения в БД. */
	NON_PERSISTENT_TARIFF_OPTION(15);

	private int code;

	TrafficRangeMode( int code )
	{
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}

	/**
	 * Looks up a mode by its stored code with a linear scan over values(). An unknown code falls
	 * back to DEFAULT instead of failing, so a bad value read from storage cannot be told apart
	 * from a stored 0.
	 */
	public static TrafficRangeMode getTrafficRangeModeByCode( int code){
		return Stream.of(TrafficRangeMode.values()).filter(trafficRangeMode -> trafficRangeMode.getCode() == code).findFirst().orElse( DEFAULT );
	}
}
