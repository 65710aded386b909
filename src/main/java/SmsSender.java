/*
 * Sends one SMS on its own thread through the Samsung SMS API: set destAddress and message, call
 * startSend, then poll sending and read succeeded once it is false.
 */
import com.samsung.util.SM;
import com.samsung.util.SMS;

public final class SmsSender
  implements Runnable
{
  String destAddress;
  String message;
  boolean succeeded;
  boolean sending;
  Thread thread;
    
  final boolean startSend() {
    if (thread == null) {
      sending = true;
      succeeded = true;
      thread = new Thread(this);
      thread.start();
      return true;
    }
    // thread is never cleared, so every later call ends here.
    return false;
  }
  
  public final void run() {
    try {
      SM sm = new SM();
      sm.setDestAddress(destAddress);
      sm.setData(message);
      SMS.send(sm);
    } catch (Exception e) {
      succeeded = false;
    }
    sending = false;
  }
}
