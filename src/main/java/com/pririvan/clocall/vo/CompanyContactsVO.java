/*
 * Models a company contact directory as departments, each holding its own list of employees, plus
 * a separate top-level employee list. The nested EmployeesVo carries a name, a number and a
 * boolean show-number flag. DepartmentsVo groups employees under a department name. The setters
 * store list references as given, and any list never set stays null.
 */
package com.pririvan.clocall.vo;

import java.util.List;

public class CompanyContactsVO {
    /**
     * Shared by DepartmentsVo and the outer class, so the same employee type appears both inside
     * departments and at the top level.
     */
    public static class EmployeesVo {
        private String name;
        private String number;
        private boolean showNumber;

        public String getName() {
            return name;
        }

        public String getNumber() {
            return number;
        }

        public boolean isShowNumber() {
            return showNumber;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public void setShowNumber(boolean showNumber) {
            this.showNumber = showNumber;
        }

        @Override
        public String toString() {
            return "EmployeesVo{" +
                    "name='" + name + '\'' +
                    ", number='" + number + '\'' +
                    ", showNumber=" + showNumber +
                    '}';
        }
    }

    public static class DepartmentsVo {
        private String name;
        private List<EmployeesVo> employees;

        public List<EmployeesVo> getEmployees() {
            return employees;
        }

        public String getName() {
            return name;
        }

        /**
         * Stores the caller's list itself, so later changes to that list show up here.
         */
        public void setEmployees(List<EmployeesVo> employees) {
            this.employees = employees;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return "DepartmentsVo{" +
                    "name='" + name + '\'' +
                    ", employees=" + employees +
                    '}';
        }
    }

    private List<DepartmentsVo> departments;
    /**
     * Independent of the per-department lists; nothing here links or merges the two.
     */
    private List<EmployeesVo> employees;

    public List<DepartmentsVo> getDepartments() {
        return departments;
    }

    public List<EmployeesVo> getEmployees() {
        return employees;
    }

    public void setDepartments(List<DepartmentsVo> departments) {
        this.departments = departments;
    }

    public void setEmployees(List<EmployeesVo> employees) {
        this.employees = employees;
    }

    /**
     * Prints only departments; the top-level employee list is left out of the output.
     */
    @Override
    public String toString() {
        return "CompanyContactsVO{" +
                "departments=" + departments +
                '}';
    }
}
