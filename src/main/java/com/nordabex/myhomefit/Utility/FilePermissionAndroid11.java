/*
 * Copies files between the app's cache or database folder and a folder the user can see, choosing
 * the storage route by Android version. Below API 30 (R) it works on plain File paths under
 * external storage. From R on it uses one directory tree the user granted through the Storage
 * Access Framework, and the system's persisted URI permission list serves as the class's only
 * shared state. setDirectoryFromPersistedUriPermissions stores that grant, and every R-and-later
 * path reads it back through getDirectoryFromPersistedUriPermissions, resolves it as a
 * DocumentFile and finds or creates the named child by display name. Until a grant exists those
 * paths return null or false, and most failures are logged and reported through null or false
 * return values.
 */
package com.nordabex.myhomefit.Utility;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.nordabex.myhomefit.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.List;

/**
 * Holds only static helpers and no fields, so calls can come in any order once a directory grant
 * exists.
 */
public class FilePermissionAndroid11 {
   /**
    * Replaces the stored folder by releasing whatever grant the lookup currently returns, then
    * taking a persistable read and write grant on the new URI. The new URI must come from a result
    * granted with persistable flags, or takePersistableUriPermission throws a SecurityException.
    */
   public static void setDirectoryFromPersistedUriPermissions(@NonNull Context context, @NonNull Uri uriDirectory) {
      MyLog.info("Uri: " + uriDirectory.toString());
      Uri dirPermittedUri = getDirectoryFromPersistedUriPermissions(context);
      //Permission Revoke
      if (dirPermittedUri != null) {
         // Readers only ever look at the first persisted entry, so releasing the old grant first
         // stops the previous folder from still being the one returned.
         context.getContentResolver().releasePersistableUriPermission(dirPermittedUri,
               Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      }
      context.getContentResolver().takePersistableUriPermission(uriDirectory,
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
   }
   @Nullable
   public static Uri getDirectoryFromPersistedUriPermissions(@NonNull Context context) {
      final ContentResolver resolver = context.getContentResolver();
      final List<UriPermission> uriPermissions = resolver.getPersistedUriPermissions();
      if (uriPermissions.isEmpty()) return null;
      Uri dirPermittedUri = uriPermissions.get(0).getUri();
      return dirPermittedUri;
   }
   /*
   Checks the existence of a file
    */
   public static boolean isFileExist(@NonNull Context context, @NonNull String fileName) {
      MyLog.info("Filename: " + fileName);
      boolean erg = false;
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
         String state = Environment.getExternalStorageState();
         // A read-only mount is enough here, because only existence is tested.
         if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can at least read the media
         } else {
            MyLog.error("Kein Externale Storage zum lesen");
            return false;
         }
         File path = new File(Environment.getExternalStorageDirectory() + "/MyHomeFIT");
         File f = new File(path, fileName);
         if (!f.exists()) {
            MyLog.error("File does not exist");
         } else {
            erg = true;
         }
         return erg;
      } else {
         Uri uriToLoad = getDirectoryFromPersistedUriPermissions(context);
         if (uriToLoad == null) {
            MyLog.info("uriToLoad == null");
            return erg;
         }
         try {
            DocumentFile documentFile = DocumentFile.fromTreeUri(context, uriToLoad);
            if (documentFile == null) {
               MyLog.info("documentFile == null");
            } else {
               // The full listing only feeds the log; the actual lookup is the findFile call
               // below, which matches display names of direct children and does not descend into
               // subfolders.
               DocumentFile[] listTree = documentFile.listFiles();
               for (DocumentFile documentFile1 : listTree) {
                  MyLog.info("listTree: " + documentFile1.getName());
               }
               DocumentFile fileToLoad = documentFile.findFile(fileName);
               if (fileToLoad == null) {
                  MyLog.info("Not Found");
               } else {
                  MyLog.info("Found");
                  erg = true;
               }
            }
         } catch (Exception e) {
            MyLog.error(e.getMessage());
         }
         return erg;
      }
   }
   /*
   Checks if permission for the selected directory is present
    */
   public static boolean isDirectoryHasPermission(@NonNull Context context) {
      MyLog.info("");
      boolean erg = true;
      Uri uriToLoad = getDirectoryFromPersistedUriPermissions(context);
      if (uriToLoad == null) {
         MyLog.info("uriToLoad == null");
         erg = false;
      } else {
         try {
            DocumentFile documentFile = DocumentFile.fromTreeUri(context, uriToLoad);
            if (documentFile == null) {
               MyLog.info("documentFile == null");
               erg = false;
            } else {
               if (!documentFile.canRead()) {
                  MyLog.info("canRead==false");
                  erg = false;
               } else if (!documentFile.canWrite()) {
                  MyLog.info("canWrite==false");
                  erg = false;
               }
            }
         } catch (Exception e) {
            MyLog.error(e.getMessage());
            erg = false;
         }
      }
      if (erg) {
         MyLog.info("all Permission");
      }
      return erg;
   }
   /**
    * Turns the granted tree's document URI into a path string through FileUtils.getPath. It
    * returns null when there is no grant, the tree cannot be resolved or an exception is thrown.
    */
   public static String getDirectoryPath(@NonNull Context context) {
      MyLog.info("");
      String erg = null;
      Uri uriToLoad = getDirectoryFromPersistedUriPermissions(context);
      if (uriToLoad == null) {
         MyLog.info("uriToLoad == null");
      } else {
         try {
            DocumentFile documentFile = DocumentFile.fromTreeUri(context, uriToLoad);
            if (documentFile == null) {
               MyLog.info("documentFile == null");
            } else {
               FileUtils fileUtils = new FileUtils(context);
               Uri thisUri = documentFile.getUri();
               erg = fileUtils.getPath(thisUri);
            }
         } catch (Exception e) {
            MyLog.error(e.getMessage());
         }
      }
      return erg;
   }
   /**
    * Below R it builds a FileProvider content URI for the file in the app_name folder without
    * checking that the file exists. From R it returns the document URI of an existing child of the
    * granted tree, or null when there is no grant or no such child.
    */
   public static Uri getFileUri(@NonNull Context context, @NonNull String filename) {
      MyLog.info("");
      Uri shareUri = null;
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
         File exportDir = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
         File exportFile = new File(exportDir, filename);
         // The authority is the package name plus ".provider", so it must match a provider
         // declared for that authority; FileProvider throws IllegalArgumentException for a file
         // outside its configured roots.
         shareUri = FileProvider.getUriForFile(context,
               context.getApplicationContext().getPackageName() + ".provider", exportFile);
      } else {
         Uri uriDestPath = FilePermissionAndroid11.getDirectoryFromPersistedUriPermissions(context);
         if (uriDestPath == null) {
            MyLog.error("uriDestPath==null");
         } else {
            DocumentFile destPath = DocumentFile.fromTreeUri(context, uriDestPath);
            if (destPath == null) {
               MyLog.error("destPath==null");
            } else {
               DocumentFile destFile = destPath.findFile(filename);
               if (destFile != null) {
                  shareUri = destFile.getUri();
               }
            }
         }
      }
      return shareUri;
   }
   /**
    * Copies cacheDir/filename into the user folder under the same name and returns that name on
    * success or null on any failure. mimeType is used only when a new document has to be created.
    * deleteCacheFile is honored only on R and later.
    */
   public static String copyFromCacheToDirectory(@NonNull Context context, @NonNull String filename, @NonNull String mimeType, boolean deleteCacheFile) {
      String returnString = null;
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
         MyLog.warn("VERSION < R");
         File exportDir = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
         if (!exportDir.exists()) {
            // The result of mkdirs is ignored; the exists check that follows is what decides
            // whether to go on.
            exportDir.mkdirs(); // touch
         }
         if (!exportDir.exists()) {
            MyLog.error("exportPath does not exist");
            return null;
         }
         File exportFile = new File(exportDir, filename);
         File scrfile = new File(context.getCacheDir(), filename);
         if (!scrfile.exists()) {
            MyLog.error("scrfile does not exist");
            return null;
         }
         try {
            // createNewFile just returns false for an existing file; copyFile opens the
            // destination with FileOutputStream, which truncates it, so old content is replaced
            // either way.
            exportFile.createNewFile();
            FilePermissionAndroid11.copyFile(scrfile, exportFile);
            returnString = filename;
         } catch (IOException e) {
            MyLog.error(e.toString());
            returnString = null;
         }
      } else {
         Uri uriDestPath = FilePermissionAndroid11.getDirectoryFromPersistedUriPermissions(context);
         if (uriDestPath == null) {
            MyLog.error("uriDestPath==null");
            return null;
         }
         DocumentFile destPath = DocumentFile.fromTreeUri(context, uriDestPath);
         if (destPath == null) {
            MyLog.error("destPath==null");
            return null;
         }
         // An existing document is reused so the copy keeps the exact name; a new document is
         // created only when none matches.
         DocumentFile destFile = destPath.findFile(filename);
         if (destFile == null) {
            MyLog.info("createFile: " + filename);
            destFile = destPath.createFile(mimeType, filename);
         }
         if (destFile == null) {
            MyLog.error("destFile==null");
            return null;
         }
         Uri destUri = destFile.getUri();
         File extsourceFile = new File(context.getCacheDir(), filename);
         if (!extsourceFile.exists()) {
            MyLog.error("extsourceFile does not exist");
            return null;
         }
         try {
            FileInputStream inputStream = new FileInputStream(extsourceFile);
            // Mode "wt" opens for writing and truncates, so a shorter new file leaves none of the
            // old document's tail behind.
            try (OutputStream output = context.getContentResolver().openOutputStream(destUri, "wt")) {
               int length;
               //copy the file content in bytes
               byte[] buffer = new byte[1024];
               // read returns -1 at end of file, which ends the loop; with the 1024-byte buffer a
               // 2500-byte file is written in three chunks of 1024, 1024 and 452 bytes.
               while ((length = inputStream.read(buffer)) > 0) {
                  if (output != null) {
                     output.write(buffer, 0, length);
                  }
               }
               returnString = filename;
            } catch (IOException e) {
               MyLog.error(e.getMessage());
               returnString = null;
            } finally {
               inputStream.close();
            }
            // the cached file is only removed after a successful copy
            if (returnString != null && deleteCacheFile) {
               boolean deleted = extsourceFile.delete();
               if (!deleted) {
                  MyLog.info("cachedfile not delete");
               }
            }
         } catch (IOException e) {
            MyLog.error(e.getMessage());
            returnString = null;
         }
      }
      return returnString;
   }
   /**
    * Backs up databases/filename to autoResetfilename in the user folder and keeps one previous
    * copy. Below R the previous copy is renamed with ".old"; from R it is renamed with ".old1".
    * Returns true only after the whole copy is written.
    */
   public static boolean copyFromDatabaseDirectory(@NonNull Context context,
                                                   @NonNull String filename,
                                                   @NonNull String autoResetfilename,
                                                   @NonNull String mimeType) {
      boolean returnOk = false;
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
         MyLog.warn("VERSION < R");
         File extPath = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
         if (!extPath.exists()) {
            extPath.mkdirs(); // touch
         }
         if (!extPath.exists()) {
            MyLog.error("extPath does not exist");
            return false;
         }
         File extFile = new File(extPath, autoResetfilename);
         if (extFile.exists()) {
            MyLog.info("Schon vorhanden: " + autoResetfilename);
            // For example, "backup.db" becomes "backup.db.old" after any existing "backup.db.old"
            // is deleted; a failed rename is only logged and the copy still goes ahead.
            String backupName = autoResetfilename + ".old";
            File oldBackupFile = new File(extPath, backupName);
            if (oldBackupFile.exists()) {
               MyLog.info("Loesche alte: " + autoResetfilename);
               boolean ok = oldBackupFile.delete();
               if (!ok) {
                  MyLog.error("Fehler beim loeschen");
               }
            }
            boolean ok = extFile.renameTo(oldBackupFile);
            if (!ok) {
               MyLog.error("Fehler beim unbenennen");
            }
         }
         // This is the same path as extFile, which after the rename no longer exists and is
         // recreated here.
         File backupFile = new File(extPath, autoResetfilename);
         File scrFile = new File(FilePermissionAndroid11.internalDirectoryDatabase(context), filename);
         if (!scrFile.exists()) {
            MyLog.error("scrfile does not exist");
            return false;
         }
         try {
            backupFile.createNewFile();
            FilePermissionAndroid11.copyFile(scrFile, backupFile);
            returnOk = true;
         } catch (IOException e) {
            MyLog.error(e.toString());
            returnOk = false;
         }
      } else {
         Uri uriExtPath = FilePermissionAndroid11.getDirectoryFromPersistedUriPermissions(context);
         if (uriExtPath == null) {
            MyLog.error("uriExtPath==null");
            return false;
         }
         DocumentFile destPath = DocumentFile.fromTreeUri(context, uriExtPath);
         if (destPath == null) {
            MyLog.error("destPath==null");
            return false;
         }
         // Any older ".old1" copy is removed first so the rename below can take that name.
         DocumentFile delFile = destPath.findFile(autoResetfilename + ".old1");
         if (delFile != null) {
            delFile.delete();
         }
         // The delete result is not read, so the name is looked up again; if it is still there,
         // the method stops before the current backup is touched.
         DocumentFile delFile2 =  destPath.findFile(autoResetfilename + ".old1");
         if (delFile2 != null) {
            MyLog.error("Fehler beim loeschen");
            return false;
         }
         DocumentFile extFile = destPath.findFile(autoResetfilename);
         if (extFile != null) {
            // Umbenennen
            extFile.renameTo(autoResetfilename + ".old1");
         }
         // A file still found under the target name means the rename did not happen, and the
         // method stops with false before creating anything.
         DocumentFile extDest = destPath.findFile(autoResetfilename);
         if (extDest != null) {
            MyLog.error("Fehler beim umbenennen: " + autoResetfilename);
            return false;
         }
         // die Datei neu anlegen
         MyLog.info("createFile: " + autoResetfilename);
         // At this point the name is free, so the destination is always a freshly created
         // document.
         extDest = destPath.createFile(mimeType, autoResetfilename);
         if (extDest == null) {
            MyLog.error("destFile==null");
            return false;
         }
         Uri destUri = extDest.getUri();
         File scrFile = new File(FilePermissionAndroid11.internalDirectoryDatabase(context), filename);
         if (!scrFile.exists()) {
            MyLog.error("scrFile does not exist");
            return false;
         }
         try {
            FileInputStream inputStream = new FileInputStream(scrFile);
            try (OutputStream output = context.getContentResolver().openOutputStream(destUri)) {
               int length;
               //copy the file content in bytes
               byte[] buffer = new byte[1024];
               while ((length = inputStream.read(buffer)) > 0) {
                  if (output != null) {
                     output.write(buffer, 0, length);
                  }
               }
               returnOk = true;
            } catch (IOException e) {
               MyLog.error(e.getMessage());
               returnOk = false;
            } finally {
               inputStream.close();
            }
         } catch (IOException e) {
            MyLog.error(e.getMessage());
            returnOk = false;
         }
      }
      return returnOk;
   }
   /**
    * Works in the opposite direction: copies filename from the user folder into
    * databases/autoResetfilename, replacing any file of that name. Below R the app_name folder
    * must already exist, as it is not created here.
    */
   public static boolean copyToDatabaseDirectory(@NonNull Context context,
                                                 @NonNull String filename,
                                                 @NonNull String autoResetfilename) {
      boolean returnOk = false;
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
         MyLog.warn("VERSION < R");
         File extPath = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
         if (!extPath.exists()) {
            MyLog.error("extPath does not exist");
            return false;
         }
         File extFile = new File(extPath, filename);
         if (!extFile.exists()) {
            MyLog.error("scrfile does not exist");
            return false;
         }
         File dstFile = new File(FilePermissionAndroid11.internalDirectoryDatabase(context), autoResetfilename);
         try {
            dstFile.createNewFile();
            FilePermissionAndroid11.copyFile(extFile, dstFile);
            returnOk = true;
         } catch (IOException e) {
            MyLog.error(e.toString());
            returnOk = false;
         }
      } else {
         Uri uriExtPath = FilePermissionAndroid11.getDirectoryFromPersistedUriPermissions(context);
         if (uriExtPath == null) {
            MyLog.error("uriExtPath==null");
            return false;
         }
         DocumentFile extPath = DocumentFile.fromTreeUri(context, uriExtPath);
         if (extPath == null) {
            MyLog.error("extPath==null");
            return false;
         }
         DocumentFile extFile = extPath.findFile(filename);
         if (extFile == null) {
            MyLog.error("scrFile==null");
            return false;
         }
         Uri extUri = extFile.getUri();
         File dstFile = new File(FilePermissionAndroid11.internalDirectoryDatabase(context), autoResetfilename);
         InputStream input = null;
         try {
            input = context.getContentResolver().openInputStream(extUri);
            try {
               // FileOutputStream creates or truncates the database file; the inner finally closes
               // it before the outer finally closes the input.
               OutputStream output = new FileOutputStream(dstFile);
               try {
                  int length;
                  //copy the file content in bytes
                  byte[] buffer = new byte[1024];
                  if (input != null) {
                     while ((length = input.read(buffer)) > 0) {
                        output.write(buffer, 0, length);
                     }
                  }
                  returnOk = true;
               } finally {
                  output.close();
               }
            } catch (IOException e) {
               MyLog.error(e.getMessage());
               returnOk = false;
            } finally {
               if (input != null) {
                  input.close();
               }
            }
         } catch (IOException e) {
            MyLog.error(e.getMessage());
            returnOk = false;
         }
      }
      return returnOk;
   }
   /**
    * Copies the whole source in one transferTo call from position 0 for in.size() bytes, into a
    * destination truncated when opened. Both channels are closed in the finally, and IOException
    * goes to the callers, which catch it and return a failure result.
    */
   private static void copyFile(File source, File destination) throws IOException {
      MyLog.info("");
      FileChannel in = new FileInputStream(source).getChannel();
      FileChannel out = new FileOutputStream(destination).getChannel();
      try {
         in.transferTo(0, in.size(), out);
      } finally {
         if (in != null) {
            in.close();
         }
         if (out != null) {
            out.close();
         }
      }
   }
   /**
    * Returns true when there was nothing to delete or the delete worked: an empty name, missing
    * folder, missing grant, unresolved tree or a child not found all give true. It returns false
    * only when the delete call reports failure, which below R also covers a file that does not
    * exist, since File.delete returns false then.
    */
   public static boolean deleteFileFromDirectory(@NonNull Context context, @NonNull String filename) {
      boolean returnOk = true;
      if (filename == null || filename.equals("")) {
         MyLog.error("filename==null");
      } else {
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            MyLog.warn("VERSION < R");
            File path = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
            if (!path.exists()) {
               MyLog.error("extPath does not exist");
               return true;
            }
            File fileToDelete = new File(path, filename);
            returnOk = fileToDelete.delete();
         } else {
            Uri uriDestPath = FilePermissionAndroid11.getDirectoryFromPersistedUriPermissions(context);
            if (uriDestPath == null) {
               MyLog.error("uriDestPath==null");
            } else {
               DocumentFile destPath = DocumentFile.fromTreeUri(context, uriDestPath);
               if (destPath == null) {
                  MyLog.error("destPath==null");
               } else {
                  DocumentFile destFile = destPath.findFile(filename);
                  if (destFile == null) {
                     MyLog.info("File not found: " + filename);
                  } else {
                     returnOk = destFile.delete();
                  }
               }
            }
         }
      }
      return returnOk;
   }
   static public String getMimeType(Context context, Uri uri) {
      String mimeType = null;
      // content URIs ask their provider for the type; any other scheme falls back to the
      // extension, which is lower-cased so that "CSV" maps the same as "csv". An unknown extension
      // leaves the result null.
      if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
         ContentResolver cr = context.getContentResolver();
         mimeType = cr.getType(uri);
      } else {
         String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
         mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
               fileExtension.toLowerCase());
      }
      return mimeType;
   }
   static public String getMimeType(File file) {
      String fileExtension = MimeTypeMap.getFileExtensionFromUrl(file.toString());
      String mimetype = null;
      if (fileExtension != null) {
         mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
               fileExtension.toLowerCase());
      }
      if (mimetype == null) {
         mimetype = "text/*";
      }
      return mimetype;
   }
   /**
    * The app's databases directory (the one SQLiteOpenHelper uses, also for a second device
    * user). Returns null only if the package lookup fails. Callers pass the result to
    * new File(parent, child), which ignores a null parent.
    */
   public static File internalDirectoryDatabase(@NonNull Context context) {
      // The empty PackageInfo is never read, since the lookup either replaces it or the method
      // returns null.
      PackageInfo packageInfo = new PackageInfo();
      try {
         packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
               context.getPackageManager().GET_META_DATA);
      } catch (PackageManager.NameNotFoundException e) {
         MyLog.error(e.getMessage());
         return null;
      }
      // The package name serves only as a child name: getDatabasePath returns databases/<name>
      // without creating it, and getParentFile yields the databases directory itself.
      return context.getDatabasePath(packageInfo.packageName).getParentFile();
   }
}
