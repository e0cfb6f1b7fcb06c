/*
 * Drives the chip-card side of PosDevice against the terminal stub: loading AIDs and CA public
 * keys, reading a card for a sale, and a card wait that times out or is cancelled. Each request
 * passes a Result, and await blocks until its callback fires, so steps run strictly in order and
 * later assertions read state the earlier ones left in terminal.cardReader. The sale test relies
 * on AIDs staying in the stub until clearAids, and on stopPBOC removing the presented card.
 */
package com.dorvafen.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvafen.comm.CommandCode;
import com.dorvafen.stub.CardReader;
import com.dorvafen.stub.TerminalStub;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.param.ReadCardParam;

import org.junit.Test;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PosDeviceCardTest extends PosDeviceTestBase {
    /**
     * Sixteen hex digits, so the AID element built in the sale test carries length byte 08.
     */
    static final String AID = "A000000333010101";
    /** The CA public key sample of TlvUtil.main: RID A000000333, index 0B. */
    static final String KEY = "9F0605A0000003339F22010BDF050420301231DF060101DF070101DF0281F8CF9FDF46B356378E9AF311B0F981B21A1F22F250FB11F55C958709E3C7241918293483289EAE688A094C02C344E2999F315A72841F489E24B1BA0056CFAB3B479D0E826452375DCDBB67E97EC2AA66F4601D774FEAEF775ACCC621BFEB65FB0053FC5F392AA5E1D4C41A4DE9FFDFDF1327C4BB874F1F63A599EE3902FE95E729FD78D4234DC7E6CF1ABABAA3F6DB29B7F05D1D901D2E76A606A8CBFFFFECBD918FA2D278BDB43B0434F5D45134BE1C2781D157D501FF43E5F1C470967CD57CE53B64D82974C8275937C5D8502A1252A8A5D6088A259B694F98648D9AF2CB0EFD9D943C69F896D49FA39702162ACB5AF29B90BADE005BC157DF040103DF0314BD331F9996A490B33C13441066A09AD3FEB5F66C";

    @Test
    public void saleReadsTheChipCardOnlyWhileItsAidIsLoaded() throws Exception {
        Result refused = new Result();
        // Only a 9F09 element and no 9F06 AID element, so the stub refuses it with ERR_FORMAT and
        // nothing is loaded.
        pos.addAid("9F09020020", refused);
        assertEquals(TerminalStub.ERR_FORMAT, (int) refused.await().failCode);
        Result added = new Result();
        // 9F06, length 08, then the eight-byte AID, followed by the same 9F09 element; the card
        // presented below must carry this AID for the read to succeed.
        pos.addAid("9F0608" + AID + "9F09020020", added);
        added.await().assertOk();
        terminal.cardReader.presented = new CardReader.Card("6222021234567890", "271231",
                "6222021234567890D27122010000000000", AID, Map.of("9F26", "1122334455667788", "9F27", "80"));
        List<String> heard = new CopyOnWriteArrayList<String>();
        // waitEvnet and the step listener write into one list so the test can check how their
        // calls interleave; the base class resets waitEvnet afterwards.
        Controler.waitEvnet = (mtype, ctype) -> heard.add("event " + mtype + "/" + ctype);
        ReadCardParam sale = new ReadCardParam();
        sale.setTransType(CommEnum.TRANSTYPE.FUNC_SALE);
        sale.setAmount(1234);
        sale.setOnSteplistener(step -> heard.add("step " + step));
        Result read = new Result();
        pos.waitingCard(sale, read);
        Map<?, ?> card = (Map<?, ?>) read.await().value();
        assertEquals("6222021234567890", card.get("5A"));
        assertEquals("271231", card.get("5F24"));
        assertEquals("1122334455667788", card.get("9F26"));
        // The amount 1234 comes back as twelve zero-padded digits, 000000001234.
        assertEquals("000000001234", card.get("9F02"));
        assertEquals("00", card.get("9C"));
        // Exact order: step 1 before the event, step 2 after it.
        assertEquals(List.of("step 1", "event 1/1", "step 2"), heard);

        Result cleared = new Result();
        pos.clearAids(cleared);
        cleared.await().assertOk();
        Result again = new Result();
        // Same parameters, but with the AID list emptied the reader answers ERR_NO_AID.
        pos.waitingCard(sale, again);
        assertEquals(CardReader.ERR_NO_AID, (int) again.await().failCode);
        Result stopped = new Result();
        pos.stopPBOC(stopped);
        stopped.await().assertOk();
        // stopPBOC also removes the card the stub had been presenting.
        assertNull(terminal.cardReader.presented);
    }

    @Test
    public void waitingWithNoCardTimesOutOrIsCancelled() throws Exception {
        ReadCardParam param = new ReadCardParam();
        // One second; the elapsed-time check below expects the timeout to take at least 1000 ms.
        param.setCardTimeout((byte) 1);
        long start = System.currentTimeMillis();
        Result timedOut = new Result();
        pos.waitingCard(param, timedOut);
        assertEquals(CardReader.ERR_TIMEOUT, (int) timedOut.await().failCode);
        assertTrue(System.currentTimeMillis() - start >= 1000);

        CountDownLatch waiting = new CountDownLatch(1);
        // The step listener fires once the read is under way, so cancelCMD below is sent only
        // after the terminal is waiting for a card.
        param.setOnSteplistener(step -> waiting.countDown());
        param.setCardTimeout((byte) 30);
        Result cancelled = new Result();
        pos.waitingCard(param, cancelled);
        assertTrue(waiting.await(10, TimeUnit.SECONDS));
        Result cancel = new Result();
        pos.cancelCMD(cancel);
        cancel.await().assertOk();
        // The cancelled wait reports the negated ordinal of COMMRET.CANCEL.
        assertEquals(-CommEnum.COMMRET.CANCEL.ordinal(), (int) cancelled.await().failCode);
        // Polls up to 500 times 10 ms for the third command to reach the stub, since it may arrive
        // after the callbacks have fired.
        for (int i = 0; i < 500 && terminal.commandsSeen.size() < 3; i++) {
            Thread.sleep(10);
        }
        // The two waits each sent one READ_CARD, and the cancel shows up as a single RESET.
        assertEquals(List.of(CommandCode.READ_CARD, CommandCode.READ_CARD, CommandCode.RESET), terminal.commandsSeen);
        Result clock = new Result();
        // A plain request after the cancel must still succeed, so the link is left usable.
        pos.getDateTime(clock);
        clock.await().assertOk();
    }

    @Test
    public void pubKeysAreKeptByRidAndIndexUntilCleared() throws Exception {
        Result added = new Result();
        pos.addPubKey(KEY, added);
        added.await().assertOk();
        // The stub keys its store by RID plus index, A000000333 and 0B giving A0000003330B; DF04
        // of this key holds 03.
        assertEquals("03", terminal.cardReader.pubKeys.get("A0000003330B").get("DF04"));
        Result refused = new Result();
        // Removing the 9F22 element leaves the key without an index, so it is refused and the
        // store still holds only the first key.
        pos.addPubKey(KEY.replace("9F22010B", ""), refused);
        assertEquals(TerminalStub.ERR_FORMAT, (int) refused.await().failCode);
        assertEquals(1, terminal.cardReader.pubKeys.size());
        Result cleared = new Result();
        pos.clearPubKey(cleared);
        cleared.await().assertOk();
        assertTrue(terminal.cardReader.pubKeys.isEmpty());
    }
}
