/*
 * Manages a memory-mapped file that stores variable-sized records after a 4-byte header holding
 * the bucket count. Each record is an 8-byte header (padded data length, then bucket index)
 * followed by its data, padded to a multiple of 4 bytes. Released blocks are zeroed and kept in a
 * free list keyed by length, and writes either reuse them or append at the end mark
 * _currentFileSize. The buffer is mapped lazily and remapped larger on demand: read and
 * loadExistingFile map the existing file as it is, while write and writeHeader grow the mapping.
 */
package ru.jallezo.mdf.impl.modelcache.future.diskmap;

import vellavex.log.Log;
import vellavex.utilities.concurrent.CleanerCompat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class DataFile {
	private static final int ENTRY_HEADER_SIZE = Integer.BYTES + Integer.BYTES; // size +
																				// index

	private static final int FILE_HEADER_SIZE = Integer.BYTES; // bucket-size

	private static final int BYTE_ALIGN = 4;

	private Path _path;
	MappedByteBuffer _buffer = null;

	private long _currentFileSize = 0; // points to the end of the used data in the file

	/**
	 * Free blocks grouped by their exact byte length; the sorted keys let findFreePosition take
	 * the smallest block at least as large as a request.
	 */
	private TreeMap<Integer, List<StoragePosition>> _freeBlocks = new TreeMap<>();

	public DataFile( Path path ) {
		_path = path;
		// An existing file's length includes any zeroed headroom added by earlier mappings, so new
		// appends start after it.
		if( _path.toFile().exists() )
			_currentFileSize = _path.toFile().length();
	}

	public void commit() {
		_buffer.force();
	}

	public boolean isEmpty() {
		// Four bytes or fewer means at most the header exists, so no entries can be present.
		if( _currentFileSize <= FILE_HEADER_SIZE )
			return true;
		return false;
	}

	public byte[] read( StoragePosition position ) {
		assureBuffer();

		// The stored length includes the entry header and padding, so the returned array can carry
		// trailing zero bytes after the serialized data.
		byte[] bytes = new byte[position.getLength() - ENTRY_HEADER_SIZE];
		_buffer.position( position.getPosition() + ENTRY_HEADER_SIZE );
		_buffer.get( bytes );

		return bytes;
	}

	public StoragePosition write( StoragePosition currentPosition, int bucket, byte[] data ) {
		// check if it fits the currently given position
		int length = data.length + ENTRY_HEADER_SIZE;
		// Pads up to the next multiple of 4; 13 becomes 16, 15 becomes 16.
		length = (length + BYTE_ALIGN - 1) / BYTE_ALIGN * BYTE_ALIGN;

		StoragePosition newPosition = currentPosition;
		// A padded length equal to the current block's lets the record be rewritten in place.
		// Otherwise a new block is taken before the old one is freed, so the block being released
		// is not handed back for this same write. Freeing a zero-length position, which a
		// never-written bucket has, does nothing.
		if( currentPosition.getLength() != length ) {
			newPosition = findFreePosition( length );
			addFreePosition( currentPosition );
		}
		
		int newSize = (newPosition.getPosition() + length);
		// Growing maps 2 MiB extra so that consecutive appends do not remap each time.
		assureBufferSize( newSize, true ); // make sure it fits into the buffer

		_buffer.position( newPosition.getPosition() );
		// The size field stores the padded data length, so loading steps over the whole padded
		// block.
		_buffer.putInt( length - ENTRY_HEADER_SIZE );
		_buffer.putInt( bucket );
		_buffer.put( data );

		return newPosition;
	}

	public void remove( StoragePosition storagePosition ) {
		addFreePosition( storagePosition );
	}

	public void writeHeader( int bucketSize, boolean adjustFileSize ) {
		assureBufferSize( FILE_HEADER_SIZE, false );
		_buffer.position( 0 );
		_buffer.putInt( bucketSize );
		
		if( adjustFileSize )
			_currentFileSize = FILE_HEADER_SIZE;
	}

	/**
	 * Takes the smallest free block of at least length bytes. If that leaves under 10 or over 140
	 * spare bytes, it is used and any spare tail freed; otherwise a block of at least length+140
	 * is sought so the split leaves a large remainder. Example: length 16 with smallest free block
	 * 40 gives dif 24, so a block of 156 or more is looked for; failing both, the block is
	 * appended at the end.
	 */
	public StoragePosition findFreePosition( int length ) {
		Map.Entry<Integer, List<StoragePosition>> ceilingEntry = _freeBlocks.ceilingEntry( length );

		if( ceilingEntry != null && !ceilingEntry.getValue().isEmpty() ) {
			int dif = ceilingEntry.getKey() - length;
			if( dif < 10 || dif > 140 ) {
				StoragePosition storagePosition = ceilingEntry.getValue().remove( 0 );
				handleUnusedSpace( storagePosition, length );
				removeBlockListIfEmpty( ceilingEntry );
				return storagePosition;
			}
			else {
				// find a near next one
				ceilingEntry = _freeBlocks.ceilingEntry( length + 140 );
				if( ceilingEntry != null && !ceilingEntry.getValue().isEmpty() ) {
					StoragePosition storagePosition = ceilingEntry.getValue().remove( 0 );
					handleUnusedSpace( storagePosition, length );
					removeBlockListIfEmpty( ceilingEntry );
					return storagePosition;
				}
				
			}
		}

		return getNextPosition( length );
	}

	public void clear() {
		try (FileChannel fc1 = FileChannel.open( _path, StandardOpenOption.WRITE )) {
			long size = fc1.size();
			// Writing a zero-filled buffer of the file's size from offset 0 blanks every record
			// without changing the file length.
			ByteBuffer bb = ByteBuffer.allocate( (int)size );
			fc1.write( bb );
		} catch( IOException e ) {
			Log.logException( "", e, new Object[0] );
			throw new UncheckedIOException( e );
		}
	}

	void loadExistingFile( DiskMap<?, ?> diskmap ) {
		assureBuffer();
		readHeader( diskmap );
		
		_buffer.position( FILE_HEADER_SIZE );
		// Zeroed free areas read as length 0 and are stepped over 4 bytes at a time, which the
		// 4-byte alignment keeps in step with record starts; the scan stops once fewer than an
		// entry header's bytes remain.
		while( _buffer.position() + ENTRY_HEADER_SIZE < _buffer.limit() ) {
			int currentPosition = _buffer.position();
			int length = _buffer.getInt();
			if( length > 0 ) {
				int bucket = _buffer.getInt();
				// The packed length includes the entry header, matching the positions that write
				// returns.
				long sp = StoragePosition.toLong( currentPosition, length + ENTRY_HEADER_SIZE );
				diskmap._buckets[bucket] = sp;
				currentPosition += length + ENTRY_HEADER_SIZE;
				_buffer.position( currentPosition );
			}
		}
	}

	private void readHeader( DiskMap<?, ?> diskmap ) {
		diskmap.initBuckets( _buffer.getInt( 0 ) );
	}

	private void addFreePosition( StoragePosition position ) {
		if( position.getLength() == 0 )
			return; // noop, the empty position is already considered free

		List<StoragePosition> positions = _freeBlocks.computeIfAbsent( position.getLength(), k -> new ArrayList<>() );
		positions.add( position );

		// Zeroing the block lets loadExistingFile skip it on a later open.
		clearBufferArea( position );
	}

	private void clearBufferArea( StoragePosition position ) {
		byte[] data = new byte[position.getLength()];
		_buffer.position( position.getPosition() );
		_buffer.put( data );
	}

	private void handleUnusedSpace( StoragePosition storagePosition, int length ) {
		int unused = storagePosition.getLength() - length;
		if( unused == 0 )
			return;

		// The chosen block is trimmed to the request, and its tail, e.g. 40-16 = 24 bytes at
		// offset +16, becomes a new free block.
		storagePosition.setLength( length );

		// calculate free space
		int position = storagePosition.getPosition() + length;
		addFreePosition( new StoragePosition( position, unused ) );
	}

	private void removeBlockListIfEmpty( Map.Entry<Integer, List<StoragePosition>> ceilingEntry ) {
		if( ceilingEntry.getValue().isEmpty() )
			_freeBlocks.remove( ceilingEntry.getKey() );
	}

	private StoragePosition getNextPosition( int length ) {
		int position = (int)_currentFileSize;
		// A fresh file has size 0, so the first block starts right after the 4-byte header.
		position = Math.max(position, FILE_HEADER_SIZE);
		
		_currentFileSize += length;

		return new StoragePosition( position, length );
	}

	private void assureBufferSize( int size, boolean expand ) {
		// FileChannel.map begrenzt auf Integer.MAX_VALUE
		if( _buffer == null || (_buffer != null && _buffer.capacity() < size) ) {
			if( _buffer != null )
				CleanerCompat.clean( _buffer );
			
			_path.toFile().getParentFile().mkdirs();
			try (FileChannel fc1 = FileChannel.open( _path, 
					StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE )) {
				long mapSize = size+(expand ? 2*1024*1024 : 0); // 2 MByte
				_buffer = fc1.map( FileChannel.MapMode.READ_WRITE, 0, mapSize );
			} catch( IOException e ) {
				Log.logException( "", e, new Object[0] );
				throw new UncheckedIOException( e );
			}
		}
	}

	private void assureBuffer() {
		if( _buffer == null )
			assureBufferSize( (int) _path.toFile().length(), false );
	}
}
