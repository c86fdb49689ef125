/*
 * Carries a RevivalArchive result code along with the message. Constructors without a code use
 * RESULT_ERROR (-1), and wrapping another exception keeps only that exception's message.
 */
package se.selmerex.archive;

public class RevivalArchiveException extends Exception {
	private static final long serialVersionUID = 1L;

	private int result = 0;
	
	public RevivalArchiveException(String message, int result) {
		super(message);
		
		this.result = result;
	}
	
	public RevivalArchiveException(String detailMessage) {
		this(detailMessage, RevivalArchive.RESULT_ERROR);
	}
	
	public RevivalArchiveException(int result) {
		this("", result);
	}
	
	public RevivalArchiveException(Exception ex) {
		this(ex.getMessage());
	}
	
	public int getResult() {
		return result;
	}
}
