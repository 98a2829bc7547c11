/*
 * A request to calculate index scores by their auto-calculation formulas: the accounting org, the
 * evaluation plan, its dimension and period, and one item per score to calculate. It travels as
 * JSON.
 */
package kd.scm.srm.common.formula;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SrmAutoFormulaReq {
    /**
     * The accounting org; like every field here it starts null and is never checked or defaulted
     * by this class.
     */
    private Long orgId;
    private Long evaplanId;
    /**
     * The plan's evaluation dimension, kept as text.
     */
    private String evaDimension;
    /**
     * With endDate it bounds the evaluation period; both are stored as given, with no check that
     * the start comes first.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Starts as an empty list so a new request can take items at once; getData returns this same
     * list, so adding to it changes the request, and setData replaces it, null included.
     */
    private List<SrmAutoFormulaData> data = new ArrayList<>();

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getEvaplanId() {
        return evaplanId;
    }

    public void setEvaplanId(Long evaplanId) {
        this.evaplanId = evaplanId;
    }

    public String getEvaDimension() {
        return evaDimension;
    }

    public void setEvaDimension(String evaDimension) {
        this.evaDimension = evaDimension;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public List<SrmAutoFormulaData> getData() {
        return data;
    }

    public void setData(List<SrmAutoFormulaData> data) {
        this.data = data;
    }

    /** One score to calculate: the index and formula, for a supplier (and material or category). */
    public static class SrmAutoFormulaData {
        /**
         * The index whose formula scores the item.
         */
        private Long indexId;
        private Long supplierId;
        /**
         * Category and material narrow the item to a supplier's category or material; either may
         * be left null.
         */
        private Long categoryId;
        private Long materialId;
        /**
         * The score task and index score detail the value is meant for; SrmAutoFormulaResult
         * carries the same two ids, with supplierId and indexId, so a result can be matched to its
         * item.
         */
        private Long scoreTaskId;
        private Long indexScoreDetailId;
        /**
         * The auto-calculation formula to run for this item.
         */
        private Long formulaId;
        private Long groupOrgId;

        public Long getIndexId() {
            return indexId;
        }

        public void setIndexId(Long indexId) {
            this.indexId = indexId;
        }

        public Long getSupplierId() {
            return supplierId;
        }

        public void setSupplierId(Long supplierId) {
            this.supplierId = supplierId;
        }

        public Long getCategoryId() {
            return categoryId;
        }

        public void setCategoryId(Long categoryId) {
            this.categoryId = categoryId;
        }

        public Long getMaterialId() {
            return materialId;
        }

        public void setMaterialId(Long materialId) {
            this.materialId = materialId;
        }

        public Long getScoreTaskId() {
            return scoreTaskId;
        }

        public void setScoreTaskId(Long scoreTaskId) {
            this.scoreTaskId = scoreTaskId;
        }

        public Long getIndexScoreDetailId() {
            return indexScoreDetailId;
        }

        public void setIndexScoreDetailId(Long indexScoreDetailId) {
            this.indexScoreDetailId = indexScoreDetailId;
        }

        public Long getFormulaId() {
            return formulaId;
        }

        public void setFormulaId(Long formulaId) {
            this.formulaId = formulaId;
        }

        public Long getGroupOrgId() {
            return groupOrgId;
        }

        public void setGroupOrgId(Long groupOrgId) {
            this.groupOrgId = groupOrgId;
        }
    }
}
