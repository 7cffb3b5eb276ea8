package im.apps.cycles.business;

import im.common.testing.TestBase;

import org.junit.Test;

/**
 * The logical clock that jobs and projects share: each change takes the next tick, so /update/N can send what
 * changed after N.
 */
public class GlobalTime{
    private final Object _lockObject = new Object();
    private int _time = 0;

    public static GlobalTime create(){
        return new GlobalTime();
    }

    private GlobalTime(){
    }

    /**
     * Makes sure the clock is at least at a time read back from disk, so new changes come after it.
     */
    public void movePast(int time){
        synchronized(_lockObject){
            _time = Math.max(_time, time);
        }
    }

    public int peek(){
        synchronized(_lockObject){
            return _time;
        }
    }

    public int tick(){
        synchronized(_lockObject){
            return ++_time;
        }
    }

    public static class Tests extends TestBase{
        @Test
        public void testTicksComeAfterWhatWasReadBack(){
            GlobalTime time = GlobalTime.create();
            time.movePast(20);
            time.movePast(5);
            assertEquals(20, time.peek());
            assertEquals(21, time.tick());
            assertEquals(21, time.peek());
        }
    }
}
