package com.tibco.tibjms.admin;

/**
 * Stand-in for the EMS admin API's queue reading, which no registry here serves. The broker behind
 * TibjmsAdmin sets no limit on a queue, so its maximum message count is 0.
 */
public class QueueInfo {

	private final String name;
	private final long pendingMessageCount;
	private final long pendingMessageSize;
	private final int receiverCount;

	public QueueInfo(String name, long pendingMessageCount, long pendingMessageSize, int receiverCount) {
		this.name = name;
		this.pendingMessageCount = pendingMessageCount;
		this.pendingMessageSize = pendingMessageSize;
		this.receiverCount = receiverCount;
	}

	public String getName() {
		return name;
	}

	public long getMaxMsgs() {
		// This is always 0, whereas EMS returns the queue's configured maxmsgs.
		return 0;
	}

	public long getPendingMessageCount() {
		return pendingMessageCount;
	}

	public long getPendingMessageSize() {
		return pendingMessageSize;
	}

	public int getReceiverCount() {
		return receiverCount;
	}
}
