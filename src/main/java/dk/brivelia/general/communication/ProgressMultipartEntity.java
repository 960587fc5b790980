/*
 * A multipart request body that reports upload progress while it is written. writeTo wraps the
 * target stream in ProgressOutputStream, so every byte sent is counted and passed to the listener.
 * The three setters add parts from a mixed map, a string map or a file map. Each call adds to the
 * parts already present rather than replacing them.
 */
package dk.brivelia.general.communication;

import dk.brivelia.general.async.ProgressPublisher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class ProgressMultipartEntity extends MultipartEntity {

	private ProgressPublisher<Long> listener;

	public ProgressMultipartEntity(ProgressPublisher<Long> listener) {
		super();
		this.listener = listener;
	}

	public ProgressMultipartEntity(HttpMultipartMode mode,
			ProgressPublisher<Long> listener) {
		super(mode);
		this.listener = listener;
	}

	public ProgressMultipartEntity(HttpMultipartMode mode, String boundary,
			Charset charset, ProgressPublisher<Long> listener) {
		super(mode, boundary, charset);
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outputStream) throws IOException {
		// The wrapper counts bytes as the superclass writes parts, so progress follows the actual
		// transfer.
		super.writeTo(new ProgressOutputStream(outputStream, this.listener));
	}

	/**
	 * File values become FileBody parts that are read from disk at write time. Any other value is
	 * sent as its toString in the platform default charset, so a null value throws. A null map
	 * adds nothing.
	 */
	public void setParameters(Map<String, Object> params) throws IOException {

		if (params == null)
			return;

		final Set<Entry<String, Object>> entries = params.entrySet();

		for (Entry<String, Object> entry : entries) {

			if (entry.getValue() instanceof File) {
				super.addPart(entry.getKey().toString(),
						new FileBody((File) entry.getValue()));
				continue;
			}

			addPart(entry.getKey().toString(),
					new StringBody(entry.getValue().toString(), Charset.defaultCharset()));
		}

	}

	/**
	 * Calls toString on every value, including File objects. A null value throws
	 * NullPointerException.
	 */
	public void setStringParameters(Map<String, Object> params)
			throws IOException {

		if (params == null)
			return;

		final Set<Entry<String, Object>> entries = params.entrySet();

		for (Entry<String, Object> entry : entries) {
			addPart(entry.getKey().toString(),
					new StringBody(entry.getValue().toString(),
                            Charset.defaultCharset()));
		}

	}

	/**
	 * Each file is read fully into memory before its part is added, so memory use grows with file
	 * size. The part's filename is the file's own name.
	 */
	public void setFileParameters(Map<String, File> files) throws IOException {

		if (files == null)
			return;

		for (Entry<String, File> param : files.entrySet()) {

			File file = param.getValue();

			FileInputStream fileStream = new FileInputStream(file);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;

			try {
				while ((len = fileStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, len);
				}
			} finally {
				// The input stream is closed even when a read fails. The exception still
				// propagates to the caller.
				fileStream.close();
			}

			byte[] fileBytes = outputStream.toByteArray();

			addPart(param.getKey().toString(), new ByteArrayBody(fileBytes,
                    file.getName()));
		}
	}

}
