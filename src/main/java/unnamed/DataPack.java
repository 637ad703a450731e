/*
 * Reads a packed resource of named byte blobs laid out as an int entry count, then for each entry
 * a UTF name, an int length and that many bytes. The constructor keeps every name and blob in
 * memory. The static helpers stream the same layout without keeping names and read just the count,
 * every blob, or one blob by index. Each reader closes its stream in a finally block and ignores
 * errors from close.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DataPack
{

    /**
     * names[i] and data[i] describe the same entry; both arrays are built together with equal
     * length.
     */
    private String[] names;
    private byte[][] data;


    /**
     * Looking up through String.class means a path without a leading slash resolves against the
     * java.lang package.
     */
    public DataPack ( String resource ) throws IOException
    {
        this( resource.getClass().getResourceAsStream(resource) );
    }

    private DataPack ( InputStream input ) throws IOException
    {
        DataInputStream dis = ( input instanceof DataInputStream ) ? (DataInputStream) input : new DataInputStream(input);
        try
        {
            // A negative count throws NegativeArraySizeException, and a truncated resource throws
            // EOFException from readFully.
            this.names = new String[ dis.readInt() ];
            this.data = new byte[ this.names.length ][];

            for ( int i=0; i<this.data.length; i++ )
            {
                this.names[i] = dis.readUTF();
                this.data[i] = new byte[ dis.readInt() ];
                dis.readFully( this.data[i] );
            }
        }
        finally
        {
            if ( dis != null ) try { dis.close(); } catch ( IOException e ) {}
        }
    }

    public final int size()
    {
        return this.data.length;
    }

    public final byte[] getEntry ( int index )
    {
        // An out-of-range index gives null rather than throwing.
        if ( index < 0 || index >= this.data.length )
            return null;

        return this.data[index];
    }


    /**
     * Only the leading count is read; the rest of the resource is not parsed.
     */
    public static int readCount ( String resource ) throws IOException
    {
        return readFirstInt( resource.getClass().getResourceAsStream(resource) );
    }

    private static int readFirstInt ( InputStream input ) throws IOException
    {
        DataInputStream dis = ( input instanceof DataInputStream ) ? (DataInputStream) input : new DataInputStream(input);
        try
        {
            return dis.readInt();
        }
        finally
        {
            if ( dis != null ) try { dis.close(); } catch ( IOException e ) {}
        }
    }

    public static byte[][] loadAll( String resource )
    {
        return readAll( resource.getClass().getResourceAsStream(resource) );
    }

    private static byte[][] readAll ( InputStream input )
    {
        DataInputStream dis = (input instanceof DataInputStream) ? (DataInputStream)input : new DataInputStream(input);
        try
        {
            int count = dis.readInt();
            byte[][] result = new byte[count][];
            for ( int i=0; i<result.length; i++ )
            {
                // The unsigned short is the length prefix that readUTF would use, so skipping that
                // many bytes passes over the name without decoding it.
                dis.skipBytes( dis.readUnsignedShort() );
                result[i] = new byte[ dis.readInt() ];
                dis.readFully( result[i] );
            }
            return result;

        } catch (Throwable x) {
            // rethrow lets any Throwable, including an IOException, leave unchanged although this
            // method declares no checked exceptions.
            throw rethrow(x);
        } finally {
            if ( dis != null ) try { dis.close(); } catch ( IOException e ) {}
        }
    }

    public static byte[] loadEntry ( String resource, int index ) throws IOException
    {
        return readEntry( resource.getClass().getResourceAsStream(resource), index );
    }

    private static byte[] readEntry ( InputStream input, int index ) throws IOException
    {
        DataInputStream dis = ( input instanceof DataInputStream ) ? (DataInputStream) input : new DataInputStream(input);

        try
        {
            int count = dis.readInt();
            byte[] result = null;

            for ( int i=0; i<count; i++ )
            {
                // Entries before the index are skipped, name and body alike. A negative index, or
                // one at or past the count, leaves result null.
                if ( i == index )
                {
                    dis.skipBytes( dis.readUnsignedShort() );
                    result = new byte[dis.readInt()];
                    dis.readFully( result );
                    break;
                }
                else
                {
                    dis.skipBytes( dis.readUnsignedShort() );
                    dis.skipBytes( dis.readInt() );
                }
            }

            return result;
        }
        finally
        {
            if ( dis != null ) try { dis.close(); } catch ( IOException e ) {}
        }
    }


    public final boolean equals ( Object o )
    {
        if ( ! ( o instanceof DataPack ) )
            return false;

        DataPack other = (DataPack) o;

        if ( this.names.length != other.names.length )
            return false;

        for ( int i=0; i<this.names.length; i++ )
        {
            if ( ! this.names[i].equals(other.names[i]) )
                return false;
        }

        // Both packs have the same entry count here, since names and data share a length and the
        // name counts already matched.
        for ( int i=0; i<this.data.length; i++ )
        {
            if ( this.data[i].length != other.data[i].length )
                return false;

            for ( int j=0; j<this.data[i].length; j++ )
                if ( this.data[i][j] != other.data[i][j] )
                    return false;
        }

        return true;
    }

    /**
     * The cast to T is erased, so the original Throwable is thrown as is; the RuntimeException
     * return type only lets callers write throw rethrow(x).
     */
    private static <T extends Throwable>RuntimeException rethrow(Throwable x) throws T {
        throw (T)x;
    }
}
