// Stand-in for the applet host: a browser's Java plug-in, which read the page's applet tag. No
// such host runs on this JDK, so this file does the host's part and nothing more: it creates the
// applet with its no-argument constructor, answers param0 with the first command-line argument
// (the page's <param name="param0">), the code base applet/sunShineAngle/ and the document base,
// the repository root where the page would lie, then runs init() and start() in a 700 x 720 frame.
// From the repository root, after the build:
//   java -Dfile.encoding=UTF-8 -cp target/classes stubs/AppletHost.java N
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;

import javax.swing.JFrame;

@SuppressWarnings("removal")
public class AppletHost {
	public static void main(String[] args) throws Exception {
		URL page = new File("").getCanonicalFile().toURI().toURL();
		URL code = new URL(page, "applet/sunShineAngle/");
		SunShineAngle applet = new SunShineAngle();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return page; }
			public URL getCodeBase() { return code; }
			public String getParameter(String name) { return name.equals("param0") && args.length > 0 ? args[0] : null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) {}
		});
		JFrame frame = new JFrame("SunShineAngle");
		frame.getContentPane().add(applet);
		frame.setSize(700, 720);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		applet.init();
		applet.start();
		frame.setVisible(true);
	}
}
