/*
 * Checks StringSearch from outside: startServer launches the translation server once for the class
 * and waits for its port, tree() writes Foo.java and sub/Bar.java under the test's temporary
 * folder, and stringSearch() runs StringSearch in that tree through run(). Each test then reads
 * back the rewritten sources, Foo.java.old, master.csv or LocalString.java.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs StringSearch as a user does: a separate JVM in a temporary Java tree, with the translation
// page's stand-in from stubs/ behind the JVM's proxy settings.
class StringSearchTest
{
    /**
     * Holds three translatable strings, with "Hello world" twice so that its row gets two
     * locations, and escaped quotes that must reach master.csv doubled, plus one line of literals
     * the tests expect left as written.
     */
    static final String FOO = "public class Foo {\n"
	+ "    public static void main(String[] args) {\n"
	+ "        System.out.println(\"Hello world\");\n"
	+ "        String icon = \"icon.gif\", d = \"C:\\\\\"; String s = \"a b\"; char c = 'x';\n"
	+ "        System.out.println(\"say \\\"hi\\\" now\");\n"
	+ "        System.out.println(\"Hello world\");\n"
	+ "        Bar.hello();\n"
	+ "    }\n"
	+ "}\n";
    static final String BAR = "public class Bar {\n"
	+ "    static void hello() { System.out.println(\"Good morning\"); }\n"
	+ "}\n";
    /**
     * The launcher of the JVM running the tests, so every child process, the source-file server
     * included, uses the same JDK.
     */
    static final String JAVA = System.getProperty("java.home")+"/bin/java";
    static Process server;
    static int port;

    @TempDir
    Path dir;

    @BeforeAll
    static void startServer() throws Exception
    {
	try (ServerSocket free = new ServerSocket(0))
	{
	    port = free.getLocalPort();
	}
	// Output is discarded so that a full pipe can never block the server, and its errors go to the
	// test's own console.
	server = new ProcessBuilder(JAVA, "stubs/TranslateServer.java", ""+port)
	    .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
	// Polls the port every 100 ms and gives up after about 15 seconds, rethrowing the last refused
	// connection.
	for (int i = 0; ; i++)
	{
	    try (Socket s = new Socket("localhost", port))
	    {
		return;
	    }
	    catch (Exception e)
	    {
		if (i > 150)
		    throw e;
		Thread.sleep(100);
	    }
	}
    }

    @AfterAll
    static void stopServer()
    {
	server.destroy();
    }

    /**
     * Each test gets a fresh temporary folder, so names only need to differ within one test, as
     * plain and packaged do.
     */
    Path tree(String name, String foo) throws Exception
    {
	Path root = dir.resolve(name);
	Files.createDirectories(root.resolve("sub"));
	Files.writeString(root.resolve("Foo.java"), foo);
	Files.writeString(root.resolve("sub/Bar.java"), BAR);
	return root;
    }

    /**
     * Error output is merged into standard output and read to the end before waitFor, so the child
     * cannot stall on a full pipe; a nonzero exit fails with that output as the message.
     */
    static String run(Path root, String... command) throws Exception
    {
	List<String> line = new ArrayList<>(List.of(JAVA, "-Dfile.encoding=UTF-8"));
	line.addAll(List.of(command));
	Process process = new ProcessBuilder(line).directory(root.toFile()).redirectErrorStream(true).start();
	String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	assertEquals(0, process.waitFor(), out);
	return out;
    }

    static String stringSearch(Path root, String... args) throws Exception
    {
	// The class path is made absolute because the child runs with the tree as its working
	// directory.
	List<String> line = new ArrayList<>(List.of("-Dhttp.proxyHost=localhost", "-Dhttp.proxyPort="+port,
						    "-cp", new File("target/classes").getAbsolutePath(), "StringSearch"));
	line.addAll(List.of(args));
	return run(root, line.toArray(new String[0]));
    }

    @Test
    void convertWrapsLongStringsWithSpaceAndKeepsOriginal() throws Exception
    {
	Path root = tree("plain", FOO);
	String out = stringSearch(root);
	String foo = Files.readString(root.resolve("Foo.java"));
	assertTrue(foo.contains("System.out.println(LocalString.get(\"Hello world\"));"), foo);
	assertTrue(foo.contains("String icon = \"icon.gif\", d = \"C:\\\\\"; String s = \"a b\"; char c = 'x';"), foo);
	assertTrue(Files.readString(root.resolve("sub/Bar.java")).contains("LocalString.get(\"Good morning\")"));
	assertEquals(FOO, Files.readString(root.resolve("Foo.java.old")));
	assertTrue(out.contains("Info : too short string at 4 : \"a b\""), out);

	root = tree("packaged", FOO);
	stringSearch(root, "-package", "p");
	assertTrue(Files.readString(root.resolve("Foo.java")).contains("println(p.LocalString.get(\"Hello world\"));"));

	// The converted file stands in a nested folder: it still stops the whole run.
	root = tree("converted", "public class Foo {}\n");
	Files.writeString(root.resolve("sub/Bar.java"), "class Bar { String s = LocalString.get(\"Good morning\"); }\n");
	out = stringSearch(root);
	assertTrue(out.contains("Error : find method string at 1"), out);
	assertFalse(Files.exists(root.resolve("master.csv")));
    }

    @Test
    void translateWritesOneRowPerStringWithLocations() throws Exception
    {
	Path root = tree("plain", FOO);
	stringSearch(root);
	List<String> rows = Files.readAllLines(root.resolve("master.csv"));
	// Three rows for four string uses: repeated text shares one row, whose first cell lists every
	// location, each ending in a semicolon.
	assertEquals(3, rows.size(), rows.toString());
	assertTrue(rows.contains("\"\"\"Foo.java:3;Foo.java:6;\"\"\",\"\"\"Hello world\"\"\",\"\"\"Ｈｅｌｌｏ ｗｏｒｌｄ\"\"\","), rows.toString());
	assertTrue(rows.contains("\"\"\"Foo.java:5;\"\"\",\"\"\"say \"\"hi\"\" now\"\"\",\"\"\"ｓａｙ \"\"\"\"ｈｉ\"\"\"\" ｎｏｗ\"\"\","), rows.toString());
	assertTrue(rows.contains("\"\"\"sub/Bar.java:2;\"\"\",\"\"\"Good morning\"\"\",\"\"\"Ｇｏｏｄ ｍｏｒｎｉｎｇ\"\"\","), rows.toString());
    }

    @Test
    void accessorDropsOrRenamesTemplatePackage() throws Exception
    {
	Path root = tree("plain", FOO);
	stringSearch(root);
	String accessor = Files.readString(root.resolve("LocalString.java"));
	assertFalse(accessor.contains("package"), accessor);
	assertFalse(accessor.contains("LocalStringPackage"), accessor);

	root = tree("packaged", FOO);
	stringSearch(root, "-package", "p");
	accessor = Files.readString(root.resolve("LocalString.java"));
	assertTrue(accessor.startsWith("package p;"), accessor);
	assertFalse(accessor.contains("LocalStringPackage"), accessor);
    }

    @Test
    void convertedProgramPrintsTranslations() throws Exception
    {
	Path root = tree("plain", FOO);
	stringSearch(root);
	Files.writeString(root.resolve("Other.java"), "public class Other { public static void main(String[] a) {"
			  + " Foo.main(a); System.out.println(LocalString.get(\"Not in master\")); } }\n");
	Path classes = root.resolve("classes");
	// Compiles in process into classes; the compiler's run returns 0 on success.
	assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(),
	    root.resolve("Foo.java").toString(), root.resolve("sub/Bar.java").toString(),
	    root.resolve("LocalString.java").toString(), root.resolve("Other.java").toString()));
	// The generated LocalString has no package here, so its getResource lookup of master.csv
	// resolves to the classes root.
	Files.copy(root.resolve("master.csv"), classes.resolve("master.csv"));
	// run() sets file.encoding to UTF-8, which LocalString's default-charset reader follows; the
	// say row's """"ｈｉ"""" cell comes back as ""ｈｉ"", each quote pair halved once, and Not in
	// master is printed unchanged.
	assertEquals("Ｈｅｌｌｏ ｗｏｒｌｄ\nｓａｙ \"\"ｈｉ\"\" ｎｏｗ\nＨｅｌｌｏ ｗｏｒｌｄ\nＧｏｏｄ ｍｏｒｎｉｎｇ\nNot in master\n",
		     run(root, "-cp", classes.toString(), "Other"));
    }
}
