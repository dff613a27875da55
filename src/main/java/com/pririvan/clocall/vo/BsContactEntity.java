/*
 * Carries one contact's text fields: name, department, number, a show-number flag and two further
 * strings. It only stores and returns values through its accessors; toString prints all six
 * fields.
 */
package com.pririvan.clocall.vo;

public class BsContactEntity {

    /**
     * Kept as a String, not a boolean, so any text value passes through unchanged.
     */
    private String isClientShowNumber;
    private String qp;
    private String jp;
    private String number;
    private String name;
    private String department;

    public String getDepartment() {
        return department;
    }

    public String getIsClientShowNumber() {
        return isClientShowNumber;
    }

    public String getJp() {
        return jp;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getQp() {
        return qp;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setIsClientShowNumber(String isClientShowNumber) {
        this.isClientShowNumber = isClientShowNumber;
    }

    public void setJp(String jp) {
        this.jp = jp;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setQp(String qp) {
        this.qp = qp;
    }

    @Override
    public String toString() {
        // Prints the fields in a different order from their declarations, starting with name and
        // department.
        return "BsContactEntity{" +
                "name='" + name + '\'' +
                ", department='" + department + '\'' +
                ", number='" + number + '\'' +
                ", isClientShowNumber='" + isClientShowNumber + '\'' +
                ", qp='" + qp + '\'' +
                ", jp='" + jp + '\'' +
                '}';
    }
}
