/*
 * Declares one function interface for each arity from zero to nineteen parameters, plus adapters
 * between them and java.util.concurrent.Callable. Func1 alone extends Guava's Function, so it can
 * be passed wherever Guava expects one, and it uses apply rather than run. Every static helper
 * invokes the wrapped function and passes its result through Ensure.notNull before returning it.
 * toCallable and toFunc wrap in opposite directions, and toFunc must convert Callable's checked
 * exceptions because run() declares none.
 */
package im.common.functions;

import com.google.common.base.Function;

import im.common.Ensure;
import im.common.ProgramError;

import java.util.concurrent.Callable;

import javax.annotation.Nonnull;

public class Functions
{
    /**
     * Zero-argument function; unlike Callable.call, run declares no checked exceptions, so callers
     * need no try block.
     */
    public interface Func<TReturn>
    {
        TReturn run();
    }

    /**
     * Inherits Guava's Function, so the single method keeps Guava's name apply instead of run.
     */
    public interface Func1<TParam0, TReturn> extends Function<TParam0, TReturn>
    {
        @Override
        @Nonnull
        TReturn apply(TParam0 param0);
    }

    /**
     * Func2 through Func19 share one shape: run takes param0 up to paramN-1 in order, and none of
     * them extends another, so a Func3 cannot be used where a Func2 is expected.
     */
    public interface Func2<TParam0, TParam1, TReturn>
    {
        TReturn run(TParam0 param0, TParam1 param1);
    }

    public interface Func3<TParam0, TParam1, TParam2, TReturn>
    {
        TReturn run(TParam0 param0, TParam1 param1, TParam2 param2);
    }

    public interface Func4<TParam0, TParam1, TParam2, TParam3, TReturn>
    {
        TReturn run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3);
    }

    public interface Func5<TParam0, TParam1, TParam2, TParam3, TParam4, TReturn>
    {
        TReturn run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4);
    }

    public interface Func6<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TReturn>
    {
        TReturn run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5);
    }

    public interface Func7<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TReturn>
    {
        TReturn run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6);
    }

    public interface Func8<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TReturn>
    {
        TReturn run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6, TParam7 param7);
    }

    public interface Func9<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TReturn>
    {
        TReturn run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6, TParam7 param7, TParam8 param8);
    }

    public interface Func10<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TReturn>
    {
        TReturn run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9);
    }

    public interface Func11<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TReturn>
    {
        TReturn run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9, TParam10 param10);
    }

    public interface Func12<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TReturn>
    {
        TReturn run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9, TParam10 param10, TParam11 param11);
    }

    public interface Func13<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TReturn>
    {
        TReturn run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9, TParam10 param10, TParam11 param11, TParam12 param12);
    }

    public interface Func14<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13, TReturn>
    {
        TReturn run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9, TParam10 param10, TParam11 param11, TParam12 param12, TParam13 param13);
    }

    public interface Func15<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13, TParam14, TReturn>
    {
        TReturn run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9, TParam10 param10, TParam11 param11, TParam12 param12, TParam13 param13, TParam14 param14);
    }

    public interface Func16<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13, TParam14, TParam15, TReturn>
    {
        TReturn run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9, TParam10 param10, TParam11 param11, TParam12 param12, TParam13 param13, TParam14 param14, TParam15 param15);
    }

    public interface Func17<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13, TParam14, TParam15, TParam16, TReturn>
    {
        TReturn run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9, TParam10 param10, TParam11 param11, TParam12 param12, TParam13 param13, TParam14 param14, TParam15 param15, TParam16 param16);
    }

    public interface Func18<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13, TParam14, TParam15, TParam16, TParam17, TReturn>
    {
        TReturn run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9, TParam10 param10, TParam11 param11, TParam12 param12, TParam13 param13, TParam14 param14, TParam15 param15, TParam16 param16, TParam17 param17);
    }

    public interface Func19<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13, TParam14, TParam15, TParam16, TParam17, TParam18, TReturn>
    {
        TReturn run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9, TParam10 param10, TParam11 param11, TParam12 param12, TParam13 param13, TParam14 param14, TParam15 param15, TParam16 param16, TParam17 param17, TParam18 param18);
    }

    /**
     * Applies func to param and hands back the result only after it has gone through
     * Ensure.notNull, so a call site gets that check without writing it.
     */
    public static <TParam0, TResult> TResult call(Func1<TParam0, TResult> func, TParam0 param)
    {
        return Ensure.<TResult>notNull(func.apply(param));
    }

    /**
     * func is captured and not invoked here; it runs once for every call() on the returned
     * Callable, so a Callable called twice runs func twice.
     */
    public static <TReturn> Callable<TReturn> toCallable(final Func<TReturn> func)
    {
        return new Callable<TReturn>()
        {
            @Override
            public TReturn call() throws Exception
            {
                // Ensure.notNull sits between func's result and whoever called call(), matching
                // the check done by call and toFunc.
                return Ensure.<TReturn>notNull(func.run());
            }
        };
    }

    /**
     * Inverse of toCallable: the callable is invoked anew on every run(), nothing is cached.
     */
    public static <TReturn> Func<TReturn> toFunc(final Callable<TReturn> callable)
    {
        return new Func<TReturn>()
        {
            @Override
            public TReturn run()
            {
                try
                {
                    // Ensure.notNull is inside the try, so anything it throws also goes through
                    // the catch below.
                    return Ensure.<TReturn>notNull(callable.call());
                }
                catch (Exception e)
                {
                    // Whatever ProgramError.insteadOf returns must be unchecked, since run() has
                    // no throws clause; the original exception is handed to it rather than
                    // dropped.
                    throw ProgramError.insteadOf(e);
                }
            }
        };
    }

    /**
     * Private constructor: the class only groups the nested interfaces and static helpers and is
     * never instantiated.
     */
    private Functions()
    {
    }
}
