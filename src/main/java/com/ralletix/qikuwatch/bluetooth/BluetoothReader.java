/*
 * Decodes frames received from the watch and routes each command to the manager's listeners or to
 * chat and friend handling. readData hands every frame to the shared thread pool, so decoding and
 * every listener callback it triggers run on a pool thread, not the caller's. A frame holds 0x55
 * at index 0, a length byte L at index 3, the command at index 4, L-1 content bytes from index 5,
 * a checksum byte and a closing 0x0D: L+6 bytes in all. The static helpers read and check that
 * layout.
 */
package com.ralletix.qikuwatch.bluetooth;

import android.text.TextUtils;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.model.BLESearchFirendModel;
import com.ralletix.qikuwatch.model.Chat;
import com.ralletix.qikuwatch.model.Chats;
import com.ralletix.qikuwatch.model.FirendModel;
import com.ralletix.qikuwatch.toolbox.NetworkTool;
import com.ralletix.qikuwatch.voice.YunzhishengRecognizer;

import java.util.ArrayList;
import java.util.List;

public class BluetoothReader {
    
    private static final String TAG = "BLEReader";
    
    private ThreadExecutor threadPool = null;
    
    public BluetoothReader(ThreadExecutor threadPool) {
        super();
        this.threadPool = threadPool;
    }
    
    /**
     * Only drops the reference, so later readData calls are ignored; the pool itself is shut down
     * by the manager.
     */
    public void shutdown() {
        threadPool = null;
    }
    
    public void readData(byte[] frame) {
        if (this.threadPool != null) {
            Debugger.d(TAG, "Reader start reading...");
            threadPool.submit(new ReaderRunnable(frame));
        }
    }
    
    private class ReaderRunnable implements Runnable {
        
        private byte[] data;
        
        public ReaderRunnable(byte[] frame) {
            // The frame array is kept as is, not copied, so the caller must not change it after
            // handing it over.
            this.data = frame;
        }
        
        @Override
        public void run() {
            Debugger.d(TAG, "Reader start reading data...");
            read(data);
        }
        
        private void read(byte[] source) {
            // Five bytes are the minimum, so that readCmd can read index 4.
            if (source == null || source.length < 5) {
                return;
            }
            int cmd = readCmd(source);
            byte[] data = readContent(source);
            log_Reader("read cmd------------->" + cmd);
            log_Reader(data);
            BluetoothLeServiceManager manager = BluetoothLeServiceManager.getInstance();
            switch (cmd) {
                case BluetoothCmd.Battery_Power:
                    if (data.length < 1) {
                        break;
                    }
                    // The byte is signed, so a grade above 127 arrives negative.
                    int power = data[0];
                    manager.triggerBatteryPowerChanged(power);
                    break;
                case BluetoothCmd.Get_Sported:
                case BluetoothCmd.Get_Sport:
                case BluetoothCmd.Get_Heart_Rate:
                    manager.triggerSportChanged(cmd, data);
                    break;
                case BluetoothCmd.Delay_Connect:
                    if (data.length < 1) {
                        break;
                    }
                    // Payload byte 0 asks for a countdown of 8. Any other value is passed with a
                    // delay of 0, which the manager treats as the group-add path when the value is
                    // 1 and ignores otherwise.
                    if(data[0] == 0){
                        manager.executeDelayReconnectAfterClosed(data[0], 8);
                    }else {
                        manager.executeDelayReconnectAfterClosed(data[0], 0);
                    }
                    break;
                case BluetoothCmd.Receive_LetterChat_Status:
                    if (data.length < 1) {
                        break;
                    }
                    int voice_state = data[0];
                    if (voice_state == 0) {// 取消
                        SmartWatchApplication.getAppContext().getString(R.string.friend_chat_cancelsend);
                    } else {// 结束
                        if (data.length < 2) {
                            break;
                        }
                        // data[1] is the length of the recognized text that follows. The check
                        // keeps the copy inside the payload and rejects negative lengths; for
                        // example, with 10 payload bytes at most 8 can be copied.
                        int recongizerLen = data[1];
                        if (recongizerLen < 0 || recongizerLen > data.length - 2) {
                            break;
                        }
                        byte[] str_data = new byte[recongizerLen];
                        System.arraycopy(data, 2, str_data, 0, recongizerLen);
                        String recongizerStr = Util.getString(str_data);
                        
                        final FirendModel fm = YunzhishengRecognizer.getRecognizerFirend(recongizerStr);
                        // Nothing is sent, and no status goes back to the watch, when no friend is
                        // recognized or the recognized content is empty.
                        if (fm == null || TextUtils.isEmpty(YunzhishengRecognizer.mRecognizerContent)) {
                            return;
                        }
                        
                        final Chats chats = new Chats(null);
                        Chat chat = new Chat(fm);
                        chat.setContent(YunzhishengRecognizer.mRecognizerContent);
                        
                        Debugger.d(BluetoothLeService.TAG, "send text:" + chat.getContent());
                        chats.setChatCallbackListener(new Chats.ChatCallbackListener() {
                            @Override
                            public void onChatCallback(Chats.ChatCallabck callabck) {
                                // The server status maps to the watch's reply byte: 200 to 0, 4043
                                // to 1, anything else to 3. The Chats instance is closed after
                                // this one reply.
                                int code = callabck.statuscode;
                                Debugger.d(BluetoothLeService.TAG, "send letter status:" + code);
                                if (code == 200) {
                                    CmdSyncTool.sync_LetterChat_Sended_Status(0);// 传送成功
                                } else if (code == 4043) {
                                    CmdSyncTool.sync_LetterChat_Sended_Status(1);// 无此好友
                                } else {
                                    CmdSyncTool.sync_LetterChat_Sended_Status(3);// 无网络或者请重新尝试
                                }
                                chats.close();
                            }
                        });
                        chats.send(chat);
                    }
                    break;
                case BluetoothCmd.Confirm_Firends:
                    Debugger.d(BluetoothLeService.TAG, "firend confirm...");
                    BLESearchFirendModel model = new BLESearchFirendModel(data);
                    // Checks run in order: the user's own id gives status 5, an existing friend 2,
                    // no network 3. Each is reported to the watch as a one-element list, and only
                    // a new friend with a network connection goes on to addFriend.
                    if (model.getId().equals(SmartWatchApplication.UserSession.Uid)) {
                        List<BLESearchFirendModel> friends = new ArrayList<BLESearchFirendModel>();
                        model.addStatus = 5;
                        friends.add(model);
                        CmdSyncTool.sync_Added_Friend_ResultList(friends);
                        break;
                    }
                    if (FirendModel.isMyFirend(model.getId())) {
                        List<BLESearchFirendModel> friends = new ArrayList<BLESearchFirendModel>();
                        model.addStatus = 2;
                        friends.add(model);
                        CmdSyncTool.sync_Added_Friend_ResultList(friends);
                        break;
                    }
                    if (!NetworkTool.isConnectingToInternet(SmartWatchApplication.getAppContext())) {// 无网络
                        List<BLESearchFirendModel> friends = new ArrayList<BLESearchFirendModel>();
                        model.addStatus = 3;
                        friends.add(model);
                        CmdSyncTool.sync_Added_Friend_ResultList(friends);
                        break;
                    }
                    FirendModel.addFriend(model);
                    break;
                default:
                    // Any command without its own case reaches the listeners' onDataChanged with
                    // only the content bytes.
                    manager.triggerOtherDataChanged(cmd, data);
                    break;
            }
        }
        
    }
    
    /**
     * 读命令
     * 
     * @param source
     * @return 55 8E 06 01 05 00 00 00 00 00 00 65 0D
     */
    public static int readCmd(byte[] source) {
        // Unsigned command byte at index 4; the caller must ensure the frame has at least five
        // bytes.
        return source[4] & 0xFF;
    }
    
    /**
     * 读内容
     * 
     * @param source
     * @return 55 8E 06 01 05 00 00 00 00 00 00 65 0D
     */
    public static byte[] readContent(byte[] source) {
        if (source == null || source.length < 5) {
            return new byte[0];
        }
        // The length byte L counts the command, so the content is L-1 bytes, capped by what the
        // frame holds; an L above 0x7F is negative and gives an empty array. Example: L=3 in a
        // 9-byte frame gives min(2, 4) = 2 bytes from index 5.
        int len = Math.min(source[3] - 1, source.length - 5);
        if (len < 0) {
            len = 0;
        }
        byte[] tmp = new byte[len];
        if (tmp.length > 0) {
            System.arraycopy(source, 5, tmp, 0,
                    tmp.length);
        }
        return tmp;
    }
    
    /**
     * 读取命令内容大小
     * 
     * @param source
     * @return 55 8E 06 01 05 00 00 00 00 00 00 65 0D
     */
    public static int readSize(byte[] source) {
        // Expected total length, L plus header and trailer: L=3 gives 9. Frames shorter than four
        // bytes give 0.
        return source.length < 4 ? 0 : source[3] + 6;
    }
    
    /**
     * 检查数据
     * 
     * @param data
     * @return 55 8E 06 01 05 00 00 00 00 00 00 65 0D
     */
    public static boolean checkData(byte[] data) {
        if (data == null || data.length < 6) {
            return false;
        }
        // Accepts only a 0x55 start, a 0x0D end and a length of L+6, then compares the low 8 bits
        // of the command plus the content bytes with the byte before 0x0D. Example: 55 ?? ?? 03 60
        // 50 00 B0 0D passes, since 0x60+0x50+0x00 = 0xB0.
        int size = data[3] + 6;
        if (data[0] != 0x55 || data[data.length - 1] != 0x0D
                || size != data.length) {
            return false;
        } else {
            byte check = data[data.length - 2];
            byte[] content = readContent(data);
            int sum = 0;
            for (int i = 0; i < content.length; i++) {
                // Bytes add as signed values, but the cast to byte keeps only the low 8 bits, so
                // the result equals the unsigned sum modulo 256.
                sum += content[i];
            }
            sum += data[4];
            return (byte) sum == check;
        }
    }
    
    public static void log_Reader(String str) {
        Debugger.i(TAG, str);
    }
    
    public static void log_Reader(byte[] bytes) {
        int bLen = bytes.length;
        StringBuilder builder = new StringBuilder(bLen);
        for (byte b : bytes) {
            // Two uppercase hex digits and a space per byte.
            builder.append(String.format("%02X ", b));
        }
        String str = builder.toString();
        log_Reader("read data ---------> " + str);
    }
}
