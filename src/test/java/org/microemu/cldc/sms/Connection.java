package org.microemu.cldc.sms;

import java.io.IOException;
import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

/**
 * Test-only "sms" protocol: MicroEmulator's Connector looks for org.microemu.cldc.PROTOCOL.Connection.
 * Like the emulator without it, it fails every open unless a test sets {@link #working}; then each
 * send succeeds and is counted in {@link #sent}.
 */
public class Connection implements ClosedConnection, MessageConnection, TextMessage {
    public static volatile boolean working;
    public static volatile int sent;

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!working) {
            throw new ConnectionNotFoundException(name);
        }
        return this;
    }

    public Message newMessage(String type) {
        return this;
    }

    public void setPayloadText(String data) {
    }

    public void send(Message msg) {
        sent++;
    }

    public void close() {
    }
}
