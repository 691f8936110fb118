/*
 * Loads native image libraries when the plug-in bundle starts, choosing the set by operating
 * system and, on Linux, architecture. Each load failure is logged instead of thrown, so startup
 * still completes. A static reference to the running instance backs getDefault.
 */
package com.sun.jai;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends Plugin {

	// Log4j
	public final Logger logger	= Logger.getLogger(Activator.class);
	
	// The plug-in ID
	public static final String PLUGIN_ID = "com.sun.jai"; //$NON-NLS-1$

	// The shared instance
	private static Activator plugin;
	
	/**
	 * The constructor
	 */
	public Activator() {
		// Set when the instance is constructed, so getDefault returns it from then until stop
		// clears it.
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		
		logger.debug("Starting JAI Plugin");
		// Windows loads six libraries in this fixed order; Linux x86 and x86_64 load two each, and
		// x86_64 uses mlib_image in place of mlib_jai.
		if (Platform.getOS().equals("win32")) {
			load("mlib_jai_util");
			load("mlib_jai_mmx");
			load("mlib_jai");
			load("clib_jiio");
			load("clib_jiio_util");
			load("clib_jiio_sse2");
		}
		else if (Platform.getOS().equals("linux") && Platform.getOSArch().equals("x86")) {
			logger.debug("Loading JAI for linux...");
			load("mlib_jai");
			load("clib_jiio");
		}
		else if (Platform.getOS().equals("linux") && Platform.getOSArch().equals("x86_64")) {
			load("mlib_image");
			load("clib_jiio");
		}
		else logger.error("No JAI fragment for " + Platform.getOS());
	}
	
	private void load(String library) {
		logger.debug("Loading library " + library);
		try {
			System.loadLibrary(library);
		}
		catch (Throwable t) {
			// Catching Throwable also catches UnsatisfiedLinkError, so one missing library does
			// not stop the later loads.
			logger.error("Failed to load library: " + library, t);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// From here on, getDefault returns null.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

}
