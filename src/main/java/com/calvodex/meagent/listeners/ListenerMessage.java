/*
 * Pairs a listener name with a typed payload, both set once in the constructor and only read
 * afterwards; toString labels them topic and message.
 */
package com.calvodex.meagent.listeners;

public class ListenerMessage<T> {

    private ListenerName listenerName;
    private T payload;

    public ListenerMessage(ListenerName listenerName, T payload) {
        this.listenerName = listenerName;
        this.payload = payload;
    }

    public ListenerName getListenerName() {
        return listenerName;
    }

    public T getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "ListenerMessage{" +
                "topic=" + listenerName +
                ", message=" + payload +
                '}';
    }
}
