// Stand-in for the JSR-120 (Wireless Messaging API) type of the same name, so that DialogThread
// compiles. No message service exists here: Connector.open("sms://...") finds no handler and
// throws, so every send fails. Only what DialogThread uses is declared.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    /** Message type for newMessage: a text message. */
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
