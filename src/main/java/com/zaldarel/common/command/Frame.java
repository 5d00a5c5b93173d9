/*
 * Holds the parts of a binary frame, and toBytes lays them out back to back: one version byte, one
 * type byte, then prefix, body, signature and padding.
 */
package com.zaldarel.common.command;

import java.nio.ByteBuffer;

public class Frame
{
    private byte version = 0;
    private byte type = 0;
    private byte[] prefix = null;
    private byte[] body = null;
    private byte[] signature = null;
    private byte[] padding = null;

    //setter
    public void setPrefix(byte[] prefix)
    {
        this.prefix = prefix;
    }

    public void setSignature(byte[] signature)
    {
        this.signature = signature;
    }

    public void setBody(byte[] body)
    {
        this.body = body;
    }

    public void setType(byte type)
    {
        this.type = type;
    }

    public void setPadding(byte[] padding)
    {
        this.padding = padding;
    }

    public void setVersion(byte version)
    {
        this.version = version;
    }

    public byte[] toBytes()
    {
        // The 6 counts the two header bytes plus a four-byte prefix. So prefix must be exactly
        // four bytes, and body, signature and padding must all be non-null before this is called.
        final int totalLength = 6 + body.length + signature.length + padding.length;
        byte[] data = new byte[totalLength];
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.put(version);
        buffer.put(type);
        buffer.put(prefix);
        buffer.put(body);
        buffer.put(signature);
        buffer.put(padding);
        return data;
    }

}
