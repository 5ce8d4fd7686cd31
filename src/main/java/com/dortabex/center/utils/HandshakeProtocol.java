/*
 * Drives a sequenced packet exchange that pushes a two-segment byte image to a device through a
 * listener and reports percentage progress. performHandshake runs a state machine on the calling
 * thread: it sends one packet per state, then sleeps until a reply arrives or the wait times out.
 * onPacketReceived, called from the receive side, validates replies, advances the state, stages
 * the next 64-byte chunk and cuts the wait short. The two methods share state, sequence, values,
 * buffer and elapsed, and replies that arrive before the first performHandshake call are dropped
 * because progress starts at -1. setListener must be called first, or outgoing packets are
 * discarded.
 */
package com.dortabex.center.utils;

public class HandshakeProtocol {
    final int VERSION = 2;
    final int MAX_WINDOW = 512*1024;

    final byte MODE_DEFAULT = 0;
    final byte MODE_ALT = 1;
    final byte MODE_EXTRA = 2;
    final byte SPEED_LOW = 0x0f;

    final byte CMD_REQUEST = 0x50;
    final byte CMD_RESPONSE = 0x54;

    public interface ProgressListener {
        void onSend(String channel, byte[] data);
        void onProgress(int progress);
    }

    private ProgressListener listener;
    /**
     * Starts at -1 so onPacketReceived ignores everything until performHandshake resets it to 0.
     * Segment 0 maps to 0–15 and segment 1 to 15–100.
     */
    public int progress = -1;
    byte[] data = null;
    /**
     * Never 0 once a packet is sent, because nextSequence wraps 65535 back to 1. Replies that
     * carry sequence 0 are therefore status reports, not acknowledgements.
     */
    volatile int sequence = 0;
    int lastSequenceSent = 0;
    int lastSequenceReceived = 0;

    /**
     * Holds values 0 to 8: 7 ends with success and 8 with failure. Both threads write it, hence
     * volatile.
     */
    volatile int state = 0;
    int currentIndex = 0;
    int retryCount = 0;

    /**
     * Indexed by segment: values holds the offset the device last reported, and limits holds the
     * segment length read from the image.
     */
    int[] values = {0, 0};
    int[] limits = {0,0};

    byte[] keyA = new byte[32];
    byte[] keyB = new byte[32];
    /**
     * Next chunk to send: 64 image bytes followed by appendCrc applied at position 64.
     */
    byte[] buffer = new byte[65];

    /**
     * Segment 0 data starts after a 6-byte prefix and a 32-byte key. Segment 1 has the same layout
     * 512 KiB later, so its data starts at 524326.
     */
    int offsetFirst = 6 + 32;
    int offsetSecond = offsetFirst + 512*1024;

    /**
     * Milliseconds waited for the current packet. onPacketReceived sets it to 65535, above every
     * maxWait, to end the wait early.
     */
    volatile long elapsed = 0;

    public HandshakeProtocol() {

    }

    public void setListener(ProgressListener l) {
        listener = l;
    }

    void sendPacket(byte[] data, int size) {
        // Each outgoing packet is the payload behind a leading double-quote byte, so it is one
        // byte longer than size. onPacketReceived expects the same marker on replies.
        byte[] packet = new byte[size + 1];
        packet[0] = '\"';
        ByteUtils.copy(packet, 1, data, 0, size);

        if (listener != null)
            listener.onSend("7312", packet);
    }

    void nextSequence() {
        sequence++;
        if (sequence > (1<<16)-1)
            sequence = 1;//起始sequence是从1开始计数
    }

    /**
     * Blocks the caller until state 7 (returns true), or state 8 or a device that has stopped
     * answering (returns false). States 0/1 send
     * the segment headers, state 3 polls for status, state 4 sends a chunk, and states 5/6 close
     * out the transfer.
     */
    public boolean performHandshake(byte[] firmData) {
        byte[] data = new byte[20 + 108];
        long now = 0, cur;
        int maxWait = 0;
        int errCount = 0;
        int silentCount = 0;

        progress = 0;
        if (listener != null)
            listener.onProgress(progress);

        // Every shared field is reset so that a second call starts a fresh transfer. Setting
        // progress to 0 also lets onPacketReceived start accepting packets.
        state = 0;
        lastSequenceSent = 0;
        currentIndex = 0;
        values[1] = values[0] = 0;
        retryCount = 0;
        sequence = 0;
        lastSequenceReceived = 0;
        ByteUtils.clear(buffer, 0, buffer.length);//置0

        // Each segment holds its length at offset 2 and its key at offset 6, and segment 1 starts
        // at MAX_WINDOW.
        limits[0] = ByteUtils.readInt(firmData, 2);//长度
        ByteUtils.copy(keyA, 0, firmData, 6, 32);

        limits[1] = ByteUtils.readInt(firmData, MAX_WINDOW + 2);
        ByteUtils.copy(keyB, 0, firmData, MAX_WINDOW + 6, 32);

        this.data = firmData;
        while (true) {
            // Reset before sending, so a reply that arrives during sendPacket already ends the
            // wait that follows.
            elapsed = 0;
            if (state == 0 || state == 1) {
                // Header sends count toward this limit, so the 10th attempt returns false.
                if (++errCount >= 10) return false;

                nextSequence();
                ByteUtils.clear(data, 0, data.length);
                byte[] head1 = { 0x00, 0x00, 0x40, 0x30, 0x01, (byte)(state==0?0:1), 0x50, 0x24 };//cmd = 80
                ByteUtils.copy(data, 0, head1, 0, head1.length);
                byte[] seq = ByteUtils.shortToBytes((short)sequence);
                // The two-byte sequence overwrites the leading zeros of the header.
                ByteUtils.copy(data, 0, seq, 0, 2);

                // The state value doubles as the segment index, so state 0 sends segment 0's
                // length and key and state 1 sends segment 1's. The CRC goes at 45, giving 46
                // bytes in all.
                byte[] len = ByteUtils.intToBytes(limits[state]);
                ByteUtils.copy(data, head1.length, len, 0, 4);
                byte[] key = (state == 0 ? keyA : keyB);
                ByteUtils.copy(data, head1.length + 4, key, 0, 32);

                ByteUtils.appendCrc(data, 45);
                sendPacket(data, 46);
                now = ByteUtils.currentTime();
                maxWait = 2000;
            }
            else if (state == 2) {
                nextSequence();
                ByteUtils.clear(data, 0, data.length);
                byte[] head1 = { 0x00, 0x00, 0x40, 0x30, 0x01, 0x02, 0x00, 0x02, 0x10, 0x01 };//cmd = 16
                ByteUtils.copy(data, 0, head1, 0, head1.length);
                byte[] seq = ByteUtils.shortToBytes((short)sequence);
                ByteUtils.copy(data, 0, seq, 0, 2);
                ByteUtils.appendCrc(data, 18);
                sendPacket(data, 19);
                now = ByteUtils.currentTime();
                maxWait = 2000;
            }
            else if (state == 3) {
                // Status polls keep the current sequence and wait only 500 ms. The reply comes
                // with sequence 0 and is handled by the status branch of onPacketReceived.
                ByteUtils.clear(data, 0, data.length);
                byte[] head1 = { 0x00, 0x00, 0x40, 0x30, 0x00, (byte)currentIndex, 0x00, 0x06 };
                ByteUtils.copy(data, 0, head1, 0, head1.length);
                ByteUtils.appendCrc(data, 18);
                sendPacket(data, 19);
                now = ByteUtils.currentTime();
                maxWait = 500;
            }
            else if (state == 4) {
                nextSequence();
                ByteUtils.clear(data, 0, data.length);
                // Chunk packet: a 7-byte header with segment index and retry count, then the
                // 65-byte buffer, then the 4-byte offset at 72, for 76 bytes before the marker.
                byte[] head1 = { 0x00, 0x00, 0x40, 0x30, 0x03, (byte)currentIndex, (byte)retryCount };
                ByteUtils.copy(data, 0, head1, 0, head1.length);
                byte[] seq = ByteUtils.shortToBytes((short)sequence);
                ByteUtils.copy(data, 0, seq, 0, 2);
                ByteUtils.copy(data, head1.length, buffer, 0, buffer.length);//0, 65
                int offset = head1.length + buffer.length;//7+65=72
                byte[] val = ByteUtils.intToBytes(values[currentIndex]);
                ByteUtils.copy(data, offset, val, 0, 4);
                sendPacket(data, offset + 4);
                now = ByteUtils.currentTime();
                maxWait = 2000;
            }
            else if (state == 5) {
                nextSequence();
                ByteUtils.clear(data, 0, data.length);
                byte[] head1 = { 0x00, 0x00, 0x40, 0x30, 0x01, (byte)currentIndex, 0x00, 0x02, 0x30, 0x01 };//cmd = 48
                ByteUtils.copy(data, 0, head1, 0, head1.length);
                byte[] seq = ByteUtils.shortToBytes((short)sequence);
                ByteUtils.copy(data, 0, seq, 0, 2);
                ByteUtils.appendCrc(data, 18);
                sendPacket(data, 19);
                now = ByteUtils.currentTime();
                maxWait = 2000;
            }
            else if (state == 6) {
                nextSequence();
                ByteUtils.clear(data, 0, data.length);
                byte[] head1 = { 0x00, 0x00, 0x40, 0x30, 0x01, 0x02, 0x00, 0x02, (byte)0xf0, 0x01 };//cmd = -16
                ByteUtils.copy(data, 0, head1, 0, head1.length);
                byte[] seq = ByteUtils.shortToBytes((short)sequence);
                ByteUtils.copy(data, 0, seq, 0, 2);
                ByteUtils.appendCrc(data, 18);
                sendPacket(data, 19);
                now = ByteUtils.currentTime();
                maxWait = 2000;
            }
            else if (state == 7) {
                return true;
            }
            else if (state == 8) {
                return false;
            }
            // 等待应答或超时; 收到应答时elapsed被置为最大值以结束等待
            while (true) {
                cur = ByteUtils.currentTime();
                synchronized (this) {
                    // Updated under the lock because onPacketReceived overwrites elapsed from
                    // another thread.
                    elapsed += cur - now;
                }
                if (elapsed >= maxWait) {
                    now = cur;
                    break;
                }

                try {
                    Thread.sleep(5);
                    now = cur;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            // In every state, 10 waits in a row that no accepted packet ends mean the device is gone.
            silentCount = elapsed >= 65535 ? 0 : silentCount + 1;
            if (silentCount >= 10) return false;
        }
    }

    public void onPacketReceived(byte[] data) {
        int length = data.length;
        // Only 20-byte packets that start with the marker and carry the two fixed header bytes are
        // considered, and only once a transfer has started.
        if (this.data == null || progress < 0 ||
                length != 20 || data[0] != '\"' ||
                data[3] != 76
                || data[4] != 0x30)
            return;

        byte[] dat = new byte[length - 1];
        ByteUtils.copy(dat, 0, data, 1, dat.length);
        // The CRC is checked over the 19 bytes after the marker.
        if (ByteUtils.checkCrc(dat, 19) != 0)
            return;

        lastSequenceReceived = ByteUtils.readShort(data, 1) & 0xffff;
        // An acknowledgement of the last sent packet moves states 0, 1 and 2 forward one step.
        // Chunk and close-out acks return to polling, and state 6 finishes with 7. State 3 has no
        // branch here, so a matching sequence leaves it polling.
        if (lastSequenceReceived == sequence) {//数据包的序列号匹配
            if (state == 0) {
                state = 1;
            }
            else if (state == 1) {
                state = 2;
            }
            else if (state == 2) {
                state = 3;
            }
            else if (state == 4) {
                state = 3;
            }
            else if (state == 5) {
                state = 3;
            }
            else if (state == 6) {
                state = 7;
            }
        }
        else if (lastSequenceReceived == 0 && data[6] == 0x00 ) {

            if (data[5] == 0x20) {
                // Progress example: with limits[1] of 1000 and a reported offset of 500, progress
                // is 85*500/1000+15 = 57.
                values[currentIndex] = ByteUtils.readInt(data, 7);
                if (currentIndex == 0)
                    progress = 15*values[currentIndex]/limits[currentIndex];
                else
                    progress = (85*values[currentIndex]/limits[currentIndex])+15;
                if (listener != null)
                    listener.onProgress(progress);
                // Once the device reports the whole segment, state 5 closes it. Otherwise the 64
                // bytes at the segment's data start plus the reported offset are staged and sent
                // in state 4.
                if (values[currentIndex] >= limits[currentIndex]) {
                    state = 5;//完成固件的发送
                }
                else {
                    ByteUtils.copy(buffer, 0, this.data,
                            (currentIndex == 0 ? offsetFirst : offsetSecond) + values[currentIndex], 64);//段首地址 + 当前偏移量(值)
                    ByteUtils.appendCrc(buffer, 64);
                    retryCount = 0;
                    state = 4;
                }
            }
            else if (data[5] == 60) {
                if (currentIndex == 0) {
                    currentIndex = 1;
                    state = 3;//index = 1 重新传
                }
                else {
                    state = 6;
                }
            }
            else if (data[5] == 45 || data[5] == 61) {//失败
                state = 8;
            }
        }
        // Any packet that passes the checks above ends the current wait and resets the silence
        // count, even when it changes nothing.
        synchronized (this) {
            elapsed = 65535;
        }
    }
}
