package scan.results;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class JavaResultCollection extends ResultCollection implements Serializable {

	/**
	 * Results are not kept one by one here. Only the collection object itself is written by save.
	 */
	@Override
	public void addResult(Result result) {}

	/**
	 * Writes the whole collection with Java serialization to filePath plus ".rs".
	 */
	@Override
	public void save() throws Exception {
		// Use a FileOutputStream to send data to a file
		FileOutputStream file = new FileOutputStream(filePath + ".rs");

		// Use an ObjectOutputStream to send object data to the
		// FileOutputStream for writing to disk.
		ObjectOutputStream os = new ObjectOutputStream(file);

		// Pass our object to the ObjectOutputStream's
		// writeObject() method to cause it to be written out
		// to disk.
		os.writeObject(this);
		// Closing the object stream flushes its buffer before the file stream closes.
		os.close();
		file.close();
	}

}
