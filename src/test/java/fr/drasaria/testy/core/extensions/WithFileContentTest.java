/*
 * Tests the WithFileContent JUnit extension, which supplies byte[] test parameters from classpath
 * resource files. The three extensions on this class serve the direct tests, and each test picks
 * its file by @Named. The nested classes run separately through the JUnit Platform test kit, so
 * their success or failure shows up as events instead of failing this class. The run and failureOf
 * helpers start those runs and pull out the first failure's throwable.
 */
package fr.drasaria.testy.core.extensions;

import java.io.FileNotFoundException;
import java.util.Arrays;

import javax.inject.Named;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ParameterResolutionException;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.testkit.engine.EngineExecutionResults;
import org.junit.platform.testkit.engine.EngineTestKit;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

class WithFileContentTest {

    @RegisterExtension
    static WithFileContent hello = WithFileContent.of("hello.txt");

    @RegisterExtension
    static WithFileContent world = WithFileContent.of("world.txt");

    /**
     * A resource packaged inside the JUnit jar, to check that lookup works beyond plain
     * directories on the classpath.
     */
    @RegisterExtension
    static WithFileContent testAnnotation = WithFileContent.of("org/junit/jupiter/api/Test.class");

    @Test
    void eachNamedParameterGetsTheBytesOfItsOwnFile(@Named("hello.txt") byte[] helloContent, @Named("world.txt") byte[] worldContent) {
        assertArrayEquals("Hello\n".getBytes(UTF_8), helloContent);
        assertArrayEquals("World\n".getBytes(UTF_8), worldContent);
    }

    @Test
    void resourceInsideAJarIsLoaded(@Named("org/junit/jupiter/api/Test.class") byte[] content) {
        // Only the first four bytes are compared, because every class file starts with the
        // 0xCAFEBABE magic number; this proves real bytes were read whatever jar version is
        // present.
        assertArrayEquals(new byte[] {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE}, Arrays.copyOf(content, 4));
    }

    @Test
    void unnamedParameterGetsTheContentOfTheOnlyFile() {
        // OneFile's parameter has no @Named, so it passes only if the extension falls back to its
        // single registered file.
        run(OneFile.class).testEvents().assertStatistics(stats -> stats.succeeded(1).failed(0));
    }

    @Test
    void missingFileFailsTheClass() {
        Throwable failure = failureOf(MissingFile.class);
        assertInstanceOf(FileNotFoundException.class, failure);
        // The message is compared exactly, so any wording change in the extension breaks this
        // test.
        assertEquals("Unable to find resource file: missing.txt", failure.getMessage());
    }

    @Test
    void namedParameterThatIsNotByteArrayIsNotResolved() {
        Throwable failure = failureOf(NotByteArray.class);
        assertInstanceOf(ParameterResolutionException.class, failure);
        // The String parameter must stay unresolved, so Jupiter reports its own missing-resolver
        // error; the message doubles as the assertion's failure text.
        assertTrue(failure.getMessage().startsWith("No ParameterResolver registered"), failure.getMessage());
    }

    private static EngineExecutionResults run(Class<?> testClass) {
        return EngineTestKit.engine("junit-jupiter").selectors(selectClass(testClass)).execute();
    }

    private static Throwable failureOf(Class<?> testClass) {
        // Searches all events, container ones included, because a missing file may fail the class
        // rather than the method; orElseThrow fails this test if nothing failed or the failure
        // carries no throwable.
        return run(testClass).allEvents().failed().stream().findFirst()
                .flatMap(event -> event.getRequiredPayload(TestExecutionResult.class).getThrowable())
                .orElseThrow();
    }

    static class OneFile {
        @RegisterExtension
        static WithFileContent hello = WithFileContent.of("hello.txt");

        @Test
        void test(byte[] content) {
            assertArrayEquals("Hello\n".getBytes(UTF_8), content);
        }
    }

    /**
     * The empty test only gives the class something to run, so the missing resource surfaces as a
     * failure.
     */
    static class MissingFile {
        @RegisterExtension
        static WithFileContent missing = WithFileContent.of("missing.txt");

        @Test
        void test() {
        }
    }

    static class NotByteArray {
        @RegisterExtension
        static WithFileContent hello = WithFileContent.of("hello.txt");

        @Test
        void test(@Named("hello.txt") String content) {
        }
    }
}
