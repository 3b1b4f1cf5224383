/*
 * Reads classpath resources through the stored MIDlet and keeps single-record saves in
 * RecordStore. The constructor must run first: it stores the MIDlet and reads /flen.txt, whose
 * name-to-length lines let loadBytes and readShortArray size their arrays before reading. Failures
 * are swallowed and reported as null or false.
 */
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class ResourceLoader {

    private static String flenData = "";
    private static MIDlet midlet;

    public ResourceLoader(MIDlet midlet) {
	ResourceLoader.midlet = midlet;
	loadFlenData();
    }

    /**
     * Each byte becomes one char, so the index is read as single-byte text; any failure leaves
     * flenData as it was.
     */
    private static void loadFlenData() {
	try {
	    InputStream flenIn = midlet.getClass().getResourceAsStream("/flen.txt");
	    int BUFINCR = 64;
	    int bufSize = 256;
	    StringBuffer flenBuffer = new StringBuffer(bufSize);
	    int count = 0;
	    for (int numRead = 0; (numRead = flenIn.read()) >= 0; count++) {
		if (count > bufSize) {
		    bufSize += BUFINCR;
		    flenBuffer.ensureCapacity(bufSize);
		}
		flenBuffer.append((char) numRead);
	    }

	    flenData = flenBuffer.toString();
	    flenIn.close();
	} catch (Exception e) {
	}

	System.gc();
    }

    // Each line of flen.txt holds a resource name, a space and the resource's length in bytes.
    private static int getResourceLength(String fileName) {
	// Walks the index a line at a time; a line matches only when the text before the first space
	// has the name's length and equals it ignoring case. The length text runs from after the space
	// to one character before the next newline. An unlisted name gives -1, which makes
	// readResource fail and return null.
	int resourceLength = 0;

	int currentIndex = 0;
	do {
	    int keyIndex = flenData.indexOf(' ', currentIndex);
	    if (keyIndex > 0 && keyIndex - currentIndex == fileName.length() && fileName.regionMatches(true, 0, flenData,
	    currentIndex, keyIndex - currentIndex)) {
		int separatorIndex = flenData.indexOf('\n', 1 + keyIndex) - 1;
		resourceLength =
		Integer.parseInt(
		flenData.substring(keyIndex + 1, separatorIndex));
		return resourceLength;
	    }
	} while ((currentIndex = flenData.indexOf('\n', currentIndex) + 1) > 0);

	return -1;
    }

    /**
     * Replaces the whole store with one record of dataLen bytes; an int[] is expanded, so five
     * ints become 20 bytes. Any other data type returns false without touching the store.
     */
    public static boolean saveRecord(String recordStoreName, Object dataObj, int dataLen) {
	boolean isSuccessful = true;
	byte[] dataBytes;
	if (dataObj instanceof byte[]) {
	    dataBytes = (byte[]) dataObj;
	} else if (dataObj instanceof int[]) {
	    // four bytes per int
	    dataBytes = new byte[dataLen <<= 2];
	    ArrayUtil.copyToBytes(dataBytes, 0, dataObj, 0, dataLen);
	} else {
	    return false;
	}

	try {
	    // Clears the old store so it holds only the new record; the error for a missing store is
	    // ignored.
	    RecordStore.deleteRecordStore(recordStoreName);
	} catch (Exception e) {
	}

	RecordStore recordStoreInstance = null;
	try {

	    recordStoreInstance = RecordStore.openRecordStore(recordStoreName, true);
	    recordStoreInstance.addRecord(dataBytes, 0, dataLen);
	} catch (Exception e) {
	    isSuccessful = false;
	}

	if (recordStoreInstance != null) {
	    try {
		recordStoreInstance.closeRecordStore();
	    } catch (Exception e) {
		isSuccessful = false;
	    }
	}

	return isSuccessful;
    }

    public static byte[] loadBytes(String resourceName) {
	byte[] resourceData = null;
	try {
	    resourceData = readResource(resourceName, getResourceLength(resourceName));
	} catch (Exception e) {
	    resourceData = null;
	}

	return resourceData;
    }

    /**
     * The length must be known in advance; a shorter stream leaves the tail zero, and a resource
     * that cannot be opened or a negative length returns null.
     */
    public static byte[] readResource(String resourcePath, int length) {
	byte[] resourceData = null;

	try {

	    resourceData = new byte[length];
	    InputStream resourceStream = midlet.getClass().getResourceAsStream(resourcePath);

	    readFully(resourceStream, resourceData, 0, length);
	    resourceStream.close();
	} catch (Exception e) {
	    resourceData = null;
	}
	return resourceData;
    }

    // Reads the resource as little-endian 16-bit values.
    public static short[] readShortArray(String resourceName) {
	short[] resourceData = null;
	byte[] shortBytes = new byte[2];

	try {
	    int resourceLength = getResourceLength(resourceName);

	    // An odd length drops the last byte: 7 bytes give 3 values.
	    resourceData = new short[resourceLength >> 1];

	    InputStream resourceStream = midlet.getClass().getResourceAsStream(resourceName);
	    for (int i = 0; i < resourceLength >> 1; i++) {
		readFully(resourceStream, shortBytes, 0, 2);
		resourceData[i] = (short) (shortBytes[0] & 255 | (shortBytes[1] & 255) << 8);
	    }

	    resourceStream.close();
	} catch (Exception e) {
	    resourceData = null;
	}

	return resourceData;
    }

    /**
     * Opens only an existing store and returns its first enumerated record, the only one in stores
     * written by saveRecord; null if the store or record is missing.
     */
    public static byte[] loadRecord(String recordStoreName) {
	RecordStore recordStoreInstance = null;
	byte[] recordData = null;

	try {
	    recordStoreInstance = RecordStore.openRecordStore(recordStoreName, false);
	    System.gc();
	    RecordEnumeration recordEnum = recordStoreInstance.enumerateRecords(null, null, false);

	    int firstRecordId = recordEnum.nextRecordId();

	    recordData = recordStoreInstance.getRecord(firstRecordId);
	} catch (Exception e) {
	}

	if (recordStoreInstance != null) {
	    try {
		recordStoreInstance.closeRecordStore();
	    } catch (Exception e) {
	    }
	}

	return recordData;
    }

    private static void readFully(InputStream inputStream, byte[] buffer, int offset, int remainingBytes) {
	try {
	    while (remainingBytes > 0) {
		int bytesRead = inputStream.read(buffer, offset, remainingBytes);
		if (bytesRead < 0) {
		    break;
		}
		offset += bytesRead;
		remainingBytes -= bytesRead;
	    }

	} catch (Exception e) {
	}
    }
}
