/*
 * Drives BufferManager as a first-in-first-out queue through operate's command codes. PUT_PARM
 * returns the new size, GET_PARM leaves the head in parm without removing it, REMOVE drops the
 * head, and REMOVE_ALL empties the queue and clears parm. On an empty queue, GET_PARM gives ERROR
 * and both removals give EMPTY.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BufferManagerTest {

    @Test
    void queueIsFirstInFirstOutThroughOperate() {
        BufferManager queue = new BufferManager(4);
        WaveletParm first = new WaveletParm(), second = new WaveletParm();
        assertEquals(1, queue.operate(BufferManager.PUT_PARM, first));
        assertEquals(2, queue.operate(BufferManager.PUT_PARM, second));
        assertEquals(BufferManager.NO_ERROR, queue.operate(BufferManager.GET_PARM, null));
        assertSame(first, queue.parm);
        assertEquals(2, queue.operate(BufferManager.GET_SIZE, null));
        assertEquals(BufferManager.NO_ERROR, queue.operate(BufferManager.REMOVE, null));
        // Its result is not checked here; the new head is read back from parm.
        queue.operate(BufferManager.GET_PARM, null);
        assertSame(second, queue.parm);
        assertEquals(1, queue.operate(BufferManager.GET_SIZE, null));
        assertEquals(BufferManager.NO_ERROR, queue.operate(BufferManager.REMOVE_ALL, null));
        assertNull(queue.parm);
        assertEquals(0, queue.operate(BufferManager.GET_SIZE, null));

        assertEquals(BufferManager.ERROR, queue.operate(BufferManager.GET_PARM, null));
        assertEquals(BufferManager.EMPTY, queue.operate(BufferManager.REMOVE, null));
        assertEquals(BufferManager.EMPTY, queue.operate(BufferManager.REMOVE_ALL, null));
    }
}
