package org.zendazo.hds.explorer;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * Keeps ObjectBox's classes out of Robolectric's sandbox class loaders (Robolectric finds this
 * through META-INF/services). ObjectBox's native library loads in one class loader per JVM: loaded
 * by the plain store tests and again by each sandbox, it would serve only the first. Outside the
 * sandboxes every test shares the classes that loaded it; the stand-in on Arm is kept out alike, so
 * that both run the same way.
 */
public class StoreOutsideSandbox extends AndroidConfigurer {

    /**
     * Robolectric constructs the configurer with its ShadowProviders.
     */
    public StoreOutsideSandbox(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        // Robolectric's own exclusions are kept. This only adds one.
        super.configure(builder, interceptors);
        // The trailing dot limits it to the io.objectbox package and its subpackages.
        builder.doNotAcquirePackage("io.objectbox.");
    }
}
