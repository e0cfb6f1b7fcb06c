/*
 * Carries request and response frames, plus unsolicited device messages, between the app and a
 * card terminal over one of four link types held in static fields. init picks the link for the
 * connect mode, initializes it and starts a background thread that assembles incoming frames.
 * Frames whose sequence byte answers the last sent request go to recvQueue; the rest are
 * dispatched to Controler callbacks. The exchange methods build a frame from a MessageSend and
 * pass it to the synchronized sendAndRecv, which writes it in blocks and then polls recvQueue
 * until a match, a cancel, a disconnect or a timeout. init must run before any exchange, and
 * destroy stops the thread and tears the link down.
 */
package com.dorvafen.comm;

import android.content.Context;
import android.util.Log;

import com.mf.mpos.audio.AudioBpsUtil;
import com.mf.mpos.message.comm.AudioComm;
import com.mf.mpos.message.comm.BleComm;
import com.mf.mpos.message.comm.BluetoothComm;
import com.mf.mpos.message.comm.CommLink;
import com.mf.mpos.message.comm.CommUsbHid;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.util.Misc;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CommChannel {
    static String TAG = "MessageComm";

    static CommLink bluetoothComm = new BluetoothComm();
    static CommLink  audioComm = new AudioComm();
    static CommLink bleComm = new BleComm();
    static CommLink hidComm = new CommUsbHid();
    /**
     * The active link: every send, read and connection check goes through it. It starts as the
     * Bluetooth link, so getConnectMode reports BLUETOOTH before init is first called.
     */
    static CommLink comm = bluetoothComm;

    /**
     * Set once comm.init has run on the active link and cleared by destroy, so init does not
     * initialize a link that is already set up.
     */
    static boolean initialized = false;
    static Context context = null;
    public static Context appContext = null;

    private static Thread recvThread = null;
    /**
     * Polled by the receive loop on each pass; volatile so the thread sees destroy's write while
     * destroy waits in join.
     */
    private static volatile boolean recvStopped = false;

    /**
     * Largest chunk sendAndRecv writes at a time; sendOnly uses 128 instead.
     */
    private static final int MAX_BLOCK_SIZE = 256;

//==============================================================================

    public static MessageRecv exchange(MessageSend message)
    {
        return exchangeWithTimeout(message, 5000);
    }



    public static MessageRecv exchangeWithTimeout(MessageSend message, int timeout)
    {
        int ret = 0;
        byte buff[];
        byte recvBuff[];
        int sendlen = 0;

        Log.d(TAG, "blue_comm_prc timeout:" + timeout);

        // In this case the result holds no data and the SENDERROR code (-2).
        if (!isConnected())
        {
            // Nothing is written in this case.
            return new MessageRecv(null, CommError.SENDERROR.toInt());
        }


        buff = new byte[4096];
        recvBuff = new byte[4096];

        if (message != null)
        {
            // buildFrame also advances MessageSend.sequenceId, so each call, including each retry,
            // sends a new sequence number that the reply must answer. A null message leaves
            // sendlen at 0, so nothing is written and the call only waits for a response.
            sendlen = message.buildFrame(buff);
        }

        Log.d(TAG, "blue_comm_prc sendandrecv start");

        ret =  sendAndRecv(buff, sendlen, recvBuff, timeout);

        Log.d(TAG, "sendandrecv len:" + ret);

        // A lost link during the exchange also drops the terminal connection in Controler before
        // the result is returned.
        if(ret == CommError.DISCONNECTERROR.toInt() ) {
            Log.w(TAG, "TRANSERROR.DISCONNECTERROR disconnectPos");
            Controler.disconnectPos();
        }
        Log.d(TAG, "blue_comm_prc sendandrecv end");

        // ret is either the received frame length or a negative CommError code; both are handed to
        // MessageRecv together with the buffer.
        MessageRecv recv = new MessageRecv(recvBuff, ret);
        Log.d(TAG, "MessageRecv ret.getCommRet():" + recv.getCommRet());
        Log.d(TAG, "blue_comm_prc MessageRecv end");

        // 用户取消时复位pos
        if(recv.getCommRet() == CommEnum.COMMRET.CANCEL) {
            Controler.ResetPos();
        }


        return recv;
    }

    /**
     * Repeats the exchange only while the result is TIMEOUT, up to count attempts; any other
     * result ends the loop at once. With count 3 and three timeouts the third timeout result is
     * returned; with count 0 or less no exchange runs and null is returned.
     */
    public static MessageRecv exchangeWithRetry(MessageSend message, int timeout, int count) {
        MessageRecv recv = null;
        int trycount = count;
        while (trycount> 0) {
            recv = exchangeWithTimeout(message, timeout);
            if(recv.getCommRet() != CommEnum.COMMRET.TIMEOUT)
                break;
            trycount--;
            Log.w(TAG,"blue_comm_prc TIMEOUT trycount " + trycount);
        }
        return recv;
    }


    /**
     * Writes a frame without waiting for a reply; nothing is reported to the caller, and the call
     * returns without writing when the link is down.
     */
    public static void send(MessageSend message)
    {
        if (!isConnected())
        {
            return ;
        }

        byte buff[];
        int sendlen = 0;


        buff = new byte[4096];

        if (message != null)
        {
            // The sequence number still advances even though no answer is awaited.
            sendlen = message.buildFrame(buff);
        }


        Log.d(TAG,"messageSend");
        int iRet = sendOnly(buff, sendlen);

        if(iRet == CommError.DISCONNECTERROR.toInt()) {
            Log.w(TAG, "TRANSERROR.DISCONNECTERROR disconnectPos");
            Controler.disconnectPos();
        }
    }


    //=============================================================================

    static class ReceivedPacket{
        public byte[] data;
        public int length;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 初始化通信
     * @param ctx  上下文
     * @param connectMode  连接方式
     */
    public static void init(Context ctx, CommEnum.CONNECTMODE connectMode)
    {

        // ctx must not be null, because it is dereferenced for logging before any check.
        Log.w(TAG,"init " + ctx.toString() + " " + connectMode.name());
        if (context != ctx)
        {
            destroy();
            context = ctx;
        }
        if(context != null)
            appContext = context.getApplicationContext();

        // destroy runs before comm is reassigned, so the old link is the one shut down. Any mode
        // other than BLUETOOTH, AUDIO or HID selects BLE.
        if (getConnectMode() != connectMode)
        {
            destroy();
            if (connectMode == CommEnum.CONNECTMODE.BLUETOOTH)
            {
                comm = bluetoothComm;
            }
            else if(connectMode == CommEnum.CONNECTMODE.AUDIO) {
                comm = audioComm;
            }
            else if(connectMode == CommEnum.CONNECTMODE.HID) {
                comm = hidComm;
            }
            else
            {
                comm = bleComm;
            }
        }
        if (!initialized)
        {
            Log.w(TAG,"comm.init " + ctx.toString() + " " + connectMode.name());
            comm.init(ctx);
            initialized = true;
        }

        // The thread starts only if none is running; destroy nulls it, so a later init starts a
        // fresh thread with recvStopped cleared.
        if (recvThread == null)
        {
            recvThread = new Thread(recvRunnable);
            recvStopped = false;
            recvThread.start();

        }

    }

    /**
     * Derives the mode from the runtime type of comm; anything that is not BLE, audio or HID
     * counts as Bluetooth, matching the default link.
     */
    public static CommEnum.CONNECTMODE getConnectMode()
    {
        if (comm instanceof BleComm)
        {
            return  CommEnum.CONNECTMODE.BLE;
        }
        else  if(comm instanceof AudioComm)
        {
            return  CommEnum.CONNECTMODE.AUDIO;
        }
        else  if(comm instanceof CommUsbHid)
        {
            return  CommEnum.CONNECTMODE.HID;
        }
        else
        {
            return  CommEnum.CONNECTMODE.BLUETOOTH;
        }
    }

    /**
     * 销毁通信资源
     */
    public static void destroy()
    {
        Log.w(TAG,"destory " + getConnectMode().name());
        try
        {
            // Setting the flag before join lets the receive loop exit at its next check; join then
            // blocks until it has.
            recvStopped = true;
            if (recvThread != null)
            {

                recvThread.join();
                recvThread = null;
            }



            comm.destroy();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Cleared even if stopping the thread or the link threw, so the next init initializes the
        // link again.
        initialized = false;
    }



    /**
     * 判断是否已经连接
     * @return  已经连接返回true，未连接返回false
     */
    public static boolean isConnected()
    {
        return comm.isConnected();
    }

    /**
     * 连接到对应的地址
     * @param address  地址
     * @return  true:连接成功   false:连接失败
     */
    public static boolean  connect(String address)
    {
        // Clears a cancel left from an earlier operation, so it cannot abort reads on the new
        // connection.
        cancelled = false;
        long ltime = System.currentTimeMillis();
        boolean ret = comm.connect(address);
        Log.d(TAG,"comm.connect(address) = ret:" + ret);
        Log.d(TAG,"comm.connect(address) = " + (System.currentTimeMillis()-ltime));
        return ret;
    }

    /**
     * 主动断开连接
     */
    public static void disconnect()
    {
        comm.disconnect();
    }


    /**
     * True when both nibbles are decimal digits: 0x25 passes and 0x2A fails. This guards the
     * Integer.parseInt of the hex-formatted length bytes.
     */
    private static boolean isBcdByte(byte b) {
        return (b & 0x0F) <= 9 && ((b >> 4) & 0x0F) <= 9;
    }

    /**
     * Polls the link every 10 ms and adds partial reads until exactly len bytes have arrived at
     * buff[offset]. It returns false on timeout or when cancelled is set, and bytes already read
     * stay in buff.
     */
    static boolean readBytes(byte[] buff, int offset, int len, int timeout) throws InterruptedException {
        int readlen = 0;
        long ltime = System.currentTimeMillis();
        while ((System.currentTimeMillis() - ltime) < timeout)
        {
            if (cancelled) {
                break;
            }
            if(comm.available() > 0) {
                readlen += comm.read(buff, offset + readlen, len - readlen);

                if (readlen == len) {
                    return true;
                }
            }
            else {
                Thread.sleep(10);
            }
        }
        return false;

    }

    /**
     * Frame layout: 'M' 'F', 2-byte BCD length, '/', 2-byte command, sequence byte at index 7,
     * body, 0x02, checksum. readIndex and needRead persist across passes, so a frame may arrive
     * over several reads.
     */
    private static Runnable recvRunnable= new Runnable() {
        @Override
        public void run() {
            int readIndex = 0; //已读取数据的长度
            int needRead = 0;  //应该读取多少数据

            int linebuflen = 4096;
            byte linebuf[] = new byte[linebuflen]; //读取的数据临时存放区
            Log.w(TAG,"recv runnable ");
            // Each pass reads what is available and advances one of three stages: sync on 'M' 'F',
            // read the two length bytes, then read the rest of the frame up to needRead.
            while(!recvStopped) {
                if(comm.isConnected()) {
                try {
                    if (comm.available() > 0)
                    {
                        String head1 = "";
                        String head2 = "";
                        // Tried only when no frame is in progress. A byte that is not 'M', or an
                        // 'M' not followed by 'F', is consumed and dropped, so the loop resyncs on
                        // a later header.
                        if((readIndex == 0) && (comm.read(linebuf,0,1) == 1)&&(linebuf[0] == 'M') && (comm.read(linebuf,1,1) == 1)&&(linebuf[1] == 'F')){
                            //读2位长度
                            readIndex = 2;
                            needRead = 0;
                        }
                        if((readIndex >= 2) && (readIndex < 4))
                        { //先读取2B长度

                            int readlen = comm.read(linebuf,readIndex,4 - readIndex);
                            readIndex += readlen;
                            if(readIndex == (4)){
                                head1 = String.format("%02X", linebuf[2]&0xFF);//长度(BCD)
                                head2 = String.format("%02X", linebuf[3]&0xFF);//长度(BCD)
                                if (isBcdByte(linebuf[2]) && isBcdByte(linebuf[3])) {
                                    // needRead is the total frame size. The BCD length counts '/',
                                    // the command, the sequence byte and the body, and 6 more
                                    // bytes cover 'M' 'F', the length field, 0x02 and the
                                    // checksum. Example: bytes 0x00 0x14 give length 14 and
                                    // needRead 20, which is a 10-byte body.
                                    needRead = Integer.parseInt(head1) * 100 + Integer.parseInt(head2) + 2 + 2 + 1 + 1;
                                }
                                // A non-BCD length leaves needRead at 0 and is rejected here,
                                // along with frames larger than linebuf.
                                if (needRead <= 4 || needRead > linebuflen) {
                                    Log.w(TAG, "invalid frame length:" + head1 + head2);
                                    readIndex = 0;
                                    needRead = 0;
                                }
                            }
                        }
                        if(readIndex >= 4 )
                        { //接收数据

                            // read may return fewer bytes than asked; readIndex keeps the
                            // progress, so the next pass continues the same frame.
                            int readlen = comm.read(linebuf,readIndex,needRead - readIndex);
                            readIndex += readlen;

                            if(readIndex == needRead) {
                                // The frame is the reply when its sequence byte at index 7 is one
                                // more than the last sent sequence. After 0x7F, 0x00 also counts,
                                // since a byte cannot hold 128. Example: after sending 0x12, a
                                // frame with 0x13 is queued.
                                boolean isid = (MessageSend.sequenceId + 1) == linebuf[7];
                                if(MessageSend.sequenceId == 0x7F && linebuf[7] == 0x00) {
                                    isid = true;
                                }
                                Log.w(TAG,"MessageSend.ID:" + MessageSend.sequenceId);

                                Log.w(TAG,"isid:" + isid);
                                // Replies are copied into a ReceivedPacket for waitForResponse;
                                // any other frame is an unsolicited message handled right here on
                                // the receive thread.
                                if(isid ) {
                                    ReceivedPacket packet = new ReceivedPacket();
                                    packet.data = new byte[readIndex];
                                    packet.length = readIndex;
                                    Misc.memcpy(packet.data, linebuf, readIndex);
                                    Log.w(TAG,"queueMessage data:" + packet.length);
                                    recvQueue.add(packet);
                                }else {
                                   handleMessage(linebuf, readIndex);
                                }
                                // Reset after either branch, so the next pass looks for a fresh
                                // 'M' 'F' header.
                                readIndex = 0;
                                needRead = 0;
                            }
                        }

                    }
                    else{
                        Thread.sleep(10);
                    }


                }catch (Exception e) {
                    // A read failure is logged and the loop backs off 300 ms; readIndex and
                    // needRead are kept, so a partly read frame resumes on the next pass.
                    Log.e(TAG,"socket read fail." + e.getMessage());
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }

                // Runs on every pass, connected or not, so each iteration sleeps at least 10 ms.
                Misc.Sleep(10);

            }
        }
        // Dispatches unsolicited frames by command code. 0x1DAB logs the body as GBK text, 0x800A
        // passes one step byte to Controler.onstep, and 0x9015 passes two bytes, widened to
        // 0..255, to Controler.waitEvnet; other codes are ignored. Callbacks run on the receive
        // thread, so a slow callback delays reading.
        public void handleMessage(byte[] data, int readIndex) {
            MessageRecv recv = new MessageRecv(data, readIndex);
            int cmd = recv.getCommandCode();
            if (cmd != 0x1DAB ) {
                Misc.traceHex(TAG,"handlerecv:", data, readIndex);
            }
            switch (cmd) {
                // 终端文本输出
                case 0x1DAB:
                {
                    byte[] body = recv.getBody();
                    Log.v("Terminal", new String(body, Charset.forName("GBK")));
                }
                break;
                case 0x800A: {
                    byte stepid = recv.readByte();
                    if (Controler.onstep != null) {
                        Controler.onstep.onStep(stepid);
                    }
                }
                break;

                case 0x9015:
                {
                    if (Controler.waitEvnet != null) {
                        byte mtype = recv.readByte();
                        byte ctype = recv.readByte();
                        Controler.waitEvnet.onEvent(mtype & 0xff, ctype & 0xff);

                    }
                }
                break;
                default:
                  break;
            }
        }
    };

    /**
     * Filled only by the receive thread and drained by waitForResponse; the concurrent queue lets
     * both threads use it without locking.
     */
    static private  ConcurrentLinkedQueue<ReceivedPacket> recvQueue = new ConcurrentLinkedQueue<ReceivedPacket>();



    /**
     * Polls recvQueue every 10 ms until a packet answering the current sequence arrives, copies it
     * into data and returns its length. Cancel and disconnect end the wait early with their
     * negative codes. Packets with another sequence byte are removed and skipped after being
     * copied into data, so they cannot satisfy a later request.
     */
    private static int waitForResponse(int timeout, byte[] data) {
        long now =  System.currentTimeMillis();
        int datalen = -1;
        while((System.currentTimeMillis() - now) < timeout) {

            if(cancelled) {
                datalen = CommError.USERCANCELERROR.toInt();
                break;
            }

            if(!comm.isConnected()) {
                datalen = CommError.DISCONNECTERROR.toInt();
                break;
            }

            if(!recvQueue.isEmpty())
            {
                ReceivedPacket packet = recvQueue.poll();
                boolean isid = ( MessageSend.sequenceId + 1) == packet.data[7];

                Misc.memcpy(data, packet.data, packet.length);
                if(MessageSend.sequenceId == 0x7F && packet.data[7] == 0x00) {
                    isid = true;
                }
                if(isid )
                {
                    return packet.length;
                }

            }
            Misc.Sleep(10);

        }
        Log.d(TAG,"ReceiveData_wait isCancel:" + cancelled);
        // When time ran out, the cause is checked again, so a cancel or disconnect that came at
        // the end is reported instead of RECVTIMEOUTERROR.
        if(datalen < 0) {
            if (cancelled) {
                datalen = CommError.USERCANCELERROR.toInt();
            } else if (!comm.isConnected()) {
                datalen = CommError.DISCONNECTERROR.toInt();
            } else
                datalen = CommError.RECVTIMEOUTERROR.toInt();
        }
        return  datalen;
    }


    /**
     * Written by setCancelled, possibly from another thread, to end readBytes and waitForResponse
     * early. sendAndRecv and connect clear it at their start.
     */
    public static volatile boolean cancelled = false;
    public static void setCancelled(boolean state) {
         cancelled = state;
    }

    /**
     * Negative codes that stand in for a length in the send and receive methods' results; -6 has
     * no entry.
     */
    enum CommError
    {
        CONNECTERROR(-1),  //连接失败
        SENDERROR(-2),     //发送失败
        RECVTIMEOUTERROR(-3),  //接收超时
        USERCANCELERROR(-4),    //用户取消
        DISCONNECTERROR(-5),    //连接中断
        OTHERERROR(-7);       //其它错误
        private int merr = -7;
        CommError(int err)
        {
            merr = err;
        }

        public int toInt()
        {
            return merr;
        }
    }

    /**
     * Maps a negative CommError code to the public result. Send failure and disconnect both become
     * CONNDISCONNECT, and any other value, including a positive length, becomes OTHERERR.
     */
    public static CommEnum.COMMRET  toCommRet(int commErr)
    {
        if (commErr == CommError.CONNECTERROR.toInt())
        {
            return CommEnum.COMMRET.CONNFAIL;
        } else  if (commErr == CommError.SENDERROR.toInt())
        {
            return CommEnum.COMMRET.CONNDISCONNECT;
        } else  if (commErr == CommError.RECVTIMEOUTERROR.toInt())
        {
            return CommEnum.COMMRET.TIMEOUT;
        } else  if (commErr == CommError.USERCANCELERROR.toInt())
        {
            return CommEnum.COMMRET.CANCEL;
        } else  if (commErr == CommError.DISCONNECTERROR.toInt())
        {
            return CommEnum.COMMRET.CONNDISCONNECT;
        } else  {
            return CommEnum.COMMRET.OTHERERR;
        }
    }

    /**
     * 发送数据并读返回，同步接口
     * @param sendData  发送的数据
     * @param sendLen  发送数据的长度
     * @param recvData 返回接收到的数据
     * @param timeout  接收数据的超时时间，该时间内没有接收到完整的一包数据返回超时
     * @return  负数为出错，正数为实际接收到的长度
     */
    public synchronized static int sendAndRecv(byte[] sendData, int sendLen,  byte[] recvData, int timeout)
    {
        // Clears any earlier cancel before sending. Being synchronized, two threads cannot
        // interleave frames or consume each other's replies.
        setCancelled(false);
        int datalen = -1;
        try
        {
            comm.clearBuffer();
            int sendPos = 0;
            int retlen = 0;
            long ltime = System.currentTimeMillis();
            long lastwritetime = System.currentTimeMillis();
            // Writes in blocks of MAX_BLOCK_SIZE, pausing 100 ms after each full block: 600 bytes
            // go out as 256, 256 and 88, with two pauses. The loop also stops once 10 s have
            // passed since lastwritetime, leaving sendPos short, which gives SENDERROR.
            while (sendPos < sendLen && ((System.currentTimeMillis() - lastwritetime) < (1000 * 10)))
            {
                retlen = 0;
                if (sendLen - sendPos > MAX_BLOCK_SIZE)
                {
                    retlen = comm.write2(sendData, sendPos, MAX_BLOCK_SIZE);

                    Misc.Sleep(100);
                }
                else
                {
                    retlen = comm.write2(sendData, sendPos, sendLen - sendPos);

                }

                sendPos += retlen;
            }
            if (sendPos == sendLen)   //发送数据成功
            {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
                if(Controler.openlog) {
                    Misc.traceHex(TAG, "MFM60SEND(" + simpleDateFormat.format(new Date()) + "):", sendData, sendLen);
                }

                datalen = waitForResponse(timeout,  recvData);

                if(datalen > 0 && Controler.openlog)
                {
                    Misc.traceHex(TAG, "MFM60RECV(" + simpleDateFormat.format(new Date()) + "):", recvData, datalen);
                }
                long delta = System.currentTimeMillis() -ltime;
                // Logs elapsed time and combined bytes per second; Math.max keeps the divisor at
                // least 1 ms.
                String info = String.format("t=%d sendlen=%d recvlen=%d  d= %d ",delta, sendLen, datalen, ((datalen + sendLen)*1000/Math.max(delta, 1)));
                info += " mRecvHeaderData="+ AudioBpsUtil.recvHeaderData;
                Log.w(TAG,info);

            }
            else
            {
                datalen = CommError.SENDERROR.toInt();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            datalen = CommError.OTHERERROR.toInt();
        }

        return datalen;
    }

    /**
     * Writes like sendAndRecv but in 128-byte blocks and without waiting. Returns the bytes
     * written, SENDERROR or OTHERERROR.
     */
    public synchronized static int sendOnly(byte[] sendData, int sendLen)
    {

        int datalen = -1;
        try
        {
            comm.clearBuffer();
            int sendPos = 0;
            int retlen = 0;
            long lastwritetime = System.currentTimeMillis();
            while (sendPos < sendLen && ((System.currentTimeMillis() - lastwritetime) < (1000 * 10)))
            {
                retlen = 0;
                if (sendLen - sendPos > 128)
                {
                    retlen = comm.write2(sendData, sendPos, 128);

                    Misc.Sleep(100);
                }
                else
                {
                    retlen = comm.write2(sendData, sendPos, sendLen - sendPos);

                }

                sendPos += retlen;
            }
            if (sendPos == sendLen)   //发送数据成功
            {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
                if(Controler.openlog) {
                    Misc.traceHex(TAG, "MFM60SEND(" + simpleDateFormat.format(new Date()) + "):", sendData, sendLen);
                }

                datalen = sendPos;

            }
            else
            {
                datalen = CommError.SENDERROR.toInt();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            datalen = CommError.OTHERERROR.toInt();
        }

        return datalen;
    }
}
