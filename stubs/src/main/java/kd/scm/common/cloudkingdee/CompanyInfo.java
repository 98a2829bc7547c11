/* Replacement of another module's code: a company's entry in the business register. */
package kd.scm.common.cloudkingdee;

import java.util.Date;

public class CompanyInfo {
    private String address;
    private String socialCreditCode;
    private String legalPerson;
    private Date establisDate;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getSocialCreditCode() {
        return socialCreditCode;
    }

    public void setSocialCreditCode(String socialCreditCode) {
        this.socialCreditCode = socialCreditCode;
    }

    public String getLegalPerson() {
        return legalPerson;
    }

    public void setLegalPerson(String legalPerson) {
        this.legalPerson = legalPerson;
    }

    public Date getEstablisDate() {
        return establisDate;
    }

    public void setEstablisDate(Date establisDate) {
        this.establisDate = establisDate;
    }
}
