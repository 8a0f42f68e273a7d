/*
 * Plain holder for one measurement: an integer value plus date and time strings. ValueStore fills
 * it from the testvalue, testdate and testtime columns.
 */
package com.tallarex.ssknife.heartbeat;

public class HeartRecord {
    //数值
    private int value;
    //日期
    private String date;
    //时间
    private String time;

    //构造方法
    public HeartRecord() {
    }

    /**
     * Takes time before date, the reverse of the field order, so arguments must be passed in this
     * order.
     */
    public HeartRecord(int value, String time, String date) {
        this.value = value;
        this.time = time;
        this.date = date;
    }
    //setting获取get的方法

    public String getDate() {
        return date;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getValue() {
        return value;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTime() {
        return time;
    }

}
