// ---------------------------------------------------------------------
//	Stand-in for the browser's applet host (a Java plug-in or an applet
//	viewer), which no served package gives on this JDK. It reads a page's
//	<applet> tag (code, width, height) and its <param> tags, creates the
//	applet that code names from the class path, hands it this AppletStub and
//	AppletContext, lays it out in a window of the page's size, then calls
//	init() and start(). Closing the window calls stop() and destroy() and
//	ends the program. showStatus and showDocument print what a browser
//	would show or open.
//
//	java -cp target/classes stubs/AppletHost.java web/index.html
// ---------------------------------------------------------------------

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("removal")
public class AppletHost implements AppletStub, AppletContext {
    private static final Pattern TAG =
        Pattern.compile("<(applet|param)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE =
        Pattern.compile("([a-z]+)\\s*=\\s*(?:\"([^\"]*)\"|([^\\s>]+))", Pattern.CASE_INSENSITIVE);

    private final URL page;
    private final URL codeBase;
    private final Map<String, String> appletTag = new HashMap<>();
    private final Map<String, String> params = new HashMap<>();
    private final Map<String, InputStream> streams = new HashMap<>();
    private boolean active;
    final Applet applet;
    final Frame frame;

    public static void main(String[] args) throws Exception {
        new AppletHost(args[0]);
    }

    AppletHost(String path) throws Exception {
        File file = new File(path);
        page = file.toURI().toURL();
        codeBase = file.getAbsoluteFile().getParentFile().toURI().toURL();
        Matcher tag = TAG.matcher(Files.readString(file.toPath()));
        while (tag.find()) {
            Map<String, String> attributes = new HashMap<>();
            Matcher attribute = ATTRIBUTE.matcher(tag.group(2));
            while (attribute.find()) {
                attributes.put(attribute.group(1).toLowerCase(),
                               attribute.group(2) != null ? attribute.group(2) : attribute.group(3));
            }
            if (tag.group(1).equalsIgnoreCase("applet")) {
                appletTag.putAll(attributes);
            } else {
                params.put(attributes.get("name"), attributes.get("value"));
            }
        }
        if (!appletTag.containsKey("code")) {
            throw new IllegalArgumentException("no <applet code=...> in " + path);
        }
        String code = appletTag.get("code").replaceFirst("\\.class$", "");
        applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
        applet.setStub(this);
        applet.setPreferredSize(new Dimension(Integer.parseInt(appletTag.get("width")),
                                              Integer.parseInt(appletTag.get("height"))));
        frame = new Frame(code);
        frame.add(applet);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        // pack makes the window displayable, so the applet can create images in init()
        frame.pack();
        applet.init();
        frame.setVisible(true);
        active = true;
        applet.start();
    }

    void close() {
        active = false;
        applet.stop();
        applet.destroy();
        frame.dispose();
    }

    public boolean isActive() {
        return active;
    }

    public URL getDocumentBase() {
        return page;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    /**
     * Matches the name with its exact case as stored from the page. Applet.getParameter documents
     * its name argument as case insensitive, so in this stub a name cased differently from the
     * page gives null.
     */
    public String getParameter(String name) {
        return params.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
        // the page sets the size
    }

    public AudioClip getAudioClip(URL url) {
        return Applet.newAudioClip(url);
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        return name.equals(appletTag.get("name")) ? applet : null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(List.of(applet));
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target) {
        System.out.println("open " + url + " in " + target);
    }

    public void showStatus(String status) {
        System.out.println("status: " + status);
    }

    public void setStream(String key, InputStream stream) {
        streams.put(key, stream);
    }

    public InputStream getStream(String key) {
        return streams.get(key);
    }

    public Iterator<String> getStreamKeys() {
        return streams.keySet().iterator();
    }
}
