package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.GridLayout;
import java.lang.reflect.Constructor;

import javax.swing.JPanel;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.common.function.TryCall;

/**
 * Промежуточная панель, содержащая конкретную реализацию вкладки модуля и
 * загружающая ее по требованию.
 * 
 */
public class ContractPanelContainer extends JPanel
{
	private ContractEditor editor;
	private String className;
	private ContractPanel panel;
	/**
	 * When true, the panel loads its data right after it is built.
	 */
	private boolean setDataAfterBuild;

	public ContractPanelContainer(ContractEditor editor, String className)
	{
		this(editor, className, false);
	}

	public ContractPanelContainer(ContractEditor editor, String className,
			final boolean setDataAfterBuild)
	{
		super(new GridLayout());

		this.editor = editor;
		this.className = className;
		this.setDataAfterBuild = setDataAfterBuild;
	}

	/**
	 * Ленивое получение панели. Панель загружается первый раз при вызове
	 * getPanel().
	 */
	public void build()
	{
		// The panel's resource bundle is "<panel package>.setup". The context is popped in
		// finally, so a failed build leaves the context stack balanced.
		TryCall.call(() -> {
			// Загружаем класс панели
			Class<?> clazz = Class.forName(className);
			String rb_name = clazz.getPackage().getName() + ".setup";

			ClientContext context = new ClientContext(editor.getModule(), 0, editor.getContractId(), rb_name);

			ClientContext.push(context);

			try
			{
				buildImpl();
			}
			finally
			{
				ClientContext.pop();
			}
		});
	}

	private void buildImpl()
	{
		TryCall.call(() -> {
			// Загружаем класс панели
			Class<?> clazz = Class.forName(className);

			// Сначала пробуем конструктор с ContractEditor, затем конструктор по умолчанию
			@SuppressWarnings("unchecked")
			Constructor<ContractPanel> constructor = null;
			// Lookup failures are swallowed, so a null constructor means "not declared".
			try { constructor = (Constructor<ContractPanel>)clazz.getConstructor(ContractEditor.class); } catch(Exception e) {}

			if (constructor != null)
				panel = constructor.newInstance(editor);
			else
			{
				try { constructor = (Constructor<ContractPanel>) clazz.getConstructor(); } catch(Exception e) {}
				// A panel built through the no-arg constructor has no editor yet, so init attaches
				// it.
				panel = constructor.newInstance();
				panel.init(editor);
			}
		});

		// False for the containers ContractEditor creates; the editor loads data itself after
		// selection.
		if (setDataAfterBuild)
			panel.trySetData();

		add(panel);
	}

	/**
	 * Вызов лишь при первом обращении. Все последующие вызовы возвращают имею-
	 * щийся инстанс.
	 * 
	 * @return ссылку на экземпляр класса панели данных.
	 */
	public ContractPanel getPanel()
	{
		// Built once; later calls return the same instance.
		if (panel == null)
			build();

		return panel;
	}

	/**
	 * Получение класса панели
	 * 
	 * @return String полное имя класса панели
	 */
	public String getClassName()
	{
		return className;
	}
}
