import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class HelpForm extends Form implements CommandListener
{
	Menu menu;

	HelpForm(Menu menu) {
		super("Подсказка");
		this.menu = menu;
		addCommand(MobiBrowser.BACK_CMD);
		append("Управляющие клавиши:\n"
			   +"вниз:экран вперёд\n"
			   +"вправо:следующий\n"
			   +"влево:предыдущий\n"
			   +"вверх:экран назад\n"
			   +"ввод:перейти\n"
			   +"* станицу назад\n"
			   +"# страницу вперёд\n"
			   +"0 главное меню\n"
			   +"1-9 на N строк вперёд\n"
			   );
		setCommandListener(this);
		Display.getDisplay(menu.browser).setCurrent(this);
	}
	
	public void commandAction(Command c, Displayable d) {
		Display.getDisplay(menu.browser).setCurrent(menu);
	}
}
