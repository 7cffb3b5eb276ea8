/*
 * Function interfaces that return nothing: Action takes no parameter, Action1 takes one.
 */
package im.common.functions;

public class Actions
{
    public interface Action extends Runnable
    {
    }

    public interface Action1<TParam0>
    {
        void run(TParam0 param0);
    }

    private Actions()
    {
    }
}
