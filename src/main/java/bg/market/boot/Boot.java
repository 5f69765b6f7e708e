package bg.market.boot;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntConsumer;

/**
 * The first code that runs.
 *
 * <p>It chooses which core runs - an update or the core installed with the application
 * ({@link CoreSelector}) - loads that core's jar on a classloader of its own, invokes the core's
 * entry point and accounts for how it ended:
 *
 * <ul>
 *   <li>an update that refuses to start or cannot be loaded gives way to the installed core;
 *   <li>an update that fails {@link #ATTEMPTS_ALLOWED} starts is marked failed on this till;
 *   <li>an update started by the service that does not finish starting within the start deadline
 *       ends the process with {@link #EXIT_START_DEADLINE}.
 * </ul>
 */
public final class Boot {

    /** The boot protocol version, passed to the core as {@code launcher.boot.protocol}. */
    public static final String PROTOCOL = "1";


    /** The simple name of the exception a core throws when it refuses to start. */
    static final String REFUSED = "CoreRefusedException";

    /**
     * The simple name of the exception a core throws when it could not get its environment ready.
     * That is not counted against the core, so nothing is marked.
     */
    static final String ENVIRONMENT = "EnvironmentStartException";

    /** The exit code when the installed core refuses to start. */
    public static final int EXIT_REFUSED = 76;

    /**
     * The exit code when the core could not start its environment; the service starts the
     * launcher again.
     */
    public static final int EXIT_ENVIRONMENT = 78;

    /** The failed starts an update may have before it is marked failed on this till. */
    static final int ATTEMPTS_ALLOWED = 2;


    private final Path appRoot;
    private final Path overlayRoot;
    private final List<String> keys;
    private final boolean packaged;
    private final BootLog log;

    Boot(Path appRoot, Path overlayRoot, List<String> keys, boolean packaged, BootLog log) {
        this.appRoot = appRoot;
        this.overlayRoot = overlayRoot;
        this.keys = keys;
        this.packaged = packaged;
        this.log = log;
    }



    /**
     * The system property that tells the start deadline the core has finished starting. It is
     * cleared before an update is started under the deadline.
     */
    public static final String STARTED_WELL = "launcher.boot.startedWell";
    /** The exit code when an update did not finish starting within the start deadline. */
    public static final int EXIT_START_DEADLINE = 77;
    /** The start deadline in minutes unless {@code -Dlauncher.boot.startDeadlineMinutes} says otherwise. */
    static final int DEFAULT_START_DEADLINE_MINUTES = 30;


    public static void main(String[] args) throws Throwable {
        // The installation root is made absolute and normalized, so every path resolved from it is
        // absolute too. Without the property it is the working directory.
        Path appRoot = Path.of(System.getProperty("launcher.appRoot", System.getProperty("user.dir")))
                .toAbsolutePath()
                .normalize();
        String jarLayout = System.getProperty("launcher.jarLayout", "dev");
        // Only the exact value "packaged" counts as packaged. A missing or misspelt layout runs as
        // a developer's layout.
        boolean packaged = "packaged".equals(jarLayout);
        Path dataRoot = dataRoot(appRoot, packaged);
        Path overlay = dataRoot.resolve("agent").resolve("app");
        BootLog log = new BootLog(dataRoot.resolve("launcher-logs").resolve("boot.log"));
        int exit = new Boot(
                        appRoot,
                        overlay,
                        ReleaseKeys.forImage(ReleaseKeys.keyFolder(appRoot)),
                        packaged,
                        log)
                .run(args);
        // The JVM is ended only on a non-zero code. After a core returns 0, its non-daemon threads
        // keep the process running.
        if (exit != 0) System.exit(exit);
    }


    /**
     * Where updates, marks, attempt counts and the boot log live: the installation itself in a
     * developer's layout, a folder under {@code ProgramData} ({@link DataRoots}) when packaged.
     */
    static Path dataRoot(Path appRoot, boolean packaged) {
        if (!packaged) return appRoot;
        // Without a ProgramData variable the usual Windows folder is used.
        return DataRoots.pick(Path.of(System.getenv().getOrDefault("ProgramData", "C:/ProgramData")));
    }


    /**
     * One boot: choose a core, run it, and account for how it ended.
     *
     * <p>A clean return of the core's entry point gives 0. A refusal of the installed core gives
     * {@link #EXIT_REFUSED}, an environment that could not be started {@link #EXIT_ENVIRONMENT}.
     * An update that refuses or cannot be loaded gives way to the installed core for this start;
     * in desktop mode a failing update does too. Any other failure is thrown on, after an update's
     * failed start has been counted.
     */
    int run(String[] args) throws Throwable {
        // The streams as they were before any core ran, to be put back after a core ends.
        PrintStream out = System.out;
        PrintStream err = System.err;
        // refusedNow is still empty here, so this is the choice a later boot would also make.
        CoreSelector.Choice choice = choose();
        log.line("launcher core: " + choice.reason());

        Outcome outcome;
        // Each pass that continues first excludes the update it just tried, through refusedNow or
        // a failed marker, before choosing again. A failure of the installed core always returns,
        // throws or breaks.
        while (true) {
            outcome = invoke(choice, args);
            // On a clean return the streams are not put back, because the core owns them from now
            // on.
            if (outcome.kind() == Kind.RETURNED) return 0;

            // A core may have replaced the standard streams.
            System.setOut(out);
            System.setErr(err);

            if (outcome.kind() == Kind.REFUSED) {
                log.line("core " + choice.version() + " refused to start: " + outcome.message());
                // The installed core has nothing to give way to.
                if (!choice.overlay()) return EXIT_REFUSED;
                // A refusal is neither counted nor marked, so the next boot tries this update
                // again.
                refusedNow.add(choice.version());
                choice = choose();
                log.line("launcher core instead, for this start: " + choice.reason());
                continue;
            }

            if (outcome.kind() == Kind.ENVIRONMENT) {
                // Not a bad core: the environment did not come up. Nothing is done to it, so
                // the next start tries the same core again.
                log.line("core " + choice.version() + " could not start its environment: " + outcome.message()
                        + " - not counted against the core; the service starts the launcher again");
                return EXIT_ENVIRONMENT;
            }

            if (outcome.kind() == Kind.NOT_LOADED) {
                log.line("core " + choice.version() + " could not be loaded: " + outcome.message());
                // An update that cannot be loaded is marked failed and the installed core
                // stands in; an installed core that cannot be loaded ends the boot.
                if (!choice.overlay()) throw outcome.failure();
                // A load failure marks the update at once, without counting attempts.
                markFailed(choice.version(), "could not be loaded: " + outcome.message());
                choice = choose();
                log.line("launcher core instead: " + choice.reason());
                continue;
            }

            log.line("core " + choice.version() + " failed: " + outcome.message());

            // In desktop mode a failing update is only skipped for this start. If the installed
            // core then fails too, choice is the installed core and no attempt is counted against
            // the update.
            if (!choice.overlay() || !desktopMode()) break;

            refusedNow.add(choice.version());
            choice = choose();
            log.line("launcher core instead, for this start: " + choice.reason());
        }

        // A failing update is counted; after ATTEMPTS_ALLOWED failed starts it is marked failed.
        if (choice.overlay() && countAttempt(choice.version()) >= ATTEMPTS_ALLOWED) {
            // choice is still the core that failed, so the count belongs to it.
            markFailed(choice.version(), "failed " + ATTEMPTS_ALLOWED + " starts: " + outcome.message());
        }

        // The core's own exception leaves main, so the JVM ends with a non-zero status.
        throw outcome.failure();
    }

    /** The boot runs in desktop mode ({@code launcher.mode=desktop}). */
    static boolean desktopMode() {
        // Without the property the mode is "full", which is not desktop mode.
        return "desktop".equals(System.getProperty("launcher.mode", "full"));
    }

    /**
     * The service started this boot: it has a control port, it is supervised
     * ({@code -Dlauncher.supervised}) and it is not in desktop mode.
     */
    static boolean startedByTheService() {
        // A missing or unparsable port reads as 0. The supervised flag is true only for the text
        // "true", in any case.
        return Integer.getInteger("launcher.controlPort", 0) > 0
                && Boolean.getBoolean("launcher.supervised")
                && !desktopMode();
    }

    /**
     * How long an update started by the service may take to finish starting, from
     * {@code launcher.boot.startDeadlineMinutes}; 0 switches the deadline off.
     */
    long startDeadlineMillis =
            60_000L * Integer.getInteger("launcher.boot.startDeadlineMinutes", DEFAULT_START_DEADLINE_MINUTES);

    /** How the start deadline ends the process. */
    IntConsumer exit = Boot::exitEvenIfTheHookHangs;


    /**
     * Starts the watchdog that ends the process when an update started by the service has not
     * finished starting within {@link #startDeadlineMillis}; {@code null} when there is none.
     */
    private Thread startDeadline(CoreSelector.Choice choice) {
        // There is no deadline for the installed core, a desktop or unsupervised start, or a
        // deadline of zero or below.
        if (!choice.overlay() || !startedByTheService() || startDeadlineMillis <= 0) return null;
        // A previous core run in this JVM may have set the property. Clearing it keeps that value
        // from passing for this core.
        System.clearProperty(STARTED_WELL);
        Thread watchdog = new Thread(
                () -> {
                    try {
                        Thread.sleep(startDeadlineMillis);
                    } catch (InterruptedException normal) {
                        return; // the core's entry point ended before the deadline
                    }
                    // The core sets the property to "true" once it has started. It is read only
                    // once, at the deadline.
                    if (Boolean.getBoolean(STARTED_WELL)) return;
                    // The minutes are for the log. A deadline under a minute shows as 1, and the
                    // default 1_800_000 ms shows as 30.
                    long minutes = Math.max(1, startDeadlineMillis / 60_000);
                    log.line("core " + choice.version() + " did not finish starting within " + minutes
                            + " min - ending this start; the service starts the launcher again");
                    // A missed deadline counts as a failed start while the core's main is still
                    // running on another thread.
                    if (countAttempt(choice.version()) >= ATTEMPTS_ALLOWED) {
                        markFailed(choice.version(), "did not finish starting within " + minutes + " min, "
                                + ATTEMPTS_ALLOWED + " starts");
                    }
                    // Ending the process goes through the replaceable exit field.
                    exit.accept(EXIT_START_DEADLINE);
                },
                "launcher-start-deadline");
        // As a daemon, the watchdog never keeps the JVM alive by itself.
        watchdog.setDaemon(true);
        watchdog.start();
        return watchdog;
    }


    /**
     * Exits with {@code code}; a daemon thread halts the JVM 180 s later if a shutdown hook keeps
     * the exit from finishing.
     */
    private static void exitEvenIfTheHookHangs(int code) {
        Thread halt = new Thread(
                () -> {
                    try {
                        // Shutdown hooks get 180 s, three minutes, to finish.
                        Thread.sleep(180_000);
                        // halt skips any hooks that are still running.
                        Runtime.getRuntime().halt(code);
                    } catch (InterruptedException ignored) {
                        // interrupted: no halt
                    }
                },
                "launcher-start-deadline-halt");
        halt.setDaemon(true);
        halt.start();
        // System.exit waits for shutdown hooks. The daemon halt thread keeps running meanwhile,
        // because the JVM has not yet ended.
        System.exit(code);
    }


    /** Updates that refused to start or failed during this boot; they are skipped for this start only. */
    private final Set<String> refusedNow = new HashSet<>();

    /**
     * The loader of a core that returned stays open, so its classes can still load after its main
     * has ended. closeRunning releases it.
     */
    private URLClassLoader running;


    private CoreSelector.Choice choose() {
        // Only a packaged till honours refusedNow, update pointers and release keys.
        if (packaged) return CoreSelector.select(appRoot, overlayRoot, keys, refusedNow);
        // A developer's layout: a core jar beside the installation runs, otherwise the build's jar.
        Path beside = appRoot.resolve(CoreSelector.CORE_JAR);
        Path built = appRoot.resolve("launcher").resolve("target").resolve("launcher.jar");
        // The developer's core is never an update, so it is never counted or marked, and a refusal
        // gives EXIT_REFUSED.
        return new CoreSelector.Choice(
                Files.exists(beside) ? beside : built, "dev", false, "a developer's build");
    }

    /** How a core's run ended. */
    enum Kind {
        RETURNED,
        REFUSED,
        ENVIRONMENT,
        NOT_LOADED,
        FAILED
    }

    /**
     * How a core's run ended.
     *
     * @param kind how it ended
     * @param failure for {@link Kind#REFUSED}, {@link Kind#ENVIRONMENT} and {@link Kind#FAILED},
     *     the exception the core threw; for {@link Kind#NOT_LOADED}, the reason the jar could not be
     *     run at all; {@code null} for {@link Kind#RETURNED}
     */
    record Outcome(Kind kind, Throwable failure) {

        String message() {
            if (failure == null) return "";
            // An exception without a message is logged by its toString, for example its class
            // name.
            return failure.getMessage() == null ? failure.toString() : failure.getMessage();
        }
    }

    void closeRunning() throws IOException {
        if (running != null) {
            // Closing releases the jar files the loader opened.
            running.close();
            running = null;
        }
    }

    /**
     * Runs one core, on a classloader of its own whose parent is the
     * {@link ClassLoader#getPlatformClassLoader() platform loader}, so the core does not see the
     * boot's classes.
     */
    private Outcome invoke(CoreSelector.Choice choice, String[] args) {
        URLClassLoader loader = null;
        Outcome outcome;
        try {
            // This check gives a clearer not-loaded message than a failed class lookup would.
            if (!Files.isRegularFile(choice.jar()))
                throw new IOException("there is no " + choice.jar());
            loader = new URLClassLoader(
                    "launcher-core",
                    new URL[] {choice.jar().toUri().toURL()},
                    ClassLoader.getPlatformClassLoader());
            // Initializing here runs the core's static initializers. A failure there is a
            // LinkageError, so it counts as NOT_LOADED rather than FAILED.
            Method main = Class.forName("bg.market.launcher.Launcher", true, loader)
                    .getMethod("main", String[].class);
            outcome = runMain(choice, main, loader, args);
        } catch (IOException | ReflectiveOperationException | LinkageError e) {
            outcome = new Outcome(Kind.NOT_LOADED, e);
        }

        // A core that returned keeps the classloader whose classes it runs; any other gives its
        // jar back.
        if (outcome.kind() == Kind.RETURNED) running = loader;
        else if (loader != null) {
            try {
                // The outcome is already decided, so a failure to close does not change it.
                loader.close();
            } catch (IOException ignored) {
            }
        }
        return outcome;
    }

    private Outcome runMain(CoreSelector.Choice choice, Method main, URLClassLoader loader, String[] args) {
        // The properties are set again on every invocation, because a later pass of the loop may
        // run another core.
        System.setProperty("launcher.boot.protocol", PROTOCOL);
        // An installed core of unknown version gets an empty string, because a system property
        // cannot be null.
        System.setProperty("launcher.core.version", choice.version() == null ? "" : choice.version());
        System.setProperty("launcher.core.jar", choice.jar().toString());
        System.setProperty("launcher.core.overlay", String.valueOf(choice.overlay()));
        // An update is told where its attempt count is kept.
        if (choice.overlay()) System.setProperty("launcher.boot.attempts", attemptsFile(choice.version()).toString());
        else System.clearProperty("launcher.boot.attempts");

        // The context classloader is the core's too.
        Thread.currentThread().setContextClassLoader(loader);

        // The deadline starts only once the properties are set, just before the entry point runs.
        Thread deadline = startDeadline(choice);
        try {
            main.invoke(null, new Object[] {args});
            return new Outcome(Kind.RETURNED, null);
        } catch (InvocationTargetException e) {
            // An InvocationTargetException without a cause stands for itself.
            Throwable cause = e.getCause() == null ? e : e.getCause();
            // The core's classes live on another loader, so exceptions are matched by simple name.
            // A class of that name in any package matches.
            String thrown = cause.getClass().getSimpleName();
            return new Outcome(
                    REFUSED.equals(thrown)
                            ? Kind.REFUSED
                            : ENVIRONMENT.equals(thrown) ? Kind.ENVIRONMENT : Kind.FAILED,
                    cause);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Errors such as illegal access or arguments mean the entry point never ran.
            return new Outcome(Kind.NOT_LOADED, e);
        } finally {
            // The watchdog is stopped however main ended. Once interrupted, it does nothing.
            if (deadline != null) deadline.interrupt();
        }
    }

    private Path attemptsFile(String version) {
        // Overlay versions have passed Versions.isPlain. For example, 1.4.2 is counted in
        // core-attempts-1.4.2.txt.
        return overlayRoot.resolve("core-attempts-" + version + ".txt");
    }

    /** Counts one more failed start of that version on disk and returns the count. */
    private int countAttempt(String version) {
        Path file = attemptsFile(version);
        // With no file the count is 1. A file holding "1" gives 2.
        int attempts = 1;
        try {
            if (Files.isRegularFile(file)) {
                attempts = Integer.parseInt(
                                Files.readString(file, StandardCharsets.US_ASCII).strip())
                        + 1;
            }
        } catch (IOException | NumberFormatException broken) {
            // An unreadable count starts again at one.
            attempts = 1;
        }
        try {
            // The file holds only the number, so the next call reads it back.
            Files.writeString(file, String.valueOf(attempts), StandardCharsets.US_ASCII);
        } catch (IOException ignored) {
            // The count is not kept, the start is still counted.
        }
        return attempts;
    }

    private void markFailed(String version, String reason) {
        try {
            // Any earlier marker is overwritten. CoreSelector looks only at whether the marker
            // exists.
            Files.writeString(
                    overlayRoot.resolve(CoreSelector.failedMarker(version)),
                    LocalDateTime.now().withNano(0) + " " + reason + System.lineSeparator(),
                    StandardCharsets.UTF_8);
            log.line("core " + version
                    + " is marked failed on this till - the next update brings another");
        } catch (IOException e) {
            log.line("core " + version + " could not be marked failed: " + e.getMessage());
            // Without its marker the update would be chosen again at once, so it is at least
            // skipped for this start.
            refusedNow.add(version);
        }
    }

    /**
     * The boot's own log: every line is printed to standard output and appended to the log file
     * when there is one.
     */
    static final class BootLog {
        private final Path file;

        BootLog(Path file) {
            this.file = file;
        }

        void line(String message) {
            String line = LocalDateTime.now().withNano(0) + " [boot] " + message;
            System.out.println(line);
            // A log without a file only prints to the console.
            if (file == null) return;
            try {
                // Directories are created for every line, so logging works before the data folder
                // exists.
                Files.createDirectories(file.getParent());
                Files.writeString(
                        file,
                        line + System.lineSeparator(),
                        StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
            } catch (IOException | SecurityException broken) {
                // The operator still sees the line.
            }
        }
    }
}
