/*
 * Reads the manifest of the input's own units once, at construction, and keeps it in a final
 * field. The StructContext's unit list is read by reflection; each unit marked as own has its
 * non-class entries scanned for META-INF/MANIFEST.MF. The first match is parsed and returned, and
 * an empty Manifest is used if there is none.
 */
package net.neoforged.vineflower.onlyin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.jar.Manifest;

import org.jetbrains.java.decompiler.main.DecompilerContext;
import org.jetbrains.java.decompiler.main.extern.IContextSource;
import org.jetbrains.java.decompiler.struct.ContextUnit;
import org.jetbrains.java.decompiler.struct.StructContext;

class OnlyInState {
    final Manifest manifest;

    public OnlyInState() {
        // The struct context must already be set when this runs, since getClass is called on it.
        manifest = loadManifest();
    }

    private static Manifest loadManifest() {
        try {
            // The units and their sources are private, so they are read by reflection
            StructContext structCtx = DecompilerContext.getStructContext();
            Field unitsField = structCtx.getClass().getDeclaredField("units");
            unitsField.setAccessible(true);
            List<?> units = (List<?>) unitsField.get(structCtx);
            for (Object unit : units) {
                ContextUnit contextUnit = (ContextUnit) unit;
                // Units not marked as own are skipped, so manifests from other units are never
                // read.
                if (contextUnit.isOwn()) {
                    Field sourceField = unit.getClass().getDeclaredField("source");
                    sourceField.setAccessible(true);
                    IContextSource source = (IContextSource) sourceField.get(unit);
                    for (IContextSource.Entry entry : source.getEntries().others()) {
                        if (entry.path().equals("META-INF/MANIFEST.MF")) {
                            try (InputStream stream = source.getInputStream(entry)) {
                                return new Manifest(stream);
                            } catch (IOException e) {
                                // Read errors are rethrown unchecked.
                                throw new UncheckedIOException(e);
                            }
                        }
                    }
                }
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        // Returning an empty Manifest instead of null means callers can query attributes without a
        // null check.
        return new Manifest();
    }
}
