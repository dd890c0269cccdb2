package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * Replacement for the expansion zip library's entry point: opens the main and patch OBB files
 * that exist in <external storage>/Android/obb/<package>/.
 */
public class APKExpansionSupport {

    /**
     * Opens main.<mainVersion>.<package>.obb and then patch.<patchVersion>.<package>.obb, each
     * only if it exists, so that the patch's entries replace main's. With neither present the
     * result holds no entries; a file that can't be read as a zip throws IOException.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
            throws IOException {
        String packageName = ctx.getPackageName();
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        ZipResourceFile zipFile = new ZipResourceFile();
        if (mainVersion > 0) {
            zipFile.addPatchFile(new File(obbDir, "main." + mainVersion + "." + packageName + ".obb"));
        }
        if (patchVersion > 0) {
            zipFile.addPatchFile(new File(obbDir, "patch." + patchVersion + "." + packageName + ".obb"));
        }
        return zipFile;
    }
}
