/*
 * Describes a company user account: identifiers, the company and department it belongs to, and
 * several SIP, voicemail, creation-time and push-token strings. Two nested types hold the
 * department (an int id and a name) and the company (string id, name, logo and a startup string).
 * CompanyVo is also used by UserInfoVO, so both account views share one company shape. All state
 * is plain fields behind getters and setters, with no checks or derived values; unset fields stay
 * null, or 0 for the department id.
 */
package com.pririvan.clocall.vo;

public class CompanyUserVO {
    /**
     * Has no toString override, so the outer toString prints it with the default Object form of
     * class name and hash.
     */
    public static class DepartmentVo {
        /**
         * An int, unlike CompanyVo's String id, so the two ids cannot be compared directly.
         */
        private int id;
        private String name;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Reused as the company field of UserInfoVO, so changing its fields affects both classes.
     */
    public static class CompanyVo {
        private String id;
        private String name;
        private String logo;
        /**
         * Kept as a raw String with no parsing or validation.
         */
        private String startup;

        public String getId() {
            return id;
        }

        public String getLogo() {
            return logo;
        }

        public String getName() {
            return name;
        }

        public String getStartup() {
            return startup;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setLogo(String logo) {
            this.logo = logo;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setStartup(String startup) {
            this.startup = startup;
        }

        @Override
        public String toString() {
            return "CompanyVo{" +
                    "id='" + id + '\'' +
                    ", name='" + name + '\'' +
                    ", logo='" + logo + '\'' +
                    ", startup='" + startup + '\'' +
                    '}';
        }
    }


    /**
     * A String id, separate from the department's int id.
     */
    private String id;
    private CompanyVo company;
    private DepartmentVo department;
    private String name;
    /**
     * These three SIP strings are stored and returned unchanged; nothing here combines or checks
     * them.
     */
    private String sipIp;
    private String sipId;
    private String sipPwd;
    private String voiceMail;
    /**
     * Held as text, not a date type, so any format the source sends is kept as is.
     */
    private String createTime;
    /**
     * The token and its provider are set separately; nothing keeps the two in step.
     */
    private String currentPushToken;
    private String currentPushProvider;

    public CompanyVo getCompany() {
        return company;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getCurrentPushProvider() {
        return currentPushProvider;
    }

    public String getCurrentPushToken() {
        return currentPushToken;
    }

    public DepartmentVo getDepartment() {
        return department;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSipId() {
        return sipId;
    }

    public String getSipIp() {
        return sipIp;
    }

    public String getSipPwd() {
        return sipPwd;
    }

    public String getVoiceMail() {
        return voiceMail;
    }

    public void setCompany(CompanyVo company) {
        this.company = company;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setCurrentPushProvider(String currentPushProvider) {
        this.currentPushProvider = currentPushProvider;
    }

    public void setCurrentPushToken(String currentPushToken) {
        this.currentPushToken = currentPushToken;
    }

    public void setDepartment(DepartmentVo department) {
        this.department = department;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSipId(String sipId) {
        this.sipId = sipId;
    }

    public void setSipIp(String sipIp) {
        this.sipIp = sipIp;
    }

    public void setSipPwd(String sipPwd) {
        this.sipPwd = sipPwd;
    }

    public void setVoiceMail(String voiceMail) {
        this.voiceMail = voiceMail;
    }

    /**
     * Prints every field, including sipPwd, and nests CompanyVo's own toString output for the
     * company.
     */
    @Override
    public String toString() {
        return "CompanyUserVO{" +
                "id='" + id + '\'' +
                ", company=" + company +
                ", department=" + department +
                ", name='" + name + '\'' +
                ", sipIp='" + sipIp + '\'' +
                ", sipId='" + sipId + '\'' +
                ", sipPwd='" + sipPwd + '\'' +
                ", voiceMail='" + voiceMail + '\'' +
                ", createTime='" + createTime + '\'' +
                ", currentPushToken='" + currentPushToken + '\'' +
                ", currentPushProvider='" + currentPushProvider + '\'' +
                '}';
    }
}
