package name.raltelio.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * FileOperations.java -- perform file access.
 * 
 * If an External File Directory path is defined, prefer it as the local storage
 * location. Otherwise, or if that location is unavailable:
 * 		prefer the Internal File Directory path as the local storage location.
 * 
 * Searches should look first in the External File Directory path when defined;
 * if files are missing due to the unavailability of that space or path, should
 * go to the Internal File Directory path as backup.  
 */
public class FileOperations {
	private static final String TAG = "FileOperations";
	private static final BaseApp.LogFlag DOLOG = BaseApp.DOLOG; // Toggle local logging here.
	
	private static final int SD_WAIT_DELAY = 15000; // Milliseconds to wait for SD before giving up.
	private static boolean waitForSD = true; // Shared across all instances
	private static Lock storageLock = new ReentrantLock(); // Prevent collisions on storage
	
	public String sdPath = null;
	public boolean useInternal = true;
	public String internalPath = null;
	public String serverPath;
	
	public interface ProgressListener { void setProgress(int i); boolean isCancelled(); }
	
	public static class StorageDir extends File {
		private static final long serialVersionUID = -1214769474333244555L;

		public StorageDir(File dir, String name) {
			super(dir, name);
		}
		
		public static StorageDir getInstance(Context context) {
			StorageDir result = null;
			
		    // Before API 8 there is no getExternalCacheDir, so the equivalent path is built under
		    // the external storage root.
		    if (BaseApp.PLATFORM_VERSION >= Build.VERSION_CODES.FROYO) {
		    	result = new FroyoStorageDir(context);
		    } else {
		    	result = new StorageDir(Environment.getExternalStorageDirectory(), "/Android/data/"
		   		    + context.getPackageName() + "/cache");
		     
		      if (! result.exists()) {
		        result.mkdirs();
		      }
		      
		      if (!result.exists()) {
		    	  if (FileOperations.DOLOG.value) Log.e(TAG, "Unable to create external storage dir. Have you requested WRITE_EXTERNAL_STORAGE in your manifest?");
		      } 
		    }
		    return result;
		}
	}
	
	private static class FroyoStorageDir extends StorageDir {
		private static final long serialVersionUID = 4238747895144639626L;

		private FroyoStorageDir(Context context) {
			// The empty child name makes this File denote the external cache dir itself.
			super(context.getExternalCacheDir(), "");
		}
	}


	public FileOperations(Context context, String remoteServerPath) {
		if (DOLOG.value) Log.v(TAG, "constructor");
        storageLock.lock();
        try {
        	// Only the first construction in the process polls, every 250 ms for up to 15 s (about
        	// 60 checks). The flag is cleared even after a timeout or interrupt, so later
        	// instances never wait.
        	if (waitForSD) {
    			long startTime = System.currentTimeMillis();
    	        while (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_CHECKING) ) {
    	        	if (System.currentTimeMillis() - startTime > SD_WAIT_DELAY) {
    	        		Log.w(TAG,"...gave up waiting");
    	        		break;
    	        	}
    	        	try {
    	        		Log.w(TAG,"Waiting for SD card to mount...");
    	        		Thread.sleep(250);
    	        	} catch (InterruptedException e) {
    	        		break;
    	        	} 
    	        }
        		waitForSD = false;
        	}
        } finally {
        	storageLock.unlock();
        }
        context = context.getApplicationContext();
        
        final File cacheDir = StorageDir.getInstance(context);
		final File internalCacheDir = context.getCacheDir();
		storageLock.lock();
		try {
			if (internalCacheDir != null && internalCacheDir.exists()) {
				// A missing flag in the internal cache means first run or a cleared internal
				// cache. The external cache is then cleared as well, and the flag is recreated so
				// this happens once.
				final File cacheFlag = new File(internalCacheDir.getAbsolutePath(), ".cacheflag");
				if (!cacheFlag.exists()) {
					if (DOLOG.value) Log.d(TAG, "Clearing cache");
					// An empty prefix matches every entry. Non-empty subdirectories survive
					// because File.delete fails on them.
					if (cacheDir.exists()) clearDir(cacheDir.getPath(), "", "");
					try {
						cacheFlag.createNewFile();
					} catch (IOException e) {}
				}
			}
		} finally {
			storageLock.unlock();
		}
		// internalPath stays null if there is no internal cache dir; clearDir and findFile return
		// nothing for a null or empty dir.
		if (internalCacheDir != null) internalPath = internalCacheDir.getPath();
		sdPath = cacheDir.getAbsolutePath();
		serverPath = remoteServerPath;
	}
    
	/**
	 * Always returns true, even when the .nomedia marker cannot be created. The marker keeps the
	 * media scanner out of this directory.
	 */
	public static boolean initDir(File direName) {
		File nomedia = new File(direName.getAbsolutePath(), ".nomedia");
		if (!nomedia.exists()) {
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				// Ignore errors creating the flag file; it's okay if it doesn't exist.
			}
		}
    	return true;
    }
	
	/**
	 * Waits 1 s, 2 s, ... up to 9 s (at most 45 s in total). It stops early once the dir exists,
	 * the media is unmountable or removed, or the thread is interrupted. This blocks the calling
	 * thread.
	 */
	public void waitForSD() {
    	// wait for external storage to mount, with increasing delays; not good to do this on the main thread, must hope for the best, but good to wait where possible
        if (! android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
        	File externalDir = new File(sdPath);
        	int wait = 1;
        	while (! externalDir.exists() && wait < 10 && !android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_UNMOUNTABLE) && ! android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_REMOVED)) { 
        		if (DOLOG.value) Log.i(TAG,"waitForSD waiting, media state = " + android.os.Environment.getExternalStorageState());
        		try {
        			Thread.sleep(wait * 1000);
        		} catch (InterruptedException e) {
        			break;
        		}
        		wait ++;
        	}
        }
    }
	
    // bare-bones file copy; only supports copy file to file/dir
    public static void copyFile(final File sourceFile, File destFile) throws IOException {
  		if (destFile.isDirectory()) {
  			// Here we assume that the source file name should be kept as-is
  			// when copying to a new directory. This could be a false assumption.
  			destFile = new File(destFile.getAbsolutePath() + "/" + sourceFile.getName());
  		}

  		if (destFile.exists()) {
  			destFile.delete();
  		} else {
  			if (!destFile.mkdirs()) {
  				throw new IOException("Unable to create destination directory");
  			}
  			destFile.delete();
  		}
  		destFile.createNewFile();

  		FileOutputStream myOutput = new FileOutputStream(destFile,false);
  		loadStream(sourceFile, myOutput);
  		myOutput.flush();
  		myOutput.close();
  	}
    
    /**
     * Reads 1024 bytes at a time. Closes both the source and the given output stream.
     */
    public static void loadStream(File sourceFile, OutputStream output) throws IOException {
    	OutputStream myOutput = new BufferedOutputStream(output);
    	InputStream myInput = null;
    	try {
    		myInput = new FileInputStream(sourceFile);
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
		myOutput.flush();
    	} finally {
    		try {
    			myOutput.close();
    		} finally {
    			if (myInput != null) myInput.close();
    		}
    	}
    }
    
	/**
	 * Recursive delete. A missing path counts as success. Returns false if any child or the file
	 * itself could not be deleted.
	 */
	public static boolean deleteFile(CharSequence fileName) {
		File f;
		boolean result = true;
		f = new File(fileName.toString());
		if (f.exists()) {
			if (f.isDirectory()) {
				String[] children = f.list();
				String dirPath = f.getAbsolutePath() + File.separator;
				for (String child : children) {
					if (deleteFile(dirPath + child)) {
						result = result && true;
					} else {
						result = false;
					}
				}
			}
			return (f.delete() && result);
		}
		return true;
	}
		
    /**
     * Tries external storage first, then internal if allowed. Returns null when sdPath is null and
     * useInternal is false, and an empty builder on failure.
     */
    public StringBuilder saveBitmap(CharSequence fileName, Bitmap image) {
      // returns the pathname where image is saved
      StringBuilder savedLocation = null;
      if (sdPath != null) savedLocation = saveBitmap(sdPath, fileName, image);
      if (TextUtils.isEmpty(savedLocation) && useInternal) savedLocation = saveBitmap(internalPath, fileName, image);
      return savedLocation;
    }
    
    /**
     * Synchronized per instance, so two saves on one FileOperations never interleave.
     */
    public synchronized StringBuilder saveBitmap(CharSequence dirName, CharSequence newFileName, Bitmap image) {
      // if saving to external or internal storage is successful, return a path to the file.
      // otherwise, return an empty string.
      StringBuilder savedLocation = new StringBuilder(dirName);
      if (!savedLocation.toString().endsWith("/")) savedLocation.append('/');
      savedLocation.append(newFileName); // overloaded StringBuilder that accepts strings OR StringBuilders
      String savedLocationString = savedLocation.toString();
      boolean bitmapComplete = false;
      File f = new File(dirName.toString());
      try {
    	  // we interpret presence of .jpg extension as sign to save compressed jpg images, otherwise defaults to png
    	  // blank the filepath if initDir fails
    	  if (!initDir(f)) {
    		  savedLocation.setLength(0);
    	  } else {
    		  final FileOutputStream outStream = new FileOutputStream(savedLocationString);
    		  try {
    			  // Any name ending in "jpg" is saved as JPEG at quality 90. Everything else is
    			  // saved as PNG, which is lossless and ignores the quality value.
    			  if (savedLocationString.endsWith("jpg")) {
    				  image.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
    			  } else {
    				  image.compress(Bitmap.CompressFormat.PNG, 0, outStream);
    			  }
    			  outStream.flush();
		    	  // Forces the bytes to disk before close, so the file is complete even if the
		    	  // device sleeps right after.
		    	  outStream.getFD().sync(); // concerned about dropped outStream if tablet goes to sleep immediately after writing
    			  bitmapComplete = true;
    		  } finally {
    			  outStream.close();
    		  }
    	  }
    	  f = new File(savedLocationString);
        // A zero-length or interrupted write yields an empty path, which callers treat as failure.
        if (f.length() == 0) {
        	Log.w(TAG, "saveBitmap: Bitmap.compress() created a zero-length file at " + savedLocation);
        	savedLocation.setLength(0);
        } else if (!bitmapComplete) {
        	Log.w(TAG, "saveBitmap interrupted while writing " + savedLocation);
        	savedLocation.setLength(0);
        } else if (DOLOG.value) Log.d(TAG,"saveBitmap: " + f.length() + "b to " + savedLocation);
      } catch(Exception e) {
    	  Log.w(TAG, "Error opening " + savedLocation + " in saveBitmap: " + e.toString());
    	  // A failed write removes the partial file so findFile cannot return it later.
    	  deleteFile(savedLocation);
    	  savedLocation.setLength(0);    	  
      }
      return savedLocation;
    }
    
    public StringBuilder saveStream(CharSequence fileName, InputStream source, ProgressListener progress) {
        if (DOLOG.value) Log.d(TAG, "saveStream 1: " + fileName);
		StringBuilder savedLocation = null;
        BufferedInputStream bis = new BufferedInputStream(source, 8092);
        // Reset back to the start works only while no more than 1024 * 1024 = 1,048,576 bytes have
        // been read since this mark. After a larger stream, reset() throws IOException, and the
        // catch below returns an empty path.
        bis.mark(1024 * 1024); // resets to start of file should only be required if disk space runs out. Any issues with too little cached?
        if (DOLOG.value) Log.v(TAG, "saveStream 1: after init");
        try {
        	int tries = 0;
        	// Each location gets at most 5 attempts. An empty result from the writer means an
        	// IOException, so retrying there stops. A non-empty path that findFile rejects was
        	// written empty and has already been deleted, so the stream is rewound and written
        	// again.
        	while (tries++ < 5) {
        		savedLocation = saveStream(sdPath, fileName, bis, progress);
        		if (DOLOG.value) Log.v(TAG, "saveStream 1: after SD saveStream 2");
        		if (savedLocation.length() == 0) break;
        		savedLocation = findFile(savedLocation);
        		if (DOLOG.value) Log.v(TAG, "saveStream 1: after SD findFile");
        		if (savedLocation.length() > 0) break;
        		Log.w(TAG, "Unsuccessful write of " + fileName + ", retrying");
        		bis.reset();
        		Thread.sleep(100);
        	}
        	// Internal storage is tried only when the external attempts produced nothing.
        	if (savedLocation.length() == 0 && useInternal) {
        		bis.reset();
        		if (DOLOG.value) Log.v(TAG, "saveStream 1: after internal reset");
        		tries = 0;
            	while (tries++ < 5) {
            		savedLocation = saveStream(internalPath, fileName, bis, progress);
            		if (DOLOG.value) Log.v(TAG, "saveStream 1: after internal saveStream 2");
            		if (savedLocation.length() == 0) break;
            		savedLocation = findFile(savedLocation);
            		if (DOLOG.value) Log.v(TAG, "saveStream 1: after internal findFile");
            		if (savedLocation.length() > 0) break;
            		Log.w(TAG, "Unsuccessful write of " + fileName + ", retrying");
            		bis.reset();
            		Thread.sleep(100);
            	}
        	}
			bis.close();
	        if (DOLOG.value) Log.v(TAG, "saveStream: after close");
        } catch (Exception e) {
        	e.printStackTrace();
        	savedLocation = new StringBuilder();
        }
        return savedLocation;
    }
	   
    public StringBuilder saveStream(CharSequence dirName, CharSequence newFileName, InputStream source, ProgressListener progress) {
        // Unlike saveBitmap, this always inserts '/', even if dirName already ends with one.
        StringBuilder savedLocation = new StringBuilder().append(dirName).append('/').append(newFileName); // overloaded StringBuilder that accepts strings OR StringBuilders
        if (DOLOG.value) Log.d(TAG, "saveStream 2: " + savedLocation);
        File f = new File(dirName.toString());
        try {
      	  	// blank the filepath if initDir fails
      	  	if (!initDir(f)) {
      	  		savedLocation.setLength(0);
      	  	} else {
      	  		// save the file
      	  		FileOutputStream destination = new FileOutputStream(savedLocation.toString());
      	  		try {
	        		int counter = 0;
	        		byte[] buffer = new byte[1024]; 
	        		int bufferLength;
	        		do {
	        			bufferLength = source.read(buffer);
	        			if (bufferLength > 0) {
	        				destination.write(buffer, 0, bufferLength);
	        				if (progress != null) {
	        					// Cancellation stops after the current chunk is written. The
	        					// partial file is kept and its path is returned.
	        					if (progress.isCancelled()) break;
	        					counter++;
	        					// Progress counts reads of up to 1024 bytes each, not bytes or
	        					// percent.
	        					progress.setProgress(counter);
	        				}
	        			}
	        		} while (bufferLength != -1);
	        		destination.flush();
			    	destination.getFD().sync(); // concerned about dropped destination if tablet goes to sleep immediately after writing
      	  		} finally {
      	  			destination.close();
      	  		}
      	  	}
        } catch(IOException e) { 
        	Log.w(TAG, "Error opening " + savedLocation + " in saveStream: " + e.toString()); // log this to capture multiple failures before consequences occur
        	FileOperations.deleteFile(savedLocation); 
        	savedLocation.setLength(0);
        } 
        return savedLocation;
    }

    public StringBuilder fetchBitmap(CharSequence fileName) {
    	// returns the pathname of the first file stored for the requested image
    	return fetchBitmap(fileName, null);
    }

    public final StringBuilder fetchBitmap(CharSequence fileName, ProgressListener progress) {
    	// returns the pathname of the first file stored for the requested image
    	if (DOLOG.value) Log.d(TAG, "fetchBitmap: " + fileName);
    	HttpURLConnection fetcher = null;
    	StringBuilder pathname; // empty if load from server fails

    	try {
    		if (DOLOG.value) Log.v(TAG, "fetchBitmap: full URL is " + serverPath + fileName);
    		// The URL is serverPath and fileName joined as-is. fileName is also the local name
    		// passed to saveStream. Any exception yields an empty path.
    		fetcher = (HttpURLConnection) new URL(serverPath + fileName).openConnection();
    		InputStream is = fetcher.getInputStream();
    		if (DOLOG.value) Log.v(TAG, "fetchBitmap: after getInputStream");
    		pathname = saveStream(fileName, is, progress);
    		if (DOLOG.value) Log.v(TAG, "fetchBitmap: after saveStream");
			is.close();
	        if (DOLOG.value) Log.v(TAG, "fetchBitmap: after is.close");
		} catch (Exception e) {
			Log.w(TAG, "fetchBitmap error reading from http stream " + serverPath + fileName + ": " + e.toString());
			pathname = new StringBuilder();
		} finally {
			if (fetcher != null) {
				fetcher.disconnect();
			    if (DOLOG.value) Log.v(TAG, "fetchBitmap: after fetcher.disconnect");
			}
		}
		return pathname;
    }

    public StringBuilder findFile(CharSequence fileName) {
        // if storage device is available, return a path to a file containing the bits for the image
        return findFile(new StringBuilder(fileName));
      }

    public StringBuilder findFile(StringBuilder fileName) {
        // if storage device is available, return a path to a file containing the bits for the image
    	String[] parts = fileName.toString().split(File.separator);
		StringBuilder dirName = new StringBuilder("");
		if (parts.length > 1) {
			dirName.append(fileName.toString().substring(0,
					fileName.length() - parts[parts.length - 1].length() - 1));
			// This edits the caller's StringBuilder in place, leaving only the bare name in it.
			fileName = fileName.delete(0, dirName.length() + 1);
		}
		StringBuilder result;
		FilenameFilter filter = new SimpleNameFilter(fileName);
		if (dirName.length() > 0) {
			// With a directory part, only that directory is searched; there is no
			// external-to-internal fallback.
			result = findFile(dirName, filter);
		} else {
			result = findFile(filter);
		}
   		if (DOLOG.value) Log.v(TAG, "looking for [" + fileName + "], found [" + result + "]");
        return result;  
      }

    public StringBuilder findFile(FilenameFilter filter) {
      // if storage device is available, return a path to a file containing the bits for the image
      StringBuilder file = null;
      if (sdPath != null) file = findFile(sdPath, filter); 
      if (TextUtils.isEmpty(file) && useInternal) file = findFile(internalPath, filter);
  		if (DOLOG.value) Log.v(TAG, "looking for [" + filter + "], found [" + file + "]");
      return file;
    }
    
    /**
     * An empty or null dirName returns an empty builder. Only the first match is checked, and
     * File.list gives no guaranteed order.
     */
    private StringBuilder findFile(CharSequence dirName, FilenameFilter filter) {
      // returns a path to a file containing the bits for the image
      // filenames must contain no file separator or punctuation marks other than "." to be found by this method!
      StringBuilder fileName = new StringBuilder();
  	  if (!TextUtils.isEmpty(dirName)) {
        File f = new File(dirName.toString());
        String[] files = f.list(filter);
        boolean corrupt = false;
        if (files != null && files.length > 0) {
        	// get the first file meeting the filter
        	fileName.append(dirName).append(File.separatorChar).append(files[0]);
        	FileInputStream test = null;
        	// empty or unreadable files are treated as corrupt and removed
        	try {
        		test = new FileInputStream(fileName.toString());
        		try {
        	      	test.getFD().sync(); // concerned about dropped destination if tablet goes to sleep immediately after writing
        			// A file with nothing available is treated as corrupt, the same as one that
        			// cannot be opened.
        			corrupt = (test.available() == 0);
        		} finally {
        			test.close();
        		}
        	} catch (Exception e) {
        		Log.w(TAG, "Error opening " + fileName + " for reading: " + e.toString());
        		corrupt = true;
        	}
        	if (corrupt) {
        		deleteFile(fileName);
        		fileName.setLength(0);
        	}
        }
  	  }
      return fileName;  
    }
 
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public Bitmap loadBitmap(final CharSequence fileNameCS, boolean forceSavedCopy, BitmapFactory.Options opts) {
		Bitmap b = null;
		boolean decoded = false;
		final String fileName = fileNameCS.toString();
		if (DOLOG.value) Log.d(TAG, "loadBitmap: " + fileName + "; heap memory before loading: " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
		if (opts == null) opts = new SafeOptions();
		String fullName;
		if (!fileName.contains(File.separator)) {
			fullName = findFile(fileName).toString();
		} else {
			fullName = fileName;
		}
		if (fullName.length() > 0) {
			try {
				if (BaseApp.PLATFORM_VERSION < Build.VERSION_CODES.ICE_CREAM_SANDWICH) System.gc();
				FileInputStream file = new FileInputStream(fullName);
				try {
					FileDescriptor destination = file.getFD();
					destination.sync(); // we may have just written this file
					b = BitmapFactory.decodeFileDescriptor(destination, null, opts);    
					decoded = (b != null);
					if (forceSavedCopy) b = makeMutable(b);
				} finally {
					file.close();
				}
			} catch (Exception e) {
				Log.w(TAG, "Error opening " + fullName + " for reading: " + e.toString());
			}
			
			// A copy loaded from outside the external dir is re-saved there. Once that succeeds,
			// internal files sharing the prefix before the first '_' are removed; for example,
			// "map_12.png" clears "map*".
			if (b != null && sdPath != null && useInternal && !fullName.contains(sdPath)) {
				// copy the file from internal to external dir
				String[] parts = fullName.split(File.separator);
				StringBuilder newName = new StringBuilder(parts[parts.length - 1]);
				StringBuilder newPath = saveBitmap(sdPath, newName, b);
				if (newPath.length() > 0) {
					clearDir(internalPath, parts[parts.length - 1].split("_")[0], "");
				}
			}
			// A file that cannot be decoded is deleted, so it is not found again.
			if (b == null && !decoded) deleteFile(fullName);
		}
		return b;
	}
	
	/**
	 * Only the last path segment of currentName is kept. If the external dir holds a non-empty
	 * current file, internal entries with its prefix are cleared; otherwise the internal dir is
	 * pruned except for currentName. Returns this for chaining.
	 */
	public FileOperations clearCache(String fileName, String currentName) {
		final String[] splits = currentName.split(File.separator);
		if (splits.length > 1) currentName = splits[splits.length - 1];
		if (sdPath != null && clearDir(sdPath, fileName, currentName)) {
			final String[] names = currentName.split("_");
			clearDir(internalPath, names[0], "");
		} else {
			clearDir(internalPath, fileName, currentName);
		}
		return this;
	}
	
	/**
	 * Deletes entries starting with fileName except currentName. Returns true only if currentName
	 * exists and is non-empty. A null dirName returns false.
	 */
	public boolean clearDir(String dirName, String fileName, String currentName) {
		if (DOLOG.value) Log.v(TAG, "clearing " + fileName + " from " + dirName);
		boolean result = false;
		if (dirName != null) {
			final File keeper = new File(dirName, currentName);
			File f = new File(dirName);
			File[] list = f.listFiles();
			if (list != null) {
				for (int i = 0; i < list.length; i++) {
					if (list[i].equals(keeper)) {
						if (list[i].length() > 0) result = true; // keep the current file; report success only if it is non-empty
					} else if (list[i].getName().startsWith(fileName)) {
						list[i].delete();
					}
				}
			}
		}
		return result;
	}
	
	public static class PrefixFilter implements FilenameFilter {
		private final String targetPrefix;
		public PrefixFilter (CharSequence prefix) {
			targetPrefix = prefix.toString();
		}
		@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith(targetPrefix);
			}
		@Override
			public String toString() {
				return "PrefixFilter.[" + targetPrefix + "]";
			}
		}
	
	public static class SimpleNameFilter implements FilenameFilter {
		private final String targetName;
		public SimpleNameFilter (CharSequence name) {
			targetName = name.toString();
		}
		@Override
			public boolean accept(File dir, String filename) {
				return filename.equals(targetName);
			}
		@Override
			public String toString() {
				return "SimpleNameFilter.[" + targetName + "]";
			}
		}
	
	
	/**
	 * Decodes at full resolution with a 32 KiB scratch buffer, using purgeable, input-shareable
	 * pixel memory.
	 */
	public static class SafeOptions extends BitmapFactory.Options {
		public SafeOptions() {
			super();
			inTempStorage = new byte[32 * 1024];
			inPurgeable = true;
			inInputShareable = true;
			inSampleSize = 1; // no scaling desired
		}
	}
	
	/**
	 * Matches siblings that differ only after the last underscore. For example, "dir/map_3_12.png"
	 * gives "map_3_12", which gives the prefix "map_3_". A name with no underscore yields an empty
	 * prefix, which accepts every file.
	 */
	public static class FallbackFilter implements FilenameFilter {
		private final String targetPrefix;
		public FallbackFilter(String fileName) {
			String[] splits = fileName.split(File.separator);
			if (splits.length > 1) {
				fileName = splits[splits.length - 1];
			}
			// strip the extension
			splits = fileName.split("\\.");
			if (splits.length > 1) {
				fileName = fileName.substring(0, fileName.length() - (splits[splits.length - 1].length() + 1));
			}
			// strip the part after the last underscore
			splits = fileName.split("_");
			String tail = splits[splits.length - 1];
			targetPrefix = fileName.substring(0, fileName.length() - tail.length());
			Log.i(TAG, "falling back from " + fileName + " to " + targetPrefix);
		}

		@Override
		public boolean accept(File dir, String filename) {
			return filename.startsWith(targetPrefix);
		}

		@Override
		public String toString() {
			return "FallbackFilter.[" + targetPrefix + "]";
		}
	}

    /**
     * The caller's bitmap is recycled whenever it is not already mutable, so only the returned
     * bitmap may be used afterwards. Returns null for an invalid input or when both copy paths
     * fail.
     */
    public Bitmap makeMutable(Bitmap templ) {
    	if (!Utility.isValid(templ)) return null;
		Bitmap result;
		if (templ.isMutable()) {
			result = templ;
		}  else {
			try {
				result = templ.copy(templ.getConfig(), true);
				// copy() can return null instead of throwing. Treating that as OOM sends it down
				// the same temp-file path.
				if (result == null) throw new OutOfMemoryError("makeMutable: allocation failed in Bitmap.copy()");
				templ.recycle();
			} catch (OutOfMemoryError oome) {
				// not enough heap for a copy: stage the pixels through a memory-mapped temp file
				final int width = templ.getWidth();
				final int height = templ.getHeight();
				final Bitmap.Config config = templ.getConfig();
				File outputFile = null;
				RandomAccessFile rfile = null;
				final File outputDir = new File(internalPath);
                try {
                    outputFile = File.createTempFile(Long.toString(System.nanoTime()), null, outputDir);
                    outputFile.deleteOnExit();
				    rfile = new RandomAccessFile(outputFile, "rw");
				    FileChannel outChan = rfile.getChannel();
				    // The mapped size is one row times the height. For example, 1000 x 800
				    // ARGB_8888 gives 4000 * 800 = 3,200,000 bytes.
				    final MappedByteBuffer mbb = outChan.map(FileChannel.MapMode.READ_WRITE, 0, templ.getRowBytes() * height);
				    templ.copyPixelsToBuffer(mbb);
				    // The source is freed before the new bitmap is allocated, so both never occupy
				    // the heap at once.
				    templ.recycle();
				    result = Bitmap.createBitmap(width, height, config);
				    ((Buffer) mbb).position(0);
				    result.copyPixelsFromBuffer(mbb);
				    outChan.close();
				    rfile.close();
                } catch(Exception e) {
                    result = null;
					Log.w(TAG, "Error in makeMutable: " + e.toString());
                } catch (OutOfMemoryError e) {
                    result = null;
					Log.w(TAG, "Error in makeMutable: " + e.toString());
                } finally {
                	if (rfile != null) {
                		try {
                			rfile.close();
                		} catch (IOException e) {}
                	}
                	if (outputFile != null) outputFile.delete();
                }
			}
		}
		return result;
    }
}
