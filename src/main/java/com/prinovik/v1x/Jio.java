/*
 * Gives the app's Lua state two helpers: copying a bundled asset onto disk, and publishing the
 * device's storage volumes as Lua globals. copy_assets resolves the asset path, makes sure the
 * destination directory exists, then streams the bytes across. pushExternalStoragePaths reads the
 * volumes by reflection and builds a Lua table on the stack of app.L. It then stores that table as
 * APP_STORAGES and, if a path was found, a single chosen path as APP_STORAGE_EXT.
 */
package com.prinovik.v1x;

import android.content.Context;
import android.os.storage.StorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.garmera.Lua;

public class Jio {
    final JApp app;
    public Jio(JApp a)
    {
        app=a;
    }
    public boolean copy_assets(String src,String filename,String dest,String name)
    {
        try {
            InputStream in=null;
            // An empty src opens the asset from the asset root; otherwise src is a folder prefix,
            // so src "fonts" with filename "a.ttf" opens "fonts/a.ttf".
            if ( src.equals("") )
            {
                in=app.getAssets().open(filename);
            }
            else {
                in=app.getAssets().open(src+"/"+filename);
            }
            // A null dest falls back to the app's internal files directory; a given dest is
            // created with parents if missing, and a failed mkdirs ends the call with false.
            if ( dest!=null )
            {
                final File dir=new File(dest);
                if (!dir.exists())
                    if (!dir.mkdirs()) throw new Exception("mkdirs failed");
            }
            else
            {
                dest=app.getFilesDir().toString();
            }
            // Determine the destination path
            String dest_file;
            // A non-null name renames the copy; otherwise the asset's own filename is kept.
            if ( name!=null )
                dest_file=dest+"/"+name;
            else
                dest_file=dest+"/"+filename;
            // Create a destination File object
            File f=new File(dest_file);
            // Create the file
            f.createNewFile();
            // Open an OutputStream to write data to the file
            OutputStream out = new FileOutputStream(dest_file);
            // Create a buffer to hold the data
            byte[] buffer = new byte[1024];
            int read;
            // Read data from the input stream and write it to the output stream
            while ( (read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
            // Close the input and output streams
            in.close();
            // Flush the output stream to make sure all data is written
            out.flush();
            out.close();
        }
        catch(Exception e){
            // Any failure, such as a missing asset or an unwritable path, is reported by returning
            // false instead of throwing.
            e.printStackTrace();
            return false;
        }
        return true;
    }
    public void pushExternalStoragePaths()
    {
        StorageManager storageManager=(StorageManager)app.getSystemService(Context.STORAGE_SERVICE);
        long L=app.L;
        // The outer table stays just below each per-volume entry table, so setfield with -2 fills
        // the entry and rawseti with -2 appends the entry to the outer table.
        Lua.newtable(L);
        String path_ext=null;
        try {
            Class<?> storageVolume=Class.forName("android.os.storage.StorageVolume");
            Method mStorageVolumes=storageManager.getClass().getMethod("getVolumeList");
            Method mPath=storageVolume.getMethod("getPath");
            Method mRemovable=storageVolume.getMethod("isRemovable");
            Object ret=mStorageVolumes.invoke(storageManager);
            int len=Array.getLength(ret);
            boolean path_ext_removable=false;
            int n=0;
            for ( int jj=0; jj<len; jj++ )
            {
                Object v=Array.get(ret,jj);
                String path=(String) mPath.invoke(v);
                boolean removable=(boolean) mRemovable.invoke(v);
                // Volumes without a path are skipped before n is incremented, so the Lua indices
                // stay contiguous from 1.
                if ( path==null ) continue;
                // Take the first path found; a removable first pick is replaced
                // by the next non-removable one
                if ( path_ext==null ) {
                    path_ext=path;
                    path_ext_removable=removable;
                }
                else if ( !removable && path_ext_removable )
                {
                    path_ext=path;
                    path_ext_removable=false;
                }
                Lua.newtable(L);
                Lua.pushstring(L,path);
                Lua.setfield(L,-2,"path");
                Lua.pushboolean(L,removable);
                Lua.setfield(L,-2,"removable");
                Lua.rawseti(L,-2,++n);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // setglobal pops the table, so the stack returns to its depth before the call.
        Lua.setglobal(L,"APP_STORAGES");
        if ( path_ext != null ) {
            Lua.pushstring(L, path_ext);
            Lua.setglobal(L, "APP_STORAGE_EXT");
        }
    }
}
