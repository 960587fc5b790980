/*
 * An output stream filter that passes bytes through to the wrapped stream and reports each write
 * to a progress listener. The listener receives the running total together with the size of that
 * write.
 */
package dk.brivelia.general.communication;

import dk.brivelia.general.async.ProgressPublisher;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ProgressOutputStream extends FilterOutputStream {

	private ProgressPublisher<Long> listener;

	private long totalTransfered;

	public ProgressOutputStream(OutputStream outputStream,
			ProgressPublisher<Long> listener) {
		super(outputStream);
		this.listener = listener;
		// A null listener is replaced by a no-op, so publishProgress needs no null check.
		if (listener == null) {
			this.listener = new ProgressPublisher<Long>() {

				@Override
				public void publishProgressValue(Long value, long delta) {

				}
			};
		}

	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		// Writing the whole array to out directly avoids the byte-by-byte loop in
		// FilterOutputStream, so each chunk produces one report.
		out.write(buffer, offset, count);
		publishProgress(count);
	}

	@Override
	public void write(int value) throws IOException {
		out.write(value);
		publishProgress(1);
	}

	private void publishProgress(long count) {
		// The total is increased before it is passed on. For example, writes of 1024 and then 512
		// bytes report (1024, 1024) and then (1536, 512).
		this.listener.publishProgressValue(this.totalTransfered += count,
				count);
	}
}
