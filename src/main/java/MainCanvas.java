/*
 * Full-screen MIDP canvas reporting a fixed 128 by 149 pixel size; painting draws nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MainCanvas extends Canvas { 



	/**
	 * Overrides the device's real dimensions for every caller of this canvas's size methods.
	 */
	public int getWidth(){
		return 128;
		} 
	public int getHeight() {
		return 149;
		} 


public MainCanvas(){ 
	this.setFullScreenMode(true);
	}

	@Override
	 public void paint (Graphics g) {  
		 
	} 


}
