/*
 * Converts between ByteBuffer and files, byte arrays and streams. a(File) memory-maps a whole file
 * read-only, a(ByteBuffer, File) writes a buffer out and forces it to disk, a(ByteBuffer) returns
 * the backing array when it matches the buffer exactly and otherwise copies, and b wraps a buffer
 * in an InputStream. The stream reads the given buffer directly, so reading moves that buffer's
 * position.
 */
package com.bumptech.glide.i;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicReference;

//ByteBuffer 与文件、字节数组、输入流之间的转换

public final class a_2 {

  private static final AtomicReference<byte[]> a = new AtomicReference<>();

  private static class a_3 extends InputStream {
    private final ByteBuffer a;
    /**
     * Position saved by mark; it is -1 until mark is first called, and readLimit is ignored, so
     * reset works however far the stream has read.
     */
    private int b = -1;

    public a_3(ByteBuffer buffer) {
      this.a = buffer;
    }

    @Override
    public int available() {
      return a.remaining();
    }

    @Override
    public int read() {
      // Masking keeps bytes in 0..255, so a 0xFF byte reads as 255 and not as the -1 end marker.
      return !a.hasRemaining() ? -1 : a.get() & 0xFF;
    }

    @Override
    public synchronized void mark(int readLimit) {
      b = a.position();
    }

    @Override
    public boolean markSupported() {
      return true;
    }

    @Override
    public int read(byte[] bytes, int byteOffset, int byteCount) {
      if (!a.hasRemaining()) {
        return -1;
      }

      // Clamped to what remains: with 10 bytes left and 64 asked for, 10 are copied and 10
      // returned.
      byteCount = Math.min(byteCount, available());
      a.get(bytes, byteOffset, byteCount);
      return byteCount;
    }

    @Override
    public synchronized void reset() throws IOException {
      if (b == -1) {
        throw new IOException("Cannot reset to unset mark position");
      }
      ((Buffer) a).position(b);
    }

    @Override
    public long skip(long byteCount) {
      if (!a.hasRemaining()) {
        return -1;
      }

      // Clamped the same way, so the position never passes the limit; the clamped value is at most
      // remaining(), an int, so the cast loses nothing.
      byteCount = Math.min(byteCount, available());
      ((Buffer) a).position((int) (a.position() + byteCount));

      return byteCount;
    }
  }
  
  static final class b_2 {
    final byte[] c;
    final int a;
    final int b;

    public b_2(byte[] data, int offset, int limit) {
      this.c = data;
      this.a = offset;
      this.b = limit;
    }
  }
  
  public static ByteBuffer a(File file) throws IOException {
    ByteBuffer result = null;
    RandomAccessFile randomAccessFile = null;
    FileChannel channel = null;
    try {
      long fileLength = file.length();
      // 以只读方式将整个文件映射到内存
      randomAccessFile = new RandomAccessFile(file, "r");
      channel = randomAccessFile.getChannel();
      //(mode, position, size)
      MappedByteBuffer mappedByteBuffer =
          channel.map(FileChannel.MapMode.READ_ONLY, 0, fileLength);
      // load() asks for the mapped pages to be read in now; the mapping stays valid after the
      // channel and file are closed below.
      mappedByteBuffer.load();
      result = mappedByteBuffer;
    } finally {
      if (channel != null) {
        try {
          channel.close();
        } catch (IOException e) {
          // Nothing to do.
        }
      }
      if (randomAccessFile != null) {
        try {
          randomAccessFile.close();
        } catch (IOException e) {
          // Nothing to do.
        }
      }
    }
    return result;
  }

  //将缓冲区内容写入文件并强制落盘
  public static void a(ByteBuffer byteBuffer, File file) throws IOException {
    RandomAccessFile randomAccessFile = null;
    FileChannel channel = null;
    try {
      randomAccessFile = new RandomAccessFile(file, "rw");
      channel = randomAccessFile.getChannel();
      // One write call from the buffer's position toward its limit, advancing that position;
      // force(false) then flushes the file content but not its metadata.
      channel.write(byteBuffer);
      channel.force(false);
      channel.close();
      randomAccessFile.close();
    } finally {
      if (channel != null) {
        try {
          channel.close();
        } catch (IOException e) {
          // Nothing to do.
        }
      }
      if (randomAccessFile != null) {
        try {
          randomAccessFile.close();
        } catch (IOException e) {
          // Nothing to do.
        }
      }
    }
  }

  public static byte[] a(ByteBuffer byteBuffer) {
    byte[] result;
    b_2 safeArray = c(byteBuffer);
    // Fast path only when the array starts at offset 0 and the limit covers all of it: a buffer
    // wrapping an 8-byte array returns that same array, not a copy, while a slice at array offset
    // 4 is copied.
    if (safeArray != null && safeArray.a == 0 && safeArray.b == safeArray.c.length) {
      result = byteBuffer.array();
    } else {
      // A read-only duplicate has its own position, so rewinding to 0 leaves the caller's buffer
      // where it was; the copy spans 0 to limit regardless of the current position.
      byteBuffer = byteBuffer.asReadOnlyBuffer();
      result = new byte[byteBuffer.limit()];
      ((Buffer) byteBuffer).position(0);
      byteBuffer.get(result);
    }
    return result;
  }

  public static InputStream b(ByteBuffer byteBuffer) {
    return new a_3(byteBuffer);
  }

  // 仅当缓冲区可写且带有底层数组时返回其数组信息
  private static b_2 c(ByteBuffer byteBuffer) {
    // Read-only buffers are excluded because array() throws for them.
    return !byteBuffer.isReadOnly() && byteBuffer.hasArray()
        ? new b_2(byteBuffer.array(), byteBuffer.arrayOffset(), byteBuffer.limit())
        : null;
  }
}
