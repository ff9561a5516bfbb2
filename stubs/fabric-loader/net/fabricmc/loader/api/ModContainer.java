// Stand-in for Fabric Loader's ModContainer: one loaded mod and where its files are.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;

public interface ModContainer {
    List<Path> getRootPaths();
}
