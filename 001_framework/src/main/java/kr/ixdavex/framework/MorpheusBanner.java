/*
 * Prints a fixed ASCII-art name, then a version line and a blank line, whenever Spring Boot asks
 * for the startup banner; the environment and source class are ignored.
 */
package kr.ixdavex.framework;

import java.io.PrintStream;

import org.springframework.boot.Banner;
import org.springframework.core.env.Environment;

/**
 * Startup banner with the framework's name and version.
 */
final class MorpheusBanner implements Banner {

    private static final String[] BANNER = {
            " __  __                  _                       ",
            "|  \\/  | ___  _ __ _ __ | |__   ___ _   _ ___   ",
            "| |\\/| |/ _ \\| '__| '_ \\| '_ \\ / _ \\ | | / __|  ",
            "| |  | | (_) | |  | |_) | | | |  __/ |_| \\__ \\  ",
            "|_|  |_|\\___/|_|  | .__/|_| |_|\\___|\\__,_|___/  ",
            "                  |_|                            "
    };

    @Override
    public void printBanner(Environment environment, Class<?> sourceClass, PrintStream out) {
        for (String line : BANNER)
            out.println(line);
        // The version is read from MorpheusVersion at print time; the application test looks for
        // "(v1.1.7-SNAPSHOT)" in this line.
        out.println(" :: Morpheus Framework ::  (v" + MorpheusVersion.getVersion() + ")");
        out.println();
    }

}
