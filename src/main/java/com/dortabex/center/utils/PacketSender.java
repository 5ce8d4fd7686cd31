package com.dortabex.center.utils;

/**
 * Payloads over 20 bytes are split into 16-byte chunks. Chunked packets are reassembled from up to
 * 10 packet ids at once.
 */
public class PacketSender
{
    public interface PacketListener
    {
        void onSend(String tag, byte[] data);

        void onResult(String tag, byte[] data);
    }

    class PacketSlot
    {
        /**
         * 66 bytes holds at most chunk indices 0–4 (4×16 + 2). Bit n of receivedMask marks chunk n
         * as received.
         */
        byte[] buffer = new byte[66];
        public int slotId = 0;
        public int receivedMask = 0;
        public long lastUpdate = 0;
    }

    private int sequence = 1;
    private PacketListener listener;
    private long lastRecvTime = 0;
    private long pendingSince = 0;
    private int packetCount = 0;

    private byte[] assemblyBuffer = new byte[66];
    private byte[] ackPacket = {0x20, 0x00, 0x01};
    private PacketSlot[] slots = new PacketSlot[10];

    public static void fillBytes(byte[] dst, int value, int length)
    {
        for (int i = 0; i < length; i++)
        {
            dst[i] = (byte) (value & 255);
        }
    }

    public static void copyBytes(byte[] dst, int dstPos, byte[] src, int srcPos, int length)
    {
        for (int i = 0; i < length; i++)
        {
            dst[dstPos + i] = src[srcPos + i];
        }
    }

    public static byte[] shortToBytes(short value)
    {
        // Little-endian: 0x1234 gives {0x34, 0x12}. readShort reverses this.
        return new byte[]{(byte) (value & 255), (byte) ((value >> 8) & 255)};
    }

    public static short readShort(byte[] data, int offset)
    {
        return (short) (((data[offset] & 255) | ((data[offset + 1] & 255) << 8)));
    }

    public static byte[] intToBytes(int value)
    {
        return new byte[]{
                (byte) (value & 255),
                (byte) ((value >> 8) & 255),
                (byte) ((value >> 16) & 255),
                (byte) ((value >> 24) & 255)
        };
    }

    public static int readInt(byte[] data, int offset)
    {
        return ((data[offset] & 255) | ((data[offset + 1] & 255) << 8) |
                ((data[offset + 2] & 255) << 16) |
                ((data[offset + 3] & 255) << 24));
    }

    public static byte checksum(byte[] data, int length)
    {
        // XOR of the first length bytes, plus 1, mod 256. For {0x01, 0x02} that is 0x03 + 1 =
        // 0x04.
        int result = data[0] & 255;
        for (int i = 1; i < length; i++)
        {
            result = result ^ (data[i] & 255);
        }
        return (byte) ((result + 1) & 255);
    }

    public static void writeChecksum(byte[] data, int index)
    {
        data[index] = checksum(data, index);
    }

    public static byte checkChecksum(byte[] data, int length)
    {
        // Returns 0 when the last of length bytes equals the checksum of the bytes before it, and
        // 1 otherwise.
        byte calculated = checksum(data, (short) (length - 1));
        int index = length - 1;
        return (byte) (calculated == data[index] ? 0 : 1);
    }

    public static long now()
    {
        return System.currentTimeMillis();
    }

    public void setListener(PacketListener listener)
    {
        this.listener = listener;
    }

    public boolean send(String tag, byte[] data)
    {
        int length = data.length;

        long l = now();

        // Payloads of up to 20 bytes are sent unchanged.
        if (length <= 20)
        {
            if (listener != null)
            {
                listener.onSend(tag, data);
            }
        }
        else
        {
            // Byte 0 of data is replaced by the total length. For 40 bytes, the 41-byte packet
            // goes out as chunks of 16, 16 and 9 bytes with indices 0, 1, 2. Each chunk carries
            // the header 33, the sequence and the chunk index.
            int totalLength = length + 1;
            byte[] packet = new byte[totalLength];
            packet[0] = (byte) totalLength;
            copyBytes(packet, 1, data, 1, length - 1);
            writeChecksum(packet, length);
            sequence++;
            // The sequence wraps to 2, so it never returns to 0. onReceive ignores packet id 0.
            if (sequence > 65535)
            {
                sequence = 2;
            }
            int offset = 0;
            while (offset < totalLength)
            {
                int chunkSize = Math.min(16, totalLength - offset);
                byte[] chunk = new byte[4 + chunkSize];
                chunk[0] = 33;
                copyBytes(chunk, 1, shortToBytes((short) sequence), 0, 2);

                chunk[3] = (byte) (offset / 16);
                copyBytes(chunk, 4, packet, offset, chunkSize);
                if (listener != null)
                {
                    listener.onSend(tag, chunk);
                }

                offset += 16;
            }
        }
        return true;
    }

    public void onReceive(String tag, byte[] data)
    {
        if (!tag.contains("7313"))
        {
            return;
        }

        if (data == null || data.length == 0)
        {
            return;
        }

        // Type 32 packets are always passed on. A nonzero sequence with bytes 1–2 zero replaces
        // the local sequence. After the first such packet, the next one arriving more than 2000 ms
        // later triggers an ack and restarts the timer.
        if (data[0] == 32)
        {
            if (data.length >= 5 && (data[1] == 0) && (data[2] == 0))
            {
                int incomingSeq = readShort(data, 3) & 65535;
                if (incomingSeq != 0)
                {
                    long t = now();
                    lastRecvTime = t;
                    if (pendingSince == 0L)
                    {
                        pendingSince = t;
                    }
                    else if (t - pendingSince > 2000L)
                    {
                        pendingSince = 0L;
                        lastRecvTime = 0L;
                        if (listener != null)
                        {
                            listener.onSend(tag, ackPacket);
                        }
                    }
                    sequence = incomingSeq;
                }

            }
            if (listener != null)
            {
                listener.onResult(tag, data);
            }
            return;
        }

        // Anything other than type 33 passes straight through without reassembly.
        if (data[0] != 33)
        {
            if (listener != null)
            {
                listener.onResult(tag, data);
            }
            return;
        }

        if (data.length < 4)
        {
            return;
        }

        int packetId = readShort(data, 1) & 65535;
        byte index = data[3];

        if (packetId == 0)
        {
            return;
        }

        PacketSlot slot = null;
        for (int i = 0; i < slots.length; i++)
        {
            // Slots are created on first lookup, so after this loop all 10 are non-null.
            if (slots[i] == null)
            {
                slots[i] = new PacketSlot();
            }

            if (slots[i].slotId == packetId)
            {
                slot = slots[i];
                break;
            }
        }
        //找空白的slot
        if (slot == null)
        {
            for (int j = 0; j < slots.length; j++)
            {
                if (slots[j].slotId == 0)
                {
                    slot = slots[j];
                    slot.slotId = packetId;
                    slot.lastUpdate = now();
                    slot.receivedMask = 0;
                    fillBytes(slot.buffer, 0, slot.buffer.length);
                    break;
                }
            }
        }
        //都没有空白的
        if (slot == null)
        {
            // When all 10 slots are busy, the one claimed earliest is overwritten. lastUpdate is
            // only set when a slot is claimed, not on every chunk.
            long oldestTime = slots[0].lastUpdate;
            int oldest = 0;
            for (int k = 1; k < slots.length; k++)
            {
                if (slots[k].lastUpdate < oldestTime)
                {
                    oldestTime = slots[k].lastUpdate;
                    oldest = k;
                }
            }

            slot = slots[oldest];
            slot.slotId = packetId;
            slot.lastUpdate = now();
            slot.receivedMask = 0;
            fillBytes(slot.buffer, 0, slot.buffer.length);
        }

        if (slot == null)
        {
            return;
        }

        // A chunk that would overrun the 66-byte buffer is dropped without changing the mask.
        if (index < 0 || index * 16 + (data.length - 4) > slot.buffer.length)
        {
            return;
        }

        copyBytes(slot.buffer, index * 16, data, 4, data.length - 4);

        slot.receivedMask |= (1 << index);//接收标志

        if ((slot.receivedMask & 1) == 0)
        {
            return;//没有接收第一个包
        }

        // The length byte is read as signed. Anything outside 2–66 frees the slot.
        int totalLength = slot.buffer[0];//长度
        if (totalLength < 2 || totalLength > slot.buffer.length)
        {
            slot.slotId = 0;
            return;
        }
        // For example, a length of 41 needs 3 segments, so bits 0–2 must all be set.
        int segments = (int) Math.ceil((totalLength * 1.0 / 16));
        boolean received = true;

        for (int i2 = 0; i2 < segments; i2++)//i2 片序号
        {
            if ((slot.receivedMask & (1 << i2)) == 0)
            {
                received = false;
                break;
            }
        }

        if (!received)
        {
            return;
        }
        byte[] result = null;

        // A checksum mismatch discards the packet, and the slot is freed either way. The result
        // drops the checksum byte and restores header 33 in byte 0.
        if (checkChecksum(slot.buffer, totalLength) == 0)
        {
            result = new byte[totalLength - 1];
            result[0] = 33;
            copyBytes(result, 1, slot.buffer, 1, result.length - 1);
        }
        else
        {
            result = null;
        }

        slot.slotId = 0;

        if (result != null && listener != null)
        {
            listener.onResult(tag, result);
        }
    }
}
