/*
 * Stand-in for Minecraft, which no registry serves here: a byte buffer that payloads are written
 * to and read from, with variable-length ints as the network uses them.
 */
package net.minecraft.network;

import java.io.ByteArrayOutputStream;

public final class RegistryFriendlyByteBuf {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private byte[] readable = new byte[0];
    private int readerIndex;

    public void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            written.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        written.write(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new IllegalStateException("VarInt too big");
            }
            int b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    public void writeBoolean(boolean value) {
        written.write(value ? 1 : 0);
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    /** Host side: bytes written and not yet read. */
    public int readableBytes() {
        return readable.length - readerIndex + written.size();
    }

    private int readByte() {
        if (readerIndex == readable.length) {
            readable = written.toByteArray();
            written.reset();
            readerIndex = 0;
        }
        if (readerIndex == readable.length) {
            throw new IndexOutOfBoundsException("No bytes left to read");
        }
        return readable[readerIndex++] & 0xFF;
    }
}
