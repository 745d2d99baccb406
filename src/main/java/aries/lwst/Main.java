/*
 * Command-line entry point. It resolves the runtime jar list and the lwst jar, checks that each is
 * readable, sets size limits in ConfigCache, runs BuildPackage, and reports the result from the
 * static success flag, which BuildPackage clears on any IOException.
 */
package aries.lwst;

import aries.base.config.ConfigCache;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

public final class Main {
	/**
	 * Package-private and shared with BuildPackage. It starts true and is only ever set to false.
	 */
	static boolean success = true;

	private static void using() {
		System.out.println("java -cp lwst.setup.jar  aries.lwst.setup.Main rt.jar [lwst.out.jar]");
	}

	public static void main(String args[]) throws IOException {
		String rtPath;
		String lwstPath;
		// With one argument, the lwst jar is the jar this class runs from.
		if(args.length == 2) {
			rtPath = args[0];
			lwstPath = args[1];
		} else if(args.length == 1) {
			rtPath = args[0];
			lwstPath = getThisJar();
		} else {
			using();
			return;
		}
		File lwst = new File(lwstPath);
		if(!lwst.canRead()) {
			System.out.println("can't read " + lwstPath);
			return;
		}

		// Splits on the platform path separator, ':' by default. StringTokenizer drops empty
		// tokens, so "a.jar::b.jar" gives two files. Any unreadable file ends the run before
		// building, and "build fail" is not printed.
		StringTokenizer st = new StringTokenizer(rtPath, System.getProperty("path.separator", ":"));
		Vector<File> rtFiles = new Vector<File>();
		while(st.hasMoreTokens()) {
			String fileName = st.nextToken().trim();
			File rt = new File(fileName);
			if(!rt.canRead()) {
				System.out.println("can't read [" + fileName + "]");
				return;
			}
			rtFiles.add(rt);
		}

		// Set before doMain so the values are already in the cache while the build runs.
		ConfigCache.put("bci_method_min_size", 0);
		ConfigCache.put("bci_method_max_size", 48000);
		ConfigCache.put("bci_class_max_size", 1048576);

		new BuildPackage().doMain(rtFiles.toArray(new File[rtFiles.size()]), lwst);



		if(success) {
			System.out.println("build ok... ");
		} else {
			System.out.println("build fail... ");
		}
	}

	// path of the jar this class was loaded from
	private static String getThisJar() {
		// The leading slash makes getResource resolve from the classpath root, giving
		// "/aries/lwst/Main.class".
		String reqName = Main.class.getName().replace('.', '/');
		reqName = "/" + reqName + ".class";
		URL classUrl = Main.class.getResource(reqName);
		String s = classUrl.getFile();
		// Example: "file:/opt/x/lwst.jar!/aries/lwst/Main.class" gives "/opt/x/lwst.jar". Without
		// a '!', as when not run from a jar, substring throws.
		s = s.substring(0, s.lastIndexOf('!'));
		// File(URI) decodes escapes such as "%20" into spaces and throws if the scheme is not
		// file.
		s = new File(URI.create(s)).getPath();
		return s;

	}

}
