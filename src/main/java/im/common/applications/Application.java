package im.common.applications;

import im.common.Ensure;
import im.common.Errors;
import im.common.Habitat;
import im.common.Result;
import im.common.communication.Support;
import im.common.logs.Log;

import javax.annotation.Nullable;

public abstract class Application {

    /**
     * Exit codes: 0 success, 1 no arguments given, 2 arguments given but invalid, 3 execute()
     * returned a failed Result, 4 a Throwable escaped.
     */
    private static final int exitStatusFailed = 3;

    private static final int exitStatusInvalidArguments = 2;

    private static final int exitStatusNoArguments = 1;

    private static final int exitStatusUnhandled = 4;

    /**
     * Code entry for every console application. We wrap the method that will actually run an error trap and four
     * possible exit codes. We always exit the system. This is a console application after all.
     */
    public static void start(final Application app, final Console console, final String[] args) {
        try {
            // realStart ends the process on every path it completes, so the catch only sees throws
            // from option parsing, setup or execute().
            app.realStart(console, args);
        } catch (Throwable unhandled) {
            Errors.handle(unhandled);
            System.exit(exitStatusUnhandled);
        }
    }

    /**
     * Shortcut to start a console application with a real console.
     */
    public static void start(final Application app, final String[] args) {
        start(app, Console.real(), args);
    }

    /**
     * The code that runs the application
     */
    public abstract Result execute();

    /**
     * Initialize the logging system. The default does nothing. Subclasses can modify how logging is done to custom
     * loggers as needed.
     * <p>
     * This is called only after the command line arguments have been parsed.
     * </p>
     */
    protected void initializeLog() {
    }

    private void realStart(final Console console, final String[] args) {
        // get the arguments and validate them
        final OptionApplier.Usage usage = OptionApplier.apply(args, this);
        if (usage != null) {
            usage.showOn(console);
            // Nothing after this runs on bad arguments: no support address, no logging and no
            // execute().
            System.exit((args.length == 0) ? exitStatusNoArguments : exitStatusInvalidArguments);
        }

        // Placed after parsing so the field holds either the -support value or its default.
        Support.setEmailAddress(Ensure.notNull(this.configSupportEmail));
        setupLogging();

        // run the code and send errors to the console.
        final Result result = this.execute();
        if (result.failed()) {
            console.show(result);
            System.exit(exitStatusFailed);
        }

        // return a result of success using the exit code
        System.exit(0);
    }

    private void setupLogging() {
        // setup logging and output some basic info that might be useful for debugging
        initializeLog();
        Log.info("application: " + Habitat.applicationName() + ", user: " + Habitat.userName() + ", pid: "
                + Habitat.processId() + ", os: " + Habitat.operatingSystem());
        Habitat.logEnvironment();
    }

    /**
     * Must stay public, because OptionApplier only sees fields returned by getFields().
     */
    @Optional(flag = "support", description = "who to notify on error", defaultValue = "support@helpdesk.example")
    @Nullable
    public String configSupportEmail;
}
