/*
 * A dialog that edits the title of an IdTitle object and hands saving to the doUpdate hook.
 */
package ru.seltevo.bgbilling.client.common;

import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.model.IdTitle;

/**
 * Редактор названия объекта; сохранение - doUpdate().
 */
public class BGTitleEditorDialog<T extends IdTitle>
	extends BGEditorDialog<T>
{
	private final BGTextField title = new BGTextField( 40 );

	public BGTitleEditorDialog( String title, T data )
	{
		super( title, data );
	}

	@Override
	public void doDialogPanel()
	{
		addFieldV( "Название:", title );
		// Needs data to be non-null by the time the dialog panel is built.
		title.setText( data.getTitle() );
	}

	@Override
	public boolean doApply()
		throws Exception
	{
		// Text made only of spaces counts as empty; the method returns false and leaves data
		// unchanged.
		if( title.getText().isBlank() )
		{
			ClientUtils.showErrorMessageDialog( "Укажите название" );
			return false;
		}
		// The title is stored trimmed before doUpdate runs. If doUpdate throws, data keeps the new
		// title.
		data.setTitle( title.getText().trim() );
		doUpdate();
		return true;
	}

	/**
	 * Empty here; subclasses put the save call in this hook.
	 */
	protected void doUpdate()
		throws Exception
	{
	}
}
