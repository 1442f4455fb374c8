package com.miverel.esafeme.launcher.network;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Sends WSOutDoor requests one at a time; each finished request must call remove() so the next
 * queued one is sent.
 */
public class QueueWSOutDoor {

    private static final Queue<WSOutDoor> queueWSOutDoor = new LinkedList<>();

    public static void add(WSOutDoor wsOutDoor) {

        queueWSOutDoor.add(wsOutDoor);

        // Only the head of the queue is sent; the others wait until the previous one is removed
        if (queueWSOutDoor.size() == 1) {
            wsOutDoor.send();
        }

    }

    public static void remove() {

        // On an empty queue, remove() does nothing.
        if (queueWSOutDoor.size() >= 1) {

            queueWSOutDoor.remove();

        }

        // Send the next pending request, if any
        if (queueWSOutDoor.size() > 0) {

            WSOutDoor wsOutDoor = queueWSOutDoor.peek();

            if (wsOutDoor != null) {
                wsOutDoor.send();
            }

        }

    }

}
