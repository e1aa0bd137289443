/*
 * Keeps dynamic code in two places: source files under a configured scripts directory and compiled
 * bytes plus their implemented interfaces in the script_classes and script_classes_ifaces tables.
 * getDynamicClasses walks the directory and flags each Java source whose file time differs from
 * the stored last_mod. updateClassData and updateClassInterfaces record compiled results,
 * getClassData serves the bytes back, and deleteClassFromDb or clearTables remove them. Source
 * edits go through a single .bak copy per class, which updateClassSource creates and
 * restoreSourcesFromBackup or deleteSourcesBackup later consume.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server.dao;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Pair;

public class DynamicCodeDao
{
	public static final String SOURCE_ENCODING = "UTF-8";
	// список всех возможных расширений и названий файлов, которые не должны обрабатываться как java на классы или ресурс
	public static final Pattern RESOURCE_REGEXP_BLACKLIST = Pattern.compile( "^.+\\.bak$|^.+\\.bak\\.\\d+$" );


	private Connection con;


	public DynamicCodeDao(Connection con)
	{	this.con = con;	}

	public static final String getScriptsDir()
	{
		Setup setup = Setup.getSetup();

		// Reads "dynamic.src.dir", falling back to "dyn.src.dir" and then to the relative path
		// "dyn".
		return setup.get( "dynamic.src.dir", setup.get( "dyn.src.dir", "dyn" ) ) ;
	}

	/**
	 * Returns null when no row has this name; an SQL failure is reported as ClassNotFoundException
	 * rather than an SQL error.
	 */
	public byte[] getClassData( String className ) throws ClassNotFoundException
	{
		byte[] classData = null;

		String query = "SELECT data FROM script_classes WHERE name=?";

		try
		{
			try (PreparedStatement ps = con.prepareStatement( query ))
			{
				ps.setString( 1, className );

				try (ResultSet rs = ps.executeQuery())
				{
					if(rs.next())
					{
						classData = rs.getBytes( 1 );
					}
				}
			}

			return classData;

		}
		catch (SQLException ex)
		{
			throw new ClassNotFoundException( className + " not found in DB ( table 'script_classes' )" );
		}
	}

	public static String getClassSource(String className) throws BGException
	{
		try
		{
			// Files.readString decodes UTF-8, which matches SOURCE_ENCODING used when writing.
			return Files.readString( getClassFile( className ).toPath() );
		}
		catch (Exception ex)
		{
			throw new BGException( ex );
		}
	}

	/**
	 * Synchronized so that two calls on this instance cannot both see zero updated rows and both
	 * insert the same name.
	 */
	public synchronized void updateClassData( String className, byte[] data, long lastModified ) throws BGException
	{
		// сначала делается попытка обновить записи
		String query = "UPDATE script_classes SET data=?, last_mod=? WHERE name=?";

		try
		{
			try (PreparedStatement ps = con.prepareStatement( query ))
			{
				ps.setBlob( 1, new ByteArrayInputStream( data ) );
				ps.setLong( 2, lastModified );
				ps.setString( 3, className );

				// Zero affected rows means no record has this name yet, so the same values are
				// inserted instead.
				if(ps.executeUpdate() == 0)
				{
					// обновить записи не получилось, ошибок не было, значит сделаем запись
					query = "INSERT INTO script_classes SET data=?, last_mod=?, name=?";
					try (PreparedStatement ps2 = con.prepareStatement( query ))
					{
						ps2.setBlob( 1, new ByteArrayInputStream( data ) );
						ps2.setLong( 2, lastModified );
						ps2.setString( 3, className );

						ps2.executeUpdate();
					}
				}
			}
		}
		catch (SQLException ex)
		{	throw new BGException( ex );	}
	}

	public static void updateClassSource( String className, String data ) throws BGException
	{
		File src = getClassFile( className );
		try
		{
			// An existing source is copied to its .bak file before being overwritten; a new one
			// gets its package directories created first.
			if(src.exists())
			{
				backup( className );
			}
			else
			{
				src.getParentFile().mkdirs();
				src.createNewFile();
			}

			Files.writeString( src.toPath(), data, Charset.forName( SOURCE_ENCODING ) );
		}
		catch (Exception ex)
		{	throw new BGException( ex );	}
	}

	/**
	 * Reads the current source and writes it into the .bak file, replacing any earlier backup, so
	 * only one generation is kept.
	 */
	private static void backup( String className ) throws IOException, BGException
	{
		File bak = getClassBakFile( className );
		bak.createNewFile();

		writeDataToFile( bak, getClassSource( className ) );
	}

	public static void restoreSourcesFromBackup( String className ) throws BGException
	{
		File bak = getClassBakFile( className );

		// Without a backup this does nothing; otherwise the backup text replaces the source and
		// the backup is removed.
		if (bak.exists())
		{
			File src = getClassFile( className );

			try
			{
				writeDataToFile( src, Files.readString( bak.toPath() ) );
				bak.delete();
			}
			catch (IOException ex)
			{	throw new BGException( ex );	}
		}
	}

	public static void deleteSourcesBackup( String className )
	{
		File bak = getClassBakFile( className );
		if(bak.exists())
			bak.delete();
	}

	public List<DynamicClass> getDynamicClasses() throws Exception
	{
		List<DynamicClass> result = new ArrayList<>();

		File scripts = new File( getScriptsDir() );
		// The directory check happens here so that a missing or unreadable scripts directory fails
		// with its absolute path in the message.
		if(scripts.isDirectory() && scripts.canRead())
		{
			traverse( result, scripts, "" );
			markIfUpdated( result );
		}
		else
			throw new BGException( "ошибка или отсутствие каталога с дин.кодом: " + scripts.getAbsolutePath() );

		return result;
	}

	/**
	 * Loads every stored name and last_mod into a map, then sets the flag on each entry of the
	 * list.
	 */
	private void markIfUpdated( List<DynamicClass> classList ) throws BGException
	{
		if(classList.isEmpty())
			return;

		Map<String, Long> scriptClasses = new HashMap<>();

		String query = "SELECT name, last_mod FROM script_classes";
		try (PreparedStatement ps = con.prepareStatement( query );
		     ResultSet rs = ps.executeQuery())
		{
			while (rs.next())
			{
				scriptClasses.put( rs.getString(1), rs.getLong( 2 ) );
			}
		}
		catch (SQLException ex)
		{	throw new BGException( ex );   }

		for(DynamicClass clazz : classList)
		{
			// Resources are never compiled, so they never need recompiling.
			if(!clazz.isJavaSource())
			{
				clazz.setNeedsRecompile( false );
				continue;
			}

			Long lastMod = scriptClasses.get( clazz.getClassName() );
			// A Java source needs recompiling when no compiled record exists or its file time
			// differs; e.g. file time 1000 against stored 900 gives true.
			clazz.setNeedsRecompile( lastMod == null ? true : lastMod != clazz.getLastModified() );
		}
	}

	/**
	 * Directory names build the dotted prefix, so dyn/ru/x/Foo.java yields "ru.x.Foo"; hidden
	 * directories are not entered.
	 */
	private void traverse( List<DynamicClass> classes, File directory, String prefix ) throws BGException
	{
		if(directory.isDirectory() && directory.canRead())
		{
			for (File file : directory.listFiles())
			{
				if (file.isDirectory() && ! file.getName().startsWith( "." ))
				{
					traverse( classes, file, prefix + file.getName() + "." );
				}
				else if (file.getName().endsWith( ".java" ))
					classes.add( new DynamicClass( prefix + file.getName().substring( 0, file.getName().length() - 5 ),
							file.lastModified() ) );
				else if(!RESOURCE_REGEXP_BLACKLIST.matcher( file.getName().toLowerCase() ).matches())
				{
					// The first dot splits name and extension: "report.tar.gz" gives name "report"
					// and extension "tar.gz"; names without a dot are ignored.
					int i = file.getName().indexOf( '.' );

					if(i != -1)
					{
						String extension = i > 0 ? file.getName().substring( i + 1 ) : "";
						classes.add( new DynamicClass(
								prefix + file.getName().substring( 0, file.getName().length() - extension.length() - 1 ), file.lastModified(), extension ) );
					}
				}
			}
		}
		else
			throw new BGException( "ошибка с каталогом в дин.коде: " + directory.getAbsolutePath() );
	}

	public static File getClassFile( String className )
	{
		return DynamicClass.getClassFile( getScriptsDir(), className );
	}

	private static File getClassBakFile( String className )
	{
		// "ru.x.Foo" maps to scripts/ru/x/Foo.bak; the name lacks ".java" and matches the
		// blacklist, so traverse never lists backups.
		String path = className.replace( '.', File.separatorChar );
		return new File( getScriptsDir(), path + ".bak" );
	}

	private static void writeDataToFile( File file, String data ) throws IOException
	{
		file.createNewFile();
		// FileOutputStream truncates the file, so the whole content is replaced.
		OutputStreamWriter writer = new OutputStreamWriter( new FileOutputStream( file ), SOURCE_ENCODING );

		writer.write( data );
		writer.flush();
		writer.close();
	}

	/**
	 * Replaces the class's interface rows: all old rows for the name are deleted, then one row is
	 * inserted per collected interface.
	 */
	public void updateClassInterfaces( Class<?> clazz ) throws BGException
	{
		Set<Class<?>> interfaces = new HashSet<>();

		traverseClasses( interfaces, clazz );

		try
		{
			String query = "DELETE FROM script_classes_ifaces WHERE name=?";
			try (PreparedStatement ps = con.prepareStatement( query ))
			{
				ps.setString( 1, clazz.getName() );
				ps.executeUpdate();
			}

			query = "INSERT INTO script_classes_ifaces(name,iface) VALUES(?,?)";
			try (PreparedStatement ps = con.prepareStatement( query ))
			{
				for (Class<?> iface : interfaces)
				{
					ps.setString( 1, clazz.getName() );
					ps.setString( 2, iface.getName() );
					ps.executeUpdate();
				}
			}
		}
		catch (SQLException ex)
		{	throw new BGException( ex );	}
	}

	/**
	 * Collects interfaces declared directly by the class and by each superclass; interfaces those
	 * interfaces extend are not added. For A extends B implements I, with B implements J, the set
	 * is {I, J}.
	 */
	private void traverseClasses( Set<Class<?>> interfaces, Class<?> clazz )
	{
		for (Class<?> iface : clazz.getInterfaces())
			interfaces.add( iface );

		if(clazz.getSuperclass() != null)
			traverseClasses( interfaces, clazz.getSuperclass() );
	}

	public List<String> getActualClassesByInterface(String interfaceName) throws BGException
	{
		List<String> result = new ArrayList<>();

		// Names containing '$' are nested classes, so only top-level implementations are returned.
		String query = "SELECT name FROM script_classes_ifaces WHERE iface=? AND name NOT LIKE '%$%'";
		try
		{
			try (PreparedStatement ps = con.prepareStatement( query ))
			{
				ps.setString( 1, interfaceName );

				try (ResultSet rs = ps.executeQuery())
				{
					while(rs.next())
						result.add( rs.getString( 1 ) );
				}
			}
		}
		catch (SQLException ex)
		{	throw new BGException( ex );	}

		return result;
	}

	public static void backupAndDelete( String className ) throws BGException
	{
		try
		{
			// If the backup fails its exception propagates and the source file is left in place.
			backup( className );
		}
		catch (IOException ex)
		{	throw new BGException(ex);	}

		File srcFile = getClassFile( className );
		if(! srcFile.delete())
			throw new BGException( "Cannot delete " + srcFile.getAbsolutePath() );
	}

	/**
	 * Удалить класс и вложенные классы из БД
	 *
	 * @param className имя класса, который послужил основой
	 */
	public void deleteClassFromDb( String className ) throws BGException
	{
		try
		{
			String query = "DELETE FROM script_classes_ifaces WHERE name=?";
			try (PreparedStatement ps = con.prepareStatement( query ))
			{
				ps.setString( 1, className );
				ps.executeUpdate();
			}

			query = "DELETE FROM script_classes WHERE name=?";
			try (PreparedStatement ps = con.prepareStatement( query ))
			{
				ps.setString( 1, className );
				ps.executeUpdate();
			}

			// The pattern className + "$%" matches nested classes such as "ru.x.Foo$Inner", which
			// the exact-name deletes above miss.
			query = "DELETE FROM script_classes_ifaces WHERE name LIKE ?";
			try (PreparedStatement ps = con.prepareStatement( query ))
			{
				ps.setString( 1, className + "$%" );
				ps.executeUpdate();
			}

			query = "DELETE FROM script_classes WHERE name LIKE ?";
			try (PreparedStatement ps = con.prepareStatement( query ))
			{
				ps.setString( 1, className + "$%" );
				ps.executeUpdate();
			}
		}
		catch (SQLException ex)
		{	throw new BGException( ex );	}
	}

	public void clearTables() throws BGException
	{
		try
		{
			// Interface rows are removed before class rows, the same order as deleteClassFromDb.
			String query = "DELETE FROM script_classes_ifaces";
			try (PreparedStatement ps = con.prepareStatement( query ))
			{	ps.executeUpdate();	}

			query = "DELETE FROM script_classes";
			try (PreparedStatement ps = con.prepareStatement( query ))
			{	ps.executeUpdate();	}
		}
		catch (SQLException ex)
		{	throw new BGException( ex );	}
	}

	public List<Pair<String, byte[]>> getClassData() throws BGException
	{
		List<Pair<String, byte[]>> result = new ArrayList<>();

		String query = "SELECT name, data FROM script_classes";

		try
		{
			try (PreparedStatement ps = con.prepareStatement( query ))
			{
				try (ResultSet rs = ps.executeQuery())
				{
					String name;
					byte[] classData;
					while(rs.next())
					{
						name = rs.getString( 1 );
						classData = rs.getBytes( 2 );

						// Rows with a blank name or null data are skipped, so every returned pair
						// has both.
						if(Utils.notBlankString( name ) && classData != null)
						{
							result.add( new Pair<String, byte[]>( name, classData ) );
						}
					}
				}
			}

		}
		catch (SQLException ex)
		{	throw new BGException( ex );	}

		return result;
	}
	
}
