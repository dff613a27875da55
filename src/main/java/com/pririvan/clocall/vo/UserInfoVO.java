/*
 * Holds the signed-in user's settings: an authorization string, SIP and other address strings,
 * user name and password strings, voicemail, display name and a CompanyVo. Aside from accessors
 * and toString, its one piece of logic is sIsCompanyUser, which decides company membership from
 * authorization alone. The company field uses the nested type from CompanyUserVO, so both classes
 * share one company model.
 */
package com.pririvan.clocall.vo;

import android.text.TextUtils;

public class UserInfoVO {
    private String authorization;
    private String sipAddress;
    private String vosUserName;
    private String vosUserPws;
    private String dmAddress;
    private String voiceMail;
    private String name;
    /**
     * Shares CompanyUserVO.CompanyVo, so a company object can move between the two types without
     * conversion.
     */
    private CompanyUserVO.CompanyVo company;

    public String getAuthorization() {
        return authorization;
    }

    public CompanyUserVO.CompanyVo getCompany() {
        return company;
    }

    public String getDmAddress() {
        return dmAddress;
    }

    public String getName() {
        return name;
    }

    public String getSipAddress() {
        return sipAddress;
    }

    public String getVoiceMail() {
        return voiceMail;
    }

    public String getVosUserName() {
        return vosUserName;
    }

    public String getVosUserPws() {
        return vosUserPws;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so either makes this false; any non-empty value,
     * even a single space, makes it true. No other field is checked.
     */
    public boolean sIsCompanyUser(){
        return !TextUtils.isEmpty(authorization);
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public void setCompany(CompanyUserVO.CompanyVo company) {
        this.company = company;
    }

    public void setDmAddress(String dmAddress) {
        this.dmAddress = dmAddress;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSipAddress(String sipAddress) {
        this.sipAddress = sipAddress;
    }

    public void setVoiceMail(String voiceMail) {
        this.voiceMail = voiceMail;
    }

    public void setVosUserName(String vosUserName) {
        this.vosUserName = vosUserName;
    }

    public void setVosUserPws(String vosUserPws) {
        this.vosUserPws = vosUserPws;
    }

    /**
     * Prints every field, including vosUserPws, with the company in CompanyVo's own toString form.
     */
    @Override
    public String toString() {
        return "UserInfoVO{" +
                "authorization='" + authorization + '\'' +
                ", sipAddress='" + sipAddress + '\'' +
                ", vosUserName='" + vosUserName + '\'' +
                ", vosUserPws='" + vosUserPws + '\'' +
                ", dmAddress='" + dmAddress + '\'' +
                ", voiceMail='" + voiceMail + '\'' +
                ", name='" + name + '\'' +
                ", company=" + company +
                '}';
    }
}
