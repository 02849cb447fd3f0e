package com.brinorio.host;

import org.apache.commons.io.FileUtils;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Runs the app on Robolectric with its real manifest and resources and the host's shadows. When
 * the system property host.bundle is set, the app runs as the branded build that the build makes
 * for that package name (brand.bundle in app/pom.xml).
 */
public class HostRunner extends RobolectricTestRunner {
    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /** The package name of the build to run, or null for the app's own. */
    protected String getBundle() {
        return System.getProperty("host.bundle");
    }

    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        return new Class<?>[] { HostShadowActivity.class };
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties properties = super.getBuildSystemApiProperties();
        String bundle = getBundle();
        if (bundle == null) {
            return properties;
        }
        if (!bundle.equals(properties.getProperty("brand_bundle"))) {
            throw new IllegalArgumentException("The build made the branded app " + properties.getProperty("brand_bundle")
                    + ", not " + bundle + " (build with -Dbrand.bundle=" + bundle + ")");
        }
        try {
            File manifest = new File(properties.getProperty("android_merged_manifest"));
            File branded = File.createTempFile("AndroidManifest", ".xml");
            branded.deleteOnExit();
            FileUtils.writeStringToFile(branded, FileUtils.readFileToString(manifest, "UTF-8")
                    .replace("package=\"com.brinorio.android\"", "package=\"" + bundle + "\""), "UTF-8");
            properties = (Properties) properties.clone();
            properties.setProperty("android_merged_manifest", branded.getPath());
            properties.setProperty("android_resource_apk", properties.getProperty("brand_resource_apk"));
            return properties;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
