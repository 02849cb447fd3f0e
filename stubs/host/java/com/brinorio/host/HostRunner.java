package com.brinorio.host;

import org.apache.commons.io.FileUtils;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Runs the app on Robolectric with its real manifest and resources, the host's shadows, and, when
 * the system property host.bundle names one, the package name of a branded build.
 */
public class HostRunner extends RobolectricTestRunner {
    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        return new Class<?>[] { HostShadowActivity.class };
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties properties = super.getBuildSystemApiProperties();
        String bundle = System.getProperty("host.bundle");
        if (bundle != null && properties != null) {
            try {
                File manifest = new File(properties.getProperty("android_merged_manifest"));
                File branded = File.createTempFile("AndroidManifest", ".xml");
                branded.deleteOnExit();
                FileUtils.writeStringToFile(branded, FileUtils.readFileToString(manifest, "UTF-8")
                        .replace("package=\"com.brinorio.android\"", "package=\"" + bundle + "\""), "UTF-8");
                properties = (Properties) properties.clone();
                properties.setProperty("android_merged_manifest", branded.getPath());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return properties;
    }
}
