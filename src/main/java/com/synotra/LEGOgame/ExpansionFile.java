/*
 * Opens the app's APK expansion archives for the given main and patch versions and keeps them for
 * later asset lookups. It registers their entries with Fusion, grouped by the archive file that
 * holds each one, as name, offset and compressed length. getAssetFileDescriptor reads the archives
 * that prepareExpansionFileForFusion opened, so prepare must run first.
 */
package com.synotra.LEGOgame;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.android.vending.expansion.zipfile.ZipResourceFile.ZipEntryRO;
import com.synotra.LEGOgame.Fusion.APKZipFileEntry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpansionFile {
    /**
     * Null until prepareExpansionFileForFusion opens the archives; getAssetFileDescriptor
     * dereferences it directly.
     */
    private static ZipResourceFile expansionFile = null;

    private static APKZipFileEntry createFusionZipEntryFromEntry(ZipEntryRO zipEntry)
    {
        // Only the name, offset and compressed length move across; Fusion gets nothing else about
        // the entry.
        return new APKZipFileEntry(zipEntry.mFileName, zipEntry.mOffset, zipEntry.mCompressedLength);
    }

    public static AssetFileDescriptor getAssetFileDescriptor(String fileName)
    {
        return expansionFile.getAssetFileDescriptor(fileName);
    }

    public static void prepareExpansionFileForFusion(Context context, int mainVersion, int patchVersion)
    {

        try {
        // The two version numbers choose which main and patch archives are opened together into
        // one ZipResourceFile.
        expansionFile = APKExpansionSupport.getAPKExpansionZipFile(
                     context, mainVersion, patchVersion);

            ZipEntryRO[] entries = expansionFile.getAllEntries();

            // Group the entries by the expansion file that contains them
            HashMap<File,List<APKZipFileEntry>> entryMap = new HashMap<File,List<APKZipFileEntry>>();

            for (ZipEntryRO e : entries)
            {
                // The first entry from an archive creates that archive's list and later ones
                // append to it, so entries from a main and a patch archive end up under two keys.
                if (entryMap.get(e.mFile) == null)
                    entryMap.put(e.mFile, new ArrayList<>());

                entryMap.get(e.mFile).add(createFusionZipEntryFromEntry(e));
            }

            for (Map.Entry<File, List<APKZipFileEntry>> entry : entryMap.entrySet())
            {
                File apkFile = entry.getKey();
                List<APKZipFileEntry> entriesInAPK = entry.getValue();

                // Fusion takes an array, so each archive's list is copied into one sized to match.
                APKZipFileEntry[] fusionEntriesArray = entriesInAPK.toArray(new APKZipFileEntry[entriesInAPK.size()]);

                // A failure for one archive is dropped, so the loop still registers the remaining
                // archives.
                try {
                    Fusion.addOBBEntriesToFusion(apkFile.toString(), fusionEntriesArray);
                } catch (Exception e) { }

            }

        } catch (IOException e) {
        }
    }
}
