/*
 * Starts an embedded OSGi framework that reports a chosen osgi.os and osgi.arch, installs the
 * bundle from target/classes, and records its log4j messages while it starts and stops. Each
 * platform's captured log is then compared with the expected library-loading sequence.
 */
package com.sun.jai;

import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.Method;
import java.util.*;

import org.apache.log4j.*;
import org.junit.Test;
import org.osgi.framework.*;
import org.osgi.framework.launch.*;

public class ActivatorTest {

	@Test
	public void startLoadsPlatformLibraries() throws Exception {
		assertEquals("Starting JAI Plugin,mlib_jai_util mlib_jai_mmx mlib_jai clib_jiio clib_jiio_util clib_jiio_sse2 ", run("win32", "x86"));
		assertEquals("Starting JAI Plugin,Loading JAI for linux...,mlib_jai clib_jiio ", run("linux", "x86"));
		assertEquals("Starting JAI Plugin,Loading library mlib_image,clib_jiio ", run("linux", "x86_64"));
		assertEquals("Starting JAI Plugin,No JAI fragment for macosx,", run("macosx", "x86_64"));
	}

	private String run(String os, String arch) throws Exception {
		Map<String, String> c = new HashMap<>();
		c.put("osgi.os", os);
		c.put("osgi.arch", arch);
		c.put(Constants.FRAMEWORK_STORAGE, "target/osgi");
		// Each run builds a new framework on the same storage directory, so clearing it on first
		// init keeps bundles from an earlier platform run out of this one.
		c.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// Exporting log4j from the system bundle makes the bundle log through the same root logger
		// the appender is attached to.
		c.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.apache.log4j");
		Framework f = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(c);
		f.start();
		BundleContext x = f.getBundleContext();
		for (String p : System.getProperty("java.class.path").split(File.pathSeparator))
			if (p.matches(".*(eclipse|prefs).*") && !p.contains("osgi-"))
				x.installBundle("reference:" + new File(p).toURI());
		Bundle b = x.installBundle("reference:" + new File("target/classes").toURI());
		StringWriter w = new StringWriter();
		// The pattern ends every message with a comma, so the log forms one comma-separated
		// string.
		Logger.getRootLogger().addAppender(new WriterAppender(new PatternLayout("%m,") {
			public boolean ignoresThrowable() {
				return false;
			}
		}, w));
		b.start();
		// The method is looked up through the bundle's own class loader; it must return non-null
		// after start and null after stop.
		Method d = b.loadClass("com.sun.jai.Activator").getMethod("getDefault");
		assertNotNull(d.invoke(null));
		b.stop();
		assertNull(d.invoke(null));
		f.stop();
		f.waitForStop(0);
		// A failed load pair such as "Loading library mlib_jai,Failed to load library: mlib_jai,"
		// collapses to "mlib_jai ", while a lone "Loading library mlib_image," stays as it is.
		return w.toString().replaceAll("Loading library (\\w+),Failed to load library: \\1,", "$1 ");
	}
}
