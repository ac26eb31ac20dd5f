/*
 * Byte codes with the same layout of names as BicycleState: categories at 0x50 to 0x54 including a
 * SYS_KEY category, plus mode, status, info, data and control tables. The tables reuse the names
 * but mostly renumber them, so a name such as STATUS_PAUSED maps to a different byte depending on
 * which class is imported.
 */
package com.nordabex.myhomefit.Service.Helper;

public class BicycleState2 {
    public final static byte SYS_INFO       = 0x50;
    public final static byte SYS_STATUS     = 0x51;
    public final static byte SYS_DATA       = 0x52;
    public final static byte SYS_CONTROL    = 0x53;
    public final static byte SYS_KEY		= 0x54;

    /**
     * Mode codes are identical to those in BicycleState.
     */
    public final static byte SYS_MODE_NORMAL         = 0x00;              //正常模式
    public final static byte SYS_MODE_TIMER          = 0x01;              //计时模式
    public final static byte SYS_MODE_DISTANCE       = 0x02;              //距离模式
    public final static byte SYS_MODE_CALORIE        = 0x03;              //卡路里模式
    public final static byte SYS_MODE_STEPS          = 0x04;              //步数模式
    public final static byte SYS_MODE_PROGRAMS       = 0x05;              //自动课程模式
    public final static byte SYS_MODE_MATCH          = 0x06;              //赛车模式

    /**
     * Status order differs from BicycleState: END is 0x01 rather than 0x0E, ERROR is 0x05 rather
     * than 0x15, and READY at 0x09 exists only here.
     */
    public final static byte STATUS_NORMAL     = 0x00;    //正常
    public final static byte STATUS_END        = 0x01;    //结束
    public final static byte STATUS_START      = 0x02;    //开始
    public final static byte STATUS_RUNNING     = 0x03;	   //运行
    public final static byte STATUS_STOP       = 0x04;    //停止
    public final static byte STATUS_ERROR      = 0x05;    //错误
    public final static byte STATUS_SAFETY     = 0x06;    //安全
    public final static byte STATUS_STUDY      = 0x07;    //学习
    public final static byte STATUS_READY      = 0x09;	//就绪
    public final static byte STATUS_PAUSED      = 0x0A;	//暂停

    public final static byte INFO_MODEL      = 0x00;	    //型号
    public final static byte INFO_DATE       = 0x01;	    //日期
    public final static byte INFO_SPEED      = 0x02;        //铭牌最大速度
    public final static byte INFO_INCLINE    = 0x03;	    //坡度信息
    public final static byte INFO_TOTAL      = 0x04;	    //总里程


    /**
     * Data codes start at 0x00, one below BicycleState's DATA_SPORT; SPEED, INCLINE and CACHECACHE
     * keep the same values.
     */
    public final static byte DATA_SPORT       = 0x00;	   //运动数据
    public final static byte DATA_INFO        = 0x01;	   //进入
    public final static byte DATA_SPEED       = 0x02;	   //速度
    public final static byte DATA_INCLINE     = 0x03;	   //坡度
    public final static byte DATA_CACHECACHE  = 0x04;	   //课程

    /**
     * Control codes begin with USER at 0x00 and leave 0x06 to 0x08 unused; there is no
     * CONTROL_MODUS in this set.
     */
    public final static byte CONTROL_USER          = 0x00;    //用户
    public final static byte CONTROL_START         = 0x01;    //启动
    public final static byte CONTROL_RUN           = 0x02;    //运行
    public final static byte CONTROL_STOP          = 0x03;    //停止
    public final static byte CONTROL_SPEED         = 0x04;    //速度控制
    public final static byte CONTROL_INCLINE       = 0x05;    //坡度控制
    public final static byte CONTROL_CONTINUE      = 0x09;    //疲劳
    public final static byte CONTROL_PAUSE         = 0x0A;    //暂停

}
