package com.dorvafen.stub;

import com.dorvafen.comm.CommandCode;
import com.mf.mpos.util.TlvUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the terminal's chip-card reader: it waits for the card presented to it, reads it
 * and answers with the tags the request asks for. It keeps the CA public keys and the
 * applications (AIDs) it is loaded with, and reads only a card whose AID it holds.
 */
public class CardReader {
    /** No card came before the request's timeout ended. */
    public static final int ERR_TIMEOUT = 0x02;
    /** The card's application is not among the AIDs loaded. */
    public static final int ERR_NO_AID = 0x03;

    /** Steps (0x800A) and the event (0x9015) the reader sends while it waits for a card. */
    private static final byte STEP_WAITING = 1;
    private static final byte STEP_READ = 2;
    private static final byte EVENT_CHIP = 1;
    private static final byte EVENT_INSERTED = 1;

    /** A chip card: its PAN, expiry (YYMMDD), track 2 (hex, D as separator), AID and EMV tags. */
    public static class Card {
        final String pan;
        final String expiry;
        final String track2;
        final String aid;
        final Map<String, String> emv;

        public Card(String pan, String expiry, String track2, String aid, Map<String, String> emv) {
            this.pan = pan;
            this.expiry = expiry;
            this.track2 = track2;
            this.aid = aid;
            this.emv = emv;
        }
    }

    private final TerminalStub terminal;

    /** The card in the reader, or null. */
    public volatile Card presented;
    /** CA public keys by RID and index (9F06 + 9F22), each as its tag map. */
    public final Map<String, Map<String, String>> pubKeys = new ConcurrentHashMap<String, Map<String, String>>();
    /** Applications by AID (9F06), each as its tag map. */
    public final Map<String, Map<String, String>> aids = new ConcurrentHashMap<String, Map<String, String>>();

    CardReader(TerminalStub terminal) {
        this.terminal = terminal;
    }

    byte[] handle(int cmd, TerminalStub.Body req) {
        switch (cmd) {
            case CommandCode.READ_CARD:
                return readCard(req);
            case CommandCode.STOP_PBOC:
                presented = null;
                return TerminalStub.ok();
            case CommandCode.ADD_PUBKEY: {
                Map<String, String> key = TlvUtil.tlvToMap(req.llString());
                if (!key.containsKey("9F06") || !key.containsKey("9F22")) {
                    return TerminalStub.error(TerminalStub.ERR_FORMAT);
                }
                pubKeys.put(key.get("9F06") + key.get("9F22"), key);
                return TerminalStub.ok();
            }
            case CommandCode.CLEAR_PUBKEY:
                pubKeys.clear();
                return TerminalStub.ok();
            case CommandCode.ADD_AID: {
                Map<String, String> app = TlvUtil.tlvToMap(req.llString());
                if (!app.containsKey("9F06")) {
                    return TerminalStub.error(TerminalStub.ERR_FORMAT);
                }
                aids.put(app.get("9F06"), app);
                return TerminalStub.ok();
            }
            case CommandCode.CLEAR_AIDS:
                aids.clear();
                return TerminalStub.ok();
            default:
                return TerminalStub.error(TerminalStub.ERR_UNKNOWN_COMMAND);
        }
    }

    /**
     * Request: card mode, timeout (s), 0x01, LL name, LL amount text, manufacturer id, BCD auth
     * and other amounts (6 bytes each), EMV transaction type, LL tag ids, then fields not used
     * here. Returns null, sending nothing, once a reset frame has aborted the wait.
     */
    private byte[] readCard(TerminalStub.Body req) {
        req.u8();
        int timeout = req.u8();
        req.u8();
        req.ll();
        req.ll();
        req.u32le();
        String authAmount = TlvUtil.bcd2str(req.bytes(6));
        String otherAmount = TlvUtil.bcd2str(req.bytes(6));
        String transType = String.format("%02X", req.u8());
        byte[] tags = req.ll();

        terminal.notice(0x800A, new byte[]{STEP_WAITING});
        long end = System.currentTimeMillis() + timeout * 1000L;
        Card card;
        while ((card = presented) == null) {
            if (terminal.aborted()) {
                return null;
            }
            if (System.currentTimeMillis() >= end) {
                return TerminalStub.error(ERR_TIMEOUT);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return null;
            }
        }
        terminal.notice(0x9015, new byte[]{EVENT_CHIP, EVENT_INSERTED});
        if (!aids.containsKey(card.aid)) {
            return TerminalStub.error(ERR_NO_AID);
        }

        Map<String, String> held = new HashMap<String, String>(card.emv);
        held.put("84", card.aid);
        held.put("9F02", authAmount);
        held.put("9F03", otherAmount);
        held.put("9C", transType);
        Map<String, String> out = new LinkedHashMap<String, String>();
        out.put("5A", padF(card.pan));
        out.put("57", padF(card.track2));
        out.put("5F24", card.expiry);
        for (int i = 0; i < tags.length; ) {
            // a first byte with its low 5 bits set starts a 2-byte tag
            int n = (tags[i] & 0x1F) == 0x1F ? 2 : 1;
            byte[] id = new byte[n];
            System.arraycopy(tags, i, id, 0, n);
            i += n;
            String tag = TlvUtil.bcd2str(id);
            if (held.containsKey(tag)) {
                out.put(tag, held.get(tag));
            }
        }
        terminal.notice(0x800A, new byte[]{STEP_READ});
        return TerminalStub.ok(TlvUtil.mapToTlvBytes(out));
    }

    /** Hex digits padded with F to whole bytes, as EMV holds a PAN or track 2. */
    private static String padF(String digits) {
        return digits.length() % 2 == 0 ? digits : digits + "F";
    }
}
