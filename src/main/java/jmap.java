import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class jmap extends MIDlet
{
  SplashCanvas splash;
  SubwaySearchCanvas game;
  // the splash chain's one timer, cancelled once the game is built or the app is destroyed
  Timer timer;
    
  public void startApp() {
    // A resume after pause returns here, so the splash runs only before the game exists.
    if (game != null) return;
    splash = new SplashCanvas(this);
    Display.getDisplay(this).setCurrent(splash);
    SplashTimerTask task = new SplashTimerTask(this);
    timer = new Timer();
    task.stage = 0;
    // The splash chain runs 1.2 s, then another 1.2 s, then 3.5 s before the game starts.
    timer.schedule(task, 1200);
  }
  
  public void pauseApp() {}
  
  public void destroyApp(boolean unconditional) {
    // A splash still running builds no game after this.
    timer.cancel();
    // The game may not exist yet if the app is destroyed during the splash.
    if (game != null) {
      game.exit(false);
    }
    System.gc();
  }
}
