/*
 * Two kinds of traffic range, each with a numeric code; looking up an unknown code returns null
 * rather than a default.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.enums;

import java.util.stream.Stream;

public enum TrafficRangeType {

	RANGE (0),
	RESTRICTION (10);

	private int code;

	TrafficRangeType( int code )
	{
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}

	public static TrafficRangeType getTrafficRangeTypeByCode( int code){
		return Stream.of(TrafficRangeType.values()).filter(trafficRangeType -> trafficRangeType.getCode() == code).findFirst().orElse( null );
	}
}
