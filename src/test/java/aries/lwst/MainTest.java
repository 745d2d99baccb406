/*
 * Runs Main.main end to end against small jars built on the fly, then reads lwst.out.jar back and
 * checks which entries it holds and which methods now call LWSTHook.trace. rtJar copies the
 * running JDK's own class files into rt-test.jar, and lwstJar packs the compiled project classes
 * plus placeholder entries into lwst-test.jar. Build options travel as build_* and jvm system
 * properties, which clearProperties removes after each test, while reset clears static state
 * before each one so runs do not leak into each other. Two tests start a separate java process
 * through child, one loading the patched jar into java.base to see real trace lines.
 */
package aries.lwst;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import aries.base.config.ConfigCache;
import aries.control.util.LWSTHook;
import aries.control.util.LWSTUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

/**
 * Runs in target/ (Surefire's working directory), where lwst.out.jar is written.
 */
public class MainTest {
	/**
	 * Internal names with slashes; rtJar appends .class and loads each as a system resource. RowId
	 * and String are copied too, though the default build is expected to leave them out of the
	 * output.
	 */
	static final String[]	RT_CLASSES	= { "java/util/HashMap", "java/util/Hashtable", "java/util/TreeMap",
			"java/util/ArrayList", "java/util/Vector", "java/util/LinkedList", "java/io/FileInputStream",
			"java/io/FileOutputStream", "java/net/Socket", "javax/xml/parsers/DocumentBuilder",
			"javax/xml/parsers/SAXParser", "javax/naming/InitialContext", "java/lang/Thread", "java/sql/RowId",
			"java/lang/String" };
	/**
	 * Relative, so it resolves against the working directory; reset deletes it first so a jar left
	 * by an earlier test cannot pass the assertions.
	 */
	static final File		OUT			= new File("lwst.out.jar");

	@Before
	@SuppressWarnings("unchecked")
	public void reset() throws Exception {
		// hasRt is a private static field reached by reflection and cast to Set<String>; it and
		// Main.success are static, so both are put back before every run.
		Field hasRt = BuildPackage.class.getDeclaredField("hasRt");
		hasRt.setAccessible(true);
		((Set<String>) hasRt.get(null)).clear();
		Main.success = true;
		OUT.delete();
	}

	@After
	public void clearProperties() {
		// Only the keys these tests set are removed; other JVM properties stay as they were.
		for(String key : System.getProperties().stringPropertyNames().toArray(new String[0])) {
			if(key.startsWith("build_") || key.equals("jvm")) {
				System.clearProperty(key);
			}
		}
	}

	@Test
	public void defaultBuildPatchesContextAndCopiesRuntimeClasses() throws Exception {
		// With no options set, the only patched runtime method expected is InitialContext.lookup;
		// the loop then checks that placeholders, Main itself and the untouched runtime classes
		// are all absent.
		assertTrue(run(rtJar(), lwstJar()).contains("build ok... "));
		Map<String, byte[]> out = entries(OUT);
		assertEquals(set("lookup"), traced(out.get("javax/naming/InitialContext.class")));
		assertTrue(out.containsKey("aries/control/util/LWSTHook.class"));
		assertTrue(out.containsKey("aries/lwst/jrockit/J.class"));
		for(String left : new String[] { "org/x/A.class", "META-INF/x", "aries/lwst/Main.class",
				"aries/x/JRockitPreProcessor.class", "java/sql/RowId.class", "javax/sql/DataSource.class",
				"java/util/HashMap.class", "java/lang/String.class" }) {
			assertFalse(left, out.containsKey(left));
		}
	}

	@Test
	public void buildOptionsPatchTheirClasses() throws Exception {
		for(String key : new String[] { "build_collection", "build_file", "build_socket", "build_thread",
				"build_xml" }) {
			System.setProperty(key, "true");
		}
		System.setProperty("build_jdbc_datasource", "false");
		run(rtJar(), lwstJar());
		Map<String, byte[]> out = entries(OUT);
		String[][] expected = { { "java/util/HashMap", "put" }, { "java/util/Hashtable", "put" },
				{ "java/util/TreeMap", "put" }, { "java/util/ArrayList", "add" }, { "java/util/Vector", "add" },
				{ "java/util/LinkedList", "add" }, { "java/io/FileInputStream", "<init>", "close", "read" },
				{ "java/io/FileOutputStream", "<init>", "close", "write" }, { "java/net/Socket", "connect", "close" },
				{ "javax/xml/parsers/DocumentBuilder", "parse" }, { "javax/xml/parsers/SAXParser", "parse" },
				{ "java/lang/Thread", "start" } };
		for(String[] e : expected) {
			// copyOfRange drops the class name so the rest of the row is the expected method set;
			// the FileInputStream row gives {<init>, close, read}, as patchForFileInputStream does
			// with input true. e[0] names the failing class in the message.
			assertEquals(e[0], set(Arrays.copyOfRange(e, 1, e.length)), traced(out.get(e[0] + ".class")));
		}
		assertFalse(out.containsKey("javax/naming/InitialContext.class"));

		// the map and list switches leave their classes out
		System.setProperty("build_collection_map", "false");
		System.setProperty("build_collection_list", "false");
		run(rtJar(), lwstJar());
		out = entries(OUT);
		assertFalse(out.containsKey("java/util/HashMap.class"));
		assertFalse(out.containsKey("java/util/ArrayList.class"));
	}

	@Test
	public void jvmRules() throws Exception {
		// as400 is expected to drop InitialContext and keep the RowId placeholder; JRockit to keep
		// JRockitPreProcessor, which the default build leaves out.
		System.setProperty("jvm", "as400");
		run(rtJar(), lwstJar());
		Map<String, byte[]> out = entries(OUT);
		assertFalse(out.containsKey("javax/naming/InitialContext.class"));
		assertTrue(out.containsKey("java/sql/RowId.class"));

		System.setProperty("jvm", "JRockit");
		run(rtJar(), lwstJar());
		assertTrue(entries(OUT).containsKey("aries/x/JRockitPreProcessor.class"));
	}

	@Test
	public void oneArgumentUsesTheJarMainRunsFrom() throws Exception {
		// The child gets only the project jar and the two ASM jars on its class path, and Main is
		// given just the runtime jar, so it must take its own classes from where it was loaded.
		String asm = path(ClassReader.class) + File.pathSeparator + path(AdviceAdapter.class);
		String printed = child("-cp", lwstJar() + File.pathSeparator + asm, "aries.lwst.Main", rtJar());
		assertTrue(printed, printed.contains("build ok... "));
		assertTrue(entries(OUT).containsKey("aries/control/util/LWSTHook.class"));
	}

	@Test
	public void patchedJvmPrintsTraceLines() throws Exception {
		System.setProperty("build_jdbc_datasource", "false");
		System.setProperty("build_collection", "true");
		System.setProperty("build_thread", "true");
		run(rtJar(), lwstJar());
		// --patch-module puts the output jar's classes in place of those in java.base, so
		// ArrayList and Thread run patched code; test-classes is relative to target/ and holds
		// Probe.
		String printed = child("--patch-module", "java.base=" + OUT, "-cp", "test-classes", Probe.class.getName());
		// trace prints stack[2], the caller's frame, whose text starts with the class name, a dot,
		// the method name and an opening parenthesis.
		assertTrue(printed, printed.contains("lwst: java/util/ArrayList.add <- " + Probe.class.getName() + ".main("));
		assertTrue(printed, printed.contains("lwst: java/lang/Thread.start <- " + Probe.class.getName() + ".main("));
	}

	public static class Probe {
		/**
		 * Calls add and start straight from main so that main is the caller frame in both trace
		 * lines.
		 */
		public static void main(String[] args) throws InterruptedException {
			new ArrayList<String>().add("x");
			Thread thread = new Thread();
			thread.start();
			thread.join();
		}
	}

	@Test
	public void inputErrorsBuildNothing() throws Exception {
		// No arguments print a usage line; an unreadable second jar, or a missing path inside the
		// first argument, is reported, the latter in brackets, and no output jar appears.
		assertTrue(run().startsWith("java -cp"));
		assertEquals("can't read missing.jar", run(rtJar(), "missing.jar").trim());
		assertEquals("can't read [missing.jar]", run(rtJar() + File.pathSeparator + "missing.jar", lwstJar()).trim());
		assertFalse(OUT.exists());
	}

	@Test
	public void blockedOutputFailsTheBuild() throws Exception {
		// A directory at the output path blocks writing the jar; finally removes it, which works
		// since it stays empty.
		assertTrue(OUT.mkdir());
		try {
			assertTrue(run(rtJar(), lwstJar()).contains("build fail... "));
		} finally {
			OUT.delete();
		}
	}

	@Test
	public void sizeLimitsLeaveClassesUnpatched() throws Exception {
		byte[] hashMap = read(ClassLoader.getSystemResourceAsStream("java/util/HashMap.class"));
		ConfigCache.put("bci_method_min_size", 0);
		// No put method's code fits in one byte, so nothing is traced; then a class limit one byte
		// under the class length must return the bytes unchanged, compared byte for byte.
		ConfigCache.put("bci_method_max_size", 1);
		ConfigCache.put("bci_class_max_size", 1048576);
		assertEquals(set(), traced(LWSTUtil.patchForMap(new ByteArrayInputStream(hashMap))));
		ConfigCache.put("bci_method_max_size", 48000);
		ConfigCache.put("bci_class_max_size", hashMap.length - 1);
		assertArrayEquals(hashMap, LWSTUtil.patchForMap(new ByteArrayInputStream(hashMap)));
	}

	@Test
	public void hookIsSilentInsideItself() {
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream err = System.err;
		// This stream calls trace again from inside each write, so the busy flag must keep that
		// inner call quiet; the trace made while err is null must print nothing, leaving exactly
		// one line.
		System.setErr(new PrintStream(printed) {
			@Override
			public void write(byte[] buf, int off, int len) {
				LWSTHook.trace("in", "write");
				super.write(buf, off, len);
			}
		});
		try {
			LWSTHook.trace("a/B", "m");
			System.setErr(null);
			LWSTHook.trace("a/B", "m");
		} finally {
			System.setErr(err);
		}
		// split drops the trailing empty string, so one printed line gives one element and any
		// nested or extra line gives more.
		assertEquals(1, printed.toString().split("\n").length);
		assertTrue(printed.toString().startsWith("lwst: a/B.m <- "));
	}

	static String run(String... args) throws IOException {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures Main's standard output; finally restores it even if main throws, so later tests
		// print normally.
		System.setOut(new PrintStream(printed));
		try {
			Main.main(args);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	static String child(String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		// Uses the launcher of the JDK running the tests, the same runtime rtJar copied classes
		// from.
		command.add(System.getProperty("java.home") + "/bin/java");
		command.addAll(Arrays.asList(args));
		// Standard error is merged in because trace prints there; all output is read before
		// waitFor.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String printed = new String(read(process.getInputStream()));
		process.waitFor();
		return printed;
	}

	/** The running JDK's own class files for RT_CLASSES. */
	static String rtJar() throws IOException {
		Map<String, byte[]> classes = new HashMap<String, byte[]>();
		for(String name : RT_CLASSES) {
			classes.put(name + ".class", read(ClassLoader.getSystemResourceAsStream(name + ".class")));
		}
		return jar("rt-test.jar", classes);
	}

	/** The project's classes and entries that BuildPackage leaves out or keeps by rule. */
	static String lwstJar() throws IOException {
		Map<String, byte[]> classes = new HashMap<String, byte[]>();
		Path root = Paths.get("classes");
		try(Stream<Path> files = Files.walk(root)) {
			for(Path f : files.filter(Files::isRegularFile).toArray(Path[]::new)) {
				classes.put(root.relativize(f).toString(), Files.readAllBytes(f));
			}
		}
		for(String name : new String[] { "org/x/A.class", "META-INF/x", "aries/lwst/jrockit/J.class",
				"aries/x/JRockitPreProcessor.class", "java/sql/RowId.class", "javax/sql/DataSource.class" }) {
			// One-byte bodies, so only each entry's presence or absence in the output is tested.
			classes.put(name, new byte[] { 1 });
		}
		return jar("lwst-test.jar", classes);
	}

	static String jar(String name, Map<String, byte[]> entries) throws IOException {
		try(JarOutputStream jar = new JarOutputStream(new FileOutputStream(name))) {
			for(Map.Entry<String, byte[]> entry : entries.entrySet()) {
				jar.putNextEntry(new JarEntry(entry.getKey()));
				jar.write(entry.getValue());
			}
		}
		return name;
	}

	static Map<String, byte[]> entries(File file) throws IOException {
		Map<String, byte[]> entries = new HashMap<String, byte[]>();
		try(JarFile jar = new JarFile(file)) {
			for(JarEntry entry : Collections.list(jar.entries())) {
				entries.put(entry.getName(), read(jar.getInputStream(entry)));
			}
		}
		return entries;
	}

	/** Names of the methods that call LWSTHook.trace. */
	static Set<String> traced(byte[] classFile) {
		final Set<String> names = new HashSet<String>();
		// Records the enclosing method's name for each LWSTHook.trace call; descriptors are
		// ignored, so all put overloads show as one "put".
		new ClassReader(classFile).accept(new ClassVisitor(Opcodes.ASM9) {
			@Override
			public MethodVisitor visitMethod(int access, final String name, String desc, String signature,
					String[] exceptions) {
				return new MethodVisitor(Opcodes.ASM9) {
					@Override
					public void visitMethodInsn(int opcode, String owner, String method, String d, boolean itf) {
						if(owner.equals("aries/control/util/LWSTHook") && method.equals("trace")) {
							names.add(name);
						}
					}
				};
			}
		}, 0);
		return names;
	}

	static Set<String> set(String... names) {
		return new HashSet<String>(Arrays.asList(names));
	}

	static String path(Class<?> c) throws Exception {
		// Turns a loaded class's code source location into a file path, here the jar ASM came
		// from.
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	static byte[] read(InputStream is) throws IOException {
		// The given stream is always closed, so callers pass streams they do not reuse.
		try(InputStream in = is) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int bytesRead;
			while((bytesRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, bytesRead);
			}
			return out.toByteArray();
		}
	}
}
