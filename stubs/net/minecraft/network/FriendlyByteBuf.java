// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf (host stub, not the real class): a growable byte buffer.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FriendlyByteBuf {
    private byte[] data;
    private int readerIndex;
    private int writerIndex;

    public FriendlyByteBuf() { this(new byte[0]); }

    /**
     * Copies the array and makes all of it readable; Minecraft's FriendlyByteBuf wraps a Netty
     * ByteBuf instead.
     */
    public FriendlyByteBuf(byte[] bytes) { data = bytes.clone(); writerIndex = bytes.length; }

    public int readableBytes() { return writerIndex - readerIndex; }

    public byte[] toByteArray() { return Arrays.copyOfRange(data, readerIndex, writerIndex); }

    private void need(int n) {
        if (writerIndex + n > data.length) data = Arrays.copyOf(data, Math.max(writerIndex + n, data.length * 2 + 16));
    }

    private void check(int n) {
        if (readableBytes() < n)
            throw new IndexOutOfBoundsException("need " + n + " bytes, " + readableBytes() + " readable");
    }

    public FriendlyByteBuf writeByte(int b) { need(1); data[writerIndex++] = (byte) b; return this; }

    public byte readByte() { check(1); return data[readerIndex++]; }

    public FriendlyByteBuf writeBytes(byte[] b) { need(b.length); System.arraycopy(b, 0, data, writerIndex, b.length); writerIndex += b.length; return this; }

    public byte[] readBytes(int n) { check(n); byte[] b = Arrays.copyOfRange(data, readerIndex, readerIndex + n); readerIndex += n; return b; }

    public FriendlyByteBuf writeInt(int v) { for (int s = 24; s >= 0; s -= 8) writeByte(v >>> s); return this; }

    public int readInt() { int v = 0; for (int i = 0; i < 4; i++) v = (v << 8) | (readByte() & 0xFF); return v; }

    public FriendlyByteBuf writeLong(long v) { for (int s = 56; s >= 0; s -= 8) writeByte((int) (v >>> s)); return this; }

    public long readLong() { long v = 0; for (int i = 0; i < 8; i++) v = (v << 8) | (readByte() & 0xFF); return v; }

    public FriendlyByteBuf writeVarInt(int v) {
        while ((v & ~0x7F) != 0) { writeByte((v & 0x7F) | 0x80); v >>>= 7; }
        return writeByte(v);
    }

    public int readVarInt() {
        int v = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = readByte();
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
        throw new IllegalStateException("VarInt too big");
    }

    public FriendlyByteBuf writeUtf(String s) { return writeUtf(s, 32767); }

    public FriendlyByteBuf writeUtf(String s, int maxLength) {
        // Too-long strings throw IllegalStateException here, where Minecraft throws Netty's
        // EncoderException.
        if (s.length() > maxLength) throw new IllegalStateException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(b.length);
        return writeBytes(b);
    }

    public String readUtf() { return readUtf(32767); }

    public String readUtf(int maxLength) {
        int len = readVarInt();
        // Bad lengths throw IllegalStateException here, where Minecraft throws Netty's
        // DecoderException.
        if (len < 0 || len > maxLength * 3) throw new IllegalStateException("String too big (" + len + " bytes, max " + maxLength * 3 + ")");
        String s = new String(readBytes(len), StandardCharsets.UTF_8);
        if (s.length() > maxLength) throw new IllegalStateException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        return s;
    }
}
