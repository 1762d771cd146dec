package ranger;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one text message off the game thread, then reports to canvas.pendingAction: 1 when sent,
 * 2 on any failure (no messaging API, refused permission, I/O error), so the waiting screen
 * always moves on.
 */
public class DialogThread extends Thread {

    private final GameCanvas canvas;
    private final String number;
    private final String body;

    public DialogThread(GameCanvas canvas, String number, String body) {
        this.canvas = canvas;
        this.number = number;
        this.body = body;
    }

    public void run() {
        int result = 2;
        MessageConnection conn = null;
        try {
            conn = (MessageConnection) Connector.open("sms://" + number);
            TextMessage m = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            m.setPayloadText(body);
            conn.send(m);
            result = 1;
        } catch (Throwable e) {
            // reported as 2
        }
        if (conn != null) {
            try {
                conn.close();
            } catch (Throwable e) {
                // the message is already sent or failed
            }
        }
        canvas.pendingAction = result;
    }
}
