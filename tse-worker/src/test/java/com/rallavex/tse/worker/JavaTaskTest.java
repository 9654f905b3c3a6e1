/*
 * Runs JAVA tasks of type JAR through the worker harness. buildJar compiles a one-class program
 * with the system compiler, packs it into hello.jar with a Main-Class manifest, and places it
 * under the mock master's resources for tenant1 and code hello. The tests check that the worker
 * fetches and runs the jar with its argument placeholder replaced and keeps a local copy. They
 * also check that a resource code the master lacks fails the task with that code in the message.
 */
package com.rallavex.tse.worker;

import com.alibaba.fastjson.JSONObject;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JavaTaskTest extends WorkerTestSupport {

    /**
     * Builds hello.jar, whose Main prints "hi" and its first argument, into the master's resources.
     */
    private static void buildJar() throws Exception {
        Path src = Files.createTempDirectory("hello-src");
        Files.writeString(src.resolve("Main.java"),
                "public class Main { public static void main(String[] a) { System.out.println(\"hi \" + a[0]); } }");
        // getSystemJavaCompiler returns null on a runtime without a compiler; a result of 0 means
        // compilation succeeded and Main.class sits beside the source.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, src.resolve("Main.java").toString()));
        Path dir = Files.createDirectories(HOME.resolve("master/resources/tenant1/hello"));
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "Main");
        try (OutputStream out = Files.newOutputStream(dir.resolve("hello.jar"));
             JarOutputStream jar = new JarOutputStream(out, manifest)) {
            // Main is in the default package, so the entry name has no directory prefix.
            jar.putNextEntry(new JarEntry("Main.class"));
            jar.write(Files.readAllBytes(src.resolve("Main.class")));
        }
    }

    @Test
    void jarFromTheMasterRunsWithReplacedParameters() throws Exception {
        buildJar();
        JSONObject report = execute(context(71, "JAVA", Map.of("type", "JAR", "resourceCode", "hello", "javaParam", "${system.task.id}")));

        assertEquals("SUCCESS", status(report));
        // ${system.task.id} resolves to 7, the harness task id, and the program's stdout line
        // appears in instance 71's log.
        assertTrue(log(71).contains(" - hi 7"));
        try (Stream<Path> cached = Files.list(HOME.resolve("home/resource"))) {
            // The local copy sits in a directory named by digits, an underscore, then the resource
            // code.
            assertTrue(cached.anyMatch(dir -> dir.getFileName().toString().matches("\\d+_hello")));
        }
    }

    @Test
    void resourceTheMasterDoesNotHaveFailsTheTask() throws Exception {
        JSONObject report = execute(context(72, "JAVA", Map.of("type", "JAR", "resourceCode", "missing")));

        assertEquals("FAILED", status(report));
        assertTrue(report.getJSONObject("result").getString("errorMsg").contains("missing"));
    }
}
