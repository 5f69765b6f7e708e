/*
 * STAND-IN: not the till's core application. The real core (launcher-core.jar) is not part of this
 * project; this small stand-in only lets the boot be started and tested here. It prints what the
 * boot told it and ends as the text file ending.txt beside its own jar says.
 */
package bg.market.launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * The stand-in core's entry point, called by the boot.
 *
 * <p>ending.txt beside the jar holds one word: {@code return} (also without the file: it sets
 * {@code launcher.boot.startedWell} and returns), {@code refuse}, {@code environment}, {@code fail},
 * {@code stay} (stays in main without setting startedWell, until interrupted) or
 * {@code start-and-stay} (sets startedWell, then stays).
 */
public final class Launcher {

    /** The property that tells the boot's start deadline the core has finished starting. */
    private static final String STARTED_WELL = "launcher.boot.startedWell";

    private Launcher() {
        // Only static members.
    }

    public static void main(String[] args) throws Exception {
        for (String name : List.of("launcher.boot.protocol", "launcher.core.version", "launcher.core.jar",
                "launcher.core.overlay", "launcher.boot.attempts")) {
            System.out.println("[stand-in core] " + name + "=" + System.getProperty(name));
        }
        System.out.println("[stand-in core] args=" + List.of(args));

        Path ending = Path.of(System.getProperty("launcher.core.jar")).resolveSibling("ending.txt");
        String how = Files.isRegularFile(ending) ? Files.readString(ending, StandardCharsets.UTF_8).strip() : "return";
        System.out.println("[stand-in core] ending: " + how);
        switch (how) {
            case "return" -> System.setProperty(STARTED_WELL, "true");
            case "refuse" -> throw new CoreRefusedException("the stand-in core was told to refuse");
            case "environment" -> throw new EnvironmentStartException("the stand-in core was told its environment failed");
            case "fail" -> throw new IllegalStateException("the stand-in core was told to fail");
            case "stay" -> stay();
            case "start-and-stay" -> {
                System.setProperty(STARTED_WELL, "true");
                stay();
            }
            default -> throw new IllegalArgumentException("ending.txt names no ending: " + how);
        }
    }

    /** Stays in main until the thread is interrupted, then returns. */
    private static void stay() {
        try {
            Thread.sleep(Long.MAX_VALUE);
        } catch (InterruptedException ended) {
            System.out.println("[stand-in core] interrupted - returning");
        }
    }
}
