/*
 * Static helpers for file-system work, object persistence and thread signalling. Recursive walkers
 * delete, measure or list a directory tree, and each treats a path whose listFiles() returns null
 * as a single file. The two getFileList overloads give either a newline-separated text listing or
 * a flat list of File objects. serializeObject and deSerializeObject write and read one object
 * through buffered object streams, and they report failure as false or null instead of throwing.
 * waitSema and kickSema wait on and notify the object passed in, so both sides must share that one
 * lock object.
 */
package com.lge.mobilemigration.utils;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

public class BNRJavaUtil
{

    /**
     * Sleeps the calling thread; if it is interrupted, it prints the stack trace and returns
     * early.
     */
    public static void sleepThread(int millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Closes the stream if it is non-null. Any IOException is printed instead of thrown, so the
     * method can be called from finally blocks.
     */
    public static void closeStreamSilently(OutputStream os)
    {
        if (os != null)
        {
            try
            {
                os.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Input-stream counterpart of the method above, with the same null check and the same
     * swallowed IOException.
     */
    public static void closeStreamSilently(InputStream is)
    {
        if (is != null)
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * 폴더를 생성한다.
     * 
     * @param path
     */
    public static void makeDir(String path)
    {
        File dir = new File(path);
        if (!dir.exists())
        {
            // Permissions are widened only when the directory is newly created, so an existing
            // directory keeps its modes. mkdirs also creates missing parents, but only the last
            // directory gets execute and read for all users (ownerOnly false).
            dir.mkdirs();
            dir.setExecutable(true, false);
            dir.setReadable(true, false);
        }
    }

    /**
     * Deletes a file or a whole directory tree, depth first. A null or missing path does nothing,
     * and File.delete failures are ignored, so part of the tree may remain.
     */
    public static void deleteAllFile(String path)
    {
        if (path == null)
        {
            return;
        }

        File fileObj = new File(path);

        if (!fileObj.exists())
        {
            return;
        }

        File[] targets = fileObj.listFiles();

        // listFiles returns null for a regular file and for an unreadable directory. This branch
        // therefore deletes a single file and stops.
        if (targets == null)
        {
            if (fileObj.isFile())
            {
                fileObj.delete();
            }

            return;
        }

        // Indices of subdirectories are kept so they can be deleted after the loop. Each recursive
        // call has first emptied them, since File.delete removes only empty directories.
        Vector<Integer> dirTargets = new Vector<Integer>();
        int i, j;

        for (i = 0; i < targets.length; i++)
        {
            if (targets[i].isDirectory())
            {
                dirTargets.add(i);
                deleteAllFile(targets[i].getAbsolutePath());
            }
            else
            {
                targets[i].delete();
            }
        }

        for (j = 0; j < dirTargets.size(); j++)
        {
            targets[dirTargets.get(j)].delete();
        }

        // The directory itself is deleted last, after its contents.
        fileObj.delete();
    }

    /**
     * Returns the total byte count of a file or tree. A path with no listing returns its own
     * length (0 if it does not exist, per File.length), and a directory sums the lengths of all
     * files below it. For example, a folder holding a 100-byte file and a subfolder with a 50-byte
     * file yields 150.
     */
    public static long getAllSize(String path)
    {
        File fileObj = new File(path);
        File[] targets = fileObj.listFiles();

        if (targets == null)
        {
            return fileObj.length();
        }

        long size = 0;
        int i;
        for (i = 0; i < targets.length; i++)
        {
            if (targets[i].isDirectory())
            {
                size += getAllSize(targets[i].getAbsolutePath());
            }
            else
            {
                File file = new File(targets[i].getAbsolutePath());
                size += file.length();
            }
        }

        return size;
    }

    /**
     * 폴더내의 파일리스트를 가져온다.
     * 
     * @param path
     * @return
     */
    public static String getFileList(String path, String ignorePath)
    {
        // The root path heads the listing, followed by every entry below it, one absolute path per
        // line.
        return path + "\n" + getSubDirFileList(path, ignorePath);
    }

    /**
     * 주읹터리 하위 디렉터리..
     * 
     * @param dirPath
     * @return
     */
    private static String getSubDirFileList(String dirPath, String ignorePath)
    {
        // Builds the listing by string concatenation in directory-listing order, so each directory
        // line is followed at once by its own contents. A directory whose absolute path equals
        // ignorePath is skipped along with its whole subtree. Files are never matched against
        // ignorePath.
        String ret = "";

        File fileObj = new File(dirPath);
        File[] targets = fileObj.listFiles();

        // A plain file given as dirPath yields just its own line, and a missing path yields an
        // empty string.
        if (targets == null)
        {
            if (fileObj.isFile())
            {
                ret += fileObj.getAbsolutePath() + "\n";
            }

            return ret;
        }

        int i;
        for (i = 0; i < targets.length; i++)
        {
            if (targets[i].isDirectory())
            {
                if (!targets[i].getAbsolutePath().equals(ignorePath))
                {
                    ret += targets[i].getAbsolutePath() + "\n";
                    ret += getSubDirFileList(targets[i].getAbsolutePath(), ignorePath);
                }
            }
            else
            {
                ret += targets[i].getAbsolutePath() + "\n";
            }
        }

        return ret;
    }

    /**
     * 디렉터리의 파일리스트를 구한다.
     * 
     * @param dirPath
     * @return
     */
    public static ArrayList<File> getFileList(String dirPath)
    {
        // dirPath may hold several paths, and the files found under each are joined in the order
        // given.
        ArrayList<File> fileList = new ArrayList<File>();

        String[] paths;
        // If any quote is present, the input is read as a fully quoted list. The first and last
        // characters are stripped and the rest is split on quote-space-quote, so "/a b" "/c" gives
        // /a b and /c. Otherwise the input is split on single spaces, so paths that contain spaces
        // must be quoted.
        if (dirPath.contains("\""))
        {
            paths = dirPath.trim().substring(1, dirPath.trim().length() - 1).split("\" \"");
        }
        else
        {
            paths = dirPath.trim().split(" ");
        }

        for (int i = 0; i < paths.length; i++)
        {
            fileList.addAll(getOnlyFileList(paths[i]));
        }

        return fileList;
    }

    /**
     * 주읹터리 하위 디렉터리..
     * 
     * @param dirPath
     * @return
     */
    private static ArrayList<File> getOnlyFileList(String dirPath)
    {
        // Flattens a tree into its regular files only: directories are descended into but never
        // added. A single file returns a one-element list, and a missing path returns an empty
        // one.
        ArrayList<File> fileList = new ArrayList<File>();

        File fileObj = new File(dirPath);
        File[] targets = fileObj.listFiles();

        if (targets == null)
        {
            if (fileObj.isFile())
            {
                fileList.add(fileObj);
            }

            return fileList;
        }

        for (File target : targets)
        {
            if (target.isDirectory())
            {
                fileList.addAll(getOnlyFileList(target.getAbsolutePath()));
            }
            else
            {
                fileList.add(target);
            }
        }

        return fileList;
    }

    public static boolean serializeObject(String filePath, Object object)
    {
        if (filePath == null)
        {
            return false;
        }

        // Becomes true only once writeObject returns without an IOException; any failure leaves it
        // false and is only printed.
        boolean bReturn = false;
        ObjectOutputStream oos = null;
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;

        try
        {
            fos = new FileOutputStream(filePath);
            bos = new BufferedOutputStream(fos);
            oos = new ObjectOutputStream(bos);
            oos.writeObject(object);

            bReturn = true;
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The outermost stream is closed first, so the object and buffer layers flush into the
            // file stream before it closes.
            closeStreamSilently(oos);
            closeStreamSilently(bos);
            closeStreamSilently(fos);
        }
        return bReturn;
    }

    public static Object deSerializeObject(String filePath)
    {
        // Returns null for a null path, a missing file, or any read or class-resolution failure,
        // so callers cannot tell these apart from a stored null.
        Object object = null;
        if (filePath == null)
        {
            return null;
        }

        File file = new File(filePath);
        if (!file.exists())
        {
            return null;
        }

        ObjectInputStream ois = null;
        BufferedInputStream bis = null;
        FileInputStream fis = null;

        try
        {
            fis = new FileInputStream(filePath);
            bis = new BufferedInputStream(fis);
            ois = new ObjectInputStream(bis);
            // Reads exactly one object, the counterpart of serializeObject; the caller must cast
            // it to the expected type.
            object = ois.readObject();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (StreamCorruptedException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        finally
        {
            closeStreamSilently(ois);
            closeStreamSilently(bis);
            closeStreamSilently(fis);
        }
        return object;
    }

    /**
     * Copies fromFile into toFile in 512 KiB chunks. toFile is opened in append mode, so its
     * existing content is kept and the copy is added at the end. Any exception is printed and the
     * method returns normally, giving no result that reports success.
     */
    public static void fileCopy(File fromFile, File toFile)
    {
        BufferedInputStream inputStream = null;
        BufferedOutputStream outStream = null;
        int count = 0;
        byte[] buffer = new byte[1024 * 512];
        try
        {
            inputStream = new BufferedInputStream(new FileInputStream(fromFile));
            outStream = new BufferedOutputStream(new FileOutputStream(toFile, true));
            while (true)
            {
                count = inputStream.read(buffer);
                // read returns -1 at end of stream; a zero count also ends the loop.
                if (count <= 0)
                    break;
                outStream.write(buffer, 0, count);
            }
            outStream.flush();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (outStream != null)
            {
                try
                {
                    outStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Semaphore.
     * for multithreading wait
     * 
     * @param pObjSema
     * @param timeoutms
     */
    public static void waitSema(Object pObjSema, long timeoutms)
    {
        // Blocks for up to timeoutms milliseconds until kickSema is called on the same object.
        // Under Object.wait, a timeout of 0 waits with no limit, and the call can also return on
        // timeout, on interrupt or spuriously without a notify. A null object returns at once.
        if (pObjSema == null)
        {
            return;
        }

        try
        {
            synchronized (pObjSema)
            {
                Log.i("waitSema", "Enter Wait");
                pObjSema.wait(timeoutms);
                Log.i("waitSema", "Exit Wait");
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Semaphore.
     * for multithreading wakeup
     * 
     * @param pObjSema
     */
    public static void kickSema(Object pObjSema)
    {
        // notify wakes at most one thread waiting in waitSema on this object. If no thread is
        // waiting yet, the signal is not kept, and a later waitSema still blocks until its
        // timeout.
        if (pObjSema == null)
        {
            return;
        }

        synchronized (pObjSema)
        {
            Log.i("kickSema", "Notify Sema");
            pObjSema.notify();
        }
    }

    /**
     * Renames srcPath into destDir and returns whether the file ended up there. destDir is joined
     * to fileName without a separator, so it must end with one. A missing source returns false,
     * and the destination directory is created when absent.
     */
    public static boolean moveFile(String srcPath, String destDir, String fileName)
    {
        boolean bReturn = false;

        File srcFile = new File(srcPath);
        File destDirFile = new File(destDir);
        File destFile = new File(destDir + fileName);

        if (!srcFile.exists())
        {
            return bReturn;
        }

        if (!destDirFile.exists())
        {
            destDirFile.mkdirs();
        }

        // An existing target with the same length as the source counts as already moved. It
        // returns true without touching the source.
        if (destFile.exists() && destFile.length() == srcFile.length())
        {
            return true;
        }

        // On a name clash, candidates are built as name(idx).ext from idx 0 upward: photo.jpg,
        // then photo(0).jpg, then photo(1).jpg. Once idx reaches 30 the loop stops and false is
        // returned. This path needs a dot in fileName, since lastIndexOf returns -1 otherwise and
        // substring throws.
        int idx = 0;
        while (true)
        {
            if (destFile.exists())
            {
                String fName = fileName.substring(0, fileName.lastIndexOf('.'));
                String fExt = fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length());

                destFile = new File(destDir + fName + "(" + idx + ")." + fExt);
                idx++;

                if (idx >= 30)
                {
                    break;
                }
            }
            else
            {
                // The renameTo result becomes the return value; File.renameTo can fail, for
                // example, across file systems.
                bReturn = srcFile.renameTo(destFile);
                break;
            }
        }

        return bReturn;
    }

    /**
     * Scans the top level of external storage for directories whose names contain RUN_. It returns
     * the first one whose modification time is within 30 seconds of now, per isLatest. Every
     * candidate it checks is passed to File.delete, including the one returned, so the returned
     * File may name a path that no longer exists. null means no recent match.
     */
    public static File searchOTGRUNDir()
    {
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        String[] fileList = file.list();
        List<File> list = new ArrayList<File>();

        for (String name : fileList)
        {
            if (name.contains("RUN_"))
            {
                File folder = new File(file, name);

                if (folder.isDirectory())
                {
                    list.add(folder);
                }
            }
        }

        for (File folderName : list)
        {
            if (isLatest(folderName))
            {
                folderName.delete();
                return folderName;
            }

            folderName.delete();
        }

        return null;
    }

    /**
     * Same scan and delete-as-checked selection as searchOTGRUNDir, for directories whose names
     * contain cancel_.
     */
    public static File searchOTGCancelDir()
    {
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        String[] fileList = file.list();
        List<File> list = new ArrayList<File>();

        for (String name : fileList)
        {
            if (name.contains("cancel_"))
            {
                File folder = new File(file, name);

                if (folder.isDirectory())
                {
                    list.add(folder);
                }
            }
        }

        for (File folderName : list)
        {
            if (isLatest(folderName))
            {
                folderName.delete();
                return folderName;
            }

            folderName.delete();
        }

        return null;
    }

    /**
     * Compares only the time of day: the folder's modification time and the current time are each
     * reduced to seconds since midnight in the default time zone. Returns true when they differ by
     * less than 30 seconds either way. For example, modified at 10:15:05 and now 10:15:30 gives a
     * gap of 25, so true; now 10:15:40 gives 35, so false.
     */
    private static boolean isLatest(File folder)
    {
        long modifiedTime = folder.lastModified();

        // get Modified Time
        SimpleDateFormat hour = new SimpleDateFormat("HH");
        SimpleDateFormat min = new SimpleDateFormat("mm");
        SimpleDateFormat sec = new SimpleDateFormat("ss");

        int hrTime = Integer.parseInt(hour.format(modifiedTime));
        int minTime = Integer.parseInt(min.format(modifiedTime));
        int secTime = Integer.parseInt(sec.format(modifiedTime));

        MMLog.d("isLatest - modified : " + hrTime + ":" + minTime + ":" + secTime);

        // get Current Time
        int hrCurrent = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int minCurrent = Calendar.getInstance().get(Calendar.MINUTE);
        int secCurrent = Calendar.getInstance().get(Calendar.SECOND);

        MMLog.d("isLatest - current : " + hrCurrent + " : " + minCurrent + " : " + secCurrent);

        // Compare
        int hrGap = hrCurrent * 60 * 60 + minCurrent * 60 + secCurrent - (hrTime * 60 * 60 + minTime * 60 + secTime);
        if (-30 < hrGap && hrGap < 30)
        {
            return true;
        } // 30 second

        return false;
    }
}
