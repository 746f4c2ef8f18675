/**
 * Checked exception raised when an expected all-ones delimiter word is missing.
 */
public class InvalidDelimeterException extends Exception {

	public InvalidDelimeterException(String message) {
		super(message);
	}

	public InvalidDelimeterException() {
		this("IS NOT VALID DELIMETER ");
	}

}
