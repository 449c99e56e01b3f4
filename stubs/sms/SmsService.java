/*
 * Stand-in for the phone's SMS service (JSR-120, the "sms://" connection). MicroEmulator's own
 * sms connection returns null from Connector.open and newMessage, so nothing can be sent. This
 * MicroEmulator extension serves "sms://<number>" instead: a text message sent through
 * javax.wireless.messaging is printed and appended to sms.txt in the emulator's file system root
 * (<user.home>/.microemulator/filesystem/). An empty number is refused (IOException on send).
 *
 * Start MicroEmulator with: --impl sms.SmsService
 */
package sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public final class SmsService extends ConnectorAdapter implements ImplementationInitialization {

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    /** Opens a client connection to the number after "sms://" (a port after ':' is dropped). */
    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        String number = name.substring(name.indexOf("://") < 0 ? name.length() : name.indexOf("://") + 3);
        return new Sms(number.indexOf(':') < 0 ? number : number.substring(0, number.indexOf(':')));
    }

    /** Records one sent message where the user can read it. */
    static synchronized void record(String number, String text) throws IOException {
        String line = new Date() + " SMS to " + number + ": " + text + "\n";
        System.out.print(line);
        java.io.File dir = new java.io.File(System.getProperty("user.home"), ".microemulator/filesystem");
        dir.mkdirs();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(new java.io.File(dir, "sms.txt"), true),
                StandardCharsets.UTF_8)) {
            w.write(line);
        }
    }

    private static final class Sms implements MessageConnection {
        private final String number;
        private boolean closed;

        Sms(String number) {
            this.number = number;
        }

        public Message newMessage(String type) {
            return newMessage(type, "sms://" + number);
        }

        public Message newMessage(String type, String address) {
            // Binary messages are refused here, while JSR-120 phones also create them for
            // BINARY_MESSAGE.
            if (!TEXT_MESSAGE.equals(type)) {
                throw new IllegalArgumentException("only text messages: " + type);
            }
            Text t = new Text();
            t.setAddress(address);
            return t;
        }

        public int numberOfSegments(Message m) {
            String s = m instanceof TextMessage ? ((TextMessage) m).getPayloadText() : null;
            // Counts characters as GSM 7-bit text only: up to 160 fit one message, and longer text
            // takes 153 per part, so 161 characters give (161 + 152) / 153 = 2. Unlike the phone,
            // it does not count UCS-2 text at 70 and 67 per part.
            return s == null || s.length() <= 160 ? 1 : (s.length() + 152) / 153;
        }

        public Message receive() throws IOException, InterruptedIOException {
            throw new IOException("this service receives no messages");
        }

        public void send(Message m) throws IOException, InterruptedIOException {
            if (closed) {
                throw new IOException("connection closed");
            }
            String to = m.getAddress() == null ? "" : m.getAddress();
            to = to.startsWith("sms://") ? to.substring(6) : to;
            if (to.length() == 0) {
                throw new IOException("no number");
            }
            String text = m instanceof TextMessage ? ((TextMessage) m).getPayloadText() : null;
            record(to, text == null ? "" : text);
            ((Text) m).sent = new Date();
        }

        public void setMessageListener(MessageListener l) throws IOException {
            throw new IOException("this service receives no messages");
        }

        public void close() {
            closed = true;
        }
    }

    private static final class Text implements TextMessage {
        private String address, payload;
        Date sent;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return sent;
        }

        public String getPayloadText() {
            return payload;
        }

        public void setPayloadText(String text) {
            payload = text;
        }
    }
}
