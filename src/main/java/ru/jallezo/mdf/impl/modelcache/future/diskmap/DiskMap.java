/*
 * Implements a disk-backed hash map: keys hash to buckets, and each occupied bucket's key/value
 * pairs are serialized together into one record in a DataFile. The in-memory _buckets array holds
 * each bucket's packed file position, with 0 for an empty bucket. get, put and remove read the
 * whole bucket, change it in memory and write it back, moving the record when its padded size
 * changes. Once more than 70% of buckets are occupied the table grows and every record is re-put
 * into the new table. Keys and values go through caller-supplied serializers.
 */
package ru.jallezo.mdf.impl.modelcache.future.diskmap;

import vellavex.log.Log;
import vellavex.utilities.concurrent.CleanerCompat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DiskMap<K extends Serializable, V extends Serializable> implements Map<K, V> {

	public static interface ISerializer<T> {
		public void serialize( DataOutput o, T object );
	}

	public static interface IDeserializer<T> {
		public T deserialize( DataInput i );
	}
	
	public static final int DEFAULT_BUCKET_SIZE = 1000;
	
	// bucket count below which a rehash quadruples the number of buckets
	private static final int SMALL_BUCKET_SIZE = 1000*1000;

	private int _bucketSize;

	// contains the position where a bucket is stored in the file
	long[] _buckets = null;

	private DataFile _dataFile = null;

	private DiskMapSerializers<K, V> _serializers;

	/**
	 * Count of buckets that hold a record; needsRehash compares it with _bucketSize.
	 */
	private int _filledBuckets = 0;

	public DiskMap( Path path, DiskMapSerializers<K, V> serializers, boolean recreate ) {
		this( path, DEFAULT_BUCKET_SIZE, serializers, recreate );
	}

	/**
	 * On a non-empty existing file that is not recreated, init replaces initialSize with the
	 * bucket count stored in the file header.
	 */
	public DiskMap( Path path, int initialSize, DiskMapSerializers<K, V> serializers, boolean recreate ) {
		_serializers = serializers;

		_dataFile = new DataFile( path );
		_bucketSize = initialSize;
		_buckets = new long[_bucketSize];

		init( recreate );
	}

	/**
	 * An empty file, or recreate on a non-empty one, starts a fresh table with a new header;
	 * otherwise the stored records are reloaded.
	 */
	private void init( boolean recreate ) {
		// create the map header
		// read the previous bucket size
		if( _dataFile.isEmpty() ) {
			_dataFile.writeHeader( _bucketSize, true );
		}
		else if( recreate ) {
			_dataFile.clear();
			_dataFile.writeHeader( _bucketSize, true );
		}
		else {
			_dataFile.loadExistingFile( this );
		}
	}

	public void dispose() {
		// After dispose the mapping is released and the map cannot be used.
		CleanerCompat.clean( _dataFile._buffer );
		_dataFile = null;
	}

	@Override
	public V get( Object key ) {
		Values<K, V> values = getValues( key );
		if( values == null )
			return null;

		// The bucket can hold other keys sharing its index, so the key is looked up inside it.
		return values.get( (K)key );
	}

	@Override
	public V put( K key, V value ) {
		Values<K, V> values = getValues( key );
		if( values == null ) {
			values = new Values<>();
			// A null read means the bucket was empty, so this put makes it occupied.
			_filledBuckets++;
		}

		V oldValue = values.put( key, value );

		int bucket = getBucket( key );
		// The full bucket is written back before any rehash, which then moves it along with all
		// others.
		writeValues( bucket, values );
		
		if( needsRehash() )
			rehash();
		return oldValue;
	}

	@Override
	public V remove( Object key ) {
		Values<K, V> values = getValues( key );
		if( values == null )
			return null;

		V remove = values.remove( (K)key );
		int bucket = getBucket( key );
		
		// An emptied bucket gives its block back to the free list and is marked empty with 0.
		if (values.isEmpty()) {
			StoragePosition storagePosition = StoragePosition.fromLong( _buckets[bucket] );
			_dataFile.remove( storagePosition );
			_buckets[bucket] = 0;
			_filledBuckets--;
		}
		else {
			writeValues( bucket, values );
		}
		
		return remove;
	}

	public void commit() {
		_dataFile.commit();
	}

	/**
	 * Reads each record from its old location, re-puts its pairs into the new table, then frees
	 * the old block. The header gets the new bucket count but the file end mark is kept, since
	 * live records remain up to it.
	 */
	private void rehash() {
		// TODO replace this with a more optimized variant
		
		long[] buckets = _buckets;
		_bucketSize = getRehashBucketSize();
		_buckets = new long[_bucketSize];
		_filledBuckets = 0;
		
		for (long location : buckets) {
			// Positions start at or after the 4-byte header, so a used packed location is
			// positive.
			if (location > 0) {
				Values<K,V> values = internalReadValues( location );
				
				for (Entry<K, V> entry : values.entries()) {
					put( entry.getKey(), entry.getValue() );
				}
				
				_dataFile.remove( StoragePosition.fromLong(location) );
			}
		}
		
		_dataFile.writeHeader( _bucketSize, false );
	}

	/**
	 * Below a million buckets the count quadruples, e.g. 1000 to 4000. Otherwise it grows by 2
	 * million per started 10 million: 2,000,000 becomes 4,000,000, and 15,000,000 gains 4,000,000
	 * to reach 19,000,000.
	 */
	private int getRehashBucketSize() {
		if( _bucketSize < SMALL_BUCKET_SIZE )
			return _bucketSize * 4;
		else {
			// increase in steps of 2 million
			int expand = 2*SMALL_BUCKET_SIZE * (int)Math.ceil(_bucketSize/(10.0*SMALL_BUCKET_SIZE));
			return _bucketSize + expand;
		}
	}

	private boolean needsRehash() {
		// Example: 701 filled of 1000 gives 0.701, so a rehash follows.
		if ( ((double)_filledBuckets) / _bucketSize > 0.7)
			return true;
		else 
			return false;
	}

	private Values<K, V> getValues( Object key ) {
		int bucket = getBucket( key );

		return readValues( bucket );
	}

	private int getBucket( Object key ) {
		int hashCode = key.hashCode();
		// Taking the absolute value after the remainder keeps negative hash codes in range, e.g.
		// -7 % 1000 = -7 gives bucket 7.
		return Math.abs( hashCode % _bucketSize );
	}

	private Values<K, V> readValues( int bucket ) {
		long location = _buckets[bucket];
		if( location == 0 )
			return null;

		return internalReadValues( location );
	}

	private Values<K, V> internalReadValues( long location ) {
		byte[] readBytes = _dataFile.read( StoragePosition.fromLong( location ) );
		return deserialize( readBytes );
	}

	private void writeValues( int bucket, Values<K, V> values ) {
		long currentPosition = _buckets[bucket];
		byte[] data = serialize( values );

		StoragePosition newPosition = _dataFile.write( StoragePosition.fromLong( currentPosition ), bucket, data );
		// The record may have moved, so the bucket's packed position is stored again.
		_buckets[bucket] = newPosition.toLong();
	}

	private byte[] serialize( Values<K, V> values ) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (DataOutputStream dos = new DataOutputStream( baos )) {
			serialize( dos, values );
		}
		catch( IOException e ) {
			Log.logException( "", e, new Object[0] );
			throw new UncheckedIOException( e );
		}

		return baos.toByteArray();
	}

	/**
	 * Record layout: an int pair count, then each key followed by its value.
	 */
	private void serialize( DataOutput dos, Values<K, V> values ) throws IOException {
		Collection<K> keys = values.keys();
		dos.writeInt( keys.size() );
		for( K key : keys ) {
			writeKey( dos, key );
			writeValue( dos, values.get( key ) );
		}
	}

	private Values<K, V> deserialize( byte[] readBytes ) {
		ByteArrayInputStream bais = new ByteArrayInputStream( readBytes );
		Values<K, V> result = new Values<>();
		try (DataInputStream dis = new DataInputStream( bais )) {
			// read can return trailing padding zeros; only the counted pairs are read, so the
			// padding is ignored.
			int length = dis.readInt();
			for( int i = 0; i < length; i++ ) {
				K key = readKey( dis );
				V value = readValue( dis );
				result.put( key, value );
			}
		}
		catch( IOException e ) {
			Log.logException( "", e, new Object[0] );
			throw new UncheckedIOException( e );
		}

		return result;
	}

	private K readKey( DataInput dis ) {
		return _serializers._keyDeserializer.deserialize( dis );
	}

	private V readValue( DataInput dis ) {
		return _serializers._valueDeserializer.deserialize( dis );
	}

	private void writeValue( DataOutput dos, V value ) {
		_serializers._valueSerializer.serialize( dos, value );
	}

	private void writeKey( DataOutput dos, K key ) {
		_serializers._keySerializer.serialize( dos, key );
	}

	/**
	 * Holds the pairs of one bucket in memory, starting with a small HashMap capacity.
	 */
	private static class Values<K extends Serializable, V extends Serializable> implements Serializable {
		private static final long serialVersionUID = -8554965345936310837L;

		private Map<K, V> _values;

		public Values() {
			_values = new HashMap<>( 1 );
		}

		public V get( Object key ) {
			return _values.get( (K)key );
		}

		public Set<Entry<K, V>> entries() {
			return _values.entrySet();
		}

		public boolean isEmpty() {
			return _values.isEmpty();
		}

		public V remove( Object key ) {
			return _values.remove( (K)key );
		}

		public V put( K key, V value ) {
			return _values.put( key, value );
		}

		public Collection<K> keys() {
			return _values.keySet();
		}

	}

	/**
	 * Bundles the four callbacks that write and read keys and values; since pairs are read back to
	 * back, each deserializer must consume exactly what its serializer wrote.
	 */
	public static class DiskMapSerializers<K, V> {
		private ISerializer<K> _keySerializer;
		private ISerializer<V> _valueSerializer;
		private IDeserializer<K> _keyDeserializer;
		private IDeserializer<V> _valueDeserializer;

		public DiskMapSerializers( ISerializer<K> keySerializer, ISerializer<V> valueSerializer, IDeserializer<K> keyDeserializer,
				IDeserializer<V> valueDeserializer ) {
			_keySerializer = keySerializer;
			_valueSerializer = valueSerializer;
			_keyDeserializer = keyDeserializer;
			_valueDeserializer = valueDeserializer;
		}
	}

	@Override
	public int size() {
		return 0;
		// TODO implement ?
	}

	/**
	 * Called from DataFile while loading, so the table takes the stored bucket count before
	 * records are placed into it.
	 */
	public void initBuckets( int size ) {
		_bucketSize = size;
		_buckets = new long[_bucketSize];
	}

	@Override
	public boolean isEmpty() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean containsKey( Object key ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean containsValue( Object value ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void putAll( Map<? extends K, ? extends V> m ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Set<K> keySet() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<V> values() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		throw new UnsupportedOperationException();
	}
}
