package net.galrorex.futurabt.helper;

import java.util.LinkedList;

import net.galrorex.futurabt.global.Features;

public class MessageQueue {

    private LinkedList<Request> mQueueRequests;
    private Request mCurrentRequest;

    public Request getCurrentRequest() {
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
                blockMessageReceived = true;

                synchronized (MessageQueue.this) {
                    MessageQueue.this.notify();
                }

            }
        };
    }

    private final Request.RequestReplyListener mRequestReplyListener;
    private boolean blockMessageReceived = false;

    public Request sendBlockMessage(Request req, int timeoutMillis) throws Exception {

        Features.Log("DEBUG", req.getSource());

        if (mQueueRequests.size() > 0) {
            throw new Exception("Messages in Queue!");
        }

        blockMessageReceived = false;

        addMessage(req);

        if (!blockMessageReceived) {

            synchronized (this) {
                Features.Log("  wait start");
                this.wait(timeoutMillis);
                Features.Log("  wait end");
                Features.Log("  req.getAnswerSource() = " + req.getAnswerSource());
            }

            if (!blockMessageReceived) {
                Features.Log("  Timeout Exception");
                throw new Exception("Timeout");
            }
        }

        return req;

    }

    public void flush() {
        mQueueRequests.clear();
        sendNextMessage();
    }

    public void addMessage(Request req) {
        Features.Log("addMessage, req=" + req.getSource());
        req.addRequestReplyListener(mRequestReplyListener);
        mQueueRequests.add(req);
        if (mCurrentRequest == null) {
            sendNextMessage();
        }
    }

    public Request addMessage(String... params) {
        Request req = new Request(params);
        Features.Log("addMessage, req=" + req.getSource());
        req.addRequestReplyListener(mRequestReplyListener);
        mQueueRequests.add(req);
        if (mCurrentRequest == null) {
            sendNextMessage();
        }
        return req;
    }

    private void sendNextMessage() {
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
