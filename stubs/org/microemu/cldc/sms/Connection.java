package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * A stand-in for the phone's SMS service, used when the game runs in MicroEmulator. It is not part
 * of the game. MicroEmulator opens an "sms://" connection through the class of this name, and its
 * own (in microemu-jsr-120) sends nothing; built into target/stubs and put before that jar on the
 * classpath, this one is found first. Each text message sent is written to standard output as
 * "SMS to <number>: <text>". Nothing is received.
 */
public class Connection implements MessageConnection, ClosedConnection {
    public javax.microedition.io.Connection open(String name) {
        return this;
    }

    /**
     * The type is ignored: this stub always gives a text message, unlike JSR 120, which gives a
     * binary one for BINARY_MESSAGE.
     */
    public Message newMessage(String type) {
        return new Text();
    }

    public Message newMessage(String type, String address) {
        Message message = newMessage(type);
        message.setAddress(address);
        return message;
    }

    public void send(Message message) throws IOException {
        String number = message.getAddress().substring("sms://".length());
        System.out.println("SMS to " + number + ": " + ((TextMessage) message).getPayloadText());
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("the SMS stand-in receives nothing");
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }

    /** A text message: its address and text. */
    static class Text implements TextMessage {
        private String address, text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }

        public Date getTimestamp() {
            return null;
        }
    }
}
