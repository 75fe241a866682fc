/*
 * Manages the local working copy of one object-version file. It computes the copy's path,
 * downloads the file on demand with an HMAC-signed request, opens it with the desktop's opener,
 * and uploads it only when its size or timestamp differs from the server's record. download stamps
 * the copy with the server's LastModified, which is what lets uploadIfModified skip unedited
 * copies. acquireLock stores a channel and lock; while they are held, uploadIfModified reads
 * through that channel, and removeLock releases both. open and MakeCopy throw their failures as
 * unchecked exceptions.
 */
package com.talvira.mfwa.structs;

import com.talvira.jsinterop.MFUtilities;
import com.talvira.mfwa.AppletContext;
import com.talvira.mfwa.RESTException;
import com.talvira.mfwa.RESTOperations;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Base64;

import javax.crypto.Mac;

/**
 * The local copy of one file of an object version. Its place is the vault root + PathInIDView +
 * "/" + EscapedTitleWithID for a single-file object, and that + "/" + the file's escaped name
 * otherwise.
 */
public class AppletFile
{
	private ObjectVersion objectVersion;
	private ObjectFile objectFile;
	private File file;
	/**
	 * Set only while acquireLock holds a lock; uploadIfModified reads through it and removeLock
	 * closes it.
	 */
	private FileChannel lockChannel;
	private FileLock lock;

	public AppletFile(ObjectVersion objectVersion, ObjectFile objectFile)
	{
		this.objectVersion = objectVersion;
		this.objectFile = objectFile;
		// Root R, PathInIDView P and EscapedTitleWithID T give RP/T, and with SingleFile false and
		// EscapedName a.txt the path becomes RP/T/a.txt. Root and PathInIDView are joined with no
		// separator, so one of them must supply it.
		String path = AppletContext.getVaultRootDir() + objectVersion.PathInIDView + File.separator + objectVersion.EscapedTitleWithID;
		if (!objectVersion.SingleFile)
			path += File.separator + objectFile.EscapedName;
		file = new File(path);
	}

	public ObjectFile getObjectFile()
	{
		return objectFile;
	}

	public File getFile()
	{
		return file;
	}

	/**
	 * Later download, open, lock and upload calls use the new file.
	 */
	public void setFile(File file)
	{
		this.file = file;
	}

	/**
	 * Downloads the file unless a local copy is there, then opens it with the desktop's opener.
	 */
	public void open()
	{
		try
		{
			// An existing copy is never downloaded again, so local edits survive a second open.
			if (!file.exists())
				download();
			String path = file.getAbsolutePath();
			String[] command;
			switch (AppletContext.getOperatingSystem())
			{
			case WINDOWS:
				// The empty argument is start's window title; without it, a quoted path would be
				// taken as the title.
				command = new String[] { "cmd", "/c", "start", "", path };
				break;
			case MAC:
				command = new String[] { "open", path };
				break;
			default:
				// Every other system goes to xdg-open.
				command = new String[] { "xdg-open", path };
			}
			MFUtilities.println("Opening " + path);
			// The process is started and not waited for; its output goes to this process's
			// streams.
			new ProcessBuilder(command).inheritIO().start();
		}
		catch (RuntimeException e)
		{
			// Unchecked exceptions pass through as they are; checked ones are wrapped, since open
			// declares none.
			throw e;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * The X-HMac of a download is the base64 HMAC-SHA256, keyed with the applet's download key, of
	 * the UTF-8 text "Type/ID/Version/FileID"; the vault server checks the same.
	 */
	private void download() throws Exception
	{
		ObjIDAndVer objVer = objectVersion.ObjVer;
		Mac mac = AppletContext.getApplet().getDownloadMAC();
		// For example, Type 0, ID 12, Version 3 and file ID 5 sign the bytes of "0/12/3/5".
		String signed = objVer.Type + "/" + objVer.ID + "/" + objVer.Version + "/" + objectFile.ID;
		String hmac = Base64.getEncoder().encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
		// The connection comes back open; its input stream is read and closed here.
		HttpURLConnection conn = new RESTOperations().downloadFile(objVer, objectFile.ID, hmac);
		// The parent folders are created only after the download has answered, so a refused
		// download leaves no empty folders.
		file.getParentFile().mkdirs();
		InputStream in = conn.getInputStream();
		try
		{
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		finally
		{
			in.close();
		}
		// Stamped with the server's time, so uploadIfModified sees an unedited copy as such.
		if (objectFile.LastModified != null)
			file.setLastModified(Instant.parse(objectFile.LastModified).toEpochMilli());
	}

	/**
	 * The target object's first file gets this file's bytes, downloaded first when there is no
	 * local copy; they reach the server when the target is checked in.
	 */
	public void MakeCopy(ObjectVersion target)
	{
		try
		{
			if (!file.exists())
				download();
			// Only the first file of the target receives the bytes. A separate AppletFile builds
			// the target's path, so both copies follow the same path rule.
			File targetFile = new AppletFile(target, target.Files[0]).getFile();
			targetFile.getParentFile().mkdirs();
			Files.copy(file.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Locks the local copy, when there is one, for this applet alone.
	 */
	public void acquireLock() throws IOException
	{
		if (!file.exists())
			return;
		// Mode "rw" needs write access, so a read-only copy makes this throw.
		FileChannel channel = new RandomAccessFile(file, "rw").getChannel();
		FileLock fileLock = null;
		try
		{
			// tryLock returns null when another process holds a lock, and it throws
			// OverlappingFileLockException when this JVM already locks the file; both cases end as
			// "in use".
			fileLock = channel.tryLock();
		}
		catch (OverlappingFileLockException e)
		{
			fileLock = null;
		}
		if (fileLock == null)
		{
			// Closing the channel here keeps a failed attempt from leaking a file handle.
			channel.close();
			throw new IOException("The file is in use: " + file.getAbsolutePath());
		}
		lockChannel = channel;
		lock = fileLock;
	}

	/**
	 * Can be called with no lock held, or twice in a row; both fields end null either way.
	 */
	public void removeLock() throws IOException
	{
		if (lock != null)
			lock.release();
		if (lockChannel != null)
			lockChannel.close();
		lock = null;
		lockChannel = null;
	}

	/**
	 * Uploads the local copy when its size or modification time differs from the server's file.
	 */
	public void uploadIfModified() throws RESTException
	{
		if (!file.exists())
			return;
		// A copy counts as unchanged only if it has the same byte count and a timestamp equal, to
		// the millisecond, to the server's LastModified; without a LastModified the copy is always
		// uploaded. For example, a copy stamped by download is skipped, but writing "after" over
		// "before" changes the length, so it is uploaded.
		if (file.length() == objectFile.Size && objectFile.LastModified != null
				&& file.lastModified() == Instant.parse(objectFile.LastModified).toEpochMilli())
			return;
		MFUtilities.println("Uploading " + file.getAbsolutePath());
		FileUpload upload = new FileUpload();
		upload.Title = objectFile.Name;
		upload.Extension = objectFile.Extension;
		try
		{
			if (lockChannel == null)
				upload.Content = Files.readAllBytes(file.toPath());
			else
			{
				// On Windows the lock is mandatory: a second handle could not read the locked copy.
				ByteBuffer buffer = ByteBuffer.allocate((int) lockChannel.size());
				// Positional reads, each from the buffer's current position, repeat until the
				// buffer is full or the file ends; they leave the channel's own position
				// unchanged.
				while (buffer.hasRemaining() && lockChannel.read(buffer, buffer.position()) >= 0)
					;
				upload.Content = buffer.array();
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		// Size comes from the bytes actually read, not from the file's length.
		upload.Size = upload.Content.length;
		RESTOperations operations = new RESTOperations();
		// The answer replaces upload, so the commit receives the server's UploadID rather than the
		// local object.
		upload = operations.createUploadSession(upload);
		operations.commitUploadSession(objectVersion.ObjVer, objectFile.ID, upload);
	}

	public void removeTempFile()
	{
		// A failed delete is logged, not thrown.
		if (file.exists() && !file.delete())
			MFUtilities.println("Could not delete " + file.getAbsolutePath());
	}

	/**
	 * Moves the source's local copy to this file's place. True when this file is the one to keep.
	 */
	public boolean updateLocationFromFile(AppletFile source) throws IOException
	{
		File sourceFile = source.getFile();
		// With no source copy, the result only reports whether this location already has one.
		if (!sourceFile.exists())
			return file.exists();
		// Absolute paths are compared, so a relative and an absolute form of the same place do not
		// cause a move onto itself.
		if (!sourceFile.getAbsoluteFile().equals(file.getAbsoluteFile()))
		{
			file.getParentFile().mkdirs();
			// REPLACE_EXISTING lets the moved copy overwrite one already at the destination.
			Files.move(sourceFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return true;
	}
}
