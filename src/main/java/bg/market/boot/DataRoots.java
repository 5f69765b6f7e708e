package bg.market.boot;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Where a packaged till keeps its data: a folder under {@code ProgramData} that has the old name
 * when a folder of that name is already there, and the new name otherwise.
 */
final class DataRoots {

    /** The data folder's old name, kept where it already exists. */
    static final String OLD = "MarketManagementSystem";

    /** The data folder's name where there is no folder with the old name. */
    static final String NEW = "CTRL36";

    private DataRoots() {}

    /** The data folder under {@code base}. */
    static Path pick(Path base) {
        Path old = base.resolve(OLD);
        // An existing folder with the old name keeps its data where it is. Anything by that name
        // counts, file or folder.
        return Files.exists(old) ? old : base.resolve(NEW);
    }
}
