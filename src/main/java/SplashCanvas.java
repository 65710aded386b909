import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SplashCanvas extends GameCanvas
{
  jmap midlet;
  byte stage = 0;
  // the last stage whose next step was scheduled, so repeated paints schedule it only once
  byte scheduledStage = 0;

  public SplashCanvas(jmap midlet) {
    super(false);
    setFullScreenMode(true);
    this.midlet = midlet;
  }
    
  public final void paint(Graphics g) {
    try {
      g.setColor(0xFFFFFF);
      // The screen size is fixed at 240x320; images are centred on it, so a 200x100 image is drawn
      // at (20,110).
      g.fillRect(0,0,240,320);
      String filename;
      Image im;
      try {
        filename = "/splash"+stage+".png";
        InputStream stream = this.getClass().getResourceAsStream(filename);
        if (stream != null) {
          try {
            im = Image.createImage(stream);
          } finally {
            stream.close();
          }
        } else {
          // fall back to the previous stage's splash image
          im = Image.createImage("/splash"+(stage-1)+".png");
        }
        g.drawImage(im, (240-im.getWidth())/2, (320-im.getHeight())/2, Graphics.TOP | Graphics.LEFT);
      } catch (Exception e) {}
      // Each stage's first paint schedules the next step on the midlet's timer: stage 1 advances
      // after 1.2 s, and stage 2 builds the game after 3.5 s.
      if (stage == 1 && scheduledStage < 1) {
        scheduledStage = 1;
        SplashTimerTask task = new SplashTimerTask(midlet);
        task.stage = 1;
        midlet.timer.schedule(task, 1200);
      } else if (stage == 2 && scheduledStage < 2) {
        scheduledStage = 2;
        SplashTimerTask task = new SplashTimerTask(midlet);
        task.stage = 2;
        midlet.timer.schedule(task, 3500);
      }
    } catch (Exception e) {}
  }
}
