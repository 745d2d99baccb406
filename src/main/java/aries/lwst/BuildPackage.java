/*
 * Builds lwst.out.jar in the working directory from two passes run in a fixed order. doMain opens
 * every runtime jar and the lwst jar, then runs doWorkRT, which writes byte-patched copies of JDK
 * classes chosen by system properties and records in the static hasRt set which JDBC classes the
 * runtime already holds. It then runs doWorkLWST, which copies the remaining lwst-jar entries
 * while skipping those recorded names. Because doWorkLWST reads hasRt, it must run after doWorkRT.
 * Failures are reported through the static Main.success flag, not thrown.
 */
package aries.lwst;

import aries.control.util.LWSTUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

public class BuildPackage {

	// entries already provided by the runtime jars; these are not copied from the lwst jar
	private static HashSet<String>	hasRt	= new HashSet<String>();


	/**
	 * The output file is created first, and each runtime jar is added to rtJars as soon as it
	 * opens, so finally closes whichever jars opened before a failure. No exception reaches the
	 * caller.
	 */
	public void doMain(File[] rt, File lwst) {
		File outJar = new File("lwst.out.jar");
		try {
			// The input jars and the output jar are closed in the finally block, so the jar is
			// finished even when processing stops with an IOException.
			JarOutputStream newJar = new JarOutputStream(new FileOutputStream(outJar));
			Vector<JarFile> rtJars = new Vector<JarFile>();
			JarFile lwstjar = null;
			try {
				for(File aRt : rt) {
					rtJars.add(new JarFile(aRt));
				}
				// Each pass runs only while the shared flag is still true, so a failure recorded
				// earlier, even in a previous call, skips it.
				if(Main.success) {
					doWorkRT(rtJars.toArray(new JarFile[rtJars.size()]), newJar);
				}
				// The lwst jar is opened only after the RT pass, so a failure there leaves lwstjar
				// null and the null check below skips closing it.
				lwstjar = new JarFile(lwst);
				if(Main.success) {
					doWorkLWST(lwstjar, newJar);
				}

			} catch(IOException ex) {
				// IOExceptions raised here, a failure to create the output file below, and one
				// while finishing the output jar set the failure flag.
				Main.success = false;
				ex.printStackTrace();
			} finally {
				try {
					for ( int i = 0; i < rtJars.size(); i++ ) {
						rtJars.get(i).close();
					}
					if(lwstjar != null) {
						lwstjar.close();
					}
					// Closing the JarOutputStream writes the jar's central directory, so an
					// IOException here also marks the build as failed.
					newJar.close();
				} catch(IOException ex) {
					Main.success = false;
					ex.printStackTrace();
				}
			}
		} catch(IOException ex) {
			Main.success = false;
			ex.printStackTrace();
		}

	}


	/**
	 * Each kept entry is written under a fresh JarEntry that carries only the name, so the source
	 * entry's timestamp and other fields are not kept. A name already written by doWorkRT makes
	 * putNextEntry throw a ZipException for the duplicate entry, which doMain records as a
	 * failure.
	 */
	private void doWorkLWST(JarFile lwstjar, JarOutputStream newJar) throws IOException {
		byte[] buffer = new byte[1024];

		System.out.println("build new lwst.jar and make configure ...");
		boolean jrockit = false;
		// Matching is by prefix after lowercasing, so a jvm property of "JRockit_x" counts. When
		// the property is unset, the value is "" and does not match.
		if(System.getProperty("jvm", "").toLowerCase().startsWith("jrockit")) {
			System.out.println("jvm is [jrockit]... ");
			jrockit = true;
		}

		System.out.println("\tcopy files from old-jar to new-jar ...");
		for(Enumeration<JarEntry> entries = lwstjar.entries(); entries.hasMoreElements();) {
			JarEntry entry = entries.nextElement();
			String name = entry.getName();
			// Example: "META-INF/MANIFEST.MF" and "org/..." entries are skipped, and
			// "aries/lwst/Main.class" is skipped while "aries/lwst/jrockit/..." entries are kept.
			if(name.startsWith("org")) {
				continue;
			}
			if(name.startsWith("META")) {
				continue;
			}
			if(name.startsWith("aries/lwst") && !name.startsWith("aries/lwst/jrockit")) {
				continue;
			}

			if(name.contains("JRockitPreProcessor") && !jrockit) {
				continue;
			}

			// Relies on doWorkRT having filled hasRt. On as400 that pass returns before adding any
			// name, so on a first call every JDBC class in this jar is copied.
			if(hasRt.contains(name)) {
				continue;
			}

			InputStream is = lwstjar.getInputStream(entry);

			JarEntry newEntry = new JarEntry(name);
			newJar.putNextEntry(newEntry);

			int bytesRead;

			// Streams through the 1024-byte buffer until read returns -1.
			while((bytesRead = is.read(buffer)) != -1) {
				newJar.write(buffer, 0, bytesRead);
			}
		}
		System.out.println("##########################################################");
	}




	/**
	 * Only a value equal to "true", ignoring case, gives true. For example, -Dbuild_file=yes gives
	 * false, and an unset key falls back to defvalue.
	 */
	private boolean getProperty(String key, String defvalue) {
		return "true".equalsIgnoreCase(System.getProperty(key, defvalue));
	}




	/**
	 * Writes only patched classes; unpatched runtime classes are never copied to the output. It
	 * also records which of the ten listed JDBC class names exist in the runtime jars.
	 */
	private void doWorkRT(JarFile[] rtjar, JarOutputStream newJar) throws IOException {

		// On an as400 jvm the whole pass is skipped, so nothing is patched and hasRt gets no
		// names.
		if("as400".equalsIgnoreCase(System.getProperty("jvm", ""))) {
			return;
		}
		if(System.getProperty("jvm", "").toLowerCase().startsWith("jrockit")) {
			System.out.println("jvm is [jrockit]... ");
		}

		boolean build_jdbc_datasource = getProperty("build_jdbc_datasource", "true");
		boolean build_file = getProperty("build_file", "false");
		boolean build_socket = getProperty("build_socket", "false");
		boolean build_thread = getProperty("build_thread", "false");
		boolean build_xml = getProperty("build_xml", "false");

		boolean build_collection = getProperty("build_collection", "false");
		// The sub-options count only when build_collection is true. With build_collection=true and
		// build_collection_map unset, the map patch is on; with build_collection=false, both stay
		// false.
		boolean build_collection_map = build_collection && getProperty("build_collection_map", "true");
		boolean build_collection_list = build_collection && getProperty("build_collection_list", "true");

		System.out.println("############# build properties ###########################");
		System.out.println("# Want to change build-options, check the lwst.sh/lwst.bat");
		System.out.println("#   ex) -Dbuild_collection=false");
		System.out.println("# if the OS is TRU64 , set -Dtype_collection=tru64");
		System.out.println("# --> Support JAVA5");
		System.out.println("##########################################################");
		System.out.println("\tbuild_jdbc_datasource = " + build_jdbc_datasource);
		System.out.println("");
		System.out.println("\tbuild_collection = " + build_collection);
		System.out.println("\t\tbuild_collection_map = " + build_collection_map);
		System.out.println("\t\tbuild_collection_list = " + build_collection_list);
		System.out.println("");
		System.out.println("\tbuild_thread = " + build_thread);
		System.out.println("\tbuild_file = " + build_file);
		System.out.println("\tbuild_socket = " + build_socket);
		System.out.println("\tbuild_xml = " + build_xml);
		System.out.println("##########################################################");

		// DataSource is recorded before scanning, so the lwst jar's copy is skipped even if no
		// runtime jar holds it.
		hasRt.add("javax/sql/DataSource.class");
		for(JarFile aRtjar : rtjar) {
			System.out.println("build classes... [" + aRtjar.getName() + "]");
			for(Enumeration<JarEntry> entries = aRtjar.entries(); entries.hasMoreElements();) {
				JarEntry entry = entries.nextElement();
				InputStream is = aRtjar.getInputStream(entry);
				String name = entry.getName();
				// A null name or stream ends the scan of the whole jar, not only this entry, so
				// the remaining entries of that jar are not examined.
				if(name == null || is == null) {
					break;
				}
				if("java/sql/NClob.class".equals(name)
						|| "java/sql/RowId.class".equals(name)
						|| "java/sql/SQLClientInfoException.class".equals(name)
						|| "java/sql/SQLXML.class".equals(name)
						|| "java/sql/SQLPermission.class".equals(name)
						|| "javax/sql/DataSource.class".equals(name)
						|| "javax/sql/PooledConnection.class".equals(name)
						|| "javax/sql/XAConnection.class".equals(name)
						|| "javax/sql/StatementEvent.class".equals(name)
						|| "javax/sql/StatementEventListener.class".equals(name)
				) {
					hasRt.add(name);
				}

				// The two chains test disjoint names, so at most one patch is written per entry.
				// Each patch reads the class bytes from is and writes the LWSTUtil result under
				// the same name. If two runtime jars hold the same selected class, the second
				// putNextEntry throws a ZipException and the build fails.
				if(build_collection
						&& build_collection_map
						&& (name.equals("java/util/Hashtable.class") ||
								name.equals("java/util/HashMap.class") ||
						name.equals("java/util/TreeMap.class")
						)) {
					byte[] buff = LWSTUtil.patchForMap(is);
					newJar.putNextEntry(new JarEntry(name));
					newJar.write(buff, 0, buff.length);
					System.out.println("\t" + name + " patch...");
				} else if(build_collection
						&& build_collection_list
						&& (name.equals("java/util/ArrayList.class") ||
								name.equals("java/util/Vector.class") ||
						name.equals("java/util/LinkedList.class")
						)) {
					byte[] buff = LWSTUtil.patchForCollection(is);
					newJar.putNextEntry(new JarEntry(name));
					newJar.write(buff, 0, buff.length);
					System.out.println("\t" + name + " patch...");
				}

				if(build_file && name.equals("java/io/FileInputStream.class")) {
					// The same routine serves both stream classes, called with true for
					// FileInputStream and false for FileOutputStream.
					byte[] buff = LWSTUtil.patchForFileInputStream(is, true);
					newJar.putNextEntry(new JarEntry(name));
					newJar.write(buff, 0, buff.length);
					System.out.println("\t" + name + " patch...");
				} else if(build_file && name.equals("java/io/FileOutputStream.class")) {
					byte[] buff = LWSTUtil.patchForFileInputStream(is, false);
					newJar.putNextEntry(new JarEntry(name));
					newJar.write(buff, 0, buff.length);
					System.out.println("\t" + name + " patch...");
				} else if(build_socket && name.equals("java/net/Socket.class")) {
					byte[] buff = LWSTUtil.patchForSocket(is);
					newJar.putNextEntry(new JarEntry(name));
					newJar.write(buff, 0, buff.length);
					System.out.println("\t" + name + " patch...");
				} else if(build_xml && name.equals("javax/xml/parsers/DocumentBuilder.class")) {
					byte[] buff = LWSTUtil.patchForXmlDomParser(is);
					newJar.putNextEntry(new JarEntry(name));
					newJar.write(buff, 0, buff.length);
					System.out.println("\t" + name + " patch...");
				} else if(build_xml && name.equals("javax/xml/parsers/SAXParser.class")) {
					byte[] buff = LWSTUtil.patchForXmlSaxParser(is);
					newJar.putNextEntry(new JarEntry(name));
					newJar.write(buff, 0, buff.length);
					System.out.println("\t" + name + " patch...");
				} else if(build_jdbc_datasource && name.equals("javax/naming/InitialContext.class")) {
					byte[] buff = LWSTUtil.patchForContext(is);
					newJar.putNextEntry(new JarEntry(name));
					newJar.write(buff, 0, buff.length);
					System.out.println("\t" + name + " patch...");
				} else if(build_thread && name.equals("java/lang/Thread.class")) {
					byte[] buff = LWSTUtil.patchForThread(is);
					newJar.putNextEntry(new JarEntry(name));
					newJar.write(buff, 0, buff.length);
					System.out.println("\t" + name + " patch...");
				}


			}
		}
		System.out.println("##########################################################");
	}
}
