/*
 * Byte codes grouped by name prefix: four SYS_ category codes, plus mode, status, info, data and
 * control tables whose values restart near zero. The same byte therefore means different things in
 * different groups and only has a meaning together with its group.
 */
package com.nordabex.myhomefit.Service.Helper;

public class BicycleState {
    /**
     * Category codes run consecutively from 0x41 to 0x44; BicycleState2 uses 0x50 to 0x54 for the
     * same names and adds SYS_KEY.
     */
    public final static byte SYS_INFO       = 0x41;
    public final static byte SYS_STATUS     = 0x42;
    public final static byte SYS_DATA       = 0x43;
    public final static byte SYS_CONTROL    = 0x44;


    public final static byte SYS_MODE_NORMAL         = 0x00;              //正常模式
    public final static byte SYS_MODE_TIMER          = 0x01;              //计时模式
    public final static byte SYS_MODE_DISTANCE       = 0x02;              //距离模式
    public final static byte SYS_MODE_CALORIE        = 0x03;              //卡路里模式
    public final static byte SYS_MODE_STEPS          = 0x04;              //步数模式
    public final static byte SYS_MODE_PROGRAMS       = 0x05;              //自动课程模式
    public final static byte SYS_MODE_MATCH          = 0x06;              //赛车模式

    /**
     * Status values are not contiguous: 0x05 and 0x08 to 0x0D are unused, and END and ERROR sit at
     * 0x0E and 0x15.
     */
    public final static byte STATUS_NORMAL     = 0x00;    //正常
    public final static byte STATUS_START      = 0x01;    //启动
    public final static byte STATUS_RUNNING    = 0x02;    //运行
    public final static byte STATUS_PAUSED     = 0x03;    //暂停
    public final static byte STATUS_STOP       = 0x04;    //停止
    public final static byte STATUS_SAFETY     = 0x06;    //安全
    public final static byte STATUS_STUDY      = 0x07;    //学习
    public final static byte STATUS_END        = 0x0E;    //结束
    public final static byte STATUS_ERROR      = 0x15;    //错误


    /**
     * Info codes start at 0x01 here, while BicycleState2 starts them at 0x00 and orders them
     * differently.
     */
    public final static byte INFO_MODEL      = 0x01;	    //型号
    public final static byte INFO_INCLINE    = 0x02;	    //坡度信息
    public final static byte INFO_TOTAL      = 0x03;	    //总里程
    public final static byte INFO_DATE       = 0x04;	    //日期
    public final static byte INFO_SPEED      = 0x05;        //铭牌最大速度

    public final static byte DATA_SPORT       = 0x01;	   //运动数据
    public final static byte DATA_INFO        = 0x02;
    public final static byte DATA_SPEED       = 0x02;	   //速度
    public final static byte DATA_INCLINE     = 0x03;	   //坡度
    public final static byte DATA_CACHECACHE  = 0x04;	   //课程

    /**
     * START, RUN, PAUSE and STOP use 0x01 to 0x04, the same as the matching status codes.
     * BicycleState2 gives PAUSE 0x0A and STOP 0x03, so code that switches between the two classes
     * sends different bytes for the same name.
     */
    public final static byte CONTROL_START         = 0x01;    //启动
    public final static byte CONTROL_RUN           = 0x02;    //运行
    public final static byte CONTROL_PAUSE         = 0x03;    //暂停
    public final static byte CONTROL_STOP          = 0x04;    //停止
    public final static byte CONTROL_INCLINE       = 0x05;    //坡度控制
    public final static byte CONTROL_SPEED         = 0x06;    //速度控制
    public final static byte CONTROL_CONTINUE      = 0x09;    //加载课程
    public final static byte CONTROL_USER          = 0x0A;    //用户
    public final static byte CONTROL_MODUS         = 0x0B;    //模式

}
