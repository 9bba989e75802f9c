package com.ralriren.mule.network;

import com.ralriren.mule.Properties;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

/**
 * Delay message delivery according to measurements about the latency of the network. This gives all users a fair chance to
 * have their actions carried out at the same time. It also means that messages from low latency users are delayed and
 * not played back immediately.
 */
public class DelayedMessageQueue {
	private Logger logger = Logger.getLogger("mule");

	/** The queue of messages to be executed in a certain moment. */
	private LinkedBlockingQueue<DelayedMessage> queue;

	DelayedMessageQueue() {
		queue = new LinkedBlockingQueue<DelayedMessage>();
	}
	
	public void tickFrame() {
		//decrease delay counters
		for (DelayedMessage m : queue) {
			if (m.delayFrames > 0) m.delayFrames--;
		}
	}
	
	public Message nextMessage() {
		if (queue.isEmpty()) return null;
		
		//find first ready message
		Iterator<DelayedMessage> it = queue.iterator();
		while (it.hasNext()) {
			DelayedMessage m = it.next();
			if (m.delayFrames == 0) {
				it.remove();
				return m.message;
			}
		}
			
		//if there was no ready message
		return null;
	}

	void add(TCPMessage.SynchronizedMessage message) {
		//calculate the frame delay that must be introduced before this motion actually is applied
		int delayFrames = (message.maxRoundtrip - message.roundtrip) * Properties.mule.framesPerSecond / 2000;

		//debugging information
		TCPMessage innerMessage = message.message;
		logger.info(innerMessage.getType() + " is delivered in " + delayFrames + " frames, rountrip " + message.roundtrip + "ms, max " + message.maxRoundtrip + "ms");
		
		//construct delayed message structure
		DelayedMessage delayedMessage =  new DelayedMessage(delayFrames, innerMessage);
		
		//append the delayed message to the queue
		queue.add(delayedMessage);
	}
	
	
	private static class DelayedMessage {
		/** Number of frames to wait before message is to be executed. */
		private int delayFrames;
		
		/** Message to deliver. */
		private Message message;

		private DelayedMessage(int delayFrames, Message message) {
			this.delayFrames = delayFrames;
			this.message = message;
		}
	}
}
