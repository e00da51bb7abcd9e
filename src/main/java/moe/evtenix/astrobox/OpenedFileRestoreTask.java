/*
 * Runs in the background to rebuild the opened-file bookkeeping kept in MainActivity's static
 * collections, then optionally caches a newly opened file intent. When asked, it reads a JSON
 * state from SharedPreferences, keeps only recent, bounded entries that lie inside the cache
 * directory, and persists the result. It then copies each URI of the new intent into a fresh
 * `batchDir/index/name` layout, within quotas on file count, bytes and batch directories, and
 * registers the copies. All shared collections are read and written under
 * `MainActivity.openedFileLock`, but the copying itself runs outside the lock. After pending files
 * appear, it posts a `MainActivityTask` of kind 2 to the UI thread of the live activity, if there
 * is one.
 */
package moe.evtenix.astrobox;

import core.OpenedFileToken;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OpenedFileRestoreTask implements Runnable {
    /**
     * When false, the restore step is skipped and empty token and fingerprint sets are used, so
     * the intent is never treated as a duplicate.
     */
    public final boolean restoreFromPrefs;
    public final File cacheDir;
    public final SharedPreferences prefs;
    /**
     * May be null, in which case only the restore step runs.
     */
    public final MainActivity.OpenedFileIntent openedFile;
    /**
     * When true, an intent whose fingerprint matches a restored fingerprint is also treated as
     * already handled, not just one with a matching token.
     */
    public final boolean verifyFingerprint;
    public final ContentResolver resolver;

    public OpenedFileRestoreTask(boolean restoreFromPrefs, MainActivity mainActivity, File cacheDir, SharedPreferences prefs, MainActivity.OpenedFileIntent openedFile, boolean verifyFingerprint, ContentResolver resolver) {
        this.restoreFromPrefs = restoreFromPrefs;
        this.cacheDir = cacheDir;
        this.prefs = prefs;
        this.openedFile = openedFile;
        this.verifyFingerprint = verifyFingerprint;
        this.resolver = resolver;
    }

    @Override
    public final void run() {
        try {
            boolean restoreFromPrefs = this.restoreFromPrefs;
            File cacheDir = this.cacheDir;
            SharedPreferences prefs = this.prefs;
            MainActivity.OpenedFileIntent openedFile = this.openedFile;
            boolean verifyFingerprint = this.verifyFingerprint;
            ContentResolver resolver = this.resolver;
            MainActivity.RestoredOpenedFileState restoredOpenedFileState;
            // Every shared collection is cleared and rebuilt in one critical section, so readers
            // that take the same lock never see a half-restored state.
            if (restoreFromPrefs) {
                synchronized (MainActivity.openedFileLock) {
                    MainActivity.pendingPaths.clear();
                    MainActivity.tokensByPath.clear();
                    MainActivity.fingerprintsByPath.clear();
                    MainActivity.completedAtByToken.clear();
                    MainActivity.fingerprintsByToken.clear();
                    long currentTimeMillis = System.currentTimeMillis();
                    LinkedHashSet<String> restoredTokens = new LinkedHashSet<>();
                    LinkedHashSet<String> restoredFingerprints = new LinkedHashSet<>();
                    String savedState = prefs.getString("state", null);
                    if (savedState != null) {
                        byte[] stateBytes = savedState.getBytes(Charsets.UTF_8);
                        // A state over 65536 UTF-8 bytes is ignored. The maps stay cleared, and
                        // that empty state is still pruned and persisted below.
                        if (stateBytes.length <= 65536) {
                            try {
                                // Any parse or I/O failure in this block is only logged at the
                                // catch below. Entries already added before the failure stay in
                                // the maps.
                                JSONObject stateObject = new JSONObject(savedState);
                                JSONArray completedArray = stateObject.optJSONArray("completed");
                                if (completedArray == null) {
                                    completedArray = new JSONArray();
                                }
                                ArrayList<OpenedFileToken> completedTokens = new ArrayList<>();
                                int completedCount = completedArray.length();
                                for (int i = 0; i < completedCount; i++) {
                                    JSONObject entry = completedArray.optJSONObject(i);
                                    if (entry != null) {
                                        String optToken = entry.optString("token");
                                        // optString yields an empty string for a missing key, so
                                        // blank and absent tokens are both treated as null and the
                                        // entry is dropped.
                                        String token = StringsKt.isBlank(optToken) ? null : optToken;
                                        if (token != null) {
                                            String optFingerprint = entry.optString("fingerprint");
                                            String fingerprint = StringsKt.isBlank(optFingerprint) ? null : optFingerprint;
                                            if (fingerprint != null) {
                                                // A missing timestamp reads as 0 and fails the
                                                // positive check below. For example, an entry
                                                // stamped 25 hours before `currentTimeMillis`
                                                // exceeds 86400000 ms and is dropped.
                                                long optLong = entry.optLong("timestamp", 0L);
                                                // Completed entries are only kept for one day.
                                                if (optLong > 0L && currentTimeMillis - optLong <= 86400000L) {
                                                    completedTokens.add(new OpenedFileToken(token, fingerprint, Long.valueOf(optLong)));
                                                }
                                            }
                                        }
                                    }
                                }
                                // Sorts by timestamp, newest first, and keeps at most 64 entries.
                                // With 100 valid entries, the 36 oldest are discarded and never
                                // reach the maps.
                                for (OpenedFileToken openedFileToken : (List<OpenedFileToken>) CollectionsKt.take(CollectionsKt.sortedWith(completedTokens,
                                        (OpenedFileToken a, OpenedFileToken b) -> b.timestamp.compareTo(a.timestamp)), 64)) {
                                    String token = openedFileToken.token;
                                    String fingerprint = openedFileToken.fingerprint;
                                    Long completedAt = openedFileToken.timestamp.longValue();
                                    MainActivity.completedAtByToken.put(token, completedAt);
                                    MainActivity.fingerprintsByToken.put(token, fingerprint);
                                    // Completed tokens go into the restored sets too, so the
                                    // intent check further down treats them as already handled.
                                    restoredTokens.add(token);
                                    restoredFingerprints.add(fingerprint);
                                }
                                cacheDir.mkdirs();
                                // The trailing separator keeps the prefix test strict. A sibling
                                // such as `/x/cache2/a` does not match the root `/x/cache/`.
                                String cacheRoot = cacheDir.getCanonicalFile().getPath() + File.separator;
                                JSONArray filesArray = stateObject.optJSONArray("files");
                                if (filesArray == null) {
                                    filesArray = new JSONArray();
                                }
                                LinkedHashSet<String> parentDirs = new LinkedHashSet<>();
                                int fileCount = filesArray.length();
                                long totalBytes = 0L;
                                for (int i = 0; i < fileCount; i++) {
                                    // Stops reading entries once 32 paths are pending, the same
                                    // cap the new-intent step enforces through `remainingSlots`.
                                    if (MainActivity.pendingPaths.size() >= 32) {
                                        break;
                                    }
                                    JSONObject entry = filesArray.optJSONObject(i);
                                    if (entry == null) {
                                        continue;
                                    }
                                    String optPath = entry.optString("path");
                                    String path = StringsKt.isBlank(optPath) ? null : optPath;
                                    if (path == null) {
                                        continue;
                                    }
                                    String optToken = entry.optString("token");
                                    String token = StringsKt.isBlank(optToken) ? null : optToken;
                                    if (token == null) {
                                        continue;
                                    }
                                    String optFingerprint = entry.optString("fingerprint");
                                    String fingerprint = StringsKt.isBlank(optFingerprint) ? null : optFingerprint;
                                    if (fingerprint == null) {
                                        continue;
                                    }
                                    // Canonicalization failure is caught, then mapped to null so
                                    // the entry is skipped instead of aborting the whole restore.
                                    Object canonicalFile;
                                    try {
                                        canonicalFile = new File(path).getCanonicalFile();
                                    } catch (Throwable th) {
                                        canonicalFile = ResultKt.createFailure(th);
                                    }
                                    if (canonicalFile instanceof Result.Failure) {
                                        canonicalFile = null;
                                    }
                                    File cachedFile = (File) canonicalFile;
                                    if (cachedFile == null) {
                                        continue;
                                    }
                                    // Only files inside the cache directory are restored.
                                    if (!cachedFile.getPath().startsWith(cacheRoot)) {
                                        continue;
                                    }
                                    if (!cachedFile.isFile()) {
                                        continue;
                                    }
                                    // The stored file name must already be in the exact form
                                    // `sanitizeFileName` produces. Any name it would alter, or map
                                    // to null, is skipped.
                                    if (!Objects.equals(MainActivity.sanitizeFileName(cachedFile.getName()), cachedFile.getName())) {
                                        continue;
                                    }
                                    long lastModified = cachedFile.lastModified();
                                    if (lastModified <= 0L || currentTimeMillis - lastModified > 86400000L) {
                                        continue;
                                    }
                                    long fileLength = cachedFile.length();
                                    // Each file is capped at 64 MiB (67108864 bytes).
                                    if (fileLength > 67108864L) {
                                        continue;
                                    }
                                    // The running total is capped at 256 MiB. An entry that would
                                    // overflow it is skipped, but the loop goes on, so a smaller
                                    // later file can still fit.
                                    long newTotalBytes = totalBytes + fileLength;
                                    if (newTotalBytes > 268435456L) {
                                        continue;
                                    }
                                    // New files are written as `batchDir/index/name`, so the
                                    // grandparent is the batch directory. At most 8 distinct batch
                                    // directories are kept.
                                    File parentFile = new File(cachedFile.getPath()).getParentFile();
                                    File parentFile2 = parentFile != null ? parentFile.getParentFile() : null;
                                    String parentPath = parentFile2 != null ? parentFile2.getPath() : null;
                                    if (parentPath == null) {
                                        continue;
                                    }
                                    // An already-counted batch directory is always allowed. Only a
                                    // new one is refused once 8 are present.
                                    if (!parentDirs.contains(parentPath) && parentDirs.size() >= 8) {
                                        continue;
                                    }
                                    // The first entry for a path wins. Later duplicates add
                                    // nothing to the counts, the byte total or the maps.
                                    if (!MainActivity.tokensByPath.containsKey(cachedFile.getPath())) {
                                        parentDirs.add(parentPath);
                                        MainActivity.pendingPaths.add(cachedFile.getPath());
                                        MainActivity.tokensByPath.put(cachedFile.getPath(), token);
                                        MainActivity.fingerprintsByPath.put(cachedFile.getPath(), fingerprint);
                                        restoredTokens.add(token);
                                        restoredFingerprints.add(fingerprint);
                                        totalBytes = newTotalBytes;
                                    }
                                }
                            } catch (Throwable th) {
                                Log.w("AstroBoxFileOpen", "failed to restore opened-file state", th);
                            }
                        }
                    }
                    MainActivity.pruneOpenedFileCache(cacheDir);
                    // Restored tokens are remembered in insertion order: completed tokens first,
                    // then tokens of pending files.
                    Iterator iterator = restoredTokens.iterator();
                    while (iterator.hasNext()) {
                        MainActivity.rememberRecentIntent((String) iterator.next());
                    }
                    // A failed persist is only logged. The in-memory state rebuilt above is kept.
                    if (!MainActivity.persistOpenedFileState(prefs)) {
                        Log.w("AstroBoxFileOpen", "failed to persist restored opened-file state");
                    }
                    restoredOpenedFileState = new MainActivity.RestoredOpenedFileState(restoredTokens, restoredFingerprints, !MainActivity.pendingPaths.isEmpty());
                }
            } else {
                Set<String> emptySet = Collections.emptySet();
                restoredOpenedFileState = new MainActivity.RestoredOpenedFileState(emptySet, emptySet, false);
            }
            // The UI task is posted only when restored files are pending and the activity
            // reference still resolves. Otherwise nothing is scheduled.
            if (restoredOpenedFileState.hasPendingFiles) {
                Reference reference = MainActivity.currentActivity;
                if (reference != null) {
                    MainActivity mainActivity = (MainActivity) reference.get();
                    if (mainActivity != null) {
                        mainActivity.runOnUiThread(new MainActivityTask(mainActivity, 2));
                    }
                }
            }
            // Skips the intent if its token was restored, or, with `verifyFingerprint`, if its
            // fingerprint was. With restore disabled both sets are empty, so a non-null intent
            // always proceeds.
            if (openedFile != null && !((Set) restoredOpenedFileState.tokens).contains(openedFile.token)
                    && (!verifyFingerprint || !((Set) restoredOpenedFileState.fingerprints).contains(openedFile.fingerprint))) {
                long remainingBytes;
                int remainingSlots;
                boolean hasRoomForParent;
                // Remaining quota is measured once under the lock. The lock is released for the
                // slow copy and taken again only to register the results.
                synchronized (MainActivity.openedFileLock) {
                    Set<String> parentDirs = new LinkedHashSet<>();
                    long usedBytes = 0L;
                    for (String pendingPath : (ConcurrentLinkedQueue<String>) MainActivity.pendingPaths) {
                        // Sizes come from the files on disk. A missing file reports length 0, and
                        // the sum is clamped at 256 MiB at each step.
                        usedBytes += new File(pendingPath).length();
                        if (usedBytes > 268435456L) {
                            usedBytes = 268435456L;
                        }
                        File parentFile = new File(pendingPath).getParentFile();
                        File parentFile2 = parentFile != null ? parentFile.getParentFile() : null;
                        String parentPath = parentFile2 != null ? parentFile2.getPath() : null;
                        if (parentPath != null) {
                            parentDirs.add(parentPath);
                        }
                    }
                    remainingBytes = 268435456L - usedBytes;
                    if (remainingBytes < 0L) {
                        remainingBytes = 0L;
                    }
                    // For example, with 30 pending paths only 2 slots remain, so only the first 2
                    // URIs of the intent are considered.
                    remainingSlots = 32 - MainActivity.pendingPaths.size();
                    if (remainingSlots < 0) {
                        remainingSlots = 0;
                    }
                    // The batch created below adds one more batch directory, so fewer than 8 must
                    // exist already.
                    hasRoomForParent = parentDirs.size() < 8;
                }
                if (hasRoomForParent && remainingBytes > 0L && remainingSlots > 0) {
                    // Milliseconds plus nanoTime make a new directory name for each run, so
                    // batches do not share entry directories.
                    File batchDir = new File(cacheDir, System.currentTimeMillis() + "-" + System.nanoTime());
                    ArrayList<String> cachedPaths = new ArrayList<>();
                    // One batch may copy at most 128 MiB, or less if the global quota is tighter.
                    // For example, with 200 MiB in use, remainingBytes is 56 MiB and batchLimit is
                    // 56 MiB.
                    long batchLimit = Math.min(134217728L, remainingBytes);
                    Iterator iterator = CollectionsKt.take(openedFile.uris, remainingSlots).iterator();
                    int index = 0;
                    long copiedBytes = 0L;
                    while (iterator.hasNext()) {
                        Object item = iterator.next();
                        // The index advances for every URI, skipped or not, so each entry
                        // directory name matches the URI's position in the list.
                        int nextIndex = index + 1;
                        if (index < 0) {
                            throw new ArithmeticException("Index overflow has happened.");
                        }
                        Uri uri = (Uri) item;
                        // Once the batch limit is reached, the remaining URIs are passed over
                        // without being queried or opened.
                        if (copiedBytes < batchLimit) {
                            MainActivity.OpenedFileMetadata metadata;
                            try {
                                // Reads only the display name and size. A null cursor, a missing
                                // name column, an empty cursor or a name that sanitizes to null
                                // all leave metadata null, and the URI is skipped.
                                Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
                                if (cursor == null) {
                                    metadata = null;
                                } else {
                                    try {
                                        int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                        if (nameColumn >= 0 && cursor.moveToFirst()) {
                                            String displayName = MainActivity.sanitizeFileName(cursor.getString(nameColumn));
                                            if (displayName == null) {
                                                metadata = null;
                                            } else {
                                                int sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE);
                                                Long size;
                                                if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) {
                                                    long rawSize = cursor.getLong(sizeColumn);
                                                    // A negative size, like a null or missing size
                                                    // column, is treated as unknown.
                                                    size = rawSize < 0L ? null : Long.valueOf(rawSize);
                                                } else {
                                                    size = null;
                                                }
                                                metadata = new MainActivity.OpenedFileMetadata(displayName, size);
                                            }
                                        } else {
                                            metadata = null;
                                        }
                                    } catch (Throwable th) {
                                        // Closes the cursor and rethrows. The outer catch then
                                        // logs and sets metadata to null, so a failing provider
                                        // skips only this URI.
                                        CloseableKt.closeFinally(cursor, th);
                                        throw th;
                                    }
                                    cursor.close();
                                }
                            } catch (Throwable th) {
                                Log.w("AstroBoxFileOpen", "failed to query opened file metadata", th);
                                metadata = null;
                            }
                            if (metadata != null) {
                                // The per-file limit is 64 MiB, or whatever is left of the batch.
                                // For example, with batchLimit 56 MiB and 20 MiB already copied,
                                // fileLimit is 36 MiB.
                                long fileLimit = Math.min(67108864L, batchLimit - copiedBytes);
                                Long size = metadata.size;
                                // A known size over the limit is rejected before any I/O. An
                                // unknown size is still copied, with the limit enforced while
                                // streaming.
                                if (size != null && size > fileLimit) {
                                    Log.w("AstroBoxFileOpen", "skipping oversized file '" + metadata.name + "'");
                                } else {
                                    File entryDir = new File(batchDir, String.valueOf(index));
                                    File targetFile = new File(entryDir, metadata.name);
                                    Long written;
                                    try {
                                        File parentFile = targetFile.getParentFile();
                                        if (parentFile != null) {
                                            parentFile.mkdirs();
                                        }
                                        InputStream openInputStream = resolver.openInputStream(uri);
                                        if (openInputStream == null) {
                                            throw new IOException("content provider returned no input stream");
                                        }
                                        // Wraps the provider stream in an 8 KiB buffer unless it
                                        // is already a BufferedInputStream.
                                        BufferedInputStream bufferedInputStream = openInputStream instanceof BufferedInputStream ? (BufferedInputStream) openInputStream : new BufferedInputStream(openInputStream, 8192);
                                        long total;
                                        try {
                                            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(targetFile), 8192);
                                            try {
                                                byte[] buffer = new byte[8192];
                                                total = 0L;
                                                while (true) {
                                                    int read = bufferedInputStream.read(buffer);
                                                    if (read < 0) {
                                                        break;
                                                    }
                                                    total += (long) read;
                                                    // The check runs before each write, so at most
                                                    // fileLimit bytes reach the target. The exception
                                                    // then removes the partial file.
                                                    if (total > fileLimit) {
                                                        throw new IOException("opened file exceeds size limit");
                                                    }
                                                    bufferedOutputStream.write(buffer, 0, read);
                                                }
                                            } catch (Throwable th) {
                                                CloseableKt.closeFinally(bufferedOutputStream, th);
                                                throw th;
                                            }
                                            bufferedOutputStream.close();
                                        } catch (Throwable th) {
                                            CloseableKt.closeFinally(bufferedInputStream, th);
                                            throw th;
                                        }
                                        bufferedInputStream.close();
                                        written = total;
                                    } catch (Throwable th) {
                                        // Any copy failure deletes the target, logs, and marks the
                                        // entry unwritten, so its entry directory is removed
                                        // below.
                                        targetFile.delete();
                                        Log.w("AstroBoxFileOpen", "failed to cache opened file", th);
                                        written = null;
                                    }
                                    if (written == null) {
                                        FilesKt.deleteRecursively(entryDir);
                                    } else {
                                        // Adds the bytes actually read, not the provider-reported
                                        // size, to the batch total.
                                        copiedBytes = written + copiedBytes;
                                        // The canonical path is stored, the same form the restore
                                        // step compares against the cache root.
                                        String canonicalPath = targetFile.getCanonicalPath();
                                        cachedPaths.add(canonicalPath);
                                    }
                                }
                            }
                        }
                        index = nextIndex;
                    }
                    // If no URI could be cached, the empty batch directory is removed and the
                    // intent token is forgotten.
                    if (cachedPaths.isEmpty()) {
                        FilesKt.deleteRecursively(batchDir);
                        MainActivity.forgetRecentIntent(openedFile.token);
                    } else {
                        boolean persisted;
                        synchronized (MainActivity.openedFileLock) {
                            for (String cachedPath : cachedPaths) {
                                MainActivity.pendingPaths.add(cachedPath);
                                MainActivity.tokensByPath.put(cachedPath, openedFile.token);
                                MainActivity.fingerprintsByPath.put(cachedPath, openedFile.fingerprint);
                            }
                            // The token now has pending files, so it is dropped from the
                            // completed-token maps.
                            MainActivity.completedAtByToken.remove(openedFile.token);
                            MainActivity.fingerprintsByToken.remove(openedFile.token);
                            persisted = MainActivity.persistOpenedFileState(prefs);
                            if (!persisted) {
                                // Roll back the new entries when they could not be saved.
                                for (String cachedPath : cachedPaths) {
                                    MainActivity.pendingPaths.remove(cachedPath);
                                    MainActivity.tokensByPath.remove(cachedPath);
                                    MainActivity.fingerprintsByPath.remove(cachedPath);
                                }
                            }
                        }
                        // If persisting fails, the copied batch is deleted and the token
                        // forgotten, matching the in-memory rollback above.
                        if (!persisted) {
                            FilesKt.deleteRecursively(batchDir);
                            MainActivity.forgetRecentIntent(openedFile.token);
                        } else {
                            Reference reference = MainActivity.currentActivity;
                            if (reference != null) {
                                MainActivity mainActivity = (MainActivity) reference.get();
                                if (mainActivity != null) {
                                    mainActivity.runOnUiThread(new MainActivityTask(mainActivity, 2));
                                }
                            }
                        }
                    }
                } else {
                    // If no slot, byte quota or batch-directory room is left, no files are copied.
                    // The token is forgotten and a warning logged.
                    MainActivity.forgetRecentIntent(openedFile.token);
                    Log.w("AstroBoxFileOpen", "opened-file cache quota reached");
                }
            }
        } catch (Throwable th) {
            // Every failure escapes run unwrapped. Nothing here is caught except the per-entry and
            // per-URI failures handled above.
            throw OpenedFileRestoreTask.<RuntimeException>sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions such as IOException from run() unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
