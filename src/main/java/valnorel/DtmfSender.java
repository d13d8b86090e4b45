/*
 * Sends DTMF digits one at a time. The queue head is the digit currently being sent, and enqueue
 * starts sending only when nothing is in flight. sendNext drops the finished head and sends the
 * next digit. Every queue change happens under one lock.
 */
package valnorel;

import java.util.concurrent.LinkedBlockingQueue;

public abstract class DtmfSender {
    private final Object lock = new Object();
    private final LinkedBlockingQueue<Character> pending = new LinkedBlockingQueue<Character>();
    protected final NativeMediaApi nativeApi;

    public DtmfSender(NativeMediaApi nativeApi) {
        this.nativeApi = nativeApi;
    }

    public void enqueue(char character) throws InterruptedException {
        synchronized (lock) {
            if (pending.isEmpty()) {
                sendDigit(character);
            }
            
            pending.put(character);
        }
    }

    /**
     * Example: enqueue '1' sends it and enqueue '2' only queues it; sendNext then removes '1' and
     * sends '2'.
     */
    public void sendNext() {
        synchronized (lock) {
            pending.poll();

            if (!pending.isEmpty()) {
                sendDigit(pending.peek());
            }
        }
    }

    public void clearQueue() {
        synchronized (lock) {
            pending.clear();
        }
    }

    public static DtmfSender create(NativeMediaApi nativeApi, DtmfMode mode) {
        if (mode.equals(DtmfMode.E_DTMF_MEDIA_INBAND)) {
            return new InbandDtmfSender(nativeApi);
        }
        else {
            return new SignalingDtmfSender(nativeApi);
        }
    }

    protected abstract void sendDigit(char character);
}
