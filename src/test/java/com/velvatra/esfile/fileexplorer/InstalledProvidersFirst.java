package com.velvatra.esfile.fileexplorer;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.nio.file.spi.FileSystemProvider;

/**
 * Surefire's listener (pom.xml): loads the JVM's file-system providers once, before any Robolectric
 * sandbox. Robolectric's first font copy opens a zip file system, which loads them all; inside the
 * sandbox MINA SSHD's SFTP provider (test class path) would meet the sandbox's copies of its own
 * classes and fail.
 */
public class InstalledProvidersFirst extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        FileSystemProvider.installedProviders();
    }
}
