/*
 * Gives Robolectric a working rename for libcore.io.Linux on API 26 and up, so renames reach the
 * host disk as one atomic move.
 */
package com.prisaro.qimen;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/** The host's rename(2): under Robolectric, libcore.io.Linux#rename is native and does nothing. */
@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class ShadowRenamingLinux extends ShadowLinux {
    @Implementation
    public void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // Every IOException, including one from a filesystem that cannot move atomically,
            // surfaces as EIO in the ErrnoException that rename declares.
            throw new ErrnoException("rename", OsConstants.EIO);
        }
    }
}
