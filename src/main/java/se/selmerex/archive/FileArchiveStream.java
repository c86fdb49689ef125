package se.selmerex.archive;

import java.io.File;
import java.io.FileNotFoundException;

import se.selmerex.util.FileStream;

/**
 *  The FileArchiveStream class provides a stream interface for local files.
 */
public class FileArchiveStream extends ArchiveStream {
    private File file = null;

    /**
     * Creates an instance of the FileArchiveStream class, using the underlying file description.
     * @param file Specifies a file object.
     * @param openMode Specifies the stream access mode flags.
     * @throws RevivalArchiveException
     */
	private FileArchiveStream(File file, int openMode) throws RevivalArchiveException  {
        String modeString = "";

        // Check if a file object has been constructed properly.
        if (file == null) {
            throw new RevivalArchiveException("File object must not be null");
        }

        // Set the access mode.
        int accessMode = openMode & STREAM_MODE_READ;

        // READ.
        if (accessMode > 0) {
            modeString = "r";
        }

        // WRITE.
        if ((openMode & (STREAM_MODE_WRITE | STREAM_MODE_CREATE)) > 0) {
            modeString = "rw";
        }

        try {
            this.stream = new FileStream(file, modeString);

            // Set the File object if construction and initialization was successful.
            this.file = file;

            // Pass the specified stream mode.
            this.streamMode = openMode;
        }
        catch (FileNotFoundException e) {
            throw new RevivalArchiveException(e);
        }
    }

    /**
     * Creates a clone of the FileArchiveStream object.
     *
     * @param fileArchiveStream
     */
    private FileArchiveStream(FileArchiveStream fileArchiveStream, boolean cloneStream) throws FileNotFoundException {
        // Copy the region lock.
        lockEndOffset = fileArchiveStream.lockEndOffset;
        lockOffset = fileArchiveStream.lockOffset;

        // Pass the stream mode, file descriptor and underlying stream object.
        streamMode = fileArchiveStream.streamMode;
        file = fileArchiveStream.file;

        if (cloneStream) {
            stream = new FileStream(fileArchiveStream.file, "r");
            duplicated = true;
        }
        else {
            // Wrap around this stream.
            stream = fileArchiveStream.stream;
        }
    }

	/**
     * Creates an instance of the FileArchiveStream class.
     * @param file Specifies a file object.
     * @param openMode Specifies the stream access mode flags.
     * @return Returns a FileArchiveStream object.
     */
	public static FileArchiveStream create(File file, int openMode) throws RevivalArchiveException {
		return new FileArchiveStream(file, openMode);
	}

    /**
     * Creates an instance of the FileArchiveStream class.
     * @param fileName Specifies a file name.
     * @param openMode Specifies the stream access mode flags.
     * @return Returns a FileArchiveStream object.
     */
	public static FileArchiveStream create(String fileName, int openMode) throws RevivalArchiveException {
		return FileArchiveStream.create(new File(fileName), openMode);
	}

    /**
     * Creates a temporary file and creates a FileArchiveStream for it.
     * @return Returns a FileArchiveStream object for the temporary file.
     */
    public static FileArchiveStream createTempFile() throws RevivalArchiveException {
        return createTempFile(null);
    }

    /**
     * Creates a temporary file and creates a FileArchiveStream for it.
     * @param directory Specifies the directory for the temporary file, or pass null for defaults.
     * @return Returns a FileArchiveStream object for the temporary file.
     */
    public static FileArchiveStream createTempFile(File directory) throws RevivalArchiveException {
        try {
            File tempFile = java.io.File.createTempFile("rvl", null, directory);
            return FileArchiveStream.create(tempFile, STREAM_MODE_READWRITE | STREAM_MODE_CREATE | STREAM_MODE_TEMPORARY);
        } catch (Exception e) {
            throw new RevivalArchiveException(e);
        }
    }

    /**
     * Returns the file name of this FileArchiveStream object.
     * @return Returns the file name.
     */
    public String getFileName() {
        String path = "";

        if (file != null) {
            path = file.getName();
        }
        return path;
    }

    /**
     * Returns the file path and name of this FileArchiveStream object.
     * @return Returns the file path and name.
     */
    public String getFilePath() {
        String path = "";

        if (file != null) {
            path = file.getPath();
        }
        return path;
    }

    @Override
    public void free() {
        super.free();

        // Delete the file on free if the delete flag (8) was set in the stream mode.
        if (!duplicated && (streamMode & STREAM_MODE_TEMPORARY) > 0) {
            file.delete();
        }
    }

    @Override
    public IArchiveStream cloneStream() throws RevivalArchiveException {
        FileArchiveStream fileArchiveStream;
        try {
            fileArchiveStream = new FileArchiveStream(this,  true);
        }
        catch (FileNotFoundException e) {
            throw new RevivalArchiveException(e);
        }

        if (fileArchiveStream.stream == null) {
            throw new RevivalArchiveException("Failed to clone underlying stream",
                    -1);
        }

        // The new file stream starts at the beginning of the file, so move it into the copied lock.
        fileArchiveStream.seek(0, SEEK_ORIGIN_BEGIN);

        return (fileArchiveStream);
    }

}
