/*
 * Each acquire call allocates a new 32767-byte heap buffer; nothing is reused.
 */
package com.valratia.main.VPNController;

import java.nio.ByteBuffer;

public class ByteBufferPool
{
    private static final int BUFFER_SIZE = 32767;



    public static ByteBuffer acquire()
    {
        return ByteBuffer.allocate(BUFFER_SIZE);
    }

}
