/*
 * Gives read access to a file of any size by mapping it read-only as consecutive chunks of at most
 * Integer.MAX_VALUE bytes, addressed through one long position and limit. position(long) selects
 * the chunk and the offset within it. Each typed read is served from the current chunk when enough
 * bytes remain. Otherwise the bytes are assembled across the boundary and reading continues in the
 * next chunk. duplicate() gives a reader with its own chunk views over the same mapping.
 */
package ru.jallezo.mdf.impl.modelcache.persistence.file;

import vellavex.log.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

public class ExtendedMappedByteBuffer
{

   // Maximum size of a single mapped buffer.
   private static final int BUFFER_SIZE = Integer.MAX_VALUE;

   /**
    * Chunk i starts at file offset i * BUFFER_SIZE.
    */
   private ByteBuffer[] _mappedBuffers = null;
   private ByteBuffer _currentBuffer = null;

   /**
    * Absolute offsets into the file; the offset within the chosen chunk is held by _currentBuffer.
    */
   private long _position;
   private long _limit;

   public ExtendedMappedByteBuffer( RandomAccessFile file )
   {
      createByteBuffers( file );
   }

   /**
    * Each chunk is duplicated, so the copy gets its own chunk positions and limits over the same
    * mapped content.
    */
   public ExtendedMappedByteBuffer( ExtendedMappedByteBuffer superMappedByteBuffer )
   {
      _position = superMappedByteBuffer._position;
      _limit = superMappedByteBuffer._limit;
      _mappedBuffers = new MappedByteBuffer[superMappedByteBuffer._mappedBuffers.length];
      int copied = 0;
      for ( ByteBuffer mappedByteBuffer : superMappedByteBuffer._mappedBuffers )
      {
         _mappedBuffers[copied] = mappedByteBuffer.duplicate();
         copied++;
      }
      _currentBuffer = superMappedByteBuffer._currentBuffer;
   }

   private void createByteBuffers( RandomAccessFile file )
   {
      try
      {
         long remainingLength = file.length();
         _limit = remainingLength;
         // For example, a file of 5,000,000,000 bytes gives ceil(2.33) = 3 chunks: 2147483647,
         // 2147483647 and 705032706 bytes. An empty file gives no chunks.
         int count = (int) Math.ceil( remainingLength / (double) BUFFER_SIZE );
         _mappedBuffers = new ByteBuffer[count];
         long position = 0;
         for ( int i = 0; i < count; i++ )
         {
            int length = BUFFER_SIZE;
            if ( remainingLength < BUFFER_SIZE )
            {
               length = (int) remainingLength;
            }
            ByteBuffer byteBuffer = file.getChannel().map( FileChannel.MapMode.READ_ONLY, position, length );
            _mappedBuffers[i] = byteBuffer;
            // Advancing by the full chunk size is exact for every chunk but the last, after which
            // the loop ends.
            position += BUFFER_SIZE;
            remainingLength -= BUFFER_SIZE;
         }
      }
      catch ( IOException e )
      {
         Log.logException( "", e );
         throw new UncheckedIOException( e );
      }
   }

   public ExtendedMappedByteBuffer duplicate()
   {
      return new ExtendedMappedByteBuffer( this );
   }

   public long limit()
   {
      return _limit;
   }

   public void limit( long limit )
   {
      this._limit = limit;
   }

   public long position()
   {
      return _position;
   }

   public void position( long position )
   {
      this._position = position;
      adjustCurrentBuffer();
   }

   public void get( byte[] b )
   {
      if ( _currentBuffer.remaining() >= b.length )
      {
         _currentBuffer.get( b );
      }
      else
      {
         // Falls back to byte-by-byte assembly when the array extends past the current chunk.
         System.arraycopy( getOverlappingBytes( b.length ), 0, b, 0, b.length );
      }
   }

   public void get( byte[] b, int off, int len )
   {
      // Unlike get(byte[]), this variant has no cross-chunk path.
      if ( _currentBuffer.remaining() >= len )
      {
         _currentBuffer.get( b, off, len );
      }
      else
      {
         // Reads spanning two buffers are not supported here
         throw new UnsupportedOperationException();
      }
   }

   public byte get()
   {
      if ( _currentBuffer.remaining() >= 1 )
      {
         return _currentBuffer.get();
      }
      // Reached only when the current chunk is exhausted, so the byte comes from the start of the
      // next chunk.
      byte[] bytes = getOverlappingBytes( 1 );
      return ByteBuffer.wrap( bytes ).get();
   }

   public short getShort()
   {
      if ( _currentBuffer.remaining() >= 2 )
      {
         return _currentBuffer.getShort();
      }
      byte[] bytes = getOverlappingBytes( 2 );
      return ByteBuffer.wrap( bytes ).getShort();
   }

   public int getInt()
   {
      if ( _currentBuffer.remaining() >= 4 )
      {
         return _currentBuffer.getInt();
      }else {
         byte[] bytes = getOverlappingBytes( 4 );
         return ByteBuffer.wrap( bytes ).getInt();
      }
   }

   public long getLong()
   {
      if ( _currentBuffer.remaining() >= 8 )
      {
         return _currentBuffer.getLong();
      }else {
         byte[] bytes = getOverlappingBytes( 8 );
         return ByteBuffer.wrap( bytes ).getLong();
      }
   }

   public float getFloat()
   {
      if ( _currentBuffer.remaining() >= 4 )
      {
         return _currentBuffer.getFloat();
      }else {
         byte[] bytes = getOverlappingBytes( 4 );
         return ByteBuffer.wrap( bytes ).getFloat();
      }
   }

   public double getDouble()
   {
      if ( _currentBuffer.remaining() >= 8 )
      {
         return _currentBuffer.getDouble();
      }
      else {
         byte[] bytes = getOverlappingBytes( 8 );
         return ByteBuffer.wrap( bytes ).getDouble();
      }
   }

   public String readUTF( int length )
   {
      if ( _currentBuffer.remaining() >= length )
      {
         // The limit is narrowed temporarily so that decode consumes exactly length bytes.
         // Restoring it afterwards leaves the position just past the string.
         int oldLimit = _currentBuffer.limit();
         _currentBuffer.limit( _currentBuffer.position() + length );
         CharBuffer decode = StandardCharsets.UTF_8.decode( _currentBuffer );
         String string = decode.toString();
         _currentBuffer.limit( oldLimit );
         return string;
      }
      else {
         // A string crossing a chunk boundary is copied in two parts, the tail of this chunk and
         // the head of the next, before decoding.
         byte[] dst = new byte[length];
         int remaining = _currentBuffer.remaining();
         _currentBuffer.get( dst, 0, remaining );
         setNextBuffer();
         _currentBuffer.get( dst, remaining, length - remaining );
         CharBuffer decode = StandardCharsets.UTF_8.decode( ByteBuffer.wrap( dst ) );

         return decode.toString();
      }
   }

   /**
    * Read a "UTF-8" String with a given length.
    */
   public String readPlainText( int length )
   {
      byte[] chars = new byte[length];
      if ( _currentBuffer.remaining() >= length )
      {
         _currentBuffer.get( chars, 0, length);
      }
      else {
         int remaining = _currentBuffer.remaining();
         _currentBuffer.get( chars, 0, remaining );
         setNextBuffer();
         _currentBuffer.get( chars, remaining, length - remaining );
      }

      return new String( chars, StandardCharsets.UTF_8 );
   }

   /**
    * For example, getInt with one byte left reads that byte from this chunk, switches chunks, and
    * takes the other three from the next one.
    */
   private byte[] getOverlappingBytes( int bytes )
   {
      byte[] result = new byte[bytes];
      int remaining = _currentBuffer.remaining();
      for ( int i = 0; i < remaining; i++ )
      {
         result[i] = get();
      }
      setNextBuffer();
      for ( int i = remaining; i < bytes; i++ )
      {
         result[i] = get();
      }
      return result;
   }

   private void setNextBuffer()
   {
      // The next chunk is chosen relative to the index derived from _position.
      _currentBuffer = _mappedBuffers[getCurrentBufferIndex() + 1];
      _currentBuffer.position( 0 );
      // The limit becomes _limit modulo the chunk size; in the three-chunk example above that is
      // 705032706.
      _currentBuffer.limit( (int) ( _limit % BUFFER_SIZE ) );
   }

   private void adjustCurrentBuffer()
   {
      int currentBufferIndex = getCurrentBufferIndex();
      _currentBuffer = _mappedBuffers[currentBufferIndex];
      // For example, position 2147483650 gives chunk 1 at relative offset 3.
      int relativePosition = (int) ( _position % BUFFER_SIZE );
      int relativeLimit = (int) ( _limit % BUFFER_SIZE );
      // A relative limit below the relative position means the overall limit does not fall before
      // this offset in this chunk, so the chunk is left readable to its end.
      if ( relativeLimit < relativePosition )
      {
         relativeLimit = Integer.MAX_VALUE;
      }
      // The limit is set before the position because ByteBuffer rejects a position beyond the
      // current limit.
      _currentBuffer.limit( relativeLimit );
      _currentBuffer.position( relativePosition );
   }

   private int getCurrentBufferIndex()
   {
      return (int) ( _position / BUFFER_SIZE );
   }
}
