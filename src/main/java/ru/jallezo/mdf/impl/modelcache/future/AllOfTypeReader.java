/*
 * Reads a file that holds one short metaclass key per XMI id, with ids counted from 1 in file
 * order, so the number of ids is the file size divided by two. getXmiIdsOfType scans the file in
 * batches without building a cache, while readIndex loads the whole file and feeds each present
 * key into a cache.
 */
package ru.jallezo.mdf.impl.modelcache.future;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;

class AllOfTypeReader<T> extends AbstractIndexReader<AbstractAllOfTypeCache<T>> {

	public AllOfTypeReader(final Path folder) throws IOException {
		super(folder);
	}

	public Collection<String> getXmiIdsOfType(final Collection<Short> metaClassKeys) throws IOException {
		Collection<String> result = new ArrayList<>();
		long fileSize = getFileSize();
		// Example: a 6-byte file holds ids 1 to 3, and the short at byte offset 4 belongs to id 3.
		int maxArtifactId = (int) (fileSize / Short.BYTES);
		int batchSize = 100_000;
		// Batches of 100,000 shorts, or 200,000 bytes, keep memory bounded whatever the file size.
		ByteBuffer byteBuffer = ByteBuffer.allocate(Short.BYTES * batchSize);
		long currentPosition = 0;
		int index = 1;
		while (index <= maxArtifactId) {
			byteBuffer.clear();
			readFromChannel(currentPosition, byteBuffer);
			byteBuffer.flip();
			while (index <= maxArtifactId && byteBuffer.remaining() > 0) {
				short readMetaClassKey = byteBuffer.getShort();
				if (metaClassKeys.contains(readMetaClassKey)) {
					result.add(String.valueOf((index)));
				}
				index++;
			}
			// The next batch starts one full buffer capacity further into the file.
			currentPosition += byteBuffer.capacity();
		}

		return result;
	}

	@Override
	public void readIndex(final AbstractIndex allOfTypeCache) throws IOException {
		final long fileSize = getFileSize();
		final int maxArtifactId = (int) (fileSize / Short.BYTES);
		// Unlike getXmiIdsOfType, this reads the whole file into memory in one go.
		byte[] bytes = readFromChannel(0, fileSize);
		try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes))) {
			for (int i = 1; i <= maxArtifactId; i++) {
				final short mofType = input.readShort();
				// -1 marks positions without a model element
				if (mofType != -1) {
					((AbstractAllOfTypeCache<?>) allOfTypeCache).addMofType(i, mofType);
				}
			}
		}
	}
}
