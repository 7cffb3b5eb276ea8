/*
 * Holds the services the server shares (clock, configuration, local repositories) and a stop flag.
 * Any thread can call stop to release the thread blocked in waitForFinish. The flag is read and
 * written only while holding the private lock object.
 */
package im.apps.cycles.business;

import im.common.ProgramError;

public class CyclesController{
    public static class Testing{
        public static CyclesController create(){
            return CyclesController.create();
        }
    }

    /**
     * This no-argument create builds a test configuration inside a temporary directory registered
     * for teardown, so it suits tests only.
     */
    public static CyclesController create(){
        return new CyclesController(GlobalTime.create(), CyclesConfiguration.Testing.create());
    }

    public static CyclesController create(GlobalTime time, CyclesConfiguration configuration){
        return new CyclesController(time, configuration);
    }

    private boolean _isStopped = false;
    private final Object _lockObject = new Object();
    private final Repositories _repositories;
    private final GlobalTime _time;

    public final CyclesConfiguration configuration;

    public CyclesController(GlobalTime time, CyclesConfiguration configuration){
        _time = time;
        this.configuration = configuration;
        // Repositories is rooted at the configuration's localDir, where project clones live.
        _repositories = Repositories.create(this.configuration.localDir);
    }

    public boolean isNotStopped(){
        synchronized(_lockObject){
            return !_isStopped;
        }
    }

    public Repositories repositories(){
        return _repositories;
    }

    public void stop(){
        synchronized(_lockObject){
            _isStopped = true;
            // notify wakes one waiter; waitForFinish rechecks the flag in a loop, so a wakeup
            // without stop just waits again.
            _lockObject.notify();
        }
    }

    public GlobalTime time(){
        return _time;
    }

    public void waitForFinish(){
        while(true){
            synchronized(_lockObject){
                if(_isStopped)
                    return;
                try{
                    _lockObject.wait();
                }
                catch(Exception theException){
                    // An interrupt or other failure while waiting is rethrown unchecked, ending
                    // the wait without stop having been called.
                    throw ProgramError.insteadOf(theException);
                }
            }
        }
    }
}
