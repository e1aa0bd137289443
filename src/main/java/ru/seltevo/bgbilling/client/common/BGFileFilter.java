/*
 * A file-chooser filter that accepts directories and files whose names end with one of the
 * "|"-separated extensions, ignoring case.
 */
package ru.seltevo.bgbilling.client.common;

import java.io.File;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileFilter;

/**
 * Фильтр по расширениям ("html|htm").
 */
public class BGFileFilter
	extends FileFilter
{
	private final Pattern pattern;
	private final String extensions;
	private final String description;

	public BGFileFilter( String extensions, String description )
	{
		this.extensions = extensions;
		this.description = description;
		// The extensions become a regex alternation as written: "html|htm" gives .*\.(html|htm)$,
		// which matches "Index.HTM".
		this.pattern = Pattern.compile( ".*\\.(" + extensions + ")$", Pattern.CASE_INSENSITIVE );
	}

	@Override
	public boolean accept( File file )
	{
		// Directories always pass, so the chooser can still move through folders.
		return file.isDirectory() || pattern.matcher( file.getName() ).matches();
	}

	@Override
	public String getDescription()
	{
		// For example, "Web pages" with "html|htm" is shown as "Web pages (html, htm)".
		return description + " (" + extensions.replace( "|", ", " ) + ")";
	}

	/**
	 * Основное расширение (первое в списке).
	 */
	public String getExtension()
	{
		// For "html|htm", this gives "html".
		return extensions.split( "\\|" )[0];
	}
}
