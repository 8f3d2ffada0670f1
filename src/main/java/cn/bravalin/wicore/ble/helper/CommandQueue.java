package cn.bravalin.wicore.ble.helper;

import java.util.LinkedList;

/**
 * First in, first out queue of GATT operations, shared by the callers' threads and the sender
 * thread.
 */
public class CommandQueue {

    private final LinkedList<CommandNode> mQueue = new LinkedList<>();

    public synchronized void joinQueue(CommandNode node) {
        mQueue.addLast(node);
    }

    /**
     * @return the oldest command, or null when the queue is empty
     */
    public synchronized CommandNode removeFirstQueue() {
        // pollFirst gives null on an empty queue instead of throwing.
        return mQueue.pollFirst();
    }

    /**
     * Drops pending commands; one already taken off the queue is not affected.
     */
    public synchronized void clearAll() {
        mQueue.clear();
    }
}
