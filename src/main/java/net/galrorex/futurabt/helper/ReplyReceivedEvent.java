/*
 * Event that carries the Request whose reply has just been parsed to its listeners.
 */
package net.galrorex.futurabt.helper;

import java.util.EventObject;

public class ReplyReceivedEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public ReplyReceivedEvent(Request source) {
		super(source);
	}

	public Request getRequestObject() {
		return (Request) source;
	}

}
