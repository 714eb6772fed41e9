/*
 * Models one command line sent to the device and the reply it gets. The constructor splits the
 * text into an upper-cased command and its parameters. sendRequest stamps the send time and writes
 * the line through the global connection service. When the reply text arrives, setAnswer splits it
 * into a result word and values, records the answer time and notifies the registered listeners.
 * Call sendRequest before setAnswer, or the answer time is measured from zero.
 */
package net.galrorex.futurabt.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.galrorex.futurabt.global.Features;
import net.galrorex.futurabt.global.Globals;

public class Request {

    private List<RequestReplyListener> mListeners = new ArrayList<RequestReplyListener>();

    public synchronized void addRequestReplyListener(RequestReplyListener listener) {
        mListeners.add(listener);
    }

    public synchronized void removeRequestReplyListener(RequestReplyListener listener) {
        mListeners.remove(listener);
    }

    private synchronized void fireReplyReceivedEvent() {
        ReplyReceivedEvent rre = new ReplyReceivedEvent(this);
        // Walks the list backwards, so a listener that removes itself inside replyReceived does
        // not cause the next listener to be skipped. The monitor is reentrant, so such a removal
        // from the same thread does not block.
        for (int i = mListeners.size() - 1; i >= 0; i--)
            mListeners.get(i).replyReceived(rre);
    }

    public interface RequestReplyListener {
        void replyReceived(ReplyReceivedEvent event);
    }

    private long sendTime = 0;
    private long answTime = 0;

    private String mSource;
    private String mCommand;
    private String[] mParameter;
    private String mAnswerSource;
    private String mAnswerResult;
    private String[] mAnswerParameter;
    private boolean mSent = false;

    /**
     * Returns the time elapsed since sending, not the send timestamp itself.
     */
    public long getSentTime() {
        //sent time not set yet, returns -1
        return (mSent?(System.currentTimeMillis() - sendTime) : -1);
    }

    /**
     * Returns the round-trip time in milliseconds once setAnswer has stored the answer time.
     */
    public long getAnswerTime() {
        //answer time not set yet, returns -1
        return (answTime!=0?(answTime - sendTime) : -1);
    }

    public String getSource() {
        return mSource;
    }

    public String getCommand() {
        return mCommand;
    }

    public String[] getParameter() {
        return mParameter;
    }

    /**
     * An out-of-range index yields "" instead of throwing.
     */
    public String getParameter(int i) {
        String param = "";
        if (i >= 0 && i < mParameter.length)
            param = mParameter[i];
        return param;
    }

    public String getAnswerSource() {
        return mAnswerSource;
    }

    public String getAnswerResult() {
        return mAnswerResult;
    }

    public String[] getAnswerValues() {
        return mAnswerParameter;
    }

    public String getAnswerParameter(int i) {
        String param = "";
        if (i >= 0 && i < mAnswerParameter.length)
            param = mAnswerParameter[i];
        return param;
    }

    public boolean getSent() {
        return mSent;
    }

    public boolean hasAnswer() {
        // The result stays "" until setAnswer runs, so this reports whether a reply has been
        // parsed.
        return mAnswerResult.length() > 0;
    }

    public Request(String source) {
        init(source);
    }

    /**
     * Joins the words with single spaces, so Request("SET", "NAME", "x") has the source "SET NAME
     * x".
     */
    public Request(String... source) {
        String src = "";
        for (String s : source)
            src += s + " ";
        init(src.trim());
    }

    private void init(String source) {
        mSource = source;
        mCommand = "";
        mParameter = new String[0];
        mAnswerSource = "";
        mAnswerResult = "";
        mAnswerParameter = new String[0];

        // Splits on single spaces. For "get name" this gives the command "GET" and the parameters
        // ["name"]. Parameters keep their original case.
        ArrayList<String> tmp = new ArrayList<String>(Arrays.asList(mSource.split(" ")));

        if (tmp.size() >= 1) {
            mCommand = tmp.get(0).trim().toUpperCase();
            if (tmp.size() >= 2) {
                tmp.remove(0);
                mParameter = tmp.toArray(new String[tmp.size()]);
            }
        }

    }

    public void sendRequest() {
        sendTime = System.currentTimeMillis();
        // Appends the line terminator that the device side expects after each request.
        String req = getSource().trim() + "\n\r";
        Globals.gConnectionService.send(req);
        mSent = true;
    }



    /**
     * The trimmed answer is never empty, so split always returns at least one word and every
     * branch sets success. In practice this always returns true and notifies the listeners.
     */
    public boolean setAnswer(String answer_source) {
    	Features.Log(this.getSource() + " -> setAnswer("+answer_source+")");
        boolean success = false;
        mAnswerSource = answer_source.trim();

        // An empty reply is replaced by "null", so its result becomes "NULL" rather than "".
        if (mAnswerSource.isEmpty())
            mAnswerSource = "null";

        ArrayList<String> tmp = new ArrayList<String>(Arrays.asList(mAnswerSource.split(" ")));

        if (tmp.size() >= 1) {
            mAnswerResult = tmp.get(0).trim().toUpperCase();

            // A failure keeps its whole message as one value: "FAIL bad value" gives ["bad
            // value"].
            if (mAnswerResult.equals(Protocol.FAIL)) {
                String message = "";
                for (int i = 1; i < tmp.size(); i++)
                    message += tmp.get(i) + " ";
                mAnswerParameter = new String[] {message.trim()};
                success = true;
            } else if (mAnswerResult.equals(Protocol.OK)) {
                tmp.remove(0);
                mAnswerParameter = tmp.toArray(new String[tmp.size()]);
                success = true;
            }
            else {
                tmp.remove(0);
                mAnswerParameter = tmp.toArray(new String[tmp.size()]);
                success = true;
            }
        }

        if (success) {
            // The answer time is stored before the listeners are notified, so getAnswerTime is
            // already valid inside replyReceived.
            answTime = System.currentTimeMillis();
            fireReplyReceivedEvent();
        }
        return success;
    }
}
