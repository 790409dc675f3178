/*
 * Mutable holder for one diagnosis item: a name, an integer status and a count. Status and num
 * default to 0 and name to null until their setters run, and toString prints all three fields.
 */
package com.alnovia.netadmin.diagnose;

public class DiagnoseInfo {

    private String name;
    private int status;
    private int num;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    @Override
    public String toString() {
        return "DiagnoseInfo{ " +
                "name = " + name + ", " +
                "status = " + status + ", " +
                "num = " + num +
                " }";
    }
}
