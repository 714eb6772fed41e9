/*
 * Sends Request objects one at a time. addMessage appends to a FIFO and sends at once when nothing
 * is in flight; a single listener attached to each request sends the next one when a reply
 * arrives. sendBlockMessage queues a request and waits on this object's monitor until that
 * request's reply or a timeout. All shared state is guarded by the same monitor, which
 * replyReceived, sendNextMessage and the waiting thread all take.
 */
package net.galrorex.futurabt.helper;

import java.util.LinkedList;

import net.galrorex.futurabt.global.Features;

public class MessageQueue {

    /**
     * Requests not yet sent; sendNextMessage polls the head.
     */
    private LinkedList<Request> mQueueRequests;
    /**
     * The sent request awaiting its reply; null means idle, so the next addMessage sends
     * immediately.
     */
    private Request mCurrentRequest;

    public synchronized Request getCurrentRequest() {
        return mCurrentRequest;
    }

    public LinkedList<Request> getQueueRequests() {
        return mQueueRequests;
    }

    public MessageQueue() {
        mQueueRequests = new LinkedList<Request>();
        mCurrentRequest = null;
        mRequestReplyListener = new Request.RequestReplyListener() {

            @Override
            public void replyReceived(ReplyReceivedEvent event) {
                Features.Log("replyReceived(...)");
                Features.Log("event.getRequestObject().getAnswerSource() = " + event.getRequestObject().getAnswerSource());
                sendNextMessage();

                // Runs after sendNextMessage, so the following request is already sent before the
                // waiter is woken.
                synchronized (MessageQueue.this) {
                    // only the answer to the blocking message ends its wait
                    if (event.getRequestObject() == mBlockRequest) {
                        blockMessageReceived = true;
                        MessageQueue.this.notify();
                    }
                }

            }
        };
    }

    /**
     * One shared instance, so sendNextMessage can detach exactly the listener that addMessage
     * attached.
     */
    private final Request.RequestReplyListener mRequestReplyListener;
    private boolean blockMessageReceived = false;
    private Request mBlockRequest = null;

    /**
     * Returns the same request after its reply, or throws "Timeout"; a timeout of 0 waits without
     * limit, as Object.wait does.
     */
    public Request sendBlockMessage(Request req, int timeoutMillis) throws Exception {

        Features.Log("DEBUG", req.getSource());

        // Only unsent requests count; if one is in flight with an empty queue, req simply waits
        // behind it.
        if (mQueueRequests.size() > 0) {
            throw new Exception("Messages in Queue!");
        }

        // Set before sending so a reply arriving at once is still recognised.
        synchronized (this) {
            blockMessageReceived = false;
            mBlockRequest = req;
        }

        addMessage(req);

        // Unlocked first check; repeated under the lock before waiting.
        if (!blockMessageReceived) {

            synchronized (this) {
                Features.Log("  wait start");
                // the answer may have come since the check above
                if (!blockMessageReceived) {
                    this.wait(timeoutMillis);
                }
                Features.Log("  wait end");
                Features.Log("  req.getAnswerSource() = " + req.getAnswerSource());
            }

            // Waking without the flag set means the wait ran out.
            if (!blockMessageReceived) {
                Features.Log("  Timeout Exception");
                throw new Exception("Timeout");
            }
        }

        return req;

    }

    /**
     * Drops unsent requests; with the queue empty, sendNextMessage detaches the in-flight request
     * and leaves the queue idle.
     */
    public synchronized void flush() {
        mQueueRequests.clear();
        sendNextMessage();
    }

    public synchronized void addMessage(Request req) {
        Features.Log("addMessage, req=" + req.getSource());
        req.addRequestReplyListener(mRequestReplyListener);
        mQueueRequests.add(req);
        if (mCurrentRequest == null) {
            sendNextMessage();
        }
    }

    /**
     * Builds the Request from params and returns it so the caller can read its reply.
     */
    public synchronized Request addMessage(String... params) {
        Request req = new Request(params);
        Features.Log("addMessage, req=" + req.getSource());
        req.addRequestReplyListener(mRequestReplyListener);
        mQueueRequests.add(req);
        if (mCurrentRequest == null) {
            sendNextMessage();
        }
        return req;
    }

    /**
     * Detaching the finished request keeps a late reply from it from advancing the queue again.
     */
    private synchronized void sendNextMessage() {
        Features.Log("sendNextMessage()");
        if (mCurrentRequest != null) {
            mCurrentRequest.removeRequestReplyListener(mRequestReplyListener);
        }
        mCurrentRequest = mQueueRequests.poll();
        if (mCurrentRequest != null) {
            mCurrentRequest.sendRequest();
        }
    }
}
