/*
 * Sends one text message on a background thread and reports the outcome on the owning screen. The
 * constructor builds an sms url from the digits of the address, and start passes this object to
 * App.startThread. run opens the connection, sends the message and shows a success or failure
 * notice, and its finally block hands the connection to App.close even when opening failed.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {

  private String url = null;
  private String text = null;

  private BrowserScreen screen = null;
  private boolean verbose = false;

  public SmsSender(BrowserScreen owner, String address,
      String message, boolean isVerbose) {
    screen = owner;
    verbose = isVerbose;

    StringBuffer addr = new StringBuffer();
    if (address != null)
      for (int i = 0; i < address.length(); i++)
        if (Character.isDigit(address.charAt(i))
            || (address.charAt(i) == '+' && i == 0))
          addr.append(address.charAt(i));

    String number = addr.toString();
    url = "sms://" + number;
    text = message;
  }

  public final void start() {
    App.startThread(this);
  }

  public final void run() {
    MessageConnection conn = null;

    try {
      conn = (MessageConnection) Connector.open(url);
      TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
      msg.setPayloadText(text);
      conn.send(msg);

      // The verbose flag picks text 76 over 115 for the success notice.
      screen.showMessage("SMS", App.text(
          verbose ?
              76 :
              115), "SMS", 2500);
    } catch (Throwable e) {
      screen.showMessage("SMS", App.text(77), "SMS", 2500);

      return;
    } finally {
      App.close(conn);
    }
  }
}
