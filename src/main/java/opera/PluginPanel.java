/*
 * Hosts one applet in an AWT panel and acts as its AppletStub. The constructor picks a code base
 * from the codebase parameter or the document base. It then takes the shared PluginClassLoader for
 * that code base and adds the archive, code base and document base URLs. loadApplet runs run() on
 * a loader thread that loads, creates, initializes and starts the applet; destroyApplet runs it on
 * a destroy thread that waits for loading, then stops and destroys it.
 */
package opera;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class PluginPanel extends Panel implements AppletStub, Runnable {

	private static final int APPSTATE_UNKNOWN = 0;
	private static final int APPSTATE_LOADING = 1;
	private static final int APPSTATE_NOTFOUND = 2;
	private static final int APPSTATE_STOPPED = 3;
	private static final int APPSTATE_RUNNING = 4;
	private static final int APPSTATE_CRASHED = 5;
	private static final int APPSTATE_DESTROYED = 6;
	private static final int APPSTATE_INTERRUPTED = 7;
	private static final int APPSTATE_CLASSFORMATERROR = 8;

	/**
	 * Written by the loader and destroy threads and read by paint and isActive; APPSTATE_UNKNOWN
	 * draws nothing until loading begins.
	 */
	private int appletState = APPSTATE_UNKNOWN;
	private Applet applet;
	private PluginContext context;
	private int inline_elm;
	private URL codeBase;
	private URL docBase;
	private Hashtable params;
	private Hashtable attr;
	private PluginClassLoader loader;

	/**
	 * run() compares the current thread with destroyThread to choose between loading and teardown.
	 */
	private Thread loaderThread = null;
	private Thread destroyThread = null;

	/**
	 * Maps a code base URL to its loader, so every panel and findClass call with the same code
	 * base shares one loader.
	 */
	private static Hashtable classLoaders = new Hashtable();

	/**
	 * Reads only the width attribute, which resizeEmbedBox updates; "320" gives 320 and a missing
	 * value gives 150.
	 */
	int getWidthParam() {
		if (attr != null) {
			String s = (String) attr.get("width");
			// A percentage or a unit keeps the default until the browser resizes the box.
			if (s != null)
				try {
					return (new Integer(s)).intValue();
				} catch (NumberFormatException e) {
				}
		}
		return 150;
	}

	int getHeightParam() {
		if (attr != null) {
			String s = (String) attr.get("height");
			if (s != null)
				try {
					return (new Integer(s)).intValue();
				} catch (NumberFormatException e) {
				}
		}

		return 150;
	}

	public PluginPanel(PluginContext c, Hashtable a, Hashtable p, URL d, int inl_elm) {
		try
		{

		super.setLayout(new BorderLayout());

		context = c;
		attr = a;
		params = p;
		docBase = d;
		inline_elm = inl_elm;

		String archives = null;
		String codeParam = getParameter("codebase");

		if (codeParam != null) {
			if (!codeParam.endsWith("/"))
				codeParam = codeParam + "/";

			try {
				codeBase = new URL(docBase, codeParam);
			} catch (java.net.MalformedURLException e) {
			}
		}

		// opera: (hack) if no codebase specified, use document base up to last / as codebase
		if (codeBase == null) {
			String file = docBase.getFile();
			int index = file.lastIndexOf('/');
			// For the file /a/page.html the last slash is at 2, giving /a/; a file already ending
			// in a slash is left to the docBase fallback below.
			if ((index >= 0) && (index < file.length()-1))
				try {
					codeBase = new URL(docBase, file.substring(0, index+1));
				} catch (java.net.MalformedURLException e) {
				}
		}

		// opera: (hack) if still no codebase, use document base as codebase
		if (codeBase == null)
			codeBase = docBase;

		loader = getClassLoader(codeBase);
		loader.grab();
		
		if (c != null)
		  c.setClassLoader(loader);

		archives = getParameter("archive");

		if (archives != null) {
			// Entries are split on commas, trimmed and resolved against the code base, so "a.jar,
			// b.jar" adds two URLs.
			StringTokenizer st = new StringTokenizer(archives, ",", false);

			while (st.hasMoreTokens()) {
				String t = st.nextToken().trim();

				try {
					loader.addJar(new URL(codeBase, t));
				}

				catch (IllegalArgumentException e) {
				}
			}
		}

		// opera: add codebase and document base to URLs to be searched for
		loader.addJar(codeBase);
		// Compares references: when codeBase fell back to docBase they are the same object, and it
		// is added once.
		if (docBase != codeBase)
			loader.addJar(docBase);

		}
		catch (Exception e) { e.printStackTrace(System.err); }   
	}

	static PluginClassLoader getClassLoader(URL codebase) {
		PluginClassLoader loader;

		synchronized (classLoaders) {
			loader = (PluginClassLoader)classLoaders.get(codebase);

			if (loader == null) {
				loader = new PluginClassLoader(codebase);
				classLoaders.put(codebase, loader);
			}
		}

		return loader;
	}

	static Class findClass(String name, String jarfile) {
		try {
			URL u;

			int index = jarfile.lastIndexOf('/');
			if ((index >= 0) && (index < jarfile.length()-1))
				u = new URL(jarfile.substring(0, index+1));
			else
				u = new URL(jarfile);

			PluginClassLoader loader = getClassLoader(u);
			if (loader != null) {
				loader.grab();
				loader.addJar(new URL(jarfile));
				loader.addJar(u);

				ThreadGroup tg = loader.getThreadGroup();
				FindClassThread ct = new FindClassThread(tg, loader, name);
				Class c;

				// syncObject is held from start until wait releases it. The result is whatever
				// found_class holds when the wait returns, even after an interrupt.
				synchronized (ct.syncObject) {
					ct.start();

					try {
						ct.syncObject.wait();
					} catch (InterruptedException e) {
					}

					c = ct.found_class;
				}

				loader.release();
				return c;
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}

		return null;
	}

	/**
	 * Stores the new size back into the attributes, so getWidthParam and getHeightParam, which
	 * startApplet calls again, keep it.
	 */
	void resizeEmbedBox(int width, int height) {
		PluginFrame frame = (PluginFrame)getParent();

		if (frame != null)
		  frame.setSize(width, height);

		setSize(width, height);
		if (applet != null)
		  applet.setSize(width, height);
		validate();

		attr.put("width", String.valueOf(width));
		attr.put("height", String.valueOf(height));
	}

	public void appletResize(int width, int height) {
		setSize(width, height);

	}

	public AppletContext getAppletContext() {
		return context;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public URL getDocumentBase() {
		return docBase;
	}

	/**
	 * Params are checked before attributes, so a param overrides an attribute of the same name;
	 * both lookups ignore case.
	 */
	public String getParameter(String s) {
		String value = (String)params.get(s.toLowerCase());

		if (value == null)
			value = (String) attr.get(s.toLowerCase());

		return value;
	}

	public boolean isActive() {
		if (appletState == APPSTATE_RUNNING)
		  return true;

		return false;
	}

	public void loadApplet() {
		try
		{
			ThreadGroup tg = loader.getThreadGroup();
			// Runs run() on a new thread in the loader's thread group; since this thread is not
			// destroyThread, run() takes the loading branch.
			loaderThread = new Thread(tg, this);
			loaderThread.start();
		}
		catch (Exception e) { e.printStackTrace(System.err); }   
	}

	/**
	 * Acts only on a loaded applet in the stopped state. An exception before the state becomes
	 * running marks it crashed; one after, such as from setVisible, leaves it running.
	 */
	public void startApplet() {
		try
		{
			if (applet != null)
				if (appletState == APPSTATE_STOPPED) {
					applet.resize(getWidthParam(), getHeightParam());
					applet.start();
					appletState = APPSTATE_RUNNING;
					applet.validate();
					applet.setVisible(true);
					context.showStatus("Applet started.");
				}
		} catch (Exception e) {
			e.printStackTrace(System.err);
			if (appletState != APPSTATE_RUNNING) {
				appletState = APPSTATE_CRASHED;
				repaint();
			}
		}
	}

	public void stopApplet() {
		if (applet != null)
			if (appletState == APPSTATE_RUNNING) {
				try {
					applet.stop();
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}

				appletState = APPSTATE_STOPPED;
			}
	}

	public void destroyApplet() {
		try
		{
			if (loaderThread != null) 
			{
				try 
				{
					loaderThread.interrupt();
				} catch (Exception e) 
				{
					e.printStackTrace(System.err);
				}
			}
			
			// destroyThread is set before start so run() recognizes it. Because the loader field
			// is then cleared, a second call at most interrupts.
			if (loader != null) 
			{
				destroyThread = new Thread(loader.getThreadGroup(), this);
				destroyThread.start();
				loader.release();
				loader = null;
			}
		}
		catch (Exception e) { e.printStackTrace(System.err); }   
		catch (Error e)     { e.printStackTrace(System.err); }   
	}

	public Applet getApplet() {
		return applet;
	}

	public void run() {
		if (Thread.currentThread() == destroyThread) {
			// Interrupting does not stop a class load, so wait for the loader thread to end.
			Thread t = loaderThread;
			if (t != null)
				try {
					t.join();
				} catch (InterruptedException e) {
				}

			if (applet != null) {
				if (appletState == APPSTATE_RUNNING)
					stopApplet();

				try {
					applet.destroy();
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}

				applet = null;
				appletState = APPSTATE_DESTROYED;
			}

			destroyThread = null;
		} else {
			try {
				// A missing code value leaves the state unchanged and still sends the
				// loading-finished notice.
				String code = getParameter("code");

				if (code != null) {
					// strip the ".class" suffix where there is one
					if (code.endsWith(".class"))
						code = code.substring(0, code.length() - 6);
					appletState = APPSTATE_LOADING;
					repaint();

					Class cls = loader.loadClass(code);

					if (cls != null) {
						// A class that is not an Applet fails the cast and is marked crashed by
						// the Exception handler.
						applet = (Applet) cls.newInstance();

						if (applet != null) {
							// Set to stopped before init so the startApplet call below passes its
							// state check.
							appletState = APPSTATE_STOPPED;
							repaint();

							applet.setStub(this);
							applet.setVisible(false);
							add("Center", applet);
							validate();
							setSize(getWidthParam(), getHeightParam());
							applet.resize(getWidthParam(), getHeightParam());
							context.showStatus("Initializing applet.");

							try {
								applet.init();
								validate();
								startApplet();
							} catch (Exception e) {
								e.printStackTrace(System.err);
								appletState = APPSTATE_CRASHED;
								repaint();
							}
						} else {
							appletState = APPSTATE_NOTFOUND;
							repaint();
						}
					} else {
						appletState = APPSTATE_NOTFOUND;
						repaint();
					}
				}

				loaderThread = null;

			} catch (ClassNotFoundException e) {
				appletState = APPSTATE_NOTFOUND;
				repaint();

				loaderThread = null;
			} catch (Exception e) {
				appletState = APPSTATE_CRASHED;
				repaint();
				e.printStackTrace(System.err);

				loaderThread = null;
			}
			catch (ClassFormatError e)
			{
				appletState = APPSTATE_CLASSFORMATERROR;
				repaint();
				e.printStackTrace(System.err);
			}
			catch (Error e) {
				appletState = APPSTATE_CRASHED;
				repaint();
				e.printStackTrace(System.err);

				loaderThread = null;
			}

			// Reached after every outcome; zeroing inline_elm keeps the notice from being sent
			// twice.
			if ((context != null) && (inline_elm != 0))
			{
				context.setLoadingFinished(inline_elm);
				inline_elm = 0;
			}
		}
	}

	/**
	 * Draws nothing while unknown or running. The text is centered horizontally with x clamped at
	 * 0, e.g. width 200 and text width 80 give x 60; y is half the height.
	 */
	public void paint(Graphics g)
	{
		try
		{
			if ((appletState == APPSTATE_UNKNOWN) || (appletState == APPSTATE_RUNNING))
			  return;

			FontMetrics f = g.getFontMetrics();
			String s;
			int sw, x, y;

			switch (appletState) 
			{
				case APPSTATE_LOADING:
					s = "Loading applet...";
					break;
				case APPSTATE_NOTFOUND:
					s = "Applet not found.";
					break;
				case APPSTATE_STOPPED:
					s = "Applet loaded.";
					break;
				case APPSTATE_CRASHED:
					s = "Applet crashed.";
					break;
				case APPSTATE_DESTROYED:
					s = "Applet destroyed.";
					break;
				case APPSTATE_INTERRUPTED:
					s = "Loading interrupted.";
					break;
				case APPSTATE_CLASSFORMATERROR:
					s = "Invalid bytecode.";
					break;
				default:
					s = "";
					break;
			}
			
			sw = f.stringWidth(s);
			x = (getWidth() - sw) / 2;
			if (x < 0) x = 0;
			y = getHeight() / 2;
			
			g.drawString(s, x, y);
		}
		catch (Exception e) { e.printStackTrace(System.err); }   
	}
}
