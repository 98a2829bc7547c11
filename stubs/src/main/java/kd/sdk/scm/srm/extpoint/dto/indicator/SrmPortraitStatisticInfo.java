/* Replacement of another module's code: the trade figures of one supplier (the key it is kept under) in one currency. */
package kd.sdk.scm.srm.extpoint.dto.indicator;

import java.math.BigDecimal;

public class SrmPortraitStatisticInfo {
    private long currId;
    private Integer orderNum;
    private Integer unConFirmOrderNum;
    private Integer winNum;
    private Integer bidNum;
    private Integer contractNum;
    private BigDecimal amount;
    private BigDecimal contractAmount;
    private BigDecimal paidPreAllAmount;
    private BigDecimal paidAllAmount;

    public SrmPortraitStatisticInfo(long currId) {
        this.currId = currId;
    }

    public long getCurrId() {
        return currId;
    }

    public Integer getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(Integer orderNum) {
        this.orderNum = orderNum;
    }

    public Integer getUnConFirmOrderNum() {
        return unConFirmOrderNum;
    }

    public void setUnConFirmOrderNum(Integer unConFirmOrderNum) {
        this.unConFirmOrderNum = unConFirmOrderNum;
    }

    public Integer getWinNum() {
        return winNum;
    }

    public void setWinNum(Integer winNum) {
        this.winNum = winNum;
    }

    public Integer getBidNum() {
        return bidNum;
    }

    public void setBidNum(Integer bidNum) {
        this.bidNum = bidNum;
    }

    public Integer getContractNum() {
        return contractNum;
    }

    public void setContractNum(Integer contractNum) {
        this.contractNum = contractNum;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getContractAmount() {
        return contractAmount;
    }

    public void setContractAmount(BigDecimal contractAmount) {
        this.contractAmount = contractAmount;
    }

    public BigDecimal getPaidPreAllAmount() {
        return paidPreAllAmount;
    }

    public void setPaidPreAllAmount(BigDecimal paidPreAllAmount) {
        this.paidPreAllAmount = paidPreAllAmount;
    }

    public BigDecimal getPaidAllAmount() {
        return paidAllAmount;
    }

    public void setPaidAllAmount(BigDecimal paidAllAmount) {
        this.paidAllAmount = paidAllAmount;
    }
}
