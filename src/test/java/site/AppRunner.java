package site;

import com.norrotra.ayar.ShadowServiceWorkerController;

import java.io.IOException;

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
            SITE = SiteServer.start();
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("ayar.site", SITE.origin());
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
