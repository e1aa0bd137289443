package seltevo.billing.module.contract;

/**
 * Разбор номера дома и диапазонов квартир дома по подъездам и этажам.
 */
public class AddressUtil
{
	/**
	 * Номер дома: цифры в начале строки ("12/1" - "12").
	 */
	public static String getHouse( String value )
	{
		StringBuilder result = new StringBuilder();
		if( value != null )
		{
			// Stops at the first non-digit, so "a12" gives "".
			for( int i = 0; i < value.length() && Character.isDigit( value.charAt( i ) ); i++ )
			{
				result.append( value.charAt( i ) );
			}
		}
		return result.toString();
	}

	/**
	 * Дробь дома: всё после цифр в начале строки ("12/1" - "/1").
	 */
	public static String getHouseFrac( String value )
	{
		if( value == null )
		{
			return "";
		}
		// Keeps the separator, so "12/1" gives "/1". With no leading digits the whole string is
		// returned.
		return value.substring( getHouse( value ).length() );
	}

	/**
	 * Номер диапазона (подъезда, этажа), в который входит квартира flat. Диапазоны через запятую
	 * или точку с запятой: "1-20,21-40" (номер - порядковый) или "1:1-20;2:21-40" (номер задан);
	 * нет подходящего - notFound.
	 */
	private static int find( String ranges, int flat, int notFound )
	{
		if( ranges == null || ranges.isBlank() )
		{
			return notFound;
		}
		String[] items = ranges.split( "[,;]" );
		for( int i = 0; i < items.length; i++ )
		{
			String item = items[i].trim();
			// Positional numbers count invalid items too: in "x,21-40" the second range is number
			// 2.
			int number = i + 1;
			int colon = item.indexOf( ':' );
			try
			{
				// A colon in the first position is not a prefix. Such an item then fails to parse
				// and is skipped.
				if( colon > 0 )
				{
					number = Integer.parseInt( item.substring( 0, colon ).trim() );
					item = item.substring( colon + 1 ).trim();
				}
				String[] bounds = item.split( "-" );
				int from = Integer.parseInt( bounds[0].trim() );
				// A single number is a one-flat range: "5" covers flat 5 only.
				int to = bounds.length > 1 ? Integer.parseInt( bounds[1].trim() ) : from;
				// The first match wins when ranges overlap.
				if( flat >= from && flat <= to )
				{
					return number;
				}
			}
			catch( NumberFormatException ex )
			{
				// неверный диапазон пропускается
			}
		}
		return notFound;
	}

	/**
	 * Подъезд квартиры; -1 - не определен.
	 */
	public static int getEntrance( String ranges, int flat )
	{
		return find( ranges, flat, -1 );
	}

	/**
	 * Этаж квартиры; -100 - не определен.
	 */
	public static int getFloor( String ranges, int flat )
	{
		// Explicit numbers may be negative ("-1:1-4"), so -100 rather than -1 marks "not found".
		return find( ranges, flat, -100 );
	}
}
