package net.neoforged.vineflower.equals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.neoforged.vineflower.equals.fixture.PlainNullable;
import net.neoforged.vineflower.equals.fixture.Point;
import net.neoforged.vineflower.equals.fixture.TypeUseNullable;
import org.jetbrains.java.decompiler.api.Decompiler;
import org.jetbrains.java.decompiler.main.decompiler.DirectoryResultSaver;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Decompiles fixture classes with the real Vineflower, which finds the plug-in through the
 * project's META-INF/services file.
 */
class NullableEqualsPluginTest {
    @TempDir
    Path out;

    @Test
    void annotatesOnlyTheEqualsObjectParameter() throws Exception {
        String source = decompile(Point.class);

        assertTrue(source.contains("import org.jspecify.annotations.Nullable;"), source);
        // Only the Object-typed equals gets the annotation; the Point overload and the
        // Object-taking method named same are checked to stay bare.
        assertTrue(source.contains("boolean equals(@Nullable Object "), source);
        assertTrue(source.contains("boolean equals(Point "), source);
        assertTrue(source.contains("boolean same(Object "), source);
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of matches; the import line has no "@", so exactly one means only the equals
        // parameter was annotated.
        assertEquals(1, source.split("@Nullable", -1).length - 1, source);
    }

    @Test
    void leavesAnExistingNullableFromAnotherPackageAlone() throws Exception {
        // Each fixture already carries one non-JSpecify @Nullable, so a count of one with no
        // jspecify text shows nothing was added or imported.
        for (Class<?> fixture : new Class<?>[] {PlainNullable.class, TypeUseNullable.class}) {
            String source = decompile(fixture);

            assertFalse(source.contains("jspecify"), source);
            assertEquals(1, source.split("@Nullable", -1).length - 1, source);
        }
    }

    @Test
    void optionsTurnThePluginOffOrChangeTheAnnotation() throws Exception {
        String off = decompile(Point.class, NullableEqualsOptions.NULLABLE_EQUALS, "0");
        assertFalse(off.contains("Nullable"), off);

        // The type is given in slash form, yet the output must show it dotted in the import and by
        // simple name on the parameter.
        String other = decompile(Point.class, NullableEqualsOptions.NULLABLE_TYPE, "javax/annotation/CheckForNull");
        assertTrue(other.contains("import javax.annotation.CheckForNull;"), other);
        assertTrue(other.contains("boolean equals(@CheckForNull Object "), other);
        assertFalse(other.contains("jspecify"), other);
    }

    private String decompile(Class<?> fixture, Object... options) throws IOException, URISyntaxException {
        Path classFile = Path.of(fixture.getResource(fixture.getSimpleName() + ".class").toURI());
        Path target = Files.createTempDirectory(out, "out");
        Decompiler.builder()
            .inputs(classFile.toFile())
            .output(new DirectoryResultSaver(target.toFile()))
            .options(options)
            .build()
            .decompile();
        // The walk takes the first .java file under the target, whatever package folders the saver
        // made, and orElseThrow fails the test if none was written.
        try (Stream<Path> files = Files.walk(target)) {
            return Files.readString(files.filter(file -> file.toString().endsWith(".java")).findFirst().orElseThrow());
        }
    }
}
