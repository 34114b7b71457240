/* Stand-in for outside code (the database driver's BLOB locator), written from this project's callers. */
package oracle.jdbc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;
import java.util.Map;

/**
 * A BLOB read by "SELECT column FROM table WHERE condition FOR UPDATE": what is written to it
 * goes to the stored value of the rows that the query locked, as through the server's locator.
 * Each change (truncate, setBytes, closing a stream of setBinaryStream) runs
 * "UPDATE table SET column = ? WHERE condition" with the query's own parameters.
 */
class BlobLocator implements Blob {

  private final Connection conn;
  private final String update;
  private final Map<Integer, Object> parameters;
  private byte[] bytes;

  /** The value read, the UPDATE that stores a new one, and the condition's parameters by index. */
  BlobLocator(byte[] bytes, Connection conn, String update, Map<Integer, Object> parameters) {
    this.bytes = bytes == null ? new byte[0] : bytes;
    this.conn = conn;
    this.update = update;
    this.parameters = parameters;
  }

  private void store() throws SQLException {
    try (PreparedStatement ps = conn.prepareStatement(update)) {
      ps.setBytes(1, bytes);
      for (Map.Entry<Integer, Object> p : parameters.entrySet())
        ps.setObject(p.getKey() + 1, p.getValue());
      ps.executeUpdate();
    }
  }

  public long length() {
    return bytes.length;
  }

  public byte[] getBytes(long pos, int length) {
    int from = (int) Math.min(pos - 1, bytes.length);
    return Arrays.copyOfRange(bytes, from, Math.min(from + length, bytes.length));
  }

  public InputStream getBinaryStream() {
    return new ByteArrayInputStream(bytes);
  }

  public InputStream getBinaryStream(long pos, long length) {
    return new ByteArrayInputStream(getBytes(pos, (int) length));
  }

  /**
   * Unlike a driver's Blob, which returns the pattern's 1-based position or -1, this stub never
   * searches.
   */
  public long position(byte[] pattern, long start) throws SQLException {
    throw new SQLFeatureNotSupportedException("position");
  }

  public long position(Blob pattern, long start) throws SQLException {
    throw new SQLFeatureNotSupportedException("position");
  }

  public int setBytes(long pos, byte[] value) throws SQLException {
    return setBytes(pos, value, 0, value.length);
  }

  public int setBytes(long pos, byte[] value, int offset, int len) throws SQLException {
    int at = (int) pos - 1;
    if (at + len > bytes.length)
      bytes = Arrays.copyOf(bytes, at + len);
    System.arraycopy(value, offset, bytes, at, len);
    store();
    return len;
  }

  /** The bytes written are stored from pos on when the stream is closed. */
  public OutputStream setBinaryStream(long pos) {
    return new ByteArrayOutputStream() {
      private boolean closed;

      public void close() throws IOException {
        if (closed)
          return;
        closed = true;
        try {
          setBytes(pos, toByteArray());
        }
        catch (SQLException e) {
          throw new IOException(e);
        }
      }
    };
  }

  public void truncate(long len) throws SQLException {
    bytes = Arrays.copyOf(bytes, (int) Math.min(len, bytes.length));
    store();
  }

  /**
   * Does nothing here; by the JDBC contract, calls after free throw SQLException.
   */
  public void free() {
  }
}
