/*
 * One-byte command codes that travel in the fifth byte of each watch frame.
 * BluetoothReader.readCmd reads that byte as an unsigned value for its switch, and the manager's
 * writeCmd methods pass a code on to the writer. Only a few codes get their own branch in the
 * reader; any other code that arrives reaches listeners as generic data.
 */
package com.ralletix.qikuwatch.bluetooth;

public class BluetoothCmd {
    
    public static final int Sms_Remind = 0x91;// 收到短信提醒
    public static final int InComing_Remind = 0x92;// 来电提醒
    public static final int Email_Remind = 0x93;// 收到邮件提醒
    /**
     * When this code arrives, the reader checks the first payload byte. 0 asks the manager for a
     * delayed reconnect with a countdown of 8, and 1 disconnects and opens the group search
     * screen.
     */
    public static final int Delay_Connect = 0x94;// 断开蓝牙重连
    
    public static final int Confirm_Firends = 0x97;// 加好友提醒
    public static final int Confirm_Firends_Ack = 0x98;// 加好友回复
    
    public static final int Reboot_Mode = 0xB2;// 复位手表
    public static final int Fly_Mode = 0XB3;// 飞行模式
    public static final int Send_Recongizer_LetterChat_Content = 0xB4;// 收到好友发过来的语音Chat内容
    public static final int Voice_Prepare = 0XB0;// 准备录音
    public static final int Voice_Ing = 0XB1;// 停止录音
    public static final int Receive_LetterChat_Status = 0xB5;
    public static final int Send_LetterChat_Sended_Status = 0xB6;// 发送状态是否成功
    public static final int Sleep_Mode = 0XBA;
    public static final int Send_Received_LetterChat_Content = 0XB7;// 发送收到好友的chat通知手表
    
    
    public static final int Request_Sport = 0X04;
    public static final int Get_Heart_Rate = 0X44;
    
    public static final int Set_Stock = 0xA0;
    
    public static final int Get_Msp_Version = 0x61;// 'a'
    public static final int Battery_Power = 0x60;// 电池电量
    public static final int Get_Sport = 0x42; // 强制获取运动数据
    public static final int Get_Sported = 0x40; // 启动固件Timer自检查是否有运动数据
    public static final int Get_Sport_Ack = 0x50;// if 0 =0-16B ,1=
                                                 // 8B ,2 =8B+16B ,3
                                                 // 8B+8B+8B ,4= Do not
                                                 // resend
    public static final int Set_Sport_Info = 0x43;// 同步手机运动数据
    public static final int World_Clock = 0xC0; // 世界时间
    public static final int Set_Weather = 0x20;// 设置天气
    public static final int Set_Timezone = 0;
    public static final int Set_Systemtime = 1;
    public static final int Set_Alarmclock = 0x30;
    public static final int Send_Userid = 0X02;
    public static final int Send_Pwd = 0X03;
    public static final int Send_Ack = 0X05;
    public static final int Sync_Flag = 0X07;
    /**
     * Voice_Content, Voice_Confirm and Voice_Result equal 0xB4, 0xB5 and 0xB6, the same values as
     * the letter-chat codes above. A switch therefore cannot hold a case for both names of one
     * value, for example Voice_Confirm next to the reader's Receive_LetterChat_Status case.
     */
    public static final int Voice_Content = 0xB4;
    public static final int Voice_Confirm = 0xB5;
    public static final int Voice_Result = 0xB6;
}
