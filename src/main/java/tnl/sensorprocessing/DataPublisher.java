/*
 * Fans published data out synchronously to every subscriber on the caller's thread, tagging each
 * call with a running sequence number. The copy-on-write list lets subscribers change while a
 * notification is iterating.
 */
package tnl.sensorprocessing;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Pushes data to a list of {@link DataSubscriber}s. Subscribers may be added or removed from any
 * thread, also while data is being published.
 */
public class DataPublisher {

    private final CopyOnWriteArrayList<DataSubscriber> subscribers = new CopyOnWriteArrayList<>();

    /**
     * Running number handed out with each notifySubscriber() call, starting at 0.
     */
    private long sequence = 0;

    /**
     * Adds a subscriber. A null subscriber, or one already added, is ignored.
     */
    public void addSubscriber(DataSubscriber subscriber) {
        if (subscriber == null) {
            return;
        }
        subscribers.addIfAbsent(subscriber);
    }

    public void removeSubscriber(DataSubscriber subscriber) {
        subscribers.remove(subscriber);
    }

    public void clearAllSubscribers() {
        subscribers.clear();
    }

    /**
     * Hands the data to every subscriber, all with the same sequence number. The number grows by
     * one per call, whether or not anyone is subscribed.
     */
    public void notifySubscriber(long timestamp, Object data) {
        long seq;
        // Only the increment is locked, so concurrent calls get distinct numbers, but their
        // deliveries can reach subscribers out of sequence order.
        synchronized (this) {
            seq = sequence++;
        }
        // Iterates over a snapshot; a subscriber added during this loop first receives the next
        // call. An exception from a subscriber reaches the caller, and the remaining subscribers
        // are not called.
        for (DataSubscriber subscriber : subscribers) {
            subscriber.onNewData(timestamp, seq, data);
        }
    }
}
