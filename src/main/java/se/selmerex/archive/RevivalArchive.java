/*
 * Holds an archive in memory as a header plus a FolderNode tree, and moves it to and from streams,
 * files and byte arrays. Saving writes the header bytes and then the tree, and can deflate the
 * written file into a zlib copy that replaces it. Loading detects a zlib header and first inflates
 * to a temporary file, then reads and verifies the header before reading the tree. The stream an
 * archive was loaded from stays in archiveStream until close frees it, and an optional listener
 * hears of each phase starting, finishing or failing.
 */
package se.selmerex.archive;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

import se.selmerex.util.FileSystem;
import se.selmerex.util.Stream;

public class RevivalArchive {
	// Result/Error codes
	public static final int RESULT_OK = 0;
	public static final int RESULT_ERROR = -1;
	public static final int RESULT_NOT_FOUND = -2;
	public static final int RESULT_END_OF_FILE = -3;
	public static final int RESULT_NOT_IMPLEMENTED = -4;
	public static final int RESULT_ACCESS_DENIED = -5;
	public static final int RESULT_INVALID_ARCHIVE = -6;
	public static final int RESULT_ARCHIVE_FULL = -7;
	public static final int RESULT_CANCELED = -8;
	
	/**
	 * The root has no name and no parent; load swaps in a fresh root when the old tree has
	 * children.
	 */
	private FolderNode rootNode = null;
	/**
	 * The stream the current archive was loaded from stays open after load; close frees it, and
	 * the file and byte-array loads call close first.
	 */
	private IArchiveStream archiveStream = null;
	private ArchiveInternal.ArchiveHeader header;
	private Context context = null;
	
	/**
	 * The header starts as ArchiveInternal's default and is replaced whenever load reads a header.
	 */
	private RevivalArchive(Context context) {
		this.context = context;
		this.header = ArchiveInternal.getArchiveHeader();
		rootNode = createRootNode();
	}

	public static RevivalArchive create(Context context) {
		return new RevivalArchive(context);
	}
	
	public FolderNode getRootNode() {
		return rootNode;
	}
	
	public ArchiveInfo getArchiveInfo() {
		return new ArchiveInfo(header);
	}
	
	public String getDescription() {
		return ArchiveInternal.getArchiveHeaderDescription(header);
	}
	
	public void setDescription(String description) {
		ArchiveInternal.setArchiveHeaderDescription(header, description);
	}
	
	/**
	 * Writes the header bytes, then calls the root node's write, which emits every descendant
	 * depth-first.
	 */
	public void save(IArchiveStream stream) throws RevivalArchiveException {
		if (stream == null) {
			throw new RevivalArchiveException("Stream must not be null");
		}
		
		if (rootNode == null) {
			throw new RevivalArchiveException("Internal error: No root node exists");
		}

		byte[] buffer = header.getBytes();
		stream.write(buffer, 0, buffer.length);
		
		rootNode.write(stream);
	}
	
	/**
	 * The plain archive is written first through a read-write stream, because deflateZlibStream
	 * seeks back and reads it. The compressed copy goes to filePath plus ".deflate" and replaces
	 * the original only when compression succeeds and the original is deleted; if compression
	 * fails, the uncompressed archive stays at filePath. The file stream is freed on every
	 * outcome, and FINISHED is reported only when no exception escapes.
	 */
	public void save(String filePath, boolean compressed, OnArchiveStatusListener l) throws RevivalArchiveException {
		if (filePath==null || filePath.trim().length()==0) {
			throw new RevivalArchiveException("A valid file name must be supplied");
		}
		
		FileArchiveStream file = null;
		
		if (l!=null) {
			l.onArchiveStatus(OnArchiveStatusListener.ACTION_SAVING,
					OnArchiveStatusListener.STATUS_STARTING, 0, "");
		}
		
		try {
			file = FileArchiveStream.create(filePath, IArchiveStream.STREAM_MODE_CREATE | IArchiveStream.STREAM_MODE_READWRITE);  
	
			save(file);
			
			if (compressed) {
				String compressedFile = filePath+".deflate";
				boolean success = deflateZlibStream(file, compressedFile, l);
				
				if (success && FileSystem.deleteFile(filePath)) {
					FileSystem.renameFile(compressedFile, filePath);
				}
			}
		} catch (RevivalArchiveException e) {
			if (l!=null) {
				l.onArchiveStatus(OnArchiveStatusListener.ACTION_SAVING,
						OnArchiveStatusListener.STATUS_ERROR, e.getResult(), e.getMessage());
			}
			
			throw e;
		} finally {
			if (file!=null) {
				file.free();
			}
		}
		
		if (l!=null) {
			l.onArchiveStatus(OnArchiveStatusListener.ACTION_SAVING,
					OnArchiveStatusListener.STATUS_FINISHED, 0, "");
		}
	}

	public void save(String filePath) throws RevivalArchiveException {
		save(filePath, false, null);
	}
	
	public void load(IArchiveStream stream) throws RevivalArchiveException {
		load(stream, null);
	}
	
	/**
	 * The zlib check comes first because a compressed file's header can only be read after
	 * inflation, after which stream becomes the temporary inflated file. archiveStream is set
	 * before the header read, so close() on a failed verification frees it. A header shorter than
	 * ArchiveHeader.getSize() gives RESULT_INVALID_ARCHIVE, while any failure reading the tree is
	 * rewrapped with RESULT_ERROR, losing any more specific result.
	 */
	public void load(IArchiveStream stream, OnArchiveStatusListener l) throws RevivalArchiveException {
		int size = ArchiveInternal.ArchiveHeader.getSize();
		byte[] buffer = new byte[size];
		
		try {
			if (l!=null) {
				l.onArchiveStatus(OnArchiveStatusListener.ACTION_LOADING,
						OnArchiveStatusListener.STATUS_STARTING, 0, "");
			}
			
			if (stream == null) {
				throw new RevivalArchiveException("Stream must not be null");
			}
			
			if (rootNode == null) {
				throw new RevivalArchiveException("Internal error: No root node exists");
			}
			
			// decompress zlib compressed archives
			if (isZlibStream(stream)) {
				stream = inflateZlibStream(stream, l);
				if (stream == null) {
					throw new RevivalArchiveException("Failed to decompress archive");
				}
			}
			
			// An untouched root is reused; a root with children is replaced so loaded nodes do not
			// mix with earlier ones.
			if (rootNode.childNodes != null) {
				// flush existing root node
				rootNode = createRootNode();
			}
			
			archiveStream = stream;
			
			int read = stream.read(buffer, 0, size);
			if (read != size) {
				throw new RevivalArchiveException("Archive too small for header", RESULT_INVALID_ARCHIVE);
			}
			
			header = ArchiveInternal.ArchiveHeader.fromBytes(buffer);
			
			if (!ArchiveInternal.verifyArchiveHeader(header)) {
				close();
				throw new RevivalArchiveException("Verification failed - Archive is not valid", RESULT_INVALID_ARCHIVE);
			}
			
			try {
				rootNode.read(stream);
			} catch (Exception e) {
				close();
				throw new RevivalArchiveException(e);
			}
		} catch (RevivalArchiveException e) {
			if (l!=null) {
				l.onArchiveStatus(OnArchiveStatusListener.ACTION_LOADING,
						OnArchiveStatusListener.STATUS_ERROR, e.getResult(), e.getMessage());
			}
			
			throw e;
		}
		
		if (l!=null) {
			l.onArchiveStatus(OnArchiveStatusListener.ACTION_LOADING,
					OnArchiveStatusListener.STATUS_FINISHED, 0, "");
		}
	}
	
	public void load(String filePath) throws RevivalArchiveException {
		load(filePath, null);
	}
	
	/**
	 * close() runs before the new load, so the previously loaded stream is freed.
	 */
	public void load(String filePath, OnArchiveStatusListener l) throws RevivalArchiveException {
		if (filePath==null || filePath.trim().length()==0) {
			throw new RevivalArchiveException("A valid file name must be supplied");
		}
		File file = new File(filePath);
		
		if (!file.exists()) {
			throw new RevivalArchiveException("Archive does not exist");
		}
		
		close();
		load(FileArchiveStream.create(file, IArchiveStream.STREAM_MODE_READ),
				l);
	}
	
	public void load(byte[] archive) throws RevivalArchiveException {
		close();
		
		load(MemoryArchiveStream.create(archive, IArchiveStream.STREAM_MODE_READ));
	}
	
	/**
	 * Reads the whole Stream into one byte array sized from its length, cast to int, then loads it
	 * from memory.
	 */
	public void load(Stream stream) throws RevivalArchiveException {
		if (stream == null) {
			throw new RevivalArchiveException("Stream must not be null");
		}
		
		try {
			int length = (int) stream.length();
			byte[] data = new byte[length];
			stream.read(data, 0, length);
			
			load(data);
		} catch (IOException e) {
			throw new RevivalArchiveException(e);
		}
	}
	
	/**
	 * The field is nulled so that a second call does nothing.
	 */
	public void close() {
		if (archiveStream != null) {
			archiveStream.free();
			archiveStream = null;
		}
	}

	private FolderNode createRootNode() {
		return new FolderNode(null, null);
	}
	
	/**
	 * Reads the first two bytes from the start, then seeks back to the saved position, and applies
	 * the zlib header rules: compression method 8 (deflate), a window field of at most 7, and
	 * CMF*256+FLG divisible by 31. For example, 0x78 0x9C has low nibble 8 and high nibble 7, and
	 * 120*256+156 = 30876 = 31*996, so it matches. Any exception counts as not compressed.
	 */
	private boolean isZlibStream(IArchiveStream stream) {
		byte[] buffer = new byte[2];
		
		try {
			final long position = stream.seek(0, IArchiveStream.SEEK_ORIGIN_CURRENT);
			
			stream.seek(0, IArchiveStream.SEEK_ORIGIN_BEGIN);
			
			stream.read(buffer, 0, 2);
			
			short CMF = (short) (buffer[0] & 0x00FF);
			short FLG = (short) (buffer[1] & 0x00FF);
			
			stream.seek(position, IArchiveStream.SEEK_ORIGIN_BEGIN);
			
			return
			// check for compression method deflate
			(CMF & 0x000F)==8 &&
			// check for window size
			((CMF >> 4) & 0x000F) <= 7 &&
			// verify header integrity
			((CMF<<8) + FLG) % 31==0;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Inflates from the stream's current position, which isZlibStream restored, using a 4096-byte
	 * input buffer and an 8192-byte output buffer. The output goes to a temporary ".rvla" file
	 * marked for deletion on exit, and Inflater consumes the zlib header itself. Reading stops
	 * when the inflater finishes or the stream returns -1. On any exception the listener gets
	 * ERROR and null is returned, which load turns into an exception; FINISHED is reported either
	 * way.
	 */
	private IArchiveStream inflateZlibStream(IArchiveStream stream, OnArchiveStatusListener l) {
		final int blockSize = 0x0800;
		
		int inLength = 0;
		int outLength = 0;
		
		final int inputSize = blockSize * 2;
		final int outputSize = blockSize * 4;
		byte[] inputBuffer = new byte[inputSize];
		byte[] outputBuffer = new byte[outputSize];
		
		Inflater inflater = new Inflater();
		
		FileArchiveStream result = null;
		
		if (l!=null) {
			l.onArchiveStatus(OnArchiveStatusListener.ACTION_DECOMPRESSING,
					OnArchiveStatusListener.STATUS_STARTING, 0, "");
		}
		
		try {
			File tempFile = FileSystem.createTempFile(context, "temp", ".rvla");
			tempFile.deleteOnExit();

			// write inflated data to a temporary file
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tempFile));
			int read;
			while (!inflater.finished()) {
				read = stream.read(inputBuffer, 0, inputSize);
				if (read == -1) {
					break;
				}
				
				inflater.setInput(inputBuffer, 0, read);
				while (inflater.getRemaining() > 0) {
					int i = inflater.inflate(outputBuffer, 0, read);
					bos.write(outputBuffer, 0, i);
					outLength += i;
				}
				
				inLength += read;
			}
			inflater.end();
			bos.close();
			
			result = FileArchiveStream.create(tempFile, IArchiveStream.STREAM_MODE_READ | IArchiveStream.STREAM_MODE_TEMPORARY);
		} catch (Exception ex) {
			if (l!=null) {
				l.onArchiveStatus(OnArchiveStatusListener.ACTION_DECOMPRESSING,
						OnArchiveStatusListener.STATUS_ERROR, 0, ex.getMessage());
			}
		}
		
		if (l!=null) {
			l.onArchiveStatus(OnArchiveStatusListener.ACTION_DECOMPRESSING,
					OnArchiveStatusListener.STATUS_FINISHED, 0, "");
		}
		
		return result;
	}
	
	/**
	 * DeflaterOutputStream writes a zlib header, which isZlibStream recognises when the file is
	 * loaded again. The source is rewound to 0 and copied in 8192-byte chunks, and the method
	 * returns whether the whole copy succeeded.
	 */
	private boolean deflateZlibStream(IArchiveStream stream, String outputFilePath, OnArchiveStatusListener l) {
		int read;
		final int bufferSize=8192;
		byte[] buffer = new byte[bufferSize];
		boolean success = false;
		String error = "";
		
		DeflaterOutputStream dos = null;
		
		try {
			dos = new DeflaterOutputStream(new FileOutputStream(outputFilePath));
			int position = 0;
			
			if (l!=null) {
				l.onArchiveStatus(OnArchiveStatusListener.ACTION_COMPRESSING,
						OnArchiveStatusListener.STATUS_STARTING, (int) stream.getSize(), "");
			}
			
			stream.seek(0, IArchiveStream.SEEK_ORIGIN_BEGIN);
			
			while ((read=stream.read(buffer, 0, bufferSize))>0) {
				dos.write(buffer, 0, read);
				
				position += read;
				
				// Progress is reported whenever the running total is a multiple of 16384, for
				// example after every second full 8192-byte chunk; a final report after the loop
				// gives the total.
				if (l!=null && position % (bufferSize * 2)==0) {
					l.onArchiveStatus(OnArchiveStatusListener.ACTION_COMPRESSING,
							OnArchiveStatusListener.STATUS_PROGRESS, position, "");
				}
			}
			
			if (l!=null) {
				l.onArchiveStatus(OnArchiveStatusListener.ACTION_COMPRESSING,
						OnArchiveStatusListener.STATUS_PROGRESS, position, "");
			}
			success = true;
		} catch (Exception ex) {
			error = ex.getMessage();
		} finally {
			if (dos!=null) {
				try {
					dos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// A partial output file is deleted on failure, but only when the output stream had
				// been opened.
				if (!success) {
					FileSystem.deleteFile(outputFilePath);
				}
			}

			if (l!=null) {
				if (success) {
					l.onArchiveStatus(OnArchiveStatusListener.ACTION_COMPRESSING,
							OnArchiveStatusListener.STATUS_FINISHED, 0, "");
				} else {
					l.onArchiveStatus(OnArchiveStatusListener.ACTION_COMPRESSING,
							OnArchiveStatusListener.STATUS_ERROR, 0, error);
				}
			}
		}
		
		return success;
	}
}
