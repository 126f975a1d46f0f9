package commanders;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

class OkCommandListener implements CommandListener {

    	Command okCommand = new Command("OK",Command.SCREEN,1);
    	Form form;
    	GameCanvas editor;

    	/**
    	 * Registers the OK command on the given form at construction time, so the form shows it
    	 * from the start.
    	 */
    	public OkCommandListener(Form form, GameCanvas editor) {
    		this.editor = editor;
    		this.form = form;
    		form.addCommand(okCommand);
    	}
    	public  void commandAction(Command c, Displayable s) {
		// Acts only on its own OK command from its own form, matched by reference, so any other
		// command or screen is ignored.
		if	((c == okCommand) && s == form) {
			editor.playerName = editor.nameField.getString();
			if(editor.playerName.equals(""))
			{
				// A blank entry is stored as a single space instead of an empty string.
				editor.playerName=" ";
			}

			// Saves the name into the selected slot, returns to the canvas, reloads the names,
			// then clears the field for the next entry.
			editor.saveScoreNames(editor.selectedSlot );
			editor.display.setCurrent(editor);
			editor.loadScoreNames();
			editor.nameField.setString("");
    		}
    	}
}
