package site;

import com.norrotra.ayar.ShadowServiceWorkerController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Robolectric with the site stand-in running on this machine. The app's one origin (setting
 *  ayar.site) points at it before any app class loads; this package stays outside the sandbox,
 *  so every test sees the one server. */
public class AppRunner extends RobolectricTestRunner {
    public static final SiteServer SITE;
    static {
        try {
            SITE = SiteServer.start(selfSigned());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("ayar.site", SITE.origin());
    }

    /** A key for 127.0.0.1 made by the JDK's keytool; the JVM trusts it, so the app's clients do. */
    static SSLContext selfSigned() throws Exception {
        File store = new File("target/site.p12");
        if (!store.exists()) {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keyalg", "EC", "-alias", "site", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                    "-validity", "3650", "-keystore", store.getPath(), "-storetype", "PKCS12",
                    "-storepass", "stand-in").inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
        }
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "stand-in".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "stand-in".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    public AppRunner(Class<?> testClass) throws InitializationError { super(testClass); }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("site.").build();
    }

    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        return new Class<?>[] {ShadowServiceWorkerController.class};
    }
}
