// Stands in for au.com.bytecode.opencsv.CSVWriter, the old package of opencsv that DBFViewer imports and that no
// served version has with these members: the members that DBFViewer calls, handed on to com.opencsv.CSVWriter
// (Maven Central com.opencsv:opencsv). Compiled with the build (pom.xml adds stubs/src/main/java as a source folder).
package au.com.bytecode.opencsv;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.Writer;

public class CSVWriter
	implements Closeable, Flushable
{
	private final com.opencsv.CSVWriter writer;

	public CSVWriter( Writer writer, char separator )
	{
		this.writer = new com.opencsv.CSVWriter( writer, separator, com.opencsv.CSVWriter.DEFAULT_QUOTE_CHARACTER,
			com.opencsv.CSVWriter.DEFAULT_ESCAPE_CHARACTER, com.opencsv.CSVWriter.DEFAULT_LINE_END );
	}

	/**
	 * Строка значений; applyQuotesToAll = false - в кавычках только значения, которым они нужны.
	 */
	public void writeNext( String[] line, boolean applyQuotesToAll )
	{
		writer.writeNext( line, applyQuotesToAll );
	}

	@Override
	public void flush()
		throws IOException
	{
		writer.flush();
	}

	@Override
	public void close()
		throws IOException
	{
		writer.close();
	}
}
