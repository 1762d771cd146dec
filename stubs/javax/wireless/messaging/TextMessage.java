// Stand-in for the JSR-120 (Wireless Messaging API) type of the same name, so that DialogThread
// compiles. No message service exists here: Connector.open("sms://...") finds no handler and
// throws, so every send fails. Only what DialogThread uses is declared.
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setPayloadText(String data);
}
