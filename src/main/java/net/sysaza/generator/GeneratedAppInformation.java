/*
 * Holds the path of one generated application's module source file, fixed at construction, and the
 * built chunk and source-map files recorded after the build.
 */
package net.sysaza.generator;

import java.io.File;
import java.nio.file.Path;

class GeneratedAppInformation {
    private final Path moduleFile;
    /**
     * Both built files stay null until their setters are called.
     */
    private File builtFile;
    private File builtMapFile;

    public GeneratedAppInformation(Path moduleFile) {
        this.moduleFile = moduleFile;
    }

    public Path getModuleFile() {
        return moduleFile;
    }

    public File getBuiltFile() {
        return builtFile;
    }

    public void setBuiltFile(File builtFile) {
        this.builtFile = builtFile;
    }

    public File getBuiltMapFile() {
        return builtMapFile;
    }

    public void setBuiltMapFile(File builtMapFile) {
        this.builtMapFile = builtMapFile;
    }
}
