/*
 * Builds small jars, one with a manifest and one without, adds each as a source to a Fernflower
 * instance and checks the manifest held by an OnlyInState created at that point. The state is
 * built after addSource and before clearContext runs in the finally block, which is the order the
 * helper keeps.
 */
package net.neoforged.vineflower.onlyin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.jetbrains.java.decompiler.main.Fernflower;
import org.jetbrains.java.decompiler.main.decompiler.DirectoryResultSaver;
import org.jetbrains.java.decompiler.main.extern.IFernflowerLogger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OnlyInStateTest {
    @TempDir
    Path dir;

    @Test
    void readsTheManifestOfTheInput() throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Distribution", "client");
        Path jar = dir.resolve("with-manifest.jar");
        // Handing the manifest to JarOutputStream writes it into the jar as its only entry.
        try (OutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            // the manifest is the only entry
        }

        // The custom main attribute has to come back unchanged.
        assertEquals("client", stateFor(jar).manifest.getMainAttributes().getValue("Distribution"));
    }

    @Test
    void givesAnEmptyManifestWhenTheInputHasNone() throws IOException {
        Path jar = dir.resolve("without-manifest.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            // The jar holds one plain entry but no manifest, so the state is expected to give a
            // manifest with no main attributes.
            out.putNextEntry(new JarEntry("readme.txt"));
        }

        assertTrue(stateFor(jar).manifest.getMainAttributes().isEmpty());
    }

    private OnlyInState stateFor(Path jar) {
        Fernflower fernflower = new Fernflower(new DirectoryResultSaver(dir.toFile()), Map.of(), IFernflowerLogger.NO_OP);
        try {
            fernflower.addSource(jar.toFile());
            return new OnlyInState();
        } finally {
            // clearContext runs even if building the state throws.
            fernflower.clearContext();
        }
    }
}
