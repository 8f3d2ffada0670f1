/*
 * Four writer threads each add 2000 write commands to one CommandQueue while the test thread
 * removes them. Each command carries its thread number and a 16-bit sequence number, and within
 * each thread the numbers must leave in order. Afterwards the queue must be empty, and clearAll
 * must drop a newly added command.
 */
package cn.bravalin.wicore.ble.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CommandQueueTest {

    @Test
    public void commandsFromSeveralThreadsLeaveInTheOrderEachThreadQueuedThem() throws Exception {
        final CommandQueue queue = new CommandQueue();
        final int threads = 4;
        final int perThread = 2000;
        List<Thread> writers = new ArrayList<>();
        for (int t = 0; t < threads; t++) {
            final int thread = t;
            writers.add(new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < perThread; i++) {
                        // The bytes are the thread index, then the high and low bytes of i. Since
                        // i < 2000 fits in 16 bits, 1500 becomes 0x05, 0xDC.
                        queue.joinQueue(new CommandNode(CommandNode.CommandType.WriteChara, null, null, new byte[]{(byte) thread, (byte) (i >> 8), (byte) i}));
                    }
                }
            }));
        }
        for (Thread writer : writers) {
            writer.start();
        }
        int[] next = new int[threads];
        int taken = 0;
        // The ten-second deadline makes a lost command fail the count check below instead of
        // hanging the test.
        long deadline = System.currentTimeMillis() + 10000;
        while (taken < threads * perThread && System.currentTimeMillis() < deadline) {
            CommandNode node = queue.removeFirstQueue();
            if (node != null) {
                int thread = node.commandBytes[0];
                // The masks undo sign extension: 0xDC is -36 as a byte, and without & 0xFF it
                // would corrupt the index.
                int index = (node.commandBytes[1] & 0xFF) << 8 | (node.commandBytes[2] & 0xFF);
                // next[thread] is the index expected next from that thread. Threads may interleave
                // freely; only each thread's own order is checked.
                assertEquals(next[thread]++, index);
                taken++;
            }
        }
        assertEquals(threads * perThread, taken);
        assertNull(queue.removeFirstQueue());

        // A read command with random UUIDs and no bytes is queued only to be cleared.
        queue.joinQueue(new CommandNode(CommandNode.CommandType.ReadChara, UUID.randomUUID(), UUID.randomUUID(), null));
        queue.clearAll();
        assertNull(queue.removeFirstQueue());
        for (Thread writer : writers) {
            writer.join();
        }
    }
}
