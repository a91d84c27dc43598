package fr.drasaria.testy.core.extensions;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Parameter;
import java.net.URL;
import java.util.Objects;
import java.util.Optional;

import javax.inject.Named;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ExtensionContext.Namespace;
import org.junit.jupiter.api.extension.ExtensionContext.Store;
import org.junit.jupiter.api.extension.ParameterContext;
import org.junit.jupiter.api.extension.ParameterResolutionException;
import org.junit.jupiter.api.extension.ParameterResolver;

import static java.util.Objects.requireNonNull;

/**
 * Load a file content if exists and make the content available as <code>byte[]</code> parameter.
 * <p>A <code>byte[]</code> parameter without {@link javax.inject.Named @Named} annotation receives the content of the file.
 * Use {@link javax.inject.Named @Named} annotation with the name of the file to select the parameter explicitly.</p>
 * <p>A parameter whose {@link javax.inject.Named @Named} value does not match the name of the file is not resolved by this extension.</p>
 * <p>For instance, calling the following test-case method:
 * <pre>
 *     <code>
 *         {@literal @}RegisterExtension
 *         static WithFileContent helloTxt = WithFileContent.of("hello.txt");
 *
 *         {@literal @}Test
 *         void testMethod({@literal @}Named("hello.txt") byte[] helloTxtContent) {
 *             // TODO: Write here your tests
 *         }
 *     </code>
 * </pre>
 * will load the content of a file <code>hello.txt</code> which will be available in the testcase method as byte[] argument named <code>helloTxtContent</code>
 * (note the <code>{@literal @}Named</code> annotation associated to the the parameter <code>helloTxtContent</code>
 * In the example above, matching between the <code>{@literal @}Named</code> value and the file name
 * </p>
 */
public final class WithFileContent implements BeforeAllCallback, ParameterResolver {

    private static final String STORE_PREFIX = "LOADED_FILE_";

    private final String file;

    private WithFileContent(String file) {
        this.file = file;
    }

    /**
     * Construct an instance of WithFileContent for a file {@code file}.
     * @param file the file name to load from classpath
     * @return the instance of WithFileContent itself
     */
    public static WithFileContent of(String file) {
        return new WithFileContent(file);
    }

    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        // ClassLoader lookup resolves the name from the classpath root, without a leading slash.
        URL url = this.getClass().getClassLoader().getResource(this.file);
        if(url == null) {
            throw new FileNotFoundException("Unable to find resource file: " + this.file);
        }
        byte[] content;
        try (InputStream in = url.openStream()) {
            content = in.readAllBytes();
        }
        Store store = getStore(context);
        // The key carries the file name because every instance shares one namespace, so two
        // instances loading different files keep separate entries.
        store.put(STORE_PREFIX+this.file, content);
    }

    @Override
    public boolean supportsParameter(ParameterContext parameterContext, ExtensionContext extensionContext) throws ParameterResolutionException {
        Parameter parameter = parameterContext.getParameter();
        // A byte[] parameter without @Named falls back to this file, so it matches every instance
        // registered on the same test.
        final String injectedFileName = Optional.ofNullable(parameter.getAnnotation(Named.class))
                .map(Named::value)
                .orElse(this.file);
        return byte[].class.equals(parameter.getType())
                && Objects.equals(this.file, injectedFileName);
    }

    @Override
    public Object resolveParameter(ParameterContext parameterContext, ExtensionContext extensionContext) throws ParameterResolutionException {
        Store store = getStore(extensionContext);
        // A method-level store also sees values put on the enclosing class context by beforeAll.
        byte[] fileContent = store.get(STORE_PREFIX + this.file, byte[].class);
        // Throws NullPointerException when beforeAll never ran for this context.
        return requireNonNull(fileContent);
    }

    private Store getStore(ExtensionContext context) {
        return context.getStore(Namespace.create(getClass().getName()));
    }

}
