/*
 * Compresses byte arrays with zlib-format deflate and restores them with the matching inflater, so
 * bytes compressed by zipByteArray are read back by unzipByteArray. Both methods drain output in
 * fixed-size chunks into a growing stream until the codec reports completion.
 */
package com.welvera.osgi.fw.migration.persistence.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * 
 * Compresses and decompresses scripts (SQL or Java) stored into the database.
 *
 */
public class CompressionUtils {

	/**
	 * Chunk size for each deflate or inflate call; a 120-byte result is written as chunks of 50,
	 * 50 and 20 bytes.
	 */
	public static final int ZIP_BUFFER_SIZE=50;
	
	private CompressionUtils() {
		// Cannot instantiate util class
	}
	
	public static byte[] zipByteArray(byte[] content) throws IOException {
		byte[] zipBytes=null;
		// Level 8 on the 0 to 9 scale; nowrap false keeps the zlib header and checksum, which the
		// Inflater in unzipByteArray expects because it is also created with nowrap false.
		Deflater deflater=new Deflater(8, false);
		deflater.setInput(content);
		deflater.finish();

		ByteArrayOutputStream zipStream=new ByteArrayOutputStream();
		try {
			while(!deflater.finished()) {
				byte[] buffer=new byte[ZIP_BUFFER_SIZE];
				int bytesRead = deflater.deflate(buffer);
				// A full chunk is written whole; a partial one writes only the bytes produced, so
				// no zero padding enters the output.
				if(bytesRead==buffer.length) {
					zipStream.write(buffer);
				} else {
					zipStream.write(buffer, 0, bytesRead);
				}
			}

            deflater.end();
            zipBytes=zipStream.toByteArray();
		} finally {
			zipStream.close();
		}
		return zipBytes;
	}
	
	public static byte[] unzipByteArray(byte[] content) throws IOException {
		byte[] zipBytes=null;

		Inflater inflater = new Inflater(false);
		inflater.setInput(content);

		ByteArrayOutputStream zipStream=new ByteArrayOutputStream();
		try {
		    while(!inflater.finished()) {
		    	byte[] buffer =new byte[ZIP_BUFFER_SIZE];
		    	int bytesRead = inflater.inflate(buffer);
		    	// input exhausted before the end of the stream: nothing more can be read
		    	if(bytesRead==0 && inflater.needsInput()) {
		    		break;
		    	}
				if(bytesRead==buffer.length) {
					zipStream.write(buffer);
				} else {
					zipStream.write(buffer, 0, bytesRead);
				}
		    }
		    zipBytes = zipStream.toByteArray();
		} catch (DataFormatException ex) {
			throw new IOException("Attempting to unzip file that is not zipped.",ex);
		} finally {
			inflater.end();
			zipStream.close();
		}
		return zipBytes; 
	}
}
