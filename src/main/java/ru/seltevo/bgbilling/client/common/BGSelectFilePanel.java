/*
 * Pairs a read-only text field with a "..." button that opens an open, save or folder dialog. An
 * approved choice is stored, shown as a name or full path, and reported as a "fileSelected"
 * property change. The title and filter setters only store values, which the next dialog uses.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Поле файла с кнопкой выбора; выбор сообщается свойством "fileSelected".
 */
public class BGSelectFilePanel
	extends JPanel
{
	/**
	 * Read-only, so the dialog is the only way to change the shown file.
	 */
	private final JTextField fileField = new JTextField( 30 );
	private final boolean save;
	private final boolean directories;
	private String dialogTitle;
	private BGFileFilter fileFilter;
	/**
	 * Stays null until the first approved choice; cancelling never clears it.
	 */
	private File selectedFile;

	public BGSelectFilePanel()
	{
		this( false, false, false );
	}

	/**
	 * @param save выбор файла для сохранения
	 * @param showPath показывать полный путь (иначе имя файла)
	 * @param directories выбор папки
	 */
	public BGSelectFilePanel( boolean save, boolean showPath, boolean directories )
	{
		super( new BorderLayout( 3, 0 ) );
		this.save = save;
		this.directories = directories;
		this.showPath = showPath;
		fileField.setEditable( false );
		JButton button = new JButton( "..." );
		button.addActionListener( e -> choose() );
		add( fileField, BorderLayout.CENTER );
		add( button, BorderLayout.EAST );
	}

	/**
	 * Has no initializer, so the value the constructor assigned is kept even though the field is
	 * declared after the constructor.
	 */
	private boolean showPath;

	private void choose()
	{
		BGFileChooser chooser = new BGFileChooser( this );
		if( dialogTitle != null )
		{
			chooser.setDialogTitle( dialogTitle );
		}
		if( fileFilter != null )
		{
			chooser.setFileFilter( fileFilter );
		}
		if( directories )
		{
			chooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
		}
		// The save flag picks the save dialog; otherwise the open dialog is used, including in
		// folder mode.
		int result = save ? chooser.showSaveDialog() : chooser.showOpenDialog();
		// Cancel or error leaves the file, the text and listeners untouched.
		if( result == JFileChooser.APPROVE_OPTION )
		{
			File old = selectedFile;
			selectedFile = chooser.getSelectedFile();
			fileField.setText( showPath ? selectedFile.getPath() : selectedFile.getName() );
			// The tool tip always holds the full path, even when the field shows only the name.
			fileField.setToolTipText( selectedFile.getPath() );
			// Swing skips the event when old and new are equal and not null, so choosing the same
			// file again notifies nobody.
			firePropertyChange( "fileSelected", old, selectedFile );
		}
	}

	public File getSelectedFile()
	{
		return selectedFile;
	}

	public void setDialogTitle( String dialogTitle )
	{
		this.dialogTitle = dialogTitle;
	}

	public void setShowPath( boolean showPath )
	{
		this.showPath = showPath;
	}

	public void setFileFieldBackground( Color color )
	{
		fileField.setBackground( color );
	}

	/**
	 * Only builds the filter; it is applied when the next dialog opens.
	 */
	public void setFileFilter( String extensions, String description )
	{
		this.fileFilter = new BGFileFilter( extensions, description );
	}
}
