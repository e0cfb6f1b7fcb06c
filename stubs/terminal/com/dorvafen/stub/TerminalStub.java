/*
 * receive buffers bytes across calls, skips ahead to each 'MF' header and passes on only whole
 * frames whose XOR check and 0x02 trailer match; other frames are dropped without an answer.
 * Requests are answered one at a time on a single worker thread, with queued notices sent first
 * and the reply carrying the request's sequence id plus one, where 0x7F wraps to 0. A reset frame
 * is never answered and only makes the running request see aborted(). While dropRequests is above
 * zero, requests are skipped without a reply, and a handler that throws answers ERR_FORMAT.
 */
package com.dorvafen.stub;

import com.dorvafen.comm.CommandCode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the card-payment terminal, which is a device and is not rebuilt. It takes the
 * bytes a link side hands it, cuts them into frames, and answers each request from its own state
 * (clock, battery, identity, batch and serial numbers) and from what the request carries. Link
 * sides (BluetoothPeer, BlePeer, HidPeer, AudioPeer) move the bytes under Robolectric.
 */
public class TerminalStub {
    public static final Charset GBK = Charset.forName("GBK");

    /** Result codes the stand-in answers with; 0x00 is CommandCode.RESULT_OK. */
    public static final int ERR_FORMAT = 0x01;
    public static final int ERR_UNKNOWN_COMMAND = 0xFF;

    /** Where a link side puts the bytes the terminal sends back. */
    public interface Link {
        void write(byte[] bytes);
    }

    private volatile Link link;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public final String serialNumber;
    public final String model;
    public final String firmwareVersion;
    public volatile int battery;
    public volatile String batchNo = "000001";
    public volatile String serialNo = "000001";

    /** Command codes of every frame received, in order, the reset frame included. */
    public final List<Integer> commandsSeen = new CopyOnWriteArrayList<Integer>();
    /** The next requests to leave unanswered, as if they were lost on the way. */
    public volatile int dropRequests = 0;
    /** Reset frames received, and how many had come when the request in progress arrived. */
    private volatile int resets = 0;
    private volatile int resetsBeforeRequest = 0;
    private final List<Map.Entry<Integer, byte[]>> notices = new CopyOnWriteArrayList<Map.Entry<Integer, byte[]>>();
    private volatile int currentSeq = 0;

    /** The terminal's parts: key store and PIN pad, card reader, firmware loader. */
    public final PinPad pinPad = new PinPad(this);
    public final CardReader cardReader = new CardReader(this);
    public final FirmwareLoader firmware = new FirmwareLoader();

    public TerminalStub(String serialNumber, String model, String firmwareVersion, int battery) {
        this.serialNumber = serialNumber;
        this.model = model;
        this.firmwareVersion = firmwareVersion;
        this.battery = battery;
    }

    public void setLink(Link link) {
        this.link = link;
    }

    public void stop() {
        worker.shutdownNow();
    }

    /** Queues a notice (step 0x800A, event 0x9015, text 0x1DAB) sent before the next reply. */
    public void queueNotice(int cmd, byte[] body) {
        notices.add(new AbstractMap.SimpleEntry<Integer, byte[]>(cmd, body));
    }

    /** Bytes from the phone, in any pieces. */
    public synchronized void receive(byte[] data, int offset, int len) {
        pending.write(data, offset, len);
        byte[] buf = pending.toByteArray();
        int pos = 0;
        while (buf.length - pos >= 4) {
            if (buf[pos] != 'M' || buf[pos + 1] != 'F') {
                pos++;
                continue;
            }
            int frameLen = fromBcd(buf[pos + 2]) * 100 + fromBcd(buf[pos + 3]) + 6;
            if (buf.length - pos < frameLen) {
                break;
            }
            byte[] f = new byte[frameLen];
            System.arraycopy(buf, pos, f, 0, frameLen);
            pos += frameLen;
            if (xor(f, 2, frameLen - 1) == f[frameLen - 1] && f[frameLen - 2] == 0x02) {
                onFrame(f);
            }
        }
        pending.reset();
        pending.write(buf, pos, buf.length - pos);
    }

    private void onFrame(byte[] f) {
        final int cmd = ((f[5] & 0xFF) << 8) | (f[6] & 0xFF);
        final int seq = f[7];
        final byte[] body = new byte[f.length - 10];
        System.arraycopy(f, 8, body, 0, body.length);
        commandsSeen.add(cmd);
        if (cmd == CommandCode.RESET) {
            resets++;
            return;
        }
        if (dropRequests > 0) {
            dropRequests--;
            return;
        }
        final int resetsSoFar = resets;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                resetsBeforeRequest = resetsSoFar;
                currentSeq = seq;
                byte[] reply;
                try {
                    reply = handle(cmd, new Body(body));
                } catch (RuntimeException e) {
                    reply = error(ERR_FORMAT);
                }
                if (reply != null) {
                    for (Map.Entry<Integer, byte[]> notice : notices) {
                        notice(notice.getKey(), notice.getValue());
                    }
                    notices.clear();
                    send(frame(cmd, seq == 0x7F ? 0 : seq + 1, reply));
                }
            }
        });
    }

    /** True once a reset frame came after the request in progress: its flow stops. */
    boolean aborted() {
        return resets != resetsBeforeRequest;
    }

    /** Sends a notice now, with the sequence id of the request in progress. */
    protected void notice(int cmd, byte[] body) {
        send(frame(cmd, currentSeq, body));
    }

    private void send(byte[] bytes) {
        Link l = link;
        if (l != null) {
            l.write(bytes);
        }
    }

    /**
     * Answers one request: the reply body (result byte first), or null for no reply.
     */
    protected byte[] handle(int cmd, Body req) {
        switch (cmd) {
            case CommandCode.GET_DATETIME:
                return ok(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()).getBytes(GBK));
            case CommandCode.GET_ELECTRICITY:
                return ok(new byte[]{(byte) battery});
            case CommandCode.GET_DEVICE_INFO:
                return ok((textTlv(CommandCode.INFO_SERIAL_NUMBER, serialNumber)
                        + textTlv(CommandCode.INFO_MODEL, model)
                        + textTlv(CommandCode.INFO_FIRMWARE_VERSION, firmwareVersion)).getBytes(GBK));
            case CommandCode.GET_BATCH_SERIAL:
                return ok((batchNo + serialNo).getBytes(GBK));
            case CommandCode.SET_BATCH_SERIAL: {
                String batch = req.llString();
                String serial = req.llString();
                if (!batch.matches("\\d{6}") || !serial.matches("\\d{6}")) {
                    return error(ERR_FORMAT);
                }
                batchNo = batch;
                serialNo = serial;
                return ok();
            }
            default:
                switch (cmd >> 8) {
                    case 0x1A:
                        return pinPad.handle(cmd, req);
                    case 0x1C:
                        return cardReader.handle(cmd, req);
                    case 0x1E:
                        return firmware.handle(cmd, req);
                    default:
                        return error(ERR_UNKNOWN_COMMAND);
                }
        }
    }

    private static String textTlv(String tag, String value) {
        return tag + String.format("%04d", value.getBytes(GBK).length) + value;
    }

    protected static byte[] ok(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(CommandCode.RESULT_OK);
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    protected static byte[] error(int code) {
        return new byte[]{(byte) code};
    }

    /** One frame: 'M' 'F', BCD length, '/', command, sequence id, body, 0x02, XOR check. */
    static byte[] frame(int cmd, int seq, byte[] body) {
        int n = body.length + 4;
        byte[] f = new byte[body.length + 10];
        f[0] = 'M';
        f[1] = 'F';
        f[2] = (byte) ((n / 1000) << 4 | (n / 100) % 10);
        f[3] = (byte) (((n / 10) % 10) << 4 | n % 10);
        f[4] = '/';
        f[5] = (byte) (cmd >> 8);
        f[6] = (byte) cmd;
        f[7] = (byte) seq;
        System.arraycopy(body, 0, f, 8, body.length);
        f[f.length - 2] = 0x02;
        f[f.length - 1] = xor(f, 2, f.length - 1);
        return f;
    }

    private static int fromBcd(byte b) {
        return ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
    }

    private static byte xor(byte[] data, int from, int to) {
        byte x = 0;
        for (int i = from; i < to; i++) {
            x ^= data[i];
        }
        return x;
    }

    /** Reads a request body in order. */
    protected static class Body {
        private final byte[] data;
        private int pos = 0;

        Body(byte[] data) {
            this.data = data;
        }

        int u8() {
            return data[pos++] & 0xFF;
        }

        int u16() {
            return (u8() << 8) | u8();
        }

        /** Four bytes, little-endian, as MessageSend.writeInt writes them. */
        int u32le() {
            return u8() | (u8() << 8) | (u8() << 16) | (u8() << 24);
        }

        byte[] bytes(int len) {
            byte[] out = new byte[len];
            System.arraycopy(data, pos, out, 0, len);
            pos += len;
            return out;
        }

        /** Two length bytes, big-endian, then the bytes, as Misc.byte2LLxx writes them. */
        byte[] ll() {
            return bytes(u16());
        }

        String llString() {
            return new String(ll(), GBK);
        }

        byte[] rest() {
            return bytes(data.length - pos);
        }

        boolean hasMore() {
            return pos < data.length;
        }
    }
}
