package com.talvira.mfwa.structs;

import com.talvira.jsinterop.MFUtilities;
import com.talvira.mfwa.AppletContext;
import com.talvira.mfwa.RESTException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Wraps one object version with one AppletFile per file; every lock, upload and cleanup call fans
 * out to all of those files.
 */
public class AppletObject extends Observable
{
	private ObjectVersion objectVersion;
	private ArrayList<AppletFile> appletFiles;
	
	public AppletObject(ObjectVersion objectVersion)
	{
		this.objectVersion = objectVersion;
		appletFiles = new ArrayList<AppletFile>();
		// The files follow the order of objectVersion.Files, and a null Files array throws
		// NullPointerException here.
		for (ObjectFile objectFile : objectVersion.Files)
		{
			AppletFile appletFile = new AppletFile(objectVersion, objectFile);
			appletFiles.add(appletFile);
		}
	}
	
	public AppletObject(ObjectVersion objectVersion, ArrayList<AppletFile> appletFiles)
	{
		this.objectVersion = objectVersion;
		// The caller's list is kept as given, not copied, so later changes to it show up here.
		this.appletFiles = appletFiles;
	}
	
	public void openFile(int FileID) throws FileNotFoundException
	{
		AppletFile fileToBeOpened = null;
		// The first file with a matching ID wins.
		for (AppletFile file : appletFiles)
		{
			if (file.getObjectFile().ID == FileID)
			{
				fileToBeOpened = file;
				break;
			}
		}
		
		if (fileToBeOpened == null)
			throw new FileNotFoundException("Specified file ID " + FileID + " didn't found from the object (ID " + objectVersion.ObjVer.ID +  ").");
		
		fileToBeOpened.open();
	}

	
	public void MakeCopy(int FileID, ObjectVersion target) throws FileNotFoundException
	{
		AppletFile fileToBeCopied = null;
		for (AppletFile file : appletFiles)
		{
			if (file.getObjectFile().ID == FileID)
			{
				fileToBeCopied = file;
				break;
			}
		}
		
		if (fileToBeCopied == null)
			throw new FileNotFoundException("Specified file ID " + FileID + " didn't found from the object (ID " + objectVersion.ObjVer.ID +  ").");
		
		fileToBeCopied.MakeCopy(target);
	}
	
	
	
	/**
	 * All or nothing: if one file fails with IOException, the files locked before it are released.
	 * The file that failed was never added to lockedFiles.
	 */
	public void acquireLock() throws Exception
	{
		ArrayList<AppletFile> lockedFiles = new ArrayList<AppletFile>();
		
		try
		{
			for (AppletFile file : appletFiles)
			{
				file.acquireLock();
				lockedFiles.add(file);
			}
		}
		catch (IOException e)
		{
			// Something went wrong, release files that were already locked
			for (AppletFile lockedFile : lockedFiles)
				lockedFile.removeLock();
			
			// Only IOException triggers the rollback, and it is rethrown wrapped in a plain
			// Exception.
			throw new Exception (e);
		}
	}
	
	public void removeLock() throws IOException
	{
		// An IOException ends the loop, so later files keep their locks.
		for (AppletFile file : appletFiles)
			file.removeLock();
	}

	public void uploadModifiedFiles() throws RESTException
	{
		for (AppletFile file : appletFiles)
			file.uploadIfModified();
	}
	
	public void removeTempFiles()
	{
		MFUtilities.println("Removing temp files: " + objectVersion.Title);
		for (AppletFile file : appletFiles)
			file.removeTempFile();
	}
	
	public ObjectVersion getObjectVersion()
	{
		return objectVersion;
	}

	@Override
	public String toString()
	{
		return objectVersion.Title;
	}
	
	/**
	 * Deletes the directories under the checked out root directory of this vault,
	 * stopping at the first directory that cannot be deleted.
	 */
	public void cleanCheckedoutDirs()
	{
		File checkedOutRootDir = getCheckedOutDirRoot();
		File checkedOutDirs[] = checkedOutRootDir.listFiles();
		
		if (checkedOutDirs != null)
		{
			// Sort dirs in alphabetical order
			Arrays.sort(checkedOutDirs);

			for (File dirToDelete : checkedOutDirs)
			{
				// Stop at the first directory that could not be deleted completely
				boolean dirDeleted = deleteDir(dirToDelete);
				if (!dirDeleted)
					return;
			}
		}
	}
	
	/**
	 * Update this object's files from the files of aoOriginalLocation and purge the files
	 * that are no longer needed in the original location.
	 * @param aoOriginalLocation
	 * @throws IOException 
	 */
	public void updateLocationFrom(AppletObject aoOriginalLocation) throws IOException
	{
		// ObjectVersion equality compares only ObjVer, so both sides must be the same object
		// version, possibly at different paths.
		if (!getObjectVersion().equals(aoOriginalLocation.getObjectVersion()))
			throw new IllegalArgumentException("Invalid source object.");

		ObjectVersion ovThis = this.getObjectVersion();
		ObjectVersion ovOriginal = aoOriginalLocation.getObjectVersion();
		Map<Integer, AppletFile> sourceFiles = aoOriginalLocation.getFileMap();
		File targetPath = null;
		File sourcePath = new File(aoOriginalLocation.getRootDirForFiles());
		
		if (ovThis.SingleFile)
		{
			if (sourceFiles.size() != 1)
				throw new RuntimeException("Unexpected number of source files: " +  sourceFiles.size());

			targetPath = new File(getRootDirForFiles());
		}
		else
		{
			targetPath = new File(getRootDirForFiles());
			// Case-insensitive match, so a target that names the source directory in other case is
			// never purged.
			if (targetPath.exists() && !targetPath.getAbsolutePath().equalsIgnoreCase(sourcePath.getAbsolutePath()))
			{
				// Clear out and remove the existing target directory
				File [] purgeFiles = targetPath.listFiles();
				// Only direct entries are deleted, so a subdirectory that is not empty makes this
				// throw.
				for (File filePurge : purgeFiles)
					if (!filePurge.delete())
						throw new IOException("Unable to clean the target directory: '" + filePurge.getAbsolutePath() + "'");

				if (!targetPath.delete())
					throw new IOException("Unable to delete the target directory: '" + targetPath.getAbsolutePath() + "'");
			}
			
			if (!targetPath.exists() && !targetPath.mkdirs())
				throw new IOException("Could not create target directory: '" + targetPath + "'");
		}
		
		// Paths are lowercased here and when matched below, so the comparison ignores case.
		Set<String> keepFiles = new TreeSet<String>();
		for (AppletFile thisFile : appletFiles)
		{
			AppletFile afSource = sourceFiles.get(thisFile.getObjectFile().ID);
			if (afSource != null)
			{
				// Keep the target file if this returns true, otherwise keep the source file. Files
				// with no source entry add nothing.
				boolean keepTarget = thisFile.updateLocationFromFile(afSource);
				if (keepTarget)
					keepFiles.add(thisFile.getFile().getAbsolutePath().toLowerCase());
				else
					keepFiles.add(afSource.getFile().getAbsolutePath().toLowerCase());
			}
		}
			
		// Purge left over files
		File [] purgeFiles = sourcePath.listFiles();
		boolean fileKept = false;
		if (purgeFiles != null)
		{
			for (File filePurge : purgeFiles)
			{
				// Subdirectories are skipped and do not set fileKept, so the directory delete
				// below fails if any remain.
				if (filePurge.isFile())
				{
					if (!keepFiles.contains(filePurge.getAbsolutePath().toLowerCase()))
						filePurge.delete();
					else
						fileKept = true; // This file is kept, do not delete it
				}
			}
		}
		else
			fileKept = true; // If we can't list the files, do not delete the directory itself
		
		// Try to delete the directory if no files were kept in it
		if (!ovOriginal.SingleFile && !fileKept) {
			if (!sourcePath.delete())
				throw new IOException("Unable to delete source path: '" + sourcePath.getAbsolutePath() + "'");
		}
	}
	
	/**
	 * Returns map of files, where keys are IDs of files and values are AppletFile objects
	 */
	private Map<Integer, AppletFile> getFileMap()
	{
		Map<Integer, AppletFile> mapFiles = new TreeMap<Integer, AppletFile>();
		for (AppletFile file : appletFiles)
			mapFiles.put(file.getObjectFile().ID, file);
		
		return mapFiles;
	}
	
	/**
	 * Get a path to root directory for files that are related to this object. For single file objects this
	 * is the directory given by the path in ID view. With other objects, this is a sub directory named
	 * by the escaped title with ID.
	 * @return path to the root dir
	 */
	private String getRootDirForFiles()
	{
		// For example, root "R", PathInIDView "/p" and EscapedTitleWithID "t" give "R/p/" for a
		// single-file object and "R/p/t/" for any other object.
		String strDir = AppletContext.getVaultRootDir() + objectVersion.PathInIDView + File.separator;
		if (!objectVersion.SingleFile) 
			strDir += objectVersion.EscapedTitleWithID + File.separator;
		
		return strDir;
	}

	/**
	 *  Return the locally created checked out root dir ("C") for this vault 
	 */
	private File getCheckedOutDirRoot()
	{
		File pathInIDView = new File(AppletContext.getVaultRootDir() + objectVersion.PathInIDView);
		// Goes two levels above PathInIDView; with fewer levels getParentFile returns null and
		// this throws.
		File objectRoot = pathInIDView.getParentFile().getParentFile();
		return new File(objectRoot.getAbsoluteFile() + File.separator + "C");
	}
	
	private boolean deleteDir(File dirToDelete)
	{
	    boolean directoryDeleted = true;
	    
		if (dirToDelete.isDirectory())
		{
			String[] children = dirToDelete.list();
	        // Stops at the first child that cannot be deleted, which leaves the parent in place.
	        for (int i=0; i<children.length && directoryDeleted; i++) 
	        	directoryDeleted = deleteDir(new File(dirToDelete, children[i]));
	    }
	
	    // If all children were deleted successfully, delete the file or directory itself
	    if (directoryDeleted)
	    	directoryDeleted = dirToDelete.delete();
	    
	    return directoryDeleted;
	}
}
