/*
 * Runs one splash step on the midlet's timer, chosen by stage: 0 and 1 advance the splash canvas
 * and repaint it, and 2 builds and starts the game canvas, then cancels the timer.
 */
import java.util.TimerTask;

public final class SplashTimerTask extends TimerTask
{
  byte stage = 0;
  jmap midlet;
  
  SplashTimerTask(jmap midlet) {
    this.midlet = midlet;
  }
  
  public final void run() {
    if (stage == 0) {
      midlet.splash.stage = 1;
      midlet.splash.repaint();
      System.gc();
    } else if (stage == 1) {
      midlet.splash.stage = 2;
      midlet.splash.repaint();
      midlet.splash = null;
      System.gc();
    } else if (stage == 2) {
      midlet.game = new SubwaySearchCanvas(midlet);
        System.gc();
      midlet.game.start();
      // the splash chain's last step: the timer's thread ends
      midlet.timer.cancel();
    }
  }
}
