/*
 * A JFileChooser that starts in the directory stored under "fileChooser.dir" in the user config
 * and, after an approved choice, stores the selected file's parent directory there. The
 * no-argument show methods use the parent given to the constructor.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

import ru.seltevo.bgbilling.client.util.ClientSetup;

/**
 * Выбор файла относительно компонента-владельца; папка последнего выбора запоминается.
 */
public class BGFileChooser
	extends JFileChooser
{
	private static final String KEY_DIR = "fileChooser.dir";

	private final Component parent;

	public BGFileChooser( Component parent )
	{
		// The stored path is the starting directory; if it is null, JFileChooser uses its default
		// directory.
		super( ClientSetup.getInstance().getUserConfig().get( KEY_DIR ) );
		this.parent = parent;
	}

	private int remember( int result )
	{
		File file = getSelectedFile();
		// Only an approved choice with a parent directory is remembered; a cancel leaves the
		// stored directory as it was.
		if( result == APPROVE_OPTION && file != null && file.getParentFile() != null )
		{
			ClientSetup.getInstance().getUserConfig().set( KEY_DIR, file.getParentFile().getPath() );
			// The config is saved right away, so the directory persists even if the client ends
			// without saving.
			ClientSetup.getInstance().saveUserConfig();
		}
		return result;
	}

	public int showSaveDialog()
	{
		return remember( super.showSaveDialog( parent ) );
	}

	public int showOpenDialog()
	{
		return remember( super.showOpenDialog( parent ) );
	}

	/**
	 * The overrides make calls with an explicit owner remember the directory too.
	 */
	@Override
	public int showSaveDialog( Component owner )
	{
		return remember( super.showSaveDialog( owner ) );
	}

	@Override
	public int showOpenDialog( Component owner )
	{
		return remember( super.showOpenDialog( owner ) );
	}
}
