/*
 * Adapts ExtendedMappedByteBuffer to DataInput, so serialized data can be read sequentially from a
 * mapped file. Each read takes its bytes from the wrapped buffer's current read position and
 * advances it. Unsigned reads, readChar and readLine throw UnsupportedOperationException.
 */
package ru.jallezo.mdf.impl.modelcache.persistence.file;

import java.io.DataInput;

public class ExtendedByteBufferDataInput implements DataInput
{

   /**
    * Reads advance this buffer's own read position, so anything else sharing the instance sees
    * those moves.
    */
   ExtendedMappedByteBuffer _buf;

   public ExtendedByteBufferDataInput( ExtendedMappedByteBuffer buf )
   {
      _buf = buf;
   }

   @Override
   public void readFully( byte[] b )
   {
      _buf.get( b );
   }

   @Override
   public void readFully( byte[] b, int off, int len )
   {
      _buf.get( b, off, len );
   }

   @Override
   public int skipBytes( int n )
   {
      // Moves the position by n with no bounds check and always reports n as skipped.
      _buf.position( _buf.position() + n );
      return n;
   }

   @Override
   public boolean readBoolean()
   {
      // Only a byte of 1 to 127 reads as true; zero, and any byte with the high bit set (negative
      // as a Java byte), read as false.
      if ( _buf.get() > 0 )
      {
         return true;
      }
      return false;
   }

   @Override
   public byte readByte()
   {
      return _buf.get();
   }

   @Override
   public int readUnsignedByte()
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public short readShort()
   {
      return _buf.getShort();
   }

   @Override
   public int readUnsignedShort()
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public char readChar()
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public int readInt()
   {
      return _buf.getInt();
   }

   @Override
   public long readLong()
   {
      return _buf.getLong();
   }

   @Override
   public float readFloat()
   {
      return _buf.getFloat();
   }

   @Override
   public double readDouble()
   {
      return _buf.getDouble();
   }

   @Override
   public String readLine()
   {
      throw new UnsupportedOperationException();
   }

   @SuppressWarnings( "deadcode" )
   @Override
   public String readUTF()
   {
      // The two-byte length prefix is read as a signed short. For example, a stored 0xFFFF comes
      // back as -1.
      int length = _buf.getShort();
      // ensure unsigned short value
      length = 0x0000FFFF & length;
      // The masked length, 65535 in that example, is decoded as standard UTF-8 by the buffer.
      return _buf.readUTF( length );
   }

}
