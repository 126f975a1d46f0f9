package commanders;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Commanders extends MIDlet {
	Display display = Display.getDisplay(this);

	/** GameCanvas pointer*/
	GameCanvas editor = new GameCanvas(display, this);


	Thread worker;
	Command command;
	boolean ready;

	/**
	* The main MIDlet method; sets the GameCanvas class as the displayable canvas
	*/
	public void startApp() {
		worker = new Thread(editor);
		display.setCurrent(editor);
		worker.start();
	}

	public void pauseApp() { }

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

}
