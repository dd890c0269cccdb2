package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedHashMap;

/**
 * Replacement for the expansion zip library's reader, on commons-compress: the entries of one or
 * more zip files by name, a later file's entry replacing an earlier one of the same name, with
 * where each entry's data starts in its file.
 */
public class ZipResourceFile {

    /** One entry: its name, the file holding it, where its data starts and how long it is. */
    public static final class ZipEntryRO {
        public final File mFile;
        public final String mFileName;
        public final long mOffset;
        public final long mCompressedLength;
        public final int mMethod;

        ZipEntryRO(File file, String fileName, long offset, long compressedLength, int method) {
            mFile = file;
            mFileName = fileName;
            mOffset = offset;
            mCompressedLength = compressedLength;
            mMethod = method;
        }
    }

    private final LinkedHashMap<String, ZipEntryRO> mHashMap = new LinkedHashMap<String, ZipEntryRO>();

    /** Adds the entries of file if it exists; throws IOException if it is no readable zip. */
    void addPatchFile(File file) throws IOException {
        if (!file.exists()) {
            return;
        }
        try (ZipFile zip = ZipFile.builder().setFile(file).get()) {
            Enumeration<ZipArchiveEntry> entries = zip.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry e = entries.nextElement();
                if (e.isDirectory()) {
                    continue;
                }
                mHashMap.put(e.getName(), new ZipEntryRO(file, e.getName(), e.getDataOffset(),
                        e.getCompressedSize(), e.getMethod()));
            }
        }
    }

    public ZipEntryRO[] getAllEntries() {
        return mHashMap.values().toArray(new ZipEntryRO[mHashMap.size()]);
    }

    /**
     * A descriptor over the bytes of a stored (uncompressed) entry; null for a compressed or
     * missing entry, or one whose file can no longer be opened.
     */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        ZipEntryRO entry = mHashMap.get(assetPath);
        if (entry == null || entry.mMethod != ZipArchiveEntry.STORED) {
            return null;
        }
        try {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(entry.mFile, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, entry.mOffset, entry.mCompressedLength);
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
