/*
 * Keeps each request as one file named by its id, a dot and its type. The synchronized methods
 * share the folder and the id counter, and init must run first because the others list that
 * folder. Only the id and the body are read back.
 */
package com.ralnevan.ww.android.network.util;

import android.content.Context;

import com.ralnevan.global.android.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A RequestStore in the app's files: init(name) opens the folder "name", where each request is a
 * file named by its id (the oldest has the lowest) and its type, so they stay across restarts.
 */
public class NetworkHelper implements RequestStore
{
    private static final String TAG = "NetworkHelper";

    private final Context context;
    private final AtomicBoolean reading = new AtomicBoolean(false);
    private File folder;
    private long lastId;

    public NetworkHelper(Context context)
    {
        this.context = context;
    }

    public synchronized void init(String name)
    {
        // Seeds lastId with the highest id already on disk, so new ids continue after a restart:
        // files 3.x and 7.x make the next save 8.x.
        folder = new File(context.getFilesDir(), name);
        folder.mkdirs();
        for (String file : folder.list())
            lastId = Math.max(lastId, idOf(file));
    }

    public boolean acquireReadLock()
    {
        // Only the first caller gets true; every later call gets false until releaseReadLock,
        // which any thread may call.
        return reading.compareAndSet(false, true);
    }

    public void releaseReadLock()
    {
        reading.set(false);
    }

    public synchronized StoredRequest nextFailedRequest()
    {
        File oldest = null;
        for (File file : folder.listFiles())
        {
            // The oldest request is the one with the lowest id, found by scanning the whole
            // folder; its file stays until deleteRequest removes it.
            if (oldest == null || idOf(file.getName()) < idOf(oldest.getName()))
                oldest = file;
        }
        if (oldest == null)
            return null;
        try (FileInputStream in = new FileInputStream(oldest))
        {
            byte[] body = new byte[(int) oldest.length()];
            for (int read = 0; read < body.length;)
                read += in.read(body, read, body.length - read);
            return new StoredRequest(idOf(oldest.getName()), new String(body, StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            Logger.error(TAG, "Cannot read " + oldest, e);
            return null;
        }
    }

    public synchronized void deleteRequest(long id) throws Exception
    {
        for (File file : folder.listFiles())
        {
            // Every file with the id is deleted. An id with no file does nothing, and a file that
            // cannot be deleted throws.
            if (idOf(file.getName()) == id && !file.delete())
                throw new IOException("Cannot delete " + file);
        }
    }

    public synchronized void saveRequest(String type, String body)
    {
        // The id is raised before the file is named, so no two saves in one run share an id. On a
        // write error the request is only logged.
        File file = new File(folder, (++lastId) + "." + type);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            Logger.error(TAG, "Cannot store " + file, e);
        }
    }

    private static long idOf(String fileName)
    {
        return Long.parseLong(fileName.substring(0, fileName.indexOf('.')));
    }
}
